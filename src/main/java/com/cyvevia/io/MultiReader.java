/*
 * Reads a list of readers one after another as a single stream. mCurrent marks the reader in use
 * and only moves forward, and readers appended with add are reached in turn.
 */
package com.cyvevia.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MultiReader extends Reader {
	
	List mReaders = null;
	int mCurrent = 0;

	public MultiReader() {
		mReaders = new ArrayList();
	}
	
	public MultiReader(Collection inReaders) {
		mReaders = new ArrayList(inReaders);
	}
	
	public void add(Reader inReader) {
		mReaders.add(inReader);
	}
	
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Each call returns data from at most one reader; a reader that returns -1 is passed over,
		// and after the last one -1 is returned.
		while (mCurrent < mReaders.size())
		{
			int c = ((Reader) mReaders.get(mCurrent)).read(cbuf, off, len);
			if (c >= 0)
				return c;
			mCurrent++;
		}
		return -1;
	}
	
	@Override
	public void close() throws IOException {
		// Closes in list order; an IOException ends the loop and propagates, leaving later readers
		// unclosed.
		for (Iterator i = mReaders.iterator(); i.hasNext();){
			((Reader) i.next()).close();
		}
	}

}
