package com.cyvevia.lucene.retrieval;

/**
 * Links a query (a question, by its index) to a document relevant to it (an answer, by its index,
 * which is also its Lucene document number).
 */
public class QueryDocumentLink implements Cloneable {
	private int mQueryID;
	private int mDocumentID;

	public QueryDocumentLink(int inQueryID, int inDocumentID) {
		mQueryID = inQueryID;
		mDocumentID = inDocumentID;
	}

	public int getQueryID() {
		return mQueryID;
	}

	public void setQueryID(int inQueryID) {
		mQueryID = inQueryID;
	}

	public int getDocumentID() {
		return mDocumentID;
	}

	public void setDocumentID(int inDocumentID) {
		mDocumentID = inDocumentID;
	}

	@Override
	public QueryDocumentLink clone() {
		try {
			return (QueryDocumentLink)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}

	@Override
	public String toString() {
		return getQueryID() + "-" + getDocumentID();
	}
}
