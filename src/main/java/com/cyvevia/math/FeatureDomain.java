/*
 * Named descriptions of a feature's domain; the Range subclasses add float or double bounds and
 * clamp values into them, including the bounds themselves. The name can be changed and is also the
 * string form.
 */
package com.cyvevia.math;

public class FeatureDomain
{
	private String mName;

	public FeatureDomain(String inName)
	{
		mName = inName;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String inName)
	{
		mName = inName;
	}

	public static class Range extends FeatureDomain
	{
		public Range(String inName)
		{
			super(inName);
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public static class FloatRange extends Range
	{
		private float mMin;
		private float mMax;
		public FloatRange(String inName, float inMin, float inMax)
		{
			super(inName);
			mMin = inMin;
			mMax = inMax;
		}

		public float getMax()
		{
			return mMax;
		}

		public float getMin()
		{
			return mMin;
		}


		/**
		 * Clamps to [min, max]: with bounds 0 and 1, -0.5 gives 0, 1.7 gives 1 and 0.3 stays; a
		 * NaN input passes through because both comparisons are false.
		 */
		public float constrain(float inValue)
		{
			if (inValue < getMin()) inValue = getMin();
			if (inValue > getMax()) inValue = getMax();
			return inValue;
		}
	}

	public static class DoubleRange extends Range
	{
		private double mMin;
		private double mMax;
		public DoubleRange(String inName, double inMin, double inMax)
		{
			super(inName);
			mMin = inMin;
			mMax = inMax;
		}

		public double getMax()
		{
			return mMax;
		}

		public double getMin()
		{
			return mMin;
		}


		/**
		 * Same clamping as the float version, in double precision.
		 */
		public double constrain(double inValue)
		{
			if (inValue < getMin()) inValue = getMin();
			if (inValue > getMax()) inValue = getMax();
			return inValue;
		}

	}

}
