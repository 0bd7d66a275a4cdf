/*
 * Holds a mutable integer id and float score for the Scored interface, with raw comparators that
 * order pairs by id, descending or ascending, by subtracting the ids.
 */
package com.cyvevia.lucene.util;

import java.util.Comparator;

public class IdScorePair implements Scored {
	public IdScorePair(int inId, double inScore) {
		super();
		id = inId;
		// The double score is narrowed to float, so precision beyond float is lost.
		score = (float)inScore;
	}

	public int getId() { return id; }
	public void setId(int inId) { id = inId; }
	private int id;

	public float getScore() { return score; }
	public void setScore(float inScore) { score = inScore; }
	private float score;

	public static final Comparator kIdDescending = new Comparator() {
    public int compare(Object a, Object b) {
			return ((IdScorePair)b).getId() - ((IdScorePair)a).getId();}
	};

	public static final Comparator kIdAscending = new Comparator() {
    public int compare(Object a, Object b) {
			return ((IdScorePair)a).getId() - ((IdScorePair)b).getId();}
	};

}
