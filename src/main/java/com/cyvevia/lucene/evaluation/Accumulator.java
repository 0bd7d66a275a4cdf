/*
 * A running aggregate that values can be added to and removed from, plus a factory for new ones.
 */
package com.cyvevia.lucene.evaluation;

public interface Accumulator<VC, RC> {
	void add(VC inValue);
	void substract(VC inValue);
	RC getValue();
	
	public interface Provider<VC, RC> {
		Accumulator<VC, RC> newAccumulator();
	}
}
