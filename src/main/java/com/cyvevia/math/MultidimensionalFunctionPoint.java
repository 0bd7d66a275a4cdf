/*
 * Holds a point of a multidimensional function: a float location vector and the function's value
 * there. The location array is either copied or shared at construction, and setLocation, assign
 * and add change that array in place, so a shared array sees those changes. clone and the copy
 * constructor give independent arrays.
 */
package com.cyvevia.math;

import java.io.Serializable;
import java.util.Arrays;

public class MultidimensionalFunctionPoint implements Cloneable, Serializable
{
	private static final long serialVersionUID = "com.cyvevia.math.MultidimensionalFunctionPoint".hashCode();

	private float[] mLocation;
	private double mValue;

	public MultidimensionalFunctionPoint(float[] inLocation, double inValue, boolean inCopyLocation)
	{
		// Passing false keeps the caller's array, so in-place updates made here or by the caller
		// affect both.
		mLocation = inCopyLocation ? Utilities.floatArrayCopy(inLocation) : inLocation;
		mValue = inValue;
	}

	public MultidimensionalFunctionPoint(float[] inLocation, double inValue)
	{
		this(inLocation, inValue, true);
	}

	public MultidimensionalFunctionPoint(MultidimensionalFunctionPoint inSource)
	{
		this (inSource.getLocation(), inSource.getValue(), true);
	}

	public void assign(MultidimensionalFunctionPoint inSource) {
		setLocation(inSource.getLocation());
		setValue(inSource.getValue());
	}

	public float[] getLocation()
	{
		return mLocation;
	}

	public double getValue()
	{
		return mValue;
	}

	public void setLocation(float[] inLocation)
	{
		// Copies the values into the current array with Utilities.floatArrayCopy instead of
		// replacing the reference.
		Utilities.floatArrayCopy(inLocation, mLocation);
	}

	public void setValue(double inValue)
	{
		mValue = inValue;
	}

	public void add(double inOffset, float[] inDirection)
	{
		for (int i = mLocation.length - 1; i >= 0; i--)
		{
			// Moves the point along a direction: location {1, 2} with offset 0.5 and direction {2,
			// -4} becomes {2, 0}; the value is not recomputed.
			mLocation[i] += (inOffset * inDirection[i]);
		}
	}

	public MultidimensionalFunctionPoint clone()
	{
		try
		{
			MultidimensionalFunctionPoint copy = (MultidimensionalFunctionPoint) super.clone();
			copy.mLocation = Utilities.floatArrayCopy(copy.mLocation);
			return copy;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MultidimensionalFunctionPoint that = (MultidimensionalFunctionPoint) o;

		return Double.compare(that.mValue, mValue) == 0 && Arrays.equals(mLocation, that.mLocation);

	}

	@Override
	public int hashCode()
	{
		int result = mLocation != null ? Arrays.hashCode(mLocation) : 0;
		long temp;
		temp = mValue != 0.0d ? Double.doubleToLongBits(mValue) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString()
	{
		return "(" + Arrays.toString(mLocation) + ", " + mValue + ')';
	}
}
