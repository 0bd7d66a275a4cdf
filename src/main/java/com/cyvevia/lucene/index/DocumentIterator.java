package com.cyvevia.lucene.index;

import java.io.IOException;

import org.apache.lucene.document.Document;

/**
 * Walks the documents of a reader that are not deleted, in document-number order. next() must be
 * called before the first document is read.
 */
public interface DocumentIterator {
	boolean next();
	int getDocumentIndex();
	Document getDocument() throws IOException;
}
