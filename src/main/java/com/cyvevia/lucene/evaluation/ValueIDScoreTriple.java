/*
 * Mutable holder tying an arbitrary value to an integer ID and a float score, with the ID and
 * score exposed through ScoredID; every field has a setter, so one instance can be reused.
 */
package com.cyvevia.lucene.evaluation;

public class ValueIDScoreTriple<C> implements ScoredID {
  private C mValue;
  private int mID;
  private float mScore;

  public ValueIDScoreTriple(C value, int id, float score) {
    mValue = value;
    mID = id;
    mScore = score;
  }

  public int getID() {
    return mID;
  }
  public void setID(int inID) {
    mID = inID;
  }
  public float getScore() {
    return mScore;
  }
  public void setScore(float score) {
    mScore = score;
  }

  public C getValue() {
    return mValue;
  }
  public void setValue(C value) {
    mValue = value;
  }

  @Override
  public String toString() {
    return "ID="+getID() + ", score="+getScore() + ", value="+getValue();
  }
  
}
