/*
 * One evaluation case: a query, the set of objects relevant to it, and an ID.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.retrieval.Query;

import java.util.Set;

public interface DataSetEntry<O> {
	Query getQuery();
	Set<O> getRelevantSet();
	int getID();
}
