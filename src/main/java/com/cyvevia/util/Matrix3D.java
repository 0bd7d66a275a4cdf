package com.cyvevia.util;

import java.io.Serializable;
import java.util.Arrays;

/** The Matrix3D class holds 4 x 4 matrix of double values. 
  * It is used to hold a 3D transformation matrix.
  * 
  */

public class Matrix3D implements Cloneable, Serializable
{
  /** does the necessary initializations. */
  public Matrix3D()
  {
    // Starts as all zeros with 1 in the bottom-right corner, not as the identity; identity() gives
    // that.
    for (int i = 0; i < kSizeBig; i++)
      mData[i] = 0;
    mData[kSizeBig - 1] = 1;
  }

  /** creates a new object by copying an existing object. */
  public Matrix3D(Matrix3D inSrc)
  {
    assign(inSrc);    
  }

  /** creates a new object using the values as parameters */
  public Matrix3D(double x00, double x01, double x02, double x03, 
                  double x10, double x11, double x12, double x13, 
                  double x20, double x21, double x22, double x23)
  {
    assign(x00, x01, x02, x03, x10, x11, x12, x13, x20, x21, x22, x23);
  }

  /** creates a transformation matrix for rotation around a vector 
  * inAxis by a radian amount inRad 
  */
  public static Matrix3D rotation(Vector3D inAxis, double inRad)
  {
    double cosRad = Math.cos(inRad);
    double sinRad = Math.sin(inRad);
    double _cos = 1-cosRad;

    double x0 = inAxis.element(0);
    double x1 = inAxis.element(1);
    double x2 = inAxis.element(2);
    
    // Axis-angle rotation. inAxis is used as given and is not normalized, so it must be unit
    // length for the result to be a pure rotation. The translation column is always zero.
    return new Matrix3D (
      x0*x0*_cos + cosRad,     x1*x0*_cos - sinRad*x2, x2*x0*_cos + sinRad*x1,    0,
      x0*x1*_cos + sinRad* x2, x1*x1*_cos + cosRad,   x2*x1*_cos - sinRad*x0,    0,
      x0*x2*_cos	- sinRad*x1,  x1*x2*_cos + sinRad*x0,  x2*x2*_cos + cosRad,      0);
  } // rotation

  /** creates an identity transformation matrix */
  public static Matrix3D identity()
  {
    return identity(new Matrix3D());
  }

  /** re-initializes a transformation matrix to identity */
  public static Matrix3D identity(Matrix3D inDst)
  {
    // Overwrites every entry of inDst and returns the same object.
    return inDst.assign(1,0,0,0,
                        0,1,0,0,
                        0,0,1,0);
  }

  /** sets the current matrix data to a new values */
  public Matrix3D assign(Matrix3D inSrc)
  {
    for (int i = 0; i < kSizeBig; i++)
      mData[i] = inSrc.mData[i];
    return this;
  } // assign
 
  /** sets the current matrix data to a new values. After assignment

    | inX00, inX01, inX02, inOffsetX |
    |                                |
    | inX10, inX11, inX12, inOffsetY |
    |                                |
    | inX20, inX21, inX22, inOffsetZ |
    |                                |
    |    0 ,    0 ,    0 ,     1     |

    is made
  */
  public Matrix3D assign(
    double inX00, double inX01, double inX02, double inOffsetX, 
    double inX10, double inX11, double inX12, double inOffsetY, 
    double inX20, double inX21, double inX22, double inOffsetZ)
  {
    // Each row of arguments is written down a column of storage, so inX01 lands at mData[4], which
    // element(0, 1) reads back. The bottom row is always reset to 0, 0, 0, 1.
    mData[0] =  inX00; mData[1] =  inX10; mData[2] =  inX20; mData[3] =  0;
    mData[4] =  inX01; mData[5] =  inX11; mData[6] =  inX21; mData[7] =  0;
    mData[8] =  inX02; mData[9] =  inX12; mData[10] = inX22; mData[11] = 0;
    mData[12] = inOffsetX; mData[13] = inOffsetY; mData[14] = inOffsetZ; mData[15] = 1;
    return this;
  } // assign

  /** a data accessor */
  public double element(int inRow, int inCol)
  {
    // Storage is column-major: element(r, c) lives at mData[r + 4*c], so element(0, 3) is
    // mData[12], the X offset.
    return mData[inRow + kSize*inCol];
  } // element

  /** a data accessor */
  public void setElement(int inRow, int inCol, double inElement)
  {
    mData[inRow + kSize*inCol] = inElement;
  } // setElement

  /** implementation of cloneable interface */
  public Object clone()
  {
    return new Matrix3D(this);
  } // clone

  /** multiplies the current object by an external matrix */
  public Matrix3D multiply(Matrix3D inSrc)
  {
    // The copy keeps the left operand intact while this is overwritten with this * inSrc.
    Matrix3D a = (Matrix3D)clone();
    return multiply(this, a, inSrc == this ? a : inSrc);
  } // multiply
  
  /** multiplies two transformations and returns the result in a new one.
  ( result = inSrcA * inSrcB )
  */
  public static Matrix3D multiply(Matrix3D inSrcA, Matrix3D inSrcB)
  {
    return multiply(new Matrix3D(), inSrcA, inSrcB);
  } // multiply

  /** multiply matrices b * c and store the resulting matrix in a.
  a must be different from both b and c.
  */
  public static Matrix3D multiply(Matrix3D a, Matrix3D b, Matrix3D c)
  {
    // Computes a = b * c entry by entry. a must not share storage with b or c, because each entry
    // of a is zeroed and summed while b and c are still being read.
    for (int i = 0; i < kSizeBig; i++)
      {
      // i walks storage order, so row = i % 4 and col = i / 4; i = 13 gives row 1, column 3.
      int row = i % kSize;
      int col = i / kSize;
      a.mData[i] = 0;
      for (int j = 0; j < kSize; j++)
        a.mData[i] += b.mData[row + j*kSize] * c.mData[col*kSize + j];
    }
    return a;
  } // multiply

  /** transforms inSrc by the transformation matrix inMatrix
  ( result = inMatrix * inSrc )
  */
  public static Vector3D multiply(Matrix3D inMatrix, Vector3D inSrc)
  {
    return multiply(new Vector3D(), inMatrix, inSrc);
  } // multiply
  
  /** transforms inSrc by the transformation matrix inMatrix
  ( result = inMatrix  * inSrc )
  */
  public static Vector3D multiply(Vector3D inDst, Matrix3D inMatrix, Vector3D inSrc)
  {
    // All four components take part, the fourth acting as the homogeneous one. inDst must be a
    // different object from inSrc, since each inDst entry is cleared before inSrc has been fully
    // read.
    for (int i = 0; i < kSize; i++)
      {
      inDst.mData[i] = 0;
      for (int j = 0; j < kSize; j++)
        inDst.mData[i] += inMatrix.mData[j*kSize + i] * inSrc.mData[j];
    }
    return inDst;
  } // multiply

/** transforms inSrc[] by the  transformation matrix inMatrix
*     and stores result to the inDst[]
*  IMPORTANT NOTE! inSrc[] IS ASSUMED TO BE AN ARRAY OF
*  kSize ELEMENTS (NOT kSizeBig) AND inDst[] MUST BE PROVIDED
*  TO HOLD kSize ELEMENTS AS WELL
*/
  public static double[] multiply(double[] inDst, Matrix3D inMatrix, double[] inSrc)
  {
    // Both arrays need at least four entries and must be distinct arrays, for the same reason as
    // the Vector3D overload.
    for (int i = 0; i < kSize; i++)
      {
      inDst[i] = 0;
      for (int j = 0; j < kSize; j++)
        inDst[i] += inMatrix.mData[j*kSize + i] * inSrc[j];
    }
    return inDst;
  } // multiply

  public Matrix3D transpose()
  {
    // Swaps each pair above the diagonal with its mirror exactly once; starting j at i + 1 keeps a
    // pair from being swapped back.
    for (int i = 0; i < kSize; i++)
      for (int j = i+1; j < kSize; j++)
      {
        double tmp = mData[i*kSize+j];
        mData[i*kSize+j] = mData[j*kSize+i];
        mData[j*kSize+i] = tmp;
      }
    return this;
  } //transpose
  
  /** returns the transposed matrix given inSrc*/
  public static Matrix3D transpose(Matrix3D inSrc)
  {
    return ((Matrix3D)inSrc.clone()).transpose();
  } // transpose

  /** offsets the object by {dx,dy,dz} (sets the objects to new location)*/
  public Matrix3D translateBy(double dx, double dy, double dz)
  {
    // Adds to the translation column only, which equals applying the offset after this transform;
    // the 3 x 3 part is untouched.
    mData[12] += dx;
    mData[13] += dy;
    mData[14] += dz;
    return this;
  } // translateBy

  /** offsets the object by {inTranslation} (sets the objects to new location)*/
  public Matrix3D translateBy(Vector3D inTranslation)
  { 
    return translateBy(inTranslation.mData[0],
                        inTranslation.mData[1],
                        inTranslation.mData[2]);
  } // translateBy

  /** places object to {dx,dy,dz} (sets the objects to new location)*/
  public Matrix3D translateTo(double dx, double dy, double dz)
  {
    // Replaces the translation column and keeps the 3 x 3 part.
    mData[12] = dx;
    mData[13] = dy;
    mData[14] = dz;
    return this;
  } // translateTo

  /** places object to {inTranslation} (sets the objects to new location)*/
  public Matrix3D translateTo(Vector3D inTranslation)
  { 
    return translateTo(inTranslation.mData[0],
                       inTranslation.mData[1],
                       inTranslation.mData[2]);
  } // translateTo

  /** gets translation of object represented by the matrix */
  public Vector3D getTranslation()
  {
    return getTranslation(new Vector3D(), this);
  } // getTranslation

  /** Static
  * gets translation of object represented by the matrix
  */
  public static Vector3D getTranslation(Vector3D inDst, Matrix3D inSrc)
  {
    // Copies only the three offsets from the fourth column; the fourth component of inDst is left
    // as it was.
    for (int i = 0; i < 3; i++)
      inDst.mData[i] = inSrc.mData[12+i];
    return inDst;
  } // getTranslation

  /** gets the offset part from the transformation matrix.*/
  public double getOffsetX()
  {
    return mData[12];
  } // getOffsetX

  /** gets the offset part from the transformation matrix.*/
  public double getOffsetY()
  {
    return mData[13];
  } // getOffsetY

  /** gets the offset part from the transformation matrix.*/
  public double getOffsetZ()
  {
    return mData[14];
  } // getOffsetZ

  /** returns a Java string representing the matrix
  (convinient for debugging)
  */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < kSize; i++)
    {
      for (int j = 0; j < kSize; j++)
        { 
        if (j > 0)
          sb.append("   ");
          // element(i, j) puts one row per line, not storage order.
          sb.append(element(i,j));
      }
      sb.append("\n");
    }
    return sb.toString();
  } // toString
  
  /** equals can only be called for two matrices */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Matrix3D))
      return false;
    if (this == obj)
      return true;
    // Exact comparison of all 16 doubles. Arrays.equals compares bit patterns, so NaN entries
    // match and 0.0 differs from -0.0.
    return Arrays.equals(mData, ((Matrix3D)obj).mData);
  } // equals

  protected static final int kSize = 4;
  /**
   * Sixteen entries; the offsets sit at indices 12, 13 and 14.
   */
  protected static final int kSizeBig = kSize*kSize; // the size of the data array

  protected double[] mData = new double[kSizeBig];

} // Matrix3D
