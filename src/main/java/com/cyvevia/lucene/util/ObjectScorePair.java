/*
 * Pairs an arbitrary object with a float score behind the ScoredObject accessors; both parts are
 * mutable, and toString prints the object and the score separated by a space.
 */
package com.cyvevia.lucene.util;

public class ObjectScorePair<ObjectClass> implements ScoredObject<ObjectClass> {
  
	private ObjectClass mObject;
	private float mScore;

  public ObjectScorePair(ObjectClass inObject, float inScore) {
    mObject = inObject;
    mScore = inScore;
  }

	public ObjectClass getObject() { return mObject; }
	public void setObject(ObjectClass inObject) { mObject = inObject; }

	public float getScore() { return mScore; }
	public void setScore(float inScore) { mScore = inScore; }

	public String toString() {
		return mObject + " " + mScore;
	}
}
