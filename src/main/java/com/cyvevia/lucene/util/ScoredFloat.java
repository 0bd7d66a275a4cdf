/*
 * Pairs a float score with a float value, both fixed at construction, so they can be sorted with
 * the Scored comparators.
 */
package com.cyvevia.lucene.util;

public class ScoredFloat implements Scored
{
	private float mScore;
	private float mValue;

	public ScoredFloat(float inScore, float inValue)
	{
		mScore = inScore;
		mValue = inValue;
	}

	/**
	 * Returns the score.
	 *
	 * @return the score.
	 */
	@Override
	public float getScore()
	{
		return mScore;
	}
	public float getValue()
	{
		return mValue;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ScoredFloat that = (ScoredFloat) o;

		// Float == makes a NaN score or value unequal to itself, while 0.0 and -0.0 count as
		// equal.
		return that.mScore == mScore && that.mValue == mValue;

	}

	@Override
	public int hashCode()
	{
		// Both zeros hash to 0, so pairs that are equal under == still share a hash.
		int result = mScore != 0.0f ? Float.floatToIntBits(mScore) : 0;
		result = 31 * result + (mValue != 0.0f ? Float.floatToIntBits(mValue) : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "(score=" + getScore() + ", value=" + getValue() + ")";
	}
}
