/*
 * Checks that Brent's method, given a bracket it finds itself, reaches the minimum of minus
 * cosine.
 */
package com.cyvevia.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrentMinimizationTest
{
	@Test
	public void findsTheMinimumOfMinusCosineOnTheBracketItFinds()
	{
		Function f = new Function() {
			public double apply(double arg)
			{
				return -Math.cos(arg);
			}
		};
		FunctionPoint[] bracket = BrentMinimization.findMinimumBracket(f, 1, 5, 0, 5.5);
		FunctionPoint min = BrentMinimization.minimize(f, bracket, 0.0001);
		// -cos is lowest at 0, where it equals -1.
		assertEquals(0.0, min.location, 0.001);
		assertEquals(-1.0, min.value, 1e-6);
	}
}
