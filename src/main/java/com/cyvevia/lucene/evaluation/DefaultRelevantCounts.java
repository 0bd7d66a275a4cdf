/*
 * Tallies counted items as relevant or non-relevant, alongside the total size and relevant size
 * the tally is measured against. Items are counted one at a time with add(boolean). Whole tallies
 * are merged with add(RelevantCounts) and taken out again with substract, and both change all four
 * fields. The Function constants read single fields as named extractors, and each one's toString
 * gives the field name.
 */
package com.cyvevia.lucene.evaluation;

public class DefaultRelevantCounts implements RelevantCounts {
	private double							mRelevantSize;
	private double							mTotalSize;
	private double							mRelevantCount;
	private double							mNonRelevantCount;
	
	/**
	 * Both counts start at zero; only the two sizes are given.
	 */
	public DefaultRelevantCounts(double inTotalSize, double inRelevantSize) {
		mTotalSize = inTotalSize;
		mRelevantSize = inRelevantSize;
	}
	
	/**
	 * Copies all four values, so later changes to this tally leave inValue's fields untouched.
	 */
	public DefaultRelevantCounts(RelevantCounts inValue) {
		mRelevantCount = inValue.getRelevantCount();
		mNonRelevantCount = inValue.getNonRelevantCount();
		mRelevantSize = inValue.getRelevantSize();
		mTotalSize = inValue.getTotalSize();
	}
	
	public void setTotalSize(int inTotalSize) {
		mTotalSize = inTotalSize;
	}
	
	public void setRelevantSize(int inRelevantSize) {
		mRelevantSize = inRelevantSize;
	}
	
	public double getRelevantSize() {
		return mRelevantSize;
	}

	public double getTotalSize() {
		return mTotalSize;
	}

	public double getNonRelevantCount() {
		return mNonRelevantCount;
	}
	
	public double getRelevantCount() {
		return mRelevantCount;
	}
	

	/**
	 * For example, 3 relevant and 5 non-relevant items give 8.
	 */
	public double getTotalCount() {
		return getRelevantCount() + getNonRelevantCount();
	}

	public void add(boolean inRelevant) {
		if (inRelevant)
			mRelevantCount += 1;
		else
			mNonRelevantCount += 1;
	}

	/**
	 * Sizes are summed as well; for example, merging two tallies that are each measured against
	 * 100 items gives a total size of 200.
	 */
	public void add(RelevantCounts inValue) {
		mRelevantCount += inValue.getRelevantCount();
		mNonRelevantCount += inValue.getNonRelevantCount();
		mRelevantSize += inValue.getRelevantSize();
		mTotalSize += inValue.getTotalSize();
	}

	/**
	 * Undoes add(RelevantCounts): adding and then subtracting the same tally restores the earlier
	 * values, up to floating-point rounding.
	 */
	public void substract(RelevantCounts inValue) {
		mRelevantCount -= inValue.getRelevantCount();
		mNonRelevantCount -= inValue.getNonRelevantCount();
		mRelevantSize -= inValue.getRelevantSize();
		mTotalSize -= inValue.getTotalSize();
	}

	@Override
	public String toString() {
		return "retCount=" + getTotalCount() + ", relSize=" + getRelevantSize() + ", relCount=" + getRelevantCount();
	}

	/**
	 * Maps a tally to one derived value; each constant below reads one field.
	 */
	public static interface				Function<VC extends RelevantCounts, RC>{
		public RC		apply(VC inValue);
	}

	public static final Function<DefaultRelevantCounts, Double> kTotalSize = new Function<DefaultRelevantCounts, Double>() {
		@Override
		public Double apply(DefaultRelevantCounts inValue) {
			return inValue.getTotalSize();
		}
		
		// The name shown when the extractor is printed.
		@Override
		public String toString() {
			return "TotalSize";
		}
	};

	public static final Function<DefaultRelevantCounts, Double> kRelevantCount = new Function<DefaultRelevantCounts, Double>() {
		@Override
		public Double apply(DefaultRelevantCounts inValue) {
			return inValue.getRelevantCount();
		}
		
		@Override
		public String toString() {
			return "RelevantCount";
		}
	};


	public static final Function<DefaultRelevantCounts, Double> kNonRelevantCount = new Function<DefaultRelevantCounts, Double>() {
		@Override
		public Double apply(DefaultRelevantCounts inValue) {
			return inValue.getNonRelevantCount();
		}
		
		@Override
		public String toString() {
			return "NonRelevantCount";
		}
	};

}
