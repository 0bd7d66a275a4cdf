/*
 * Integer-keyed score pair that also carries a double probability, set at construction and
 * changeable later.
 */
package com.cyvevia.lucene.util;

public class ScoredObjectWithProb extends ObjectScorePair<Integer>
{
	private double mProb;

	public ScoredObjectWithProb(Integer inTerm, float inScore, double inProb)
	{
		super(inTerm, inScore);
		mProb = inProb;
	}

	public double getProb()
	{
		return mProb;
	}

	public void setProb(double inProb)
	{
		mProb = inProb;
	}


}
