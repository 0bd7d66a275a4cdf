/*
 * Minimizes a multidimensional function with Powell's direction-set method, optionally kept inside
 * per-coordinate box limits. minimize() sweeps over the stored directions, and for each one
 * minimizeInOneDirection projects the function onto a line, limits the step to the box and runs
 * Brent bracketing and minimization. After each sweep, minimize() either stops on a small relative
 * decrease or tries the sweep's net displacement as a new direction, replacing the one that gave
 * the largest drop. The current point is changed in place and returned, and call() lets the run go
 * through an executor.
 */
package com.cyvevia.math;

import static com.cyvevia.math.Utilities.floatArrayCopy;
import static com.cyvevia.math.Utilities.sqr;
import static com.cyvevia.math.Utilities.substract;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.min;

import com.cyvevia.math.FeatureDomain.DoubleRange;
import com.cyvevia.math.FeatureDomain.FloatRange;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class PowellMinimization implements
																 Callable<MultidimensionalFunctionPoint> {
	
  /**
   * Absolute floor in the convergence test, so sweeps whose values sit near zero, where the
   * relative term vanishes, can still count as converged.
   */
  public final static float TINY = 1e-20f;
	
	private MultidimensionalFunction  mFunction;
	private MultidimensionalFunctionPoint mCurrentPoint;
	
	/**
	 * One row per search direction; rows are overwritten by minimize() when a displacement
	 * direction is adopted.
	 */
	private float[][] mDirections;
	private float     mTolerance;
	private int       mIterationCount;
	/**
	 * While false, minimize() first evaluates the function at the start point so the first sweep
	 * has a value to compare against.
	 */
	private boolean   mInited=false;
	
	/**
	 * Limits indexed like the coordinates; null leaves every direction unbounded.
	 */
	private FloatRange[] mLimits;
	
	public PowellMinimization(MultidimensionalFunction inFunction, float[] inStartPoint, float inTolerance,
	    int inIterationCount) {
		this(inFunction, inStartPoint, inTolerance, null, inIterationCount);
	}
	
  public PowellMinimization(MultidimensionalFunction inFunction, float[] inStartPoint, float inTolerance,
      FloatRange[] inLimits, int inIterationCount) {
    this(inFunction, inStartPoint, inTolerance, inLimits, (float[][]) null, inIterationCount);
  }
	
	/**
	 * With null directions the coordinate axes are used, e.g. n=2 gives rows {1,0} and {0,1};
	 * otherwise rows are deep-copied so rewriting them during minimize() leaves the caller's
	 * arrays alone. The start value 0 is a placeholder until minimize() evaluates it.
	 */
	public PowellMinimization(MultidimensionalFunction inFunction, float[] inStartPoint, float inTolerance,
	    FloatRange[] inLimits, float[][] inDirections, int inIterationCount) {
		mFunction = inFunction;
		if (inDirections == null) {
		  int n = inStartPoint.length;
      mDirections = new float[n][n];
      for (int i = 0; i < n; i++)
        mDirections[i][i] = 1f;
		}
		else {
      // create a deep copy of the inDirections input.		  
		  int n = inDirections.length;
		  mDirections = new float[n][];
		  for (int i = 0; i < n; i++)
		    mDirections[i] = Utilities.floatArrayCopy(inDirections[i]);
		}
		mIterationCount = inIterationCount;
		mTolerance = inTolerance;
		mLimits = inLimits;
		mCurrentPoint = new MultidimensionalFunctionPoint(inStartPoint,0);
	}

	/**
	 * Returns a step length along inDirection, not a coordinate, and the caller applies it to the
	 * point. The range is the interval of steps that keeps the point inside mLimits. Two brackets
	 * are searched, one seeded with step 0 and the upper end of the range and one with step 0 and
	 * the lower end.
	 */
	public FunctionPoint minimizeInOneDirection(MultidimensionalFunction inFunction,
			float[] inDirection, MultidimensionalFunctionPoint ioPoint) {
		DoubleRange range = Utilities.getDomainRange(ioPoint.getLocation(),inDirection, mLimits);
		Function projection = new FunctionProjection(inFunction, ioPoint.getLocation(),
		    inDirection);
		
		FunctionPoint[] bracket1 = BrentMinimization.findMinimumBracket(
		    projection, 0, range.getMax(), range.getMin(), range.getMax());
		FunctionPoint[] bracket2 = BrentMinimization.findMinimumBracket(
		    projection, 0, range.getMin(), range.getMin(), range.getMax());
		
		System.out.println(range.getMin()+" "+range.getMax());
		System.out.println(Arrays.toString(bracket1));
		System.out.println(Arrays.toString(bracket2));
		// A negative product of the bracket ends means step 0 lies strictly inside the bracket, so
		// a single Brent run is used; otherwise both sides are minimized and the lower value wins.
		if (bracket1[0].location*bracket1[2].location<0 &&
				bracket2[0].location*bracket2[2].location<0) {
		 FunctionPoint pt1=BrentMinimization.minimize(projection, bracket1, mTolerance);
		 System.out.println(pt1);
		 return pt1;
		}
		
		FunctionPoint pt1=BrentMinimization.minimize(projection, bracket1, mTolerance);
		FunctionPoint pt2=BrentMinimization.minimize(projection, bracket2, mTolerance);
		System.out.println(pt1+" "+pt2);
		
		return pt1.value<pt2.value?pt1:pt2;
	}
	
	
	public MultidimensionalFunctionPoint call() throws Exception {
		return minimize();
	}
	
	/**
	 * Each pass of the outer loop is one sweep over all directions. delta and bestIndex record the
	 * largest single-direction drop. MaxIterationCountExceeded is thrown after mIterationCount
	 * sweeps without convergence.
	 */
	public MultidimensionalFunctionPoint minimize() throws MaxIterationCountExceeded {
	  if (!mInited)
	    mCurrentPoint.setValue(mFunction.apply(mCurrentPoint.getLocation()));
	  
	  
		int n = mCurrentPoint.getLocation().length;
		MultidimensionalFunctionPoint lastIterationPoint =
			new MultidimensionalFunctionPoint(mCurrentPoint);
		MultidimensionalFunctionPoint extrapolatedPoint =
			new MultidimensionalFunctionPoint(mCurrentPoint);
		
		float[] currentDirection = new float[n];

		for (int iter = 0 ; iter < mIterationCount ; iter++) {
			lastIterationPoint.assign(mCurrentPoint);
			
			double delta = 0;
			int bestIndex = 0;
			for (int i=0 ; i<mDirections.length ; i++) {
			  // Saved before the line search so the drop along this one direction can be measured.
			  double lastLocalValue=mCurrentPoint.getValue();
				FunctionPoint pt=minimizeInOneDirection(mFunction,mDirections[i],mCurrentPoint);
				System.out.println(lastLocalValue-pt.value);
				mCurrentPoint.setValue(pt.value);
				// Applies the step found along this direction to the shared current point; the
				// next direction starts from here.
				mCurrentPoint.add(pt.location,mDirections[i]);
				if (lastLocalValue-mCurrentPoint.getValue()>delta) {
					bestIndex=i;
					delta = lastLocalValue-mCurrentPoint.getValue();
				}
			}
			
			// Relative decrease test, e.g. values 10.0 then 9.995 with tolerance 0.001: 0.01 <=
			// 0.001*19.995 ≈ 0.02, so the sweep counts as converged.
			if (2.0*(lastIterationPoint.getValue() - mCurrentPoint.getValue()) <= 
					mTolerance*(abs(lastIterationPoint.getValue()) + abs(mCurrentPoint.getValue()))+TINY)
			{
				return mCurrentPoint;
			}
			
			// The net displacement of this sweep becomes the candidate new direction.
			substract(mCurrentPoint.getLocation(), lastIterationPoint.getLocation(), currentDirection);
			extrapolatedPoint.setLocation(mCurrentPoint.getLocation());
			DoubleRange lim=Utilities.getDomainRange(mCurrentPoint.getLocation(), currentDirection, mLimits);
			// Extrapolates one more displacement beyond the sweep end, shortened to lim.getMax()
			// when the limits would be crossed before a full step.
			extrapolatedPoint.add(min(1,lim.getMax()),
					currentDirection);
			extrapolatedPoint.setValue(mFunction.apply(extrapolatedPoint.getLocation()));
			
			// A direction is replaced only when the extrapolated point beats the sweep start and
			// Powell's t < 0 criterion holds; otherwise the direction set is kept as it is.
			if (extrapolatedPoint.getValue() < lastIterationPoint.getValue()) {
				float t=(float)(2.0 * (lastIterationPoint.getValue()-2.0*mCurrentPoint.getValue() + extrapolatedPoint.getValue())*
						sqr(lastIterationPoint.getValue() - mCurrentPoint.getValue() - delta) -
						delta*sqr(lastIterationPoint.getValue() - extrapolatedPoint.getValue()));
				if (t<0) {
					FunctionPoint pt=minimizeInOneDirection(mFunction,currentDirection,mCurrentPoint);
					mCurrentPoint.setValue(pt.value);
					mCurrentPoint.add(pt.location,currentDirection);
					
					// Discards the direction of largest decrease by moving the last row into its
					// slot, then stores the displacement as the last row.
					if (bestIndex!=mDirections.length-1) // this is an optimization
						floatArrayCopy(mDirections[mDirections.length-1],
								mDirections[bestIndex]);
				  floatArrayCopy(currentDirection, mDirections[mDirections.length-1]);
				}
			}
		}
		
		throw (new MaxIterationCountExceeded());
		// we get here if iteration count exceeds mIterationCount
	}
	
	public MultidimensionalFunctionPoint getCurrentPoint() { return mCurrentPoint; }
	
	public MultidimensionalFunction getFunction() { return mFunction; }
	
	/**
	 * Counts function evaluations for the demo in main.
	 */
	static int count=0;
	
	/**
	 * Demo that minimizes -cos(x)cos(y) from (6,6) with x in [0.5,10] and y in [-1,10], then
	 * prints the point and the evaluation count.
	 */
	public static void main(String[] args)
	{
	  try {
      MultidimensionalFunction f = new MultidimensionalFunction() {
        public double apply(float[] arg) {
          count++;
          return -cos(arg[0])*cos(arg[1]);
        }
      };
      PowellMinimization minimizer=new PowellMinimization(f,new float[] {6,6},0.001f,
          new FloatRange[] {new FloatRange("test1",0.5f,10),new FloatRange("test2",-1,10)},200);
      System.out.println(minimizer.minimize());
      System.out.println(count);
    } catch (Throwable t) {
      t.printStackTrace();
    }
	}
}
