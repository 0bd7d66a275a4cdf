package com.cyvevia.math;

import java.util.Arrays;

/*
 * One-dimensional minimization without derivatives using Brent's method,
 * with a golden-section / parabolic search for an initial bracket.
 */
public class BrentMinimization
{
	private static final double GOLD = 1.618034; // The default ratio by which successive intervals are magnified.
	private static final double GLIMIT = 100.0; // The maximum magnification allowed for a parabolic-fit step.
	private static final double TINY = 1.0e-20;
	/**
	 * After this many steps minimize returns its current best point without signalling that it has
	 * not converged.
	 */
	private static final int ITER_MAX = 100;
	/**
	 * Absolute part of the tolerance, so a minimum sitting at location 0 still ends the loop.
	 */
	private static final double ZEPS = 1.0e-10;
	private static final double CGOLD = 0.381966;
	// Here CGOLD is the golden section fraction: CGOLD = (3 - sqrt(5))/2
	

	public static FunctionPoint[] findMinimumBracket(Function inFunction, double ina, double inb, double min, double max)
	{

		// On return f(b) <= f(c). Every probe is clamped to [min, max], so at a bound c can equal
		// b, and the triple then has zero width on that side.
		FunctionPoint a, b;
		a = new FunctionPoint(Utilities.constrain(ina, min, max), inFunction);
		b = new FunctionPoint(Utilities.constrain(inb, min, max), inFunction);

		// ensure that f(a) > f(b)
		if (b.value > a.value)
		{
			// Swap so the search walks downhill from a toward b.
			FunctionPoint z = a;
			a = b;
			b = z;
		}

		// Make an initial guess for c
		FunctionPoint c = new FunctionPoint(Utilities.constrain(b.location + GOLD * (b.location - a.location), min, max),
			inFunction);

		// With the demo's a=1, b=5 over [0, 5.5], f(5) > f(1) swaps them, giving c = 1 +
		// 1.618*(1-5) = -5.47, which clamps to 0.
		FunctionPoint u;

		// Runs while the function still falls from b to c. Each pass moves the triple further
		// downhill.
		while (b.value > c.value)
		{
			// Compute u by parabolic extrapolation from a, b, c.
			// TINY is used to prevent any possible division by zero.

			double
				r = (b.location - a.location) * (b.value - c.value),
				q = (b.location - c.location) * (b.value - a.value),
				uv = Utilities.constrain(b.location -
					((b.location - c.location) * q
						- (b.location - a.location) * r)
						/ (2.0 * Utilities.sign(Math.max(Math.abs(q - r), TINY), q - r)),
					min,
					max),
				ulim = Utilities.constrain(b.location + GLIMIT * (c.location - b.location), min, max);

			// We won't go further than this.
			// Test various possibilities:

			if ((b.location - uv) * (uv - c.location) > 0.0)
			{
				// Parabolic u is between b and c
				u = new FunctionPoint(uv, inFunction);
				// A dip between b and c brackets as (b, u, c). A rise above b brackets as (a, b,
				// u).
				if (u.value < c.value)
					return new FunctionPoint[]{b, u, c};
				else if (u.value > b.value)
					return new FunctionPoint[]{a, b, u};
				// Parabolic fit was no use; use default "magnification".
				u = null;

			}
			else if ((c.location - uv) * (uv - ulim) > 0.0)
			{
				// Parabolic fit between c and its allowed limit
				u = new FunctionPoint(uv, inFunction);
				// Still falling past c: slide b and c forward. The golden step below then adds a
				// fresh point beyond u.
				if (u.value < c.value)
				{
					b = c;
					c = u;
					u = null;
				}
			}
			else if ((uv - ulim) * (ulim - c.location) >= 0.0)
			{
				// Limit parabolic u to maximum allowed value
				u = new FunctionPoint(ulim, inFunction);
			}
			else
			{
				// Reject parabolic u, use default magnification
				u = null;
			}
			if (u == null)
			{
				u = new FunctionPoint(Utilities.constrain(c.location + GOLD * (c.location - b.location), min, max),
					inFunction);
			}
			// Eliminate old point a and shift data 1 over
			a = b;
			b = c;
			c = u;
		}
		return new FunctionPoint[]{a, b, c};
	}

	public static FunctionPoint minimize(Function inFunction, double ina, double inb, double inTolerance)
	{

		FunctionPoint a = new FunctionPoint(ina, inFunction);
		FunctionPoint b = new FunctionPoint(inb, inFunction);
		FunctionPoint c = new FunctionPoint(0.5 * (ina + inb), inFunction);
		// When the midpoint is higher than an end, the lower end becomes the middle point, so the
		// search starts at that endpoint.
		if (c.value > a.value && c.value > b.value)
		{
			if (a.value > b.value)
				c = b;
			else
				c = a;
		} else
		{
			if (c.value > a.value)
			{
				c = a;
			}
			else if (c.value > b.value)
			{
				c = b;
			}
		}
		return minimize(inFunction, new FunctionPoint[] {a, c, b}, inTolerance);
	}

	public static FunctionPoint minimize(Function inFunction, FunctionPoint[] inBrackets, double inTolerance)
	{
		// inBrackets[1] is the starting point. Elements [0] and [2] bound the interval and may
		// come in either order.
		double
			e = 0.0,
			d = 0.0,
			a = inBrackets[0].location < inBrackets[2].location ? inBrackets[0].location : inBrackets[2].location,
			b = inBrackets[0].location > inBrackets[2].location ? inBrackets[0].location : inBrackets[2].location,
			tl1,
			tl2;

		// Initializations ...

		FunctionPoint
			u,
			x = inBrackets[1].clone(),
			w = x.clone(),
			v = x.clone();

		// Main program loop.
		for (int i = 0; i < ITER_MAX; i++)
		{
			// Stops when x is within tl2 of the midpoint and the interval has shrunk to about
			// 4*tl1.
			double xm = 0.5 * (a + b);

			// The tolerance is relative to |x| plus ZEPS. For example x=3 with tolerance 1e-4
			// gives tl1 of about 3e-4.
			tl1 = inTolerance * Math.abs(x.location) + ZEPS;
			tl2 = 2.0 * tl1;

			// Test for done here.
			if (Math.abs(x.location - xm) <= (tl2 - 0.5 * (b - a)))
				return x;

			if (Math.abs(e) > tl1) // Construct a trial parabolic fit.
			{
				double r = (x.location - w.location) * (x.value - v.value);
				double q = (x.location - v.location) * (x.value - w.value);
				double p = (x.location - v.location) * q - (x.location - w.location) * r;
				q = 2.0 * (q - r);
				if (q > 0.0) p = -p;
				q = Math.abs(q);
				// e keeps the step from two iterations back. A parabolic step is accepted only if
				// it is under half of that step and lands inside (a, b).
				double etemp = e;
				e = d;
				if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - x.location) || p >= q * (b - x.location))
				{
					e = x.location >= xm ? a - x. location : b - x.location;
					d = CGOLD * e;  
					// The above conditions determine the acceptability of the parabolic fit.
					// Here we take the golden section step into the larger of the two segments.
				} else
				{ 
					//Take the parabolic step.
					d = p / q;
					double t = x.location + d;
					// Keep the trial point at least tl2 from either end of the interval.
					if (t - a < tl2 || b - t < tl2)
						d = Utilities.sign(tl1, xm - x.location);
				}

			} else
			{
				e = x.location >= xm ? a - x.location : b - x.location;
				d = CGOLD * e;
			}
			// Arrive here with d computed either from parabolic fit, or else from golden section.
			u = new FunctionPoint(Math.abs(d) >= tl1 ? x.location + d : x.location + Utilities.sign(tl1, d), inFunction);

			// This is the one function evaluation per iteration.

			if (u.value <= x.value)
			{
				// u is the new best, so the side of x away from u is cut off.
				if (u.location >= x.location) a = x.location; else b = x.location;

				v = w;
				w = x;
				x = u;
			} else
			{
				// u is worse than x, so it becomes the new boundary on its side of x.
				if (u.location < x.location) a = u.location; else b = u.location;

				// w and v hold the second and third best points for the next parabola. They start
				// as copies of x, so equal locations mark them as not yet filled.
				if (u.value <= w.value || w.location == x.location)
				{
					v = w;
					w = u;
				} else if (u.value <= v.value || v.location == x.location || v.location == w.location)
				{
					v = u;
				}
			}
		}
		return x;
	}


	static int count = 0;

	/**
	 * count is cumulative, so the second print includes the evaluations made while bracketing.
	 */
	public static void main(String [] args) {
		try {
			Function f = new Function() {
				@Override
				public double apply(double arg)
				{
					++count;
					return -Math.cos(arg);
				}
			};
			FunctionPoint [] br = findMinimumBracket(f, 1, 5, 0, 5.5);
			System.out.println(Arrays.toString(br));
			System.out.println(count);
			System.out.println(minimize(f, br, 0.0001));
			System.out.println(count);

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}
}
