/*
 * Static helpers for the minimizers: array copying, squaring, sign transfer, clamping, norms and
 * elementwise add or subtract. getDomainRange turns per-coordinate box limits into the interval of
 * step lengths allowed along a direction.
 */
package com.cyvevia.math;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;
import static java.lang.System.arraycopy;

import com.cyvevia.math.FeatureDomain.DoubleRange;
import com.cyvevia.math.FeatureDomain.FloatRange;

public class Utilities {

	public static float[] floatArrayCopy(float[] inSrc) {
    return floatArrayCopy(inSrc, new float[inSrc.length]);
  }
	
	/**
	 * Copies inSrc.length elements, so ioDst must be at least that long.
	 */
	public static float[] floatArrayCopy(float[] inSrc, float[] ioDst)
	{
		arraycopy(inSrc, 0, ioDst, 0, inSrc.length);
		return ioDst;
	}

	public static double sqr(double x)
	{
		return x*x;
	}

	/**
	 * Gives |inA| with the sign of inB, where a zero inB counts as positive.
	 */
	public static double sign(double inA, double inB)
	{
		return inB>=0?abs(inA):-abs(inA);
	}
	
	/**
	 * An infinite bound disables the check on its side.
	 */
	public static double constrain(double x, double min, double max)
	{
		if (!Double.isInfinite(min) && x<min)
			return min;
		else if (!Double.isInfinite(max) && x>max)
			return max;
		return x;
	}
	
	/**
	 * For each coordinate with a nonzero direction component, the step reaching each finite bound
	 * is (bound - location)/direction. With a positive component the min bound tightens the lower
	 * step and the max bound the upper; a negative component swaps them. For example, location 6,
	 * limits [0.5,10], direction -1 give the range [-4, 5.5].
	 */
	public static DoubleRange getDomainRange(float[] inLocation, float[] inDirection, FloatRange[] inLimits)
	{
		double min = Double.NEGATIVE_INFINITY;
		double max = Double.POSITIVE_INFINITY;
		if (inLimits!=null)
		for (int i = 0 ; i<inLimits.length ; i++)
		{
			if (!Float.isInfinite(inLimits[i].getMin()) && inDirection[i]!=0)
			{
				double m = (inLimits[i].getMin() -inLocation[i])/inDirection[i];
				if (inDirection[i]>0)
				{
					if (Double.isInfinite(min) || min<m)
						min = m;
				}
				else if (Double.isInfinite(max) || max>m)
					max = m;
			}
			if (!Float.isInfinite(inLimits[i].getMax()) && inDirection[i]!=0)
			{
				double m = (inLimits[i].getMax() -inLocation[i])/inDirection[i];
				if (inDirection[i]<0)
				{
					if (Double.isInfinite(min) || min<m)
						min = m;
				}
				else if (Double.isInfinite(max) || max>m)
					max = m;
			}
		}
		return new DoubleRange("",min, max);
	}
	
	public static double norm(float[] ioArray)
	{
		double norm = 0;
		for (float f : ioArray)
			norm+=(double)f*f;
		return sqrt(norm);
	}
	
	/**
	 * Divides in place and returns the norm taken before dividing; a zero vector is left
	 * unchanged.
	 */
	public static double normalizeFloatArray(float[] ioArray)
	{
		double norm = norm(ioArray);
		if (norm!=0)
			for (int i = 0 ; i< ioArray.length ; i++)
				ioArray [i] /= norm;
		return norm;
	}
	
	/**
	 * Loops over inSource's length, so the other arrays must be at least as long.
	 */
	public static float[] substract(float[] inSource, float[] inValue, float[] ioDestination)
	{
		for (int i=inSource.length-1 ; i>=0 ; i--)
			ioDestination[i]=inSource[i]-inValue[i];
		return ioDestination;
	}
	
	public static float[] add(float[] inSource, float[] inValue, float[] ioDestination)
	{
		for (int i=inSource.length-1 ; i>=0 ; i--)
			ioDestination[i]=inSource[i]+inValue[i];
		return ioDestination;
	}
	
	
	
}
