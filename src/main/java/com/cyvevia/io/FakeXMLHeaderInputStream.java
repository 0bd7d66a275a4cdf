/*
 * Presents a byte stream as a complete XML document by reading, in order, a generated header, the
 * given stream and a generated trailer. The header holds an XML declaration naming inInputEncoding
 * and a DOCTYPE pointing at inDTDPath. It also holds an opening root tag when inAddDocEntityNode
 * is set, and then the trailer holds the matching closing tag; otherwise the trailer is empty.
 * With entity doc and the flag set, the header ends in <doc> and a line break, and the trailer is
 * </doc> and a line break.
 */
package com.cyvevia.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FakeXMLHeaderInputStream extends InputStream {

	InputStream[] mInputStreams = new InputStream[3];
	int mCurrent = 0;
	
	@SuppressWarnings("unused")
	private FakeXMLHeaderInputStream() {
		
	}
	
	public FakeXMLHeaderInputStream(InputStream inInputStream, String inInputEncoding, String inDocEntity, String inDTDPath, boolean inAddDocEntityNode) 
		throws UnsupportedEncodingException
	{
		String prefix = "<?xml version=\"1.0\" encoding='" + inInputEncoding + "'?>\n" +
			"<!DOCTYPE " + inDocEntity + " SYSTEM \"" + inDTDPath + "\">\n" +
			(inAddDocEntityNode ? ("<" + inDocEntity + ">\n") : "") ;
		String suffix = inAddDocEntityNode ? ("</" + inDocEntity + ">\n") : "";
		
		// The header and trailer are encoded as US-ASCII, so any non-ASCII character in the names
		// passed in comes out as '?'.
		mInputStreams[0] = new ByteArrayInputStream(prefix.getBytes("US-ASCII"));
		mInputStreams[1] = inInputStream;		
		mInputStreams[2] = new ByteArrayInputStream(suffix.getBytes("US-ASCII"));
	}		

	@Override
	public void close() throws IOException {
		// Every stream is closed even if an earlier one fails, and only the last IOException is
		// rethrown.
		IOException theE = null;
		for (InputStream inputStream : mInputStreams) {
			try {
				inputStream.close();
			}
			catch (IOException e) {
				theE = e;
			}
		}
		if (theE != null)
			throw theE;		
	}

	@Override
	public int read() throws IOException {
		// Once every stream is used up, each call returns -1 at once. Only this single-byte read
		// is overridden, so the array reads inherited from InputStream pass through it byte by
		// byte.
		if (mCurrent >= mInputStreams.length)
			return -1;
		int ch = mInputStreams[mCurrent].read();
		// An end of stream moves on to the next stream, so the three read as one continuous
		// sequence.
		while (ch == -1){
			mCurrent++;
			if (mCurrent >= mInputStreams.length)
				break;
			ch = mInputStreams[mCurrent].read();
		}
		return ch;
	}

}
