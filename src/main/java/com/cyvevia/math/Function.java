package com.cyvevia.math;

/**
 * <p>Function interface.</p>
 *
 */
public interface Function
{
	/**
	 * Compute the value of the function at the requested argument value.
	 *
	 * @param arg the argument value at which to compute the function value.
	 * @return the function value at the requested argument.
	 */
	double apply(double arg);
}
