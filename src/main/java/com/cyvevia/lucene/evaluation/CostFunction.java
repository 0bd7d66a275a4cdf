package com.cyvevia.lucene.evaluation;

public class CostFunction {
	private final double	mCMiss;
	private final double	mCfa;
	
	
	public CostFunction(double inCMiss, double inCfa) {
		mCMiss = inCMiss;
		mCfa = inCfa;
	}
	
	public CostFunction() {
		this(1, 4.9); // default cost
	}

	public double getCfa() {
		return mCfa;
	}
	
	public double getCMiss() {
		return mCMiss;
	}
	
	/*
	 * weighted sum of the miss and false alarm probabilities
	 */
	public double cost(double inPmiss, double inPfa) {
		// With the defaults, cost(0.1, 0.02) = 1*0.1 + 4.9*0.02 = 0.198.
		return getCMiss() * inPmiss + getCfa() * inPfa;
	}
}
