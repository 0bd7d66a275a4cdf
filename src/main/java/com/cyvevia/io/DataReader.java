/*
 * Reads values through the DataInput methods as whitespace-separated text tokens, the form
 * DataWriter produces. The numeric and boolean readers take the next token and parse it with the
 * wrapper-class parsers, so a malformed token throws NumberFormatException. The narrower types are
 * parsed as a wider type and then cast. readUTF instead reads a length token followed by that many
 * raw characters, so its text may contain whitespace.
 */
package com.cyvevia.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class DataReader extends FilterReader implements DataInput {

	public DataReader(Reader in) {
		super(in);
	}

	/**
	 * Skips leading whitespace, throws EOFException if the stream ends first, then collects
	 * characters up to the next whitespace or the end. The whitespace that ends the token is
	 * consumed as well, so from "  12 x" it returns "12" and the next read starts at x.
	 */
	private String getNextStringToken() throws IOException {
	    int ch;
	    do  { ch = in.read(); } while  (ch != -1 && Character.isWhitespace(ch));
	    if (ch == -1)
	    	throw new EOFException();
	    StringBuffer sb = new StringBuffer();
	    do
	    { sb.append((char) ch); ch=in.read(); } while (ch != -1 && !Character.isWhitespace(ch));
	    return sb.toString();
	}	
	
	@Override
	public boolean readBoolean() throws IOException {
		// parseBoolean gives true only for "true" in any letter case; any other token gives false
		// rather than an error.
		return Boolean.parseBoolean(getNextStringToken());
	}

	@Override
	public byte readByte() throws IOException {
		// The token is parsed as a double and then cast, so "3.7" gives 3 and "300" wraps to 44.
		return (byte) readDouble();
	}

	@Override
	public char readChar() throws IOException {
		// The token is the character's code in decimal, as DataWriter.writeChar prints it, so "65"
		// gives 'A'.
		return (char) readInt();
	}

	@Override
	public double readDouble() throws IOException {
		return Double.parseDouble(getNextStringToken());
	}

	@Override
	public float readFloat() throws IOException {
		return Float.parseFloat(getNextStringToken());
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt() throws IOException {
		return Integer.parseInt(getNextStringToken());
	}

	@Override
	public String readLine() throws IOException {
		return null;
	}

	@Override
	public long readLong() throws IOException {
		return Long.parseLong(getNextStringToken());
	}

	@Override
	public short readShort() throws IOException {
		return (short) readInt();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return readInt();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return readInt();
	}

	@Override
	public String readUTF() throws IOException {
		// Reads the length that DataWriter puts first, then that many characters after the one
		// space that ends it.
		char[] text = new char[readInt()];
		for (int n = 0, r; n < text.length; n += r) {
			r = in.read(text, n, text.length - n);
			if (r < 0)
				throw new EOFException();
		}
		return new String(text);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return 0;
	}

}
