/*
 * Holds an ID with its score and the miss and false-alarm probabilities that go with it; only the
 * score can be changed after construction.
 */
package com.cyvevia.lucene.evaluation;

public class DETRecord implements ScoredID {
	private float									mScore;
	private int										mID;
	private float									mPMiss;
	private float									mPfa;

	public DETRecord(int inID, float inScore, float inPMiss, float inPfa) {
		mID = inID;
		mScore = inScore;
		mPMiss = inPMiss;
		mPfa = inPfa;
	}

	/**
	 * Narrows every double to float.
	 */
	public DETRecord(int inID, double inScore, double inPMiss, double inPfa) {
		mID = inID;
		mScore = (float)inScore;
		mPMiss = (float)inPMiss;
		mPfa = (float)inPfa;
	}

	public int getID() {
		return mID;
	}

	public float getPfa() {
		return mPfa;
	}

	public float getPMiss() {
		return mPMiss;
	}

	public float getScore() {
		return mScore;
	}

	public void setScore(float inScore) {
		mScore = inScore;
	}
	
	/**
	 * Tab-separated, in the order ID, score, miss probability, false-alarm probability.
	 */
	public String toString() {
		return getID() + "\t" + getScore() + "\t" + getPMiss() + "\t" + getPfa();
	}
}
