package com.cyvevia.math;

/**
 * Callers may reuse the argument array between calls, as FunctionProjection does.
 */
public interface MultidimensionalFunction
{
	/**
	 * Compute the value of the function at the requested argument value.
	 *
	 * @param inLocation the argument value at which to compute the function value.
	 * @return the function value at the requested argument.
	 */
	double apply(float[] inLocation);
}
