package com.cyvevia.lucene.retrieval;

/**
 * A query-document link that carries the strength the user gave it.
 */
public class QueryDocumentValueLink extends QueryDocumentLink {
	private byte mValue;

	public QueryDocumentValueLink(int inQueryID, int inDocumentID, byte inValue) {
		super(inQueryID, inDocumentID);
		mValue = inValue;
	}

	public byte getValue() {
		return mValue;
	}
}
