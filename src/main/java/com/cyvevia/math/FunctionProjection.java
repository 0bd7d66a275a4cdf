/*
 * Restricts a multidimensional function to the line origin + t * direction, so a one-variable
 * search can run along it.
 */
package com.cyvevia.math;

public class FunctionProjection implements Function
{
	private MultidimensionalFunction mFunction;
	private float[] mOrigin;
	private float[] mDirection;
	private float [] mX;

	public FunctionProjection(MultidimensionalFunction inFunction, float[] inOrigin, float[] inDirection)
	{
		mFunction = inFunction;
		mOrigin = inOrigin;
		mDirection = inDirection;
		mX = new float[mOrigin.length];
	}

	@Override
	public double apply(double arg)
	{
		// One buffer is reused, so concurrent calls on one instance interfere.
		for (int i = 0; i < mX.length; i++) {
			mX[i] = (float) (arg * mDirection[i] + mOrigin[i]);
		}
		return mFunction.apply(mX);
	}
}
