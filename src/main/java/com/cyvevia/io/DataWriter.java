/*
 * Writes values as text for DataReader: each primitive is printed in decimal, or as true/false.
 * Printing goes through a PrintWriter that wraps this writer, so output reaches the wrapped
 * Writer. mNeedSpace carries the separator state between calls, putting one space between values
 * on a line, and println ends the line and resets it. Byte-array and byte-string output is refused
 * with UnsupportedOperationException.
 */
package com.cyvevia.io;

import java.io.DataOutput;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class DataWriter extends FilterWriter implements DataOutput {

	protected PrintWriter mPrinter;
	/**
	 * False until the first value of a line is written; each later value is preceded by one space.
	 * writeInt(1), writeInt(2), println(), writeInt(3) gives "1 2", a line end, then "3".
	 */
	private boolean mNeedSpace =false;
	
	public DataWriter(Writer out) {
		super(out);
		// PrintWriter methods do not throw IOException, so a failure of the wrapped writer shows
		// up through mPrinter.checkError and not as an exception from these methods.
		mPrinter = new PrintWriter(this);
	}

	@Override
	public void write(byte[] b) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throw new UnsupportedOperationException();
	}

	protected void checkSpace() {
		if (mNeedSpace)
			mPrinter.print(' ');
		else
			mNeedSpace = true;
	}
	
	@Override
	public void writeBoolean(boolean v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeChar(int v) throws IOException {
		checkSpace();
		// v is an int, so the character goes out as its numeric code, for example 'A' as 65.
		mPrinter.print(v);
	}

	@Override
	public void writeChars(String s) throws IOException {
		// Uses the length-prefixed form, so DataReader.readUTF can read it back.
		writeUTF(s);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		checkSpace();
		mPrinter.print(v);
	}

	@Override
	public void writeUTF(String str) throws IOException {
		checkSpace();
		// The length goes first, so the text may hold spaces or be empty: "a b" gives "3 a b".
		mPrinter.print(str.length());
		mPrinter.print(' ');
		mPrinter.print(str);
	}

	public void println() { 
		mPrinter.println();
		mNeedSpace = false;
	}

}
