/*
 * Builds rotation and transformation matrices on top of Matrix3D. Integer x/y deltas become an
 * axis and an angle in degrees for rotationXY or rotationZ, which multiply a rotation about that
 * axis into the given matrix. The constructor builds the transform that takes one frame to
 * another. pow scales a rotation's angle and its translation by an exponent. apply left-multiplies
 * a transform into a matrix's rotation part and keeps its translation.
 */
package com.cyvevia.util;

public class TransformationMatrix3D extends Matrix3D {

	/**
	 * @param R Base matrix that we will update
	 * @param dx Horizontal delta
	 * @param dy Vertical delta
	 */
	public static Matrix3D rotationXY(Matrix3D R, int dx, int dy) {
		// The delta's length is the angle in degrees; dx=3, dy=4 gives d=5, axis weights x=0.6 and
		// y=0.8, and a 5-degree turn, while a zero delta returns R unchanged.
		double d = Math.sqrt((double) (dx * dx + dy * dy));
		if (d == 0.0) {
			return R;
		}
		double x = ((double) dx) / d;
		double y = ((double) dy) / d;
		d = d % 360.0;
		return rotationXY(R, x, y, d);
	}

	public static Matrix3D rotationXY(Matrix3D R, double x, double y, double angle) {
		if (angle == 0.0) {
			return R;
		}
		// The axis blends R's rows 0 and 1, weighted by y and x respectively.
		Vector3D u =
			new Vector3D(
				R.element(0, 0) * y + R.element(1, 0) * x,
				R.element(0, 1) * y + R.element(1, 1) * x,
				R.element(0, 2) * y + R.element(1, 2) * x);
		Matrix3D bu = Matrix3D.rotation(u.normalize(), angle * Math.PI / 180.0);
		return Matrix3D.multiply(R, (Matrix3D) R.clone(), bu);
	}

	/**
	 * @param R Base matrix that we will update
	 * @param dx Horizontal delta
	 * @param dy Vertical delta
	 */
	public static Matrix3D rotationZ(Matrix3D R, int dx, int dy) {
		double d = Math.sqrt((double) (dx * dx + dy * dy));
		d = d % 360.0;
		// A positive dx negates the angle, so dx=3, dy=4 gives -5 degrees and dx=-3, dy=4 gives
		// +5.
		if (dx > 0) {
			d *= -1.0;
		}
		return rotationZ(R, d);

	}

	public static Matrix3D rotationZ(Matrix3D R, double angle) {
		if (angle == 0.0) {
			return R;
		}
		// Row 2 of R is the rotation axis.
		Vector3D u =
			new Vector3D(
				R.element(2, 0),
				R.element(2, 1),
				R.element(2, 2));
		Matrix3D bu = Matrix3D.rotation(u.normalize(), angle * Math.PI / 180.0);
		return Matrix3D.multiply(R, (Matrix3D) R.clone(), bu);
	}

	// defines the transformation matrix that
	// maps inSrc to inDst
	public TransformationMatrix3D(Matrix3D inDst, Matrix3D inSrc) {
		super();

		// Clones keep both inputs untouched; transposing inverts src's rotation part only if it is
		// orthonormal, and translations are handled separately below.
		Matrix3D srcInv = (Matrix3D) inSrc.clone();
		Matrix3D dstCpy = (Matrix3D) inDst.clone();

		srcInv.translateTo(0, 0, 0);
		srcInv.transpose();

		dstCpy.translateTo(0, 0, 0);

		multiply(this, dstCpy, srcInv);

		// The translation is the plain difference of the two offsets.
		translateTo(
			inDst.getOffsetX() - inSrc.getOffsetX(),
			inDst.getOffsetY() - inSrc.getOffsetY(),
			inDst.getOffsetZ() - inSrc.getOffsetZ());
	}

	public static Matrix3D pow(Matrix3D inSrc, double inExp) {
		double u0 = inSrc.element(0, 0);
		double u1 = inSrc.element(1, 1);
		double u2 = inSrc.element(2, 2);

		Matrix3D dst;

		//TODO check and double check algorithm
		double trR = u0 + u1 + u2;
		// A trace of 3 means no rotation, so only the scaled translation remains.
		if (trR >= 3) {
			dst = Matrix3D.identity();
		} else {
			// For a rotation, each quotient equals the squared axis component, because R_ii + 1 -
			// R_jj - R_kk = 2u_i²(1 - cos b) and 3 - trace = 2(1 - cos b); square roots follow,
			// with rounding negatives clamped to 0.
			Vector3D u =
				new Vector3D(
					(u0 + 1 - u1 - u2) / (3 - trR),
					(u1 + 1 - u0 - u2) / (3 - trR),
					(u2 + 1 - u1 - u0) / (3 - trR));

			for (int i = 0; i < 3; i++) {
				if (u.element(i) > 0) {
					u.setElement(i, Math.sqrt(u.element(i)));
				} else {
					u.setElement(i, 0);
				}
			}

			// The off-diagonal sums equal 2u_0u_j(1 - cos b), so their signs fix components 1 and
			// 2 relative to a non-negative component 0.
			if (inSrc.element(0, 1) + inSrc.element(1, 0) < 0)
				u.setElement(1, -u.element(1));
			if (inSrc.element(0, 2) + inSrc.element(2, 0) < 0)
				u.setElement(2, -u.element(2));

			// The trace is 1 + 2cos b, which leaves the angle's sign open, so both signed
			// rotations are built and the one with the smaller summed absolute difference from
			// inSrc wins.
			double b = Math.acos((trR - 1) / 2);

			Matrix3D r1 = Matrix3D.rotation(u, b);
			Matrix3D r2 = Matrix3D.rotation(u, -b);

			double s1 = 0, s2 = 0;
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++) {
					s1 += Math.abs(inSrc.element(i, j) - r1.element(i, j));
					s2 += Math.abs(inSrc.element(i, j) - r2.element(i, j));
				}
			if (s2 < s1)
				b = -b;

			// A 90-degree rotation with inExp 0.5 becomes 45 degrees about the same axis.
			dst = Matrix3D.rotation(u, b * inExp);
		}

		dst.translateTo(
			inSrc.getOffsetX() * inExp,
			inSrc.getOffsetY() * inExp,
			inSrc.getOffsetZ() * inExp);

		return dst;
	}

	public static Matrix3D apply(Matrix3D inTransf, Matrix3D ioM) {
		// The translation is saved and zeroed so the product involves only the rotation part, then
		// added back; ioM is changed in place and returned.
		Vector3D v = ioM.getTranslation();
		ioM.translateTo(0, 0, 0);

		multiply(ioM, inTransf, (Matrix3D) ioM.clone());

		ioM.translateBy(v);

		return ioM;
	}
}
