package com.cyvevia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A symmetric matrix of which only the values on and below the diagonal
 * are stored.
 * 
 * <p>Summary of methods:</p>
 * 
 * <blockquote>
 * 
 * <dl>
 * <dt>toDoubleArray()</dt>
 * <dd>Returns a full-fledged, multi-dimensional array representation of
 * the matrix.</dd>
 * 
 * <dt>toFloatArray()</dt>
 * <dd>Returns a full-fledged, multi-dimensional array representation of
 * the matrix.</dd>
 * 
 * <dt>setSize(int)</dt>
 * <dd>Sets the size of the matrix.</dd>
 * 
 * <dt>getSize()</dt>
 * <dd>Returns the current size of the matrix.</dd>
 * 
 * <dt>valueAt(int, int)</dt>
 * <dd>Returns the value at the specified index.</dd>
 * 
 * </dl>
 * 
 * </blockquote>
 */
public abstract class DiagonalMatrix implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns a double array representation of the matrix.
	 * 
	 * @return a full-fledged, multi-dimensional double array.
	 */
	public double[][] toDoubleArray()
	{
		int n = getSize();
		// Each stored value is written to both (i, j) and (j, i), so the result is a full
		// symmetric n by n array.
		double array[][] = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++)
				array[i][j] = array[j][i] = valueAt(i, j);
		return array;
	}
	
	/**
	 * Returns a float array representation of the matrix.
	 * 
	 * @return a full-fledged, multi-dimensional float array.
	 */
	public float[][] toFloatArray()
	{
		int n = getSize();
		float array[][] = new float[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++)
				array[i][j] = array[j][i] = (float) valueAt(i, j);
		return array;
	}
	
	/**
	 * Returns the current size of the matrix.
	 * 
	 * @return the current size of the matrix.
	 */
	public abstract int getSize();
	
	/**
	 * Sets the size of the matrix. Specifically, the sets the number of
	 * rows and columns of the matrix.
	 * 
	 * @param newSize the new size for the matrix.
	 * 
	 * @throws UnsupportedOperationException on an instance where this
	 * method is not supported.
	 */
	public void setSize(final int newSize)
	{
		// The array adaptors inherit this and cannot change size.
		throw new UnsupportedOperationException("setSize is unsupported");
	}
	
	/**
	 * Returns the value at the specified index.
	 * 
	 * @param row the row.
	 * @param column the column.
	 * 
	 * @return the value at the specified row and column.
	 */
	public abstract double valueAt(final int row, final int column);
	
	/**
	 * Sets the value at the specified index.
	 * 
	 * @param row the row.
	 * @param column the column.
	 * @param newValue the value at the specified row and column.
	 */
	public abstract void setValueAt(final int row, final int column, final double newValue);
	
	/**
	 * Writes the object to the specified stream. This is a synchronized
	 * operation. All data entries are written to the stream invoking the
	 * default write.
	 * 
	 * @param output the <code>ObjectOutputStream</code> for
	 * 				write streams.
	 * 
	 * @throws IOException if I/O errors occur while writing to the stream.
	 * 
	 * @serialData The <code>DiagonalMatrix</code> instance is
	 * written using a <code>ObjectOutputStream</code>
	 * and can be restored using a <code>ObjectInputStream</code>.
	 */
	private synchronized void writeObject(final ObjectOutputStream output)
		throws IOException
	{
		// DiagonalMatrix declares no instance fields, so this writes nothing of its own. Subclass
		// fields go through each subclass's default serialization.
		output.defaultWriteObject();
	}
	
	/**
	 * Reads the object from the input stream. Restores matrix data.
	 * 
	 * @param input the <code>ObjectInputStream</code> for
	 * read streams.
	 * @throws IOException if an I/O error occurs.
	 * @throws ClassNotFoundException if the class of the object read
	 * is not found.
	 */
	private void readObject(final ObjectInputStream input)
		throws IOException, ClassNotFoundException
	{
		input.defaultReadObject();
	}
	
	public String toString() { return "DiagonalMatrix"; }
	
	/**
	 * The interface Iterator defined methods for traversing the
	 * elements of a <code>DiagonalMatrix</code>.
	 * 
	 * <p>Summary of methods:</p>
	 * 
	 * <blockquote>
	 * 
	 * <dl>
	 * <dt>getColumnIndex()</dt>
	 * <dd>The current column index.</dd>
	 * 
	 * <dt>getRowIndex()</dt>
	 * <dd>The current row index.</dd>
	 * 
	 * <dt>get()</dt>
	 * <dd>The value at the current position.</dd>
	 * 
	 * <dt>next()</dt>
	 * <dd>Moves the iterator to the next position.</dd>
	 *
	 * <dt>set(double)</dt>
	 * <dd>The value at the current position.</dd>
	 * </dl>
	 * 
	 * </blockquote>
	 */
	public static interface Iterator
	{
		/**
		 * Returns the column position of the current element.
		 * 
		 * @return the column position of the current element.
		 */
		public int getColumnIndex();
		
		/**
		 * Returns the row position of the current element.
		 * 
		 * @return the row position of the current element.
		 */
		public int getRowIndex();
		
		/**
		 * Returns the value of the current element.
		 * 
		 * @return the value of the current element.
		 */
		public double get();
		
		/**
		 * Changes the value of the current element.
		 * 
		 * @param value the new value of the current element.
		 */
		public void set(final double value);
		
		/**
		 * Moves the iterator to the next element.
		 * 
		 * @return whether there are more elements in this diagonal matrix.
		 */
		public boolean next();
	}
	
	/**
	 * Stores the lower triangle, diagonal included, row after row in one flat array. Size n needs
	 * n*(n+1)/2 slots, e.g. 10 for n = 4. (i, j) and (j, i) share a slot, so the matrix is
	 * symmetric by construction.
	 */
	private abstract static class ArrayStoredDiagonalMatrix extends DiagonalMatrix
	{
		private int mSize;
		
		protected ArrayStoredDiagonalMatrix(int inSize)
		{
			mSize = inSize;
			// setLength runs in the subclass before that subclass's field initializers. Float and
			// Double therefore declare mData without an initializer, or the array allocated here
			// would be replaced.
			setLength(getLengthFromSize(inSize));
		}
		
		protected ArrayStoredDiagonalMatrix(final float[][] inMatrix)
		{
			// Only entries with j <= i are read, so the upper half of inMatrix is ignored and row
			// i needs at least i + 1 elements.
			this(inMatrix.length);
			for (int i = 0; i < inMatrix.length; i++)
				for (int j = 0; j <= i; j++)
					setValueAt(i, j, inMatrix[i][j]);
		}
		
		protected ArrayStoredDiagonalMatrix(final double[][] inMatrix)
		{
			this(inMatrix.length);
			for (int i = 0; i < inMatrix.length; i++)
				for (int j = 0; j <= i; j++)
					setValueAt(i, j, inMatrix[i][j]);
		}
		
		/**
		 * For example, size 3 needs 6 slots. getIndex(2, 1) is 3 + 1 = 4, and getIndex(1, 2) also
		 * maps to 4.
		 */
		private static int getLengthFromSize(int inSize)
		{ return inSize * (inSize + 1) / 2; }
		
		// Position of the element in the packed lower triangle, row by row.
		private static int getIndex(int a, int b)
	{ return (a > b) ? (getLengthFromSize(a) + b) : (getLengthFromSize(b) + a); }
		
		protected abstract int getLength();
		
		protected abstract void setLength(final int newLength);
		
		protected abstract double doGetValue(final int index);
		
		protected abstract void doSetValue(final int index, final double newValue);
		
		public void setSize(final int newSize)
		{
			int newLength = getLengthFromSize(newSize);
			// The backing array only grows. When it must, it grows to at least the slot count for
			// twice the current size. Going from size 4 (10 slots) to 5 (needs 15) allocates 36
			// slots, the count for size 8.
			if (newLength > getLength())
			{
				int extraLength = getLengthFromSize(getSize() * 2);
				if (extraLength > newLength)
					newLength = extraLength;
				setLength(newLength);
			}
			// Shrinking only lowers mSize. The array and the values beyond the new size stay in
			// place.
			mSize = newSize;
		}
		
		public int getSize()
		{ return mSize; }
		
		/**
		 * Indices are not checked against getSize; only the array bounds apply.
		 */
		public double valueAt(int inFirstIndex, int inSecondIndex)
		{ return doGetValue(getIndex(inFirstIndex, inSecondIndex)); }
		
		public void setValueAt(int inFirstIndex, int inSecondIndex, double inValue)
		{
			// Writing outside the current size grows the matrix to the larger index plus one, e.g.
			// setValueAt(5, 2) on size 3 makes it size 6.
			if (inFirstIndex >= getSize() || inSecondIndex >= getSize())
				setSize(Math.max(inFirstIndex, inSecondIndex) + 1);
			doSetValue(getIndex(inFirstIndex, inSecondIndex), inValue);
		}
	}
	
	/**
	 * Implements an array-backed diagonal matrix.
	 * <code>DiagonalMatrix.Float</code> uses a
	 * <code>float[]</code> or array of floats to store its data.
	 * 
	 * @see DiagonalMatrix.Double
	 * @see DiagonalMatrix.SynchronizedDiagonalMatrix
	 * @see DiagonalMatrix.FloatArrayAdaptor
	 * @see DiagonalMatrix.DoubleArrayAdaptor
	 */
	public static class Float extends ArrayStoredDiagonalMatrix
	{
		private static final long serialVersionUID = 2;
		
		/**
		 * Must stay without an initializer. setLength assigns it during the superclass
		 * constructor, and an initializer would run afterwards and replace that array. Values are
		 * narrowed to float on write.
		 */
		private float[] mData;
		
		/**
		 * Copying constructor accepts a <code>double[][]</code>
		 * whose values are copied into this diagonal matrix.
		 * 
		 * @param array the <code>double[][]</code> to copy values from.
		 * @throws NullPointerException if <code>array</code> is <code>null</code>.
		 */
		public Float(final double[][] array)
		{ super(array); }
		
		/**
		 * Copying constructor accepts a <code>float[][]</code> whose values
		 * are copied into this diagonal matrix.
		 * 
		 * @param array the <code>float[][]</code> to copy values from.
		 * @throws NullPointerException if <code>array</code> is <code>null</code>.
		 */
		public Float(final float[][] array)
		{ super(array); }
		
		/**
		 * Constrcutor that takes the size of the diagonal matrix as its argument.
		 * 
		 * @param size the size of the matrix.
		 */
		public Float(final int size)
		{ super(size); }
		
		/**
		 * Resizes the backing array for this diagonal matrix, keeping the
		 * stored values.
		 * 
		 * @param newLength the new length of the backing array.
		 * 
		 * @see ArrayStoredDiagonalMatrix#setLength(int)
		 */
		protected void setLength(int newLength)
		{
			// mData is null on the call from the constructor. After that, newLength must not be
			// below the old length, or arraycopy throws.
			float[] oldData = mData;
			mData = new float[newLength];
			if (oldData != null)
				System.arraycopy(oldData, 0, mData, 0, oldData.length);
		}
		
		/**
		 * Returns the length of the backing array providing the storage for
		 * this diagonal matrix.
		 * 
		 * @see ArrayStoredDiagonalMatrix#getLength()
		 */
		protected int getLength()
		{ return mData.length; }
		
		/**
		 * Returns the value found stored in the backing array providing the
		 * storage for this diagonal matrix at given index.
		 * 
		 * @param index the position to retrieve the value from the backing
		 * array.
		 * 
		 * @see ArrayStoredDiagonalMatrix#doGetValue(int)
		 */
		protected double doGetValue(int index)
		{ return mData[index]; }
		
		/**
		 * Sets the value to be stored in the backing array providing the
		 * storage for this diagonal matrix at given index.
		 * 
		 * @param index the position to set the value in the backing
		 * array to the new value given by <code>newValue</code>.
		 * 
		 * @see ArrayStoredDiagonalMatrix#doSetValue(int, double)
		 */
		protected void doSetValue(int index, final double newValue)
		{ mData[index] = (float) newValue; }
	}
	
	/**
	 * Implements an array-backed diagonal matrix.
	 * <code>DiagonalMatrix.Double</code> uses a <code>double[]</code> or array
	 * of doubles to store its data.
	 * 
	 * @see DiagonalMatrix.Float
	 * @see DiagonalMatrix.SynchronizedDiagonalMatrix
	 * @see DiagonalMatrix.FloatArrayAdaptor
	 * @see DiagonalMatrix.DoubleArrayAdaptor
	 */
	public static class Double extends ArrayStoredDiagonalMatrix
	{
		private static final long serialVersionUID = 3;
		
		private double[] mData;
		
		/**
		 * Copying constructor accepts a <code>double[][]</code>
		 * whose values are copied into this diagonal matrix.
		 * 
		 * @param array the <code>double[][]</code> to copy values from.
		 * @throws NullPointerException if <code>array</code> is <code>null</code>.
		 */
		public Double(final double[][] array)
		{ super(array); }
		
		/**
		 * Copying constructor accepts a <code>float[][]</code>
		 * whose values are copied into this diagonal matrix.
		 * 
		 * @param array the <code>float[][]</code> to copy values from.
		 * @throws NullPointerException if <code>array</code> is <code>null</code>.
		 */
		public Double(final float[][] array)
		{ super(array); }
		
		/**
		 * Constrcutor that takes the size of the diagonal matrix as its argument.
		 * 
		 * @param size the size of the matrix.
		 */
		public Double(final int size)
		{ super(size); }
		
		/**
		 * Resizes the backing array for this diagonal matrix, keeping the
		 * stored values.
		 * 
		 * @param newLength the new length of the backing array.
		 * 
		 * @see ArrayStoredDiagonalMatrix#setLength(int)
		 */
		protected void setLength(int newLength)
		{
			// mData is null on the call from the constructor. After that, newLength must not be
			// below the old length, or arraycopy throws.
			double[] oldData = mData;
			mData = new double[newLength];
			if (oldData != null)
				System.arraycopy(oldData, 0, mData, 0, oldData.length);
		}
		
		/**
		 * Returns the length of the backing array providing the storage for
		 * this diagonal matrix.
		 * 
		 * @see ArrayStoredDiagonalMatrix#getLength()
		 */
		protected int getLength()
		{ return mData.length; }
		
		/**
		 * Returns the value found stored in the backing array providing the
		 * storage for this diagonal matrix at given index.
		 * 
		 * @param index the position to retrieve the value from the backing array.
		 * 
		 * @see ArrayStoredDiagonalMatrix#doGetValue(int)
		 */
		protected double doGetValue(int index)
		{ return mData[index]; }
		
		/**
		 * Sets the value to be stored in the backing array providing the
		 * storage for this diagonal matrix at given index.
		 * 
		 * @param index the position to set the value in the backing
		 * array to the new value given by <code>newValue</code>.
		 * 
		 * @see ArrayStoredDiagonalMatrix#doSetValue(int, double)
		 */
		protected void doSetValue(int index, final double newValue)
		{ mData[index] = newValue; }
	}
	
	/**
	 * An array adapter class, allowing a diagonal matrix to be computed using
	 * an existing <code>float[][]</code> or array of floats.
	 */
	public static class FloatArrayAdaptor extends DiagonalMatrix
	{
		/**
		 * Wraps the caller's array without copying, so changes on either side show on the other.
		 * Writes set both (i, j) and (j, i), but reads use only (i, j), so an asymmetric source
		 * reads asymmetrically. Out-of-range indices throw instead of growing.
		 */
		private static final long serialVersionUID = 4;
		
		/**
		 * The reference to the underlying array of floats.
		 */
		private final float[][] mMatrix;
		
		/**
		 * Constructor that takes as its argument the
		 * <code>float[][]</code> used to store values.
		 * 
		 * @param matrix the array of floats.
		 */
		public FloatArrayAdaptor(final float[][] matrix)
		{ mMatrix = matrix; }
		
		/**
		 * Returns the current size of the matrix.
		 * 
		 * @return the current size of the matrix.
		 */
		public int getSize()
		{ return mMatrix.length; }
		
		/**
		 * Sets the value at the specified index.
		 * 
		 * @param inFirstIndex the row.
		 * @param inSecondIndex the column.
		 * 
		 * @param inValue the value at the specified row and column.
		 */
		public void setValueAt(int inFirstIndex, int inSecondIndex, double inValue)
		{ mMatrix[inFirstIndex][inSecondIndex] = mMatrix[inSecondIndex][inFirstIndex] = (float) inValue; }
		
		/**
		 * Returns the value at the specified index.
		 * 
		 * @param inFirstIndex the row.
		 * @param inSecondIndex the column.
		 * 
		 * @return the value at the specified row and column.
		 */
		public double valueAt(int inFirstIndex, int inSecondIndex)
		{ return mMatrix[inFirstIndex][inSecondIndex]; }
	}
	
	/**
	 * An array adapter class, allowing a diagonal matrix to be computed using
	 * an existing
	 *	 <tt>double[][]</tt>
	 * or array of doubles.
	 */
	public static class DoubleArrayAdaptor extends DiagonalMatrix
	{
		/**
		 * Wraps the caller's array without copying. Writes set both (i, j) and (j, i), reads use
		 * only (i, j), and out-of-range indices throw instead of growing.
		 */
		private static final long serialVersionUID = 5;
		
		/**
		 * The reference to the underlying array of double.
		 */
		private final double[][] mMatrix;
		
		/**
		 * Constructor that takes as its argument the
		 * <code>double[][]</code> used to store values.
		 * 
		 * @param matrix the array of doubles.
		 */
		public DoubleArrayAdaptor(final double[][] matrix)
		{ mMatrix = matrix; }
		
		/**
		 * Returns the current size of the matrix.
		 * 
		 * @return the current size of the matrix.
		 */
		public int getSize()
		{ return mMatrix.length; }
		
		/**
		 * Sets the value at the specified index.
		 * 
		 * @param inFirstIndex the row.
		 * @param inSecondIndex the column.
		 * 
		 * @param inValue the value at the specified row and column.
		 */
		public void setValueAt(int inFirstIndex, int inSecondIndex, double inValue)
		{ mMatrix[inFirstIndex][inSecondIndex] = mMatrix[inSecondIndex][inFirstIndex] = inValue; }
		
		/**
		 * Returns the value at the specified index.
		 * 
		 * @param inFirstIndex the row.
		 * @param inSecondIndex the column.
		 * 
		 * @return the value at the specified row and column.
		 */
		public double valueAt(int inFirstIndex, int inSecondIndex)
		{ return mMatrix[inFirstIndex][inSecondIndex]; }
	}
	
	/**
	 * Synchronized decorator for a diagonal matrix.
	 * 
	 * <p>Typical usage:</p>
	 * 
	 * <blockquote><code>
	 * DiagonalMatrix.Float matrix = new DiagonalMatrix.Float(size);
	 * DiagonalMatrix synchronizedMatrix = new DiagonalMatrix.
	 * 			SynchronizedDiagonalMatrix(matrix);
	 * </code></blockquote>
	 */
	public static class SynchronizedDiagonalMatrix extends DiagonalMatrix
	{
		/**
		 * Every operation locks the wrapped matrix, so code that synchronizes on that matrix
		 * directly also excludes this decorator. toFloatArray and toDoubleArray lock once for the
		 * whole copy.
		 */
		private static final long serialVersionUID = 6;
		
		/**
		 * The reference to the decorated diagonal matrix.
		 */
		private final DiagonalMatrix mMatrix;
		
		/**
		 * Decorator constructor for a diagonal matrix.
		 */
		public SynchronizedDiagonalMatrix(final DiagonalMatrix matrix)
		{ mMatrix = matrix; }
		
		/**
		 * Returns the value at the specified index.
		 * 
		 * @param row the row.
		 * @param column the column.
		 * 
		 * @return the value at the specified row and column.
		 */
		public double valueAt(final int row, final int column)
		{
			synchronized (mMatrix)
			{ return mMatrix.valueAt(row, column); }
		}
		
		/**
		 * Sets the value at the specified index.
		 * 
		 * @param row the row.
		 * @param column the column.
		 * @param newValue the value at the specified row and column.
		 */
		public void setValueAt(final int row, final int column, final double newValue)
		{
			synchronized (mMatrix)
			{ mMatrix.setValueAt(row, column, newValue); }
		}
		
		/**
		 * Returns the current size of the matrix.
		 * 
		 * @return the current size of the matrix.
		 */
		public int getSize()
		{
			synchronized (mMatrix)
			{ return mMatrix.getSize(); }
		}
		
		/**
		 * Returns a double array representation of the matrix.
		 * 
		 * @return a full-fledged, multi-dimensional array.
		 */
		public double[][] toDoubleArray()
		{
			// The whole copy runs under one lock, so writers using this decorator cannot change it
			// midway.
			synchronized (mMatrix)
			{ return mMatrix.toDoubleArray(); }
		}
		
		/**
		 * Returns a float array representation of the matrix.
		 * 
		 * @return a full-fledged, multi-dimensional float array.
		 */
		public float[][] toFloatArray()
		{
			synchronized (mMatrix)
			{ return mMatrix.toFloatArray(); }
		}
		
		/**
		 * Sets the size of the matrix. Specifically, the sets the number of
		 * rows and columns of the matrix.
		 * 
		 * @param newSize the new size for the matrix.
		 * @throws UnsupportedOperationException if the decorated matrix does
		 * not support this method.
		 */
		public void setSize(final int newSize)
		{
			synchronized (mMatrix)
			{ mMatrix.setSize(newSize); }
		}
	}
}
