/*
 * Groups a document index reader, a query index reader and the links between query and document
 * IDs. The constructor stores the three references as given, and the getters return them, arrays
 * included, without copying.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;

public class ParallelCorpus
{
    private XIndexReader mDocumentIndexReader;
    private XIndexReader mQueryIndexReader;
    private QueryDocumentLink[] mQueryDocumentLinks;

    public ParallelCorpus(
        XIndexReader inDocumentIndexReader,
        QueryDocumentLink[] inQueryDocumentLinks,
        XIndexReader inQueryIndexReader)
    {
        mDocumentIndexReader = inDocumentIndexReader;
        mQueryDocumentLinks = inQueryDocumentLinks;
        mQueryIndexReader = inQueryIndexReader;
    }

    public XIndexReader getDocumentIndexReader()
    {
        return mDocumentIndexReader;
    }

    public QueryDocumentLink[] getQueryDocumentLinks()
    {
        return mQueryDocumentLinks;
    }

    public XIndexReader getQueryIndexReader()
    {
        return mQueryIndexReader;
    }
}
