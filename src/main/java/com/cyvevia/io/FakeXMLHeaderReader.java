/*
 * Character version of the header-wrapping stream. It reads a StringReader with the XML
 * declaration and DOCTYPE (plus an opening root tag when inAddDocEntityNode is set), then the
 * given reader, then a StringReader with the closing root tag or nothing. The text is never
 * encoded to bytes here, so the names are not limited to ASCII.
 */
package com.cyvevia.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class FakeXMLHeaderReader extends Reader {

	Reader[] mReaders = new Reader[3];
	int mCurrent = 0;
	
	@SuppressWarnings("unused")
	private FakeXMLHeaderReader() {
		
	}
	
	public FakeXMLHeaderReader(Reader inReader, String inInputEncoding, String inDocEntity, String inDTDPath, boolean inAddDocEntityNode)
	{
		String prefix = "<?xml version=\"1.0\" encoding='" + inInputEncoding + "'?>\n" +
			"<!DOCTYPE " + inDocEntity + " SYSTEM \"" + inDTDPath + "\">\n" +
			(inAddDocEntityNode ? ("<" + inDocEntity + ">\n") : "") ;
		String suffix = inAddDocEntityNode ? ("</" + inDocEntity + ">\n") : "";
		
		mReaders[0] = new StringReader(prefix);
		mReaders[1] = inReader;		
		mReaders[2] = new StringReader(suffix);
	}		

	@Override
	public void close() throws IOException {
		// Closes all three readers even when one fails, then rethrows the last failure.
		IOException theE = null;
		for (Reader reader : mReaders) {
			try {
				reader.close();
			}
			catch (IOException e) {
				theE = e;
			}
		}
		if (theE != null)
			throw theE;		
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (mCurrent >= mReaders.length)
			return -1;
		// One call reads from one reader only, so a call at a boundary can return fewer than len
		// characters, and the next call continues with the next reader. A reader at its end moves
		// mCurrent on, and after the last reader every call returns -1.
		int count = mReaders[mCurrent].read(cbuf, off, len);
		while (count == -1){
			mCurrent++;
			if (mCurrent >= mReaders.length)
				break;
			count = mReaders[mCurrent].read(cbuf, off, len);
		}
		return count;
	}

}
