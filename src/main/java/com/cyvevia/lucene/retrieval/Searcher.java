package com.cyvevia.lucene.retrieval;

import com.cyvevia.lucene.util.ScoredObject;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;

/**
 * Ranks the documents of an index reader for a query, best first. Evaluators call search from
 * several threads at once.
 */
public interface Searcher<IR extends IndexReader, DC> {
	IR getIndexReader();
	List<ScoredObject<DC>> search(Query inQuery) throws IOException;
}
