/*
 * A checked exception for exceeding an iteration limit, with the four standard constructors.
 */
package com.cyvevia.math;

public class MaxIterationCountExceeded extends Exception
{

	public MaxIterationCountExceeded()
	{
	}

	public MaxIterationCountExceeded(Throwable cause)
	{
		super(cause);
	}

	public MaxIterationCountExceeded(String message)
	{
		super(message);
	}

	public MaxIterationCountExceeded(String message, Throwable cause)
	{
		super(message, cause);
	}
}
