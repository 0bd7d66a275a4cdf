package com.cyvevia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Growable primitive array whose live size is kept apart from its capacity: size() counts elements
 * in use, length() is the backing array's length.
 */
public abstract class NumberVector implements Serializable
{
	/**
	 * Adopts inArray as the backing store; entries from inSize up are spare capacity. inArray must
	 * be an array, since its component type becomes the element class.
	 */
	protected NumberVector(Object inArray, int inSize)
	{
		mData = inArray;
		mSize = inSize;
		mElementClass = inArray.getClass().getComponentType();
	}

	/**
	 * Allocates exactly inSize elements and zero-fills them, so a new vector has no spare
	 * capacity.
	 */
	protected NumberVector(Class inElementClass, int inSize)
	{
		mElementClass = inElementClass;
		mSize = inSize;
		mData = allocate(inSize);
		eraseInterval(0, inSize);
	}
	
	protected final Object getData() { return mData; }
	
	protected final Class getElementClass() { return mElementClass; }
		
	// allocates a new array of the given size (necessary because of primitive vs. object types)
	final Object allocate(int inSize)
	{
		return Array.newInstance(mElementClass, inSize);
	}
	
	/**
	 * Capacity, not size; only the first size() entries hold elements.
	 */
	final int length()	{ return Array.getLength(getData()); }
	
	// ensures that array is filled, next insert will reallocate
	public final void normalize()
	{
		if (length() == size())
			return;

		// Trims capacity down to size, so the next growth always reallocates.
		Object newData = allocate(mSize);
		System.arraycopy(getData(), 0, newData, 0, mSize);
		mData = newData;
	}

	// zero out the interval [start, start+len)
	abstract void eraseInterval(int inOffset, int inLength);

	public final void setSize(int inNewSize)
	{
		// Growing past capacity doubles it, or jumps to the next even number above inNewSize when
		// doubling is too small. Example: capacity 4, new size 11 gives 8 < 11, so 2*(11/2+1) =
		// 12. Shrinking keeps the array, and entries past the new size stay in it.
		if (inNewSize > length())
		{
			// reallocate
			int newLength = length() * 2;
			if (newLength < inNewSize)
				newLength = 2 * (inNewSize / 2 + 1);
			Object newData = allocate(newLength);
			System.arraycopy(getData(), 0, newData, 0, mSize);
			mData = newData;
		}

		mSize = inNewSize;
	}
	
	public void add(IndexSet inIndexes) { addAll(inIndexes, allocate(inIndexes.size())); }

	/**
	 * inIndexes are positions in the resulting vector and must lie in [0,
	 * size()+inIndexes.size()). Added positions take inValues in ascending order, and the rest
	 * take the old elements in order. Example: [a,b,c] with {1,3} and [x,y] gives [a,x,b,y,c]. The
	 * result is always a new array of exact size.
	 */
	protected void addAll(IndexSet inIndexes, Object inValues) // descendant makes assumption about inValues matching the data it holds
	{
		int newLength = size() + inIndexes.size();
		Object newData = allocate(newLength);

		// copy from both old and new data
		int orgIndex = 0;	// index into original array
		int dstIndex = 0;	// start of the current run in the new array
		int valIndex = 0;	// index into values
		boolean toAdd = false;	// true while the current run consists of added indexes

		// i runs one past the end so that the last run is flushed.
		for (int i = 0; i <= newLength; i++) // index through new array
		{
			if (i == newLength || toAdd != inIndexes.contains(i))	// end of the current run
			{
				// add or copy everything between i and the last index
				int lengthToCopy = i - dstIndex;
				// A zero-length run only occurs at i == 0, when position 0 is in the set or the
				// result is empty; flipping the state lets the walk begin in the right mode.
				if (lengthToCopy == 0) // empty run
				{
					toAdd = !toAdd;
					continue;
				}
				if (toAdd)
				{
					System.arraycopy(inValues, valIndex, newData, dstIndex, lengthToCopy);
					valIndex += lengthToCopy;
				}
				else
				{
					System.arraycopy(getData(), orgIndex, newData, dstIndex, lengthToCopy);
					orgIndex += lengthToCopy;
				}
				dstIndex = i;
				toAdd = !toAdd;
			}
		}

		mData = newData;
		mSize = newLength;
	}
	

	/**
	 * deletes the elements at the given indexes
	 * @param inIndexes - positions of the elements to delete
	 */
	public void remove(IndexSet inIndexes)
	{
		// Every index must lie in [0, size()), because newLength subtracts the full set size.
		// Example: removing {0,2} from [a,b,c,d] gives [b,d]. Spare capacity is dropped.
		int newLength = size() - inIndexes.size();
		Object newData = allocate(newLength);	// cannot handle more than 2^^31 indexes
		
		int orgIndex = 0;	// start of the current run in the original array
		int dstIndex = 0;	// index into new array
		boolean toRemove = false;	// true while the current run consists of removed indexes

		for (int i = 0; i <= size(); i++) // index through original array
		{
			if (i == size() || toRemove != inIndexes.contains(i))	// end of the current run
			{
				// copy everything between i and the last index unless it is removed
				int lengthToCopy = i - orgIndex;
				if (lengthToCopy == 0) // empty run
				{
					toRemove = !toRemove;
					continue;
				}
				if (!toRemove)
				{
					System.arraycopy(getData(), orgIndex, newData, dstIndex, lengthToCopy);
					dstIndex += lengthToCopy;
				}
				orgIndex = i;
				toRemove = !toRemove;
			}
		}

		mData = newData;
		mSize = newLength;

	}
	
	/**
	 * Returns a new array with the elements at the set's positions in ascending order. Indexes
	 * must lie in [0, size()).
	 */
	protected Object getAll(IndexSet inIndexes)
	{
		Object newData = allocate(inIndexes.size());

		int orgIndex = 0;	// start of the current run in the original array
		int dstIndex = 0;	// index into new array
		boolean toCopy = false;	// true while the current run consists of requested indexes

		for (int i = 0; i <= size(); i++) // index through original array
		{
			if (i == size() || toCopy != inIndexes.contains(i))	// end of the current run
			{
				// copy everything between i and the last index if it is requested
				int lengthToCopy = i - orgIndex;
				if (lengthToCopy == 0) // empty run
				{
					toCopy = !toCopy;
					continue;
				}
				if (toCopy)
				{
					System.arraycopy(getData(), orgIndex, newData, dstIndex, lengthToCopy);
					dstIndex += lengthToCopy;
				}
				orgIndex = i;
				toCopy = !toCopy;
			}
		}
		
		return newData;
	}
	
	/**
	 * Overwrites in place, with no change to size or capacity. inValues supplies values in
	 * ascending index order and needs one per set position below size().
	 */
	protected void setAll(IndexSet inIndexes, Object inValues)
	{
		int orgIndex = 0;	// index into values
		int dstIndex = 0;	// start of the current run in the data array
		boolean toCopy = false;	// true while the current run consists of indexes to set

		for (int i = 0; i <= size(); i++) // index through data array
		{
			if (i == size() || toCopy != inIndexes.contains(i))	// end of the current run
			{
				// copy everything between i and the last index if it is to be set
				int lengthToCopy = i - dstIndex;
				if (lengthToCopy == 0) // empty run
				{
					toCopy = !toCopy;
					continue;
				}
				if (toCopy)
				{
					System.arraycopy(inValues, orgIndex, getData(), dstIndex, lengthToCopy);
					orgIndex += lengthToCopy;
				}
				dstIndex = i;
				toCopy = !toCopy;
			}
		}
	}

	
	/**
	 * Opens inLength zero-filled slots at inFromIndex, and inFromIndex == size() appends. Example:
	 * insertInterval(1,2) on [a,b,c] gives [a,0,0,b,c].
	 */
	public void insertInterval(int inFromIndex, int inLength)
	{
		if (inLength == 0) return;
		if (inLength < 0) throw new IllegalArgumentException();

		// Captured before setSize so the shift moves only the original tail. System.arraycopy
		// copes with the overlapping source and destination.
		int oldSize = size();
		
		// can insert interval starting at the very end too
		if (inFromIndex < 0 || inFromIndex > size())
			throw new ArrayIndexOutOfBoundsException(inFromIndex + " in [" + (mSize+1) + "]");
	
		// allocate bigger array if needed
		setSize(size() + inLength);

		// shift the stuff behind inFromIndex back
		if (inFromIndex < oldSize)
			System.arraycopy(getData(), inFromIndex, getData(), inFromIndex + inLength, oldSize - inFromIndex);

		// fill the interval with zeros
		eraseInterval(inFromIndex, inLength);
	}
	

	/**
	 * deletes elements from array (values between start and end are removed)
	 * @param inFromIndex - position of first to delete
	 * @param inLength - interval length
	 */
	public void removeInterval(int inFromIndex, int inLength)
	{
		if (inLength == 0) return;
		if (inLength < 0) throw new IllegalArgumentException();
		// Both ends of the interval must lie in [0, size()). Capacity is kept, and the vacated
		// tail slots keep their old values.
		int nextIndex = inFromIndex + inLength;

		checkIndex(inFromIndex);
		checkIndex(nextIndex-1);

		// shift the stuff behind start forward
		if (nextIndex < size())
			System.arraycopy(getData(), nextIndex, getData(), inFromIndex, size() - nextIndex);

		mSize -= inLength;
	}

	public final int size()			{ return mSize; }
	/**
	 * Bounds are checked against size(), not capacity.
	 */
	final void checkIndex(int inIndex)	{ if (inIndex >= mSize || inIndex < 0) throw new ArrayIndexOutOfBoundsException(inIndex + " in [" + mSize + "]"); }

	// Serializable stuff
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes the whole backing array, spare capacity included.
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream inp) throws IOException, ClassNotFoundException
	{
		inp.defaultReadObject();
	}

	Object mData;
	int mSize;
	/**
	 * Must match mData's component type, because allocate builds every replacement array from it.
	 */
	final Class		mElementClass;	// compile time token for stuff (cannot be null)

	private static final long serialVersionUID = -5625286511825874696L;
	
	@Override
	public String toString()
	{
		return "NumberVector";
	}
	
	/**
	 * vector of int's
	 */
	public static class Integer extends NumberVector
	{
		public Integer()				{ this(0); }	// constructs empty vector
		public Integer(int inSize)		{ super(int.class, inSize); }
		/**
		 * The array is adopted rather than copied, so writes through either side are visible to
		 * the other.
		 */
		public Integer(int[] inArray, int inSize)		{ super(inArray, inSize); }
		
		/**
		 * Returns the backing array itself. Only the first size() entries are live, and the
		 * reference goes stale after any call that reallocates.
		 */
		public final int[]		asIntArray()				{ return (int[])getData(); }

		/**
		 * Appending is amortized constant time thanks to the doubling in setSize.
		 */
		public void add(int inValue) { setSize(size() + 1); asIntArray()[size() - 1] = inValue; }	// append
		public void set(int inIndex, int inValue) { checkIndex(inIndex); asIntArray()[inIndex] = inValue; }
		public int get(int inIndex) { checkIndex(inIndex); return asIntArray()[inIndex]; }

		/**
		 * The range end is exclusive: [inStart, inStart+inLength).
		 */
		void eraseInterval(int inStart, int inLength) { Arrays.fill(asIntArray(), inStart, inStart+inLength, 0); }

		public int[] get(IndexSet inIndexSet) { return (int[])getAll(inIndexSet); }

		public void add(IndexSet inIndexSet, int[] inValues) { addAll(inIndexSet, inValues); }
		
		public void set(IndexSet inIndexSet, int[] inValues) { setAll(inIndexSet, inValues); }

		private static final long serialVersionUID = -5264760632601340250L;
	}

	/**
	 * vector for doubles
	 */
	public static class Double extends NumberVector
	{
		public Double()				{ this(0); }	// constructs empty vector
		public Double(int inSize)	{ super(double.class, inSize); }
		public Double(double[] inArray, int inSize)	{ super(inArray, inSize); }
		
		public final double[]		asDoubleArray()				{ return (double[])getData(); }
		
		public void add(double inValue) { setSize(size() + 1); asDoubleArray()[size() - 1] = inValue; }	// append
		public void set(int inIndex, double inValue) { checkIndex(inIndex); asDoubleArray()[inIndex] = inValue; }
		public double get(int inIndex) { checkIndex(inIndex); return asDoubleArray()[inIndex]; }

		void eraseInterval(int inStart, int inLength) { Arrays.fill(asDoubleArray(), inStart, inStart+inLength, 0); }
		
		public double[] get(IndexSet inIndexSet) { return (double[])getAll(inIndexSet); }

		public void add(IndexSet inIndexSet, double[] inValues) { addAll(inIndexSet, inValues); }

		public void set(IndexSet inIndexSet, double[] inValues) { setAll(inIndexSet, inValues); }

		private static final long serialVersionUID = 8717935220569299801L;
	}

	/**
	 * vector for floats
	 */
	public static class Float extends NumberVector
	{
		public Float()				{ this(0); }	// constructs empty vector
		public Float(int inSize)	{ super(float.class, inSize); }
		public Float(float[] inArray, int inSize)	{ super(inArray, inSize); }
		
		public final float[]		asFloatArray()				{ return (float[])getData(); }
		
		public void add(float inValue) { setSize(size() + 1); asFloatArray()[size() - 1] = inValue; }
		public void set(int inIndex, float inValue) { checkIndex(inIndex); asFloatArray()[inIndex] = inValue; }
		public float get(int inIndex) { checkIndex(inIndex); return asFloatArray()[inIndex]; }

		void eraseInterval(int inStart, int inLength) { Arrays.fill(asFloatArray(), inStart, inStart+inLength, (float)0); }
		
		public float[] get(IndexSet inIndexSet) { return (float[])getAll(inIndexSet); }

		public void add(IndexSet inIndexSet, float[] inValues) { addAll(inIndexSet, inValues); }

		public void set(IndexSet inIndexSet, float[] inValues) { setAll(inIndexSet, inValues); }

		private static final long serialVersionUID = 2616805941836912142L;
	}
	
	/**
	 * vector for bytes
	 */
	public static class Byte extends NumberVector
	{
		public Byte()				{ this(0); }	// constructs empty vector
		public Byte(int inSize)	{ super(byte.class, inSize); }
		public Byte(byte[] inArray, int inSize)	{ super(inArray, inSize); }
		
		public final byte[]		asByteArray()				{ return (byte[])getData(); }
		
		public void add(byte inValue) { setSize(size() + 1); asByteArray()[size() - 1] = inValue; }
		public void set(int inIndex, byte inValue) { checkIndex(inIndex); asByteArray()[inIndex] = inValue; }
		public byte get(int inIndex) { checkIndex(inIndex); return asByteArray()[inIndex]; }

		void eraseInterval(int inStart, int inLength) { Arrays.fill(asByteArray(), inStart, inStart+inLength, (byte)0); }
		
		public byte[] get(IndexSet inIndexSet) { return (byte[])getAll(inIndexSet); }

		public void add(IndexSet inIndexSet, byte[] inValues) { addAll(inIndexSet, inValues); }

		public void set(IndexSet inIndexSet, byte[] inValues) { setAll(inIndexSet, inValues); }

		private static final long serialVersionUID = 7088652434914816342L;
	}
}
