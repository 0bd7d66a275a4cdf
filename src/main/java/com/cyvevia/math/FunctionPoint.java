/*
 * Holds a point of a one-variable function: a location and the function's value there, in public
 * fields that callers read directly. The Function constructor evaluates the function once, when
 * the point is built.
 */
package com.cyvevia.math;

import java.io.Serializable;

public class FunctionPoint implements Cloneable, Serializable
{
	/**
	 * The version id comes from the class-name string, so it changes only if that string changes.
	 */
	private static final long serialVersionUID = "com.cyvevia.math.FunctionPoint".hashCode();

	public double location, value;

	public FunctionPoint(double inLocation, double inValue)
	{
		location = inLocation;
		value = inValue;
	}
	public FunctionPoint(double inLocation, Function inFunction)
	{
		location = inLocation;
		value = inFunction.apply(inLocation);
	}

	public double getLocation() {
		return location;
	}
	public void setLocation(double inLocation) {
		location = inLocation;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double inValue) {
		value = inValue;
	}

	public FunctionPoint clone()
	{
		try
		{
			// A shallow copy is enough because both fields are primitives.
			return (FunctionPoint) super.clone();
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

		FunctionPoint that = (FunctionPoint) o;

		// Double.compare treats NaN as equal to NaN, and 0.0 as different from -0.0.
		return Double.compare(that.location, location) == 0 && Double.compare(that.value, value) == 0;

	}

	@Override
	public int hashCode()
	{
		long temp;
		// Both zeros hash to 0, which still gives equal points equal hashes.
		temp = location != 0.0d ? Double.doubleToLongBits(location) : 0L;
		int result = (int) (temp ^ (temp >>> 32));
		temp = value != 0.0d ? Double.doubleToLongBits(value) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString()
	{
		return "(" + location + ", " + value + ')';
	}

}
