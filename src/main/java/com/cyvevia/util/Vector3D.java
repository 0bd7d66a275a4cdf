/*
 * Holds a 3D point or direction in four doubles, x, y, z and a fourth component that each
 * constructor except the copy constructor sets to 1.
 */
package com.cyvevia.util;

public class Vector3D implements Cloneable {
	protected static final int kSize = 4;
	protected double[] mData = new double[kSize];

	public Vector3D() {
		for (int i = 0; i < kSize; i++) {
			mData[i] = 0;
		}
		mData[3] = 1;
	}

	public Vector3D(double v) {
		for (int i = 0; i < kSize; i++) {
			mData[i] = v;
		}
		mData[3] = 1;
	}

	public Vector3D(Vector3D inSrc) {
		for (int i = 0; i < kSize; i++) {
			mData[i] = inSrc.mData[i];
		}
	}

	public Vector3D(double inX, double inY, double inZ) {
		mData[0] = inX;
		mData[1] = inY;
		mData[2] = inZ;
		mData[3] = 1;
	}

	public double element(int i) {
		return mData[i];
	}

	public void setElement(int i, double v) {
		mData[i] = v;
	}

	/**
	 * Divides x, y and z by their length in place and returns this; a zero vector yields NaN
	 * components.
	 */
	public Vector3D normalize() {
		double du = Math.sqrt(mData[0] * mData[0]
				+ mData[1] * mData[1]
				 + mData[2] * mData[2]);
		mData[0] /= du;
		mData[1] /= du;
		mData[2] /= du;
		mData[3] = 1;
		return this;
	}

	public Object clone() {
		return new Vector3D(this);
	}

	/**
	 * Sums only the first three components and ignores the fourth.
	 */
	public double dotProduct(Vector3D inSrc) { 
		double s = 0;
		for (int i = 0; i < kSize - 1; i++) {
			s += mData[i] * inSrc.mData[i];
		}
		return s;
	}
	
	/**
	 * Prints all four components, separated by three spaces.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < kSize; i++) {
			if (i > 0) sb.append("   ");
			sb.append(element(i));
		}
		return sb.toString();
	}

}
