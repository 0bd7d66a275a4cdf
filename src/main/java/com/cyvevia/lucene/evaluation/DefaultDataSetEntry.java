/*
 * Mutable DataSetEntry that stores its query, relevant set and ID as given. It also has a helper
 * that builds a relevant set from query-document links.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultDataSetEntry<O> implements DataSetEntry<O> {
	private Query									mQuery;
	private Set<O>									mRelevantSet;
	private int										mID;
	
	public DefaultDataSetEntry(int inID, Query inQuery, Set<O> inRelevantSet) {
		mID = inID;
		mQuery = inQuery;
		mRelevantSet = inRelevantSet;
	}
	
	public int getID() {
		return mID;
	}
	
	public void setID(int inID) {
		mID = inID;
	}
	
	public Query getQuery() {
		return mQuery;
	}
	
	public void setQuery(Query inQuery) {
		mQuery = inQuery;
	}
	
	public Set<O> getRelevantSet() {
		return mRelevantSet;
	}
	
	public void setRelevantSet(Set<O> inRelevantSet) {
		mRelevantSet = inRelevantSet;
	}
	
	/**
	 * Collects the document IDs of every link whose query ID equals inID; for example, links
	 * (1,7), (2,8), (1,9) with inID 1 give {7, 9}, and no matching link gives an empty set.
	 */
	public static Set<Integer> computeRelevantSet(List<? extends QueryDocumentLink> inQueryDocumentMap, int inID) {
		Set<Integer> s = new HashSet<Integer>();
		for (QueryDocumentLink me : inQueryDocumentMap) {
			if (me.getQueryID() == inID)
				s.add(me.getDocumentID());
		}
		return s;
	}
	
	@Override
	public String toString() {
		// The relevant IDs appear in the set's own iteration order.
		return getID() + " " + getQuery() + " " + Arrays.toString(getRelevantSet().toArray());
	}
}
