/*
 * Times labelled code sections in wall-clock milliseconds and keeps statistics for each label. A
 * Sample obtained from a CPUSampler is started, then stopped. stop hands the elapsed time to its
 * sampler, which creates or updates the SampleRecord for that label. Calling stop without start
 * measures from a start time of 0.
 */
package com.cyvevia.util;

import java.util.HashMap;
import java.util.Map;

public class Instruments {

	private static CPUSampler sCPUSampler;

	/**
	 * Synchronized so that concurrent first callers share a single lazily created sampler.
	 */
	public static synchronized CPUSampler getSCPUSampler() {
		if (sCPUSampler == null)
			sCPUSampler = new CPUSampler();
		return sCPUSampler;
	}

	public static class CPUSampler {

		private Map<String, SampleRecord> mRecords;

		public CPUSampler() {
			super();
			mRecords = new HashMap<String, SampleRecord>();
		}

		public Sample newSample(String inLabel) {
			return new Sample(inLabel);
		}

		/**
		 * Synchronized because all samples of one sampler update the same record map.
		 */
		protected synchronized void sampleStopped(Sample inSample, long inStopTime) {
			SampleRecord record = mRecords.get(inSample.getLabel());
			if (record == null)
				mRecords.put(inSample.getLabel(), record = new SampleRecord());
			record.update(inStopTime - inSample.getStartTime());
		}

		public String toString() {
			return mRecords.toString();
		}

		public static class SampleRecord {
			private int mCount = 0;
			private double mTime;
			private double mTimeSquared;

			public void update(long inTime) {
				++mCount;
				mTime += inTime;
				mTimeSquared += (double) inTime * inTime;
			}
			
			public int getCount() {
				return mCount;
			}
			
			public double getTotalTime() {
				return mTime;
			}
			
			public double getMeanTime() {
				return getCount() == 0 ? 0 : getTotalTime() / getCount();
			}
			
			public double getSDTime() {
				// Population standard deviation, taken as the square root of the mean square minus
				// the squared mean: times 2 and 4 give 20/2 - 9 = 1, so the result is 1.
				return getCount() == 0 ? 0 : Math.sqrt(mTimeSquared / getCount() - getMeanTime() * getMeanTime());
			}
			
			public String toString() {
				return "count:" + getCount() + ", time:" + getTotalTime() + "=" + getMeanTime() + "Â±" + getSDTime();
			}
			
		}
		
		public class Sample {
			private long mStartTime;
			private String mLabel;

			public Sample(String inLabel) {
				super();
				mLabel = inLabel;
			}

			public String getLabel() {
				return mLabel;
			}

			public long getStartTime() {
				return mStartTime;
			}

			public Sample start() {
				mStartTime = System.currentTimeMillis();
				return this;
			}

			public void stop() {
				sampleStopped(this, System.currentTimeMillis());
			}

		}
	}
}
