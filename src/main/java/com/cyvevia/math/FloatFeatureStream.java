/*
 * Turns an object's feature writing and reading into a flat float array, implementing DataInput
 * and DataOutput with one float slot per primitive value. The static helpers drive a Featurable
 * through a stream: getFeatures writes into a growable stream and returns its array, setFeatures
 * reads from a fixed array, and the String variants go through DataWriter and DataReader instead.
 * Reads and writes share one offset, so a stream that was written must be rewound before it is
 * read.
 */
package com.cyvevia.math;

import com.cyvevia.io.DataReader;
import com.cyvevia.io.DataWriter;
import com.cyvevia.util.NumberVector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class FloatFeatureStream implements DataInput, DataOutput
{
	public static float [] getFeatures(Featurable inFeaturable) throws IOException {
		FloatFeatureStream featureStream = new FloatFeatureStream();
		inFeaturable.writeFeatures(featureStream);
		return featureStream.toArray();
	}

	public static String getFeaturesString(Featurable inFeaturable) throws IOException {
		StringWriter writer = new StringWriter();
		DataWriter featureStream = new DataWriter(writer) {
			@Override
			public void writeFloat(float v) throws IOException
			{
				checkSpace();
				// Prints four significant digits, e.g. 3.14159 becomes 3.142, so the string form
				// is less precise than the array form.
				mPrinter.printf("%.4g", v);
			}

			@Override
			public void writeDouble(double v) throws IOException
			{
				checkSpace();
				mPrinter.printf("%.4g", v);
			}
		};

		inFeaturable.writeFeatures(featureStream);
		featureStream.flush();
		featureStream.close();

		return writer.toString();
	}

	public static void setFeatures(Featurable inFeaturable, float [] inArray) throws IOException {
		inFeaturable.readFeatures(new FloatFeatureStream(inArray));
	}

	public static void setFeaturesString(Featurable inFeaturable, String inFeatures) throws IOException {
		inFeaturable.readFeatures(new DataReader(new StringReader(inFeatures)));
	}

	/**
	 * mOffset is the shared read/write position; mFixed is true when the stream was built from a
	 * caller's array, which then cannot grow.
	 */
	private NumberVector.Float mArray;
	private int mOffset = 0;
	private boolean mFixed;

	public FloatFeatureStream()
	{
		this((float []) null);
	}

	/**
	 * A null array gives an empty stream that grows on write; otherwise the array's length limits
	 * both reading and writing.
	 */
	public FloatFeatureStream(float [] inArray)
	{
		if (inArray == null) {
			mFixed = false;
			mArray = new NumberVector.Float();
		} else {
			mFixed = true;
			mArray = new NumberVector.Float(inArray, inArray.length);
		}
	}

	public void rewind() {
		mOffset = 0;
	}

	public float [] toArray() {
		if (!mFixed) {
			mArray.normalize();
		}
		return mArray.asFloatArray();
	}

	@Override
	public float readFloat() throws IOException
	{
		// Reading past the last slot throws EOFException, which is how a reader notices there are
		// too few values.
		if (mOffset >= mArray.size())
			throw new EOFException();
		return mArray.get(mOffset++);
	}

	@Override
	public int skipBytes(int n) throws IOException
	{
		// Clamps the new position into [0, size] and returns the actual move: offset 3, size 5 and
		// n 10 give 2, and n -5 from offset 3 moves back by 3 to 0.
		int delta = Math.max(Math.min(mOffset+n, mArray.size()), 0) - mOffset;
		mOffset += delta;
		return delta;
 	}

	@Override
	public void writeFloat(float v) throws IOException
	{
		// A growable stream extends the vector by one slot; a fixed stream throws EOFException
		// instead.
		if (mOffset >= mArray.size()) {
			if (mFixed) {
				throw new EOFException();
			}
			mArray.setSize(mOffset+1);
		}
		mArray.set(mOffset, v);
		++mOffset;
	}

	@Override
	public boolean readBoolean() throws IOException
	{
		return  (readFloat() != 0);
	}

	@Override
	public byte readByte() throws IOException
	{
		// Integral reads truncate the stored float toward zero, so 2.7 reads as 2.
		return (byte)readFloat();
	}

	@Override
	public char readChar() throws IOException
	{
		return (char)readFloat();
	}

	@Override
	public double readDouble() throws IOException
	{
		return readFloat();
	}

	@Override
	public void readFully(byte[] b) throws IOException
	{
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException
	{
		// Byte arrays and strings have no float encoding here, so these methods throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt() throws IOException
	{
		return (int)readFloat();
	}

	@Override
	public String readLine() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong() throws IOException
	{
		return (long)readFloat();
	}

	@Override
	public short readShort() throws IOException
	{
		return (short)readFloat();
	}

	@Override
	public int readUnsignedByte() throws IOException
	{
		return (int)readFloat();
	}

	@Override
	public int readUnsignedShort() throws IOException
	{
		return (int)readFloat();
	}

	@Override
	public String readUTF() throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(int b) throws IOException
	{
		writeFloat(b);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException
	{
		writeFloat(v ? 1.0f : 0.0f);
	}

	@Override
	public void writeByte(int v) throws IOException
	{
		writeFloat(v);
	}

	@Override
	public void writeBytes(String s) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeChar(int v) throws IOException
	{
		writeFloat(v);
	}

	@Override
	public void writeChars(String s) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeDouble(double v) throws IOException
	{
		// Doubles are narrowed to float, so any precision beyond float is lost.
		writeFloat((float)v);
	}

	@Override
	public void writeInt(int v) throws IOException
	{
		writeFloat(v);
	}

	@Override
	public void writeLong(long v) throws IOException
	{
		// Large ints and longs lose low digits as floats, e.g. 16777217 comes back as 16777216.
		writeFloat(v);
	}

	@Override
	public void writeShort(int v) throws IOException
	{
		writeFloat(v);
	}

	@Override
	public void writeUTF(String str) throws IOException
	{
		throw new UnsupportedOperationException();
	}
}
