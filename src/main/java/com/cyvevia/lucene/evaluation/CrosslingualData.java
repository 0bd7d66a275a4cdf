/*
 * Holds a query list, a document list and links that pair a query index with a document index into
 * those lists. getIndexesOfLinkedQueries computes the sorted indexes of queries having at least
 * one link, then keeps them. invertData swaps the roles of queries and documents by cloning each
 * link with its two IDs exchanged. toString prints the query and document of each link.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.retrieval.QueryDocumentLink;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public class CrosslingualData<QO, DO, LO extends QueryDocumentLink> {
	private List<QO>				mQueryObjects = null;
	private List<DO>				mDocumentObjects = null;
	/**
	 * Filled by the first getIndexesOfLinkedQueries call and kept afterwards, even if the lists or
	 * links are later replaced through the setters.
	 */
	private int[]					mLinkedQueries = null;
	private Collection<LO>			mQueryDocumentMap = null;

	public CrosslingualData() {
	}

	public CrosslingualData(List<QO> inQueryObjects, List<DO> inDocumentObjects, Collection<LO> inQueryDocumentMap) {
		mQueryObjects = inQueryObjects;
		mDocumentObjects = inDocumentObjects;
		mQueryDocumentMap = inQueryDocumentMap;
	}

	public List<DO> getDocumentObjects() {
		return mDocumentObjects;
	}

	public void setDocumentObjects(List<DO> inDocumentObjects) {
		mDocumentObjects = inDocumentObjects;
	}

	public Collection<LO> getQueryDocumentMap() {
		return mQueryDocumentMap;
	}

	public void setQueryDocumentMap(Collection<LO> inQueryDocumentMap) {
		mQueryDocumentMap = inQueryDocumentMap;
	}


	public List<QO> getQueryObjects() {
		return mQueryObjects;
	}

	public void setQueryObjects(List<QO> inQueryObjects) {
		mQueryObjects = inQueryObjects;
	}


	public int[] getIndexesOfLinkedQueries() {
		if (mLinkedQueries == null) {
			// One bit per query merges duplicate links; for example, links to queries 3, 0, 3 give
			// indexes [0, 3].
			BitSet linkedBS = new BitSet(getQueryObjects().size());
			for (QueryDocumentLink mapEntry : getQueryDocumentMap()) {
				linkedBS.set(mapEntry.getQueryID());
			}
		
			int idxs[] = new int[linkedBS.cardinality()];
			// Walks the set bits in ascending order, so the array comes out sorted.
			for (int j = 0, i = linkedBS.nextSetBit(0); i>=0; ++j, i = linkedBS.nextSetBit(i+1))
				idxs[j] = i;
			
			mLinkedQueries = idxs;
		}
		
		return mLinkedQueries;
	}
	

	public static <Q, D, L extends QueryDocumentLink> CrosslingualData<Q, D, L>
	invertData(CrosslingualData<D, Q, L> inSource) {

		List<L> newmap = new ArrayList<L>(inSource.getQueryDocumentMap().size());
		for (L me : inSource.getQueryDocumentMap()) {
			@SuppressWarnings("unchecked")
			L qdl = (L)me.clone();
			qdl.setQueryID(me.getDocumentID());
			qdl.setDocumentID(me.getQueryID());
			newmap.add(qdl);
		}
		
		// The source's document list becomes the query list, and its query list becomes the
		// document list.
		return new CrosslingualData<Q, D, L>(
				inSource.getDocumentObjects(),
				inSource.getQueryObjects(), newmap);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (LO link : getQueryDocumentMap()) {
			// Link IDs are used directly as positions in the two lists.
			sb.append(getQueryObjects().get(link.getQueryID())).append("\n");
			sb.append(getDocumentObjects().get(link.getDocumentID())).append("\n");
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
