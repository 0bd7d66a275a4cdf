package org.apache.lucene.analysis;

import java.io.IOException;

import net.sf.snowball.ext.EnglishStemmer;

/**
 * Stand-in for the KStem filter, which no served Lucene 2.x package holds: it stems each token
 * with lucene-snowball's English stemmer instead. The token itself is handed on with its new text,
 * so its offsets, type and payload stay.
 */
public class KStemFilter extends TokenFilter {
	private EnglishStemmer mStemmer = new EnglishStemmer();
	
	public KStemFilter(TokenStream inStream) {
		super(inStream);
	}
	
	@Override
	public Token next() throws IOException {
		Token t = input.next();
		if (t == null)
			return null;
		mStemmer.setCurrent(t.termText());
		mStemmer.stem();
		t.setTermText(mStemmer.getCurrent());
		return t;
	}
}
