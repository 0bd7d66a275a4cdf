/*
 * Static helpers act on the first inDimension entries of a plain double array and leave later
 * entries alone; normalize builds on length and div, and length builds on length2.
 */
package com.cyvevia.util;

/**
 * There are no static shortcuts for missing functions. Use their Math
 * equivalents.
 * 
 */
public class VectorMath {

	public static double length2(double[] inVector, int inDimension) {
		double x = 0;
		for (int i = 0; i < inDimension; i++) {
			x += inVector[i] * inVector[i];
		}
		return x;
	}

	public static double length(double[] inVector, int inDimension) {
		return Math.sqrt(length2(inVector, inDimension));
	}

	public static double dotProduct(double[] inVector, double[] inVector2,
			int inDimension) {
		double x = 0;
		for (int i = 0; i < inDimension; i++) {
			x += inVector[i] * inVector2[i];
		}
		return x;
	}

	public static void div(double[] ioVector, int inDimension, double x) {
		for (int i = 0; i < inDimension; i++) {
			ioVector[i] /= x;
		}
	}

	/**
	 * Divides in place by the length; {3, 4} with dimension 2 becomes {0.6, 0.8}, and a zero
	 * vector gives NaN.
	 */
	public static void normalize(double[] ioVector, int inDimension) {
		div(ioVector, inDimension, length(ioVector, inDimension));
	}
	
	/**
	 * Copies the whole array, whatever dimension callers use.
	 */
	public static double[] copy(double[] inVector) {
		double[] res = new double[inVector.length];
		System.arraycopy(inVector, 0, res, 0, inVector.length);
		return res;
	}

}
