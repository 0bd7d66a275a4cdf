package com.cyvevia.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Splits a clitic off a word at its apostrophe: "it's" gives "it" and "'s", and a negation keeps
 * its n, so "weren't" gives "were" and "n't". Both parts keep the word's type.
 */
public class ApostrophFilter extends TokenFilter {
	private Token mClitic;
	
	public ApostrophFilter(TokenStream inStream) {
		super(inStream);
	}
	
	@Override
	public Token next() throws IOException {
		if (mClitic != null) {
			Token t = mClitic;
			mClitic = null;
			return t;
		}
		Token t = input.next();
		if (t == null)
			return null;
		String text = t.termText();
		int i = text.lastIndexOf('\'');
		if (i <= 0 || i == text.length() - 1)
			return t;
		if (text.endsWith("n't") && i > 1)
			i--;
		int split = t.startOffset() + i;
		mClitic = new Token(text.substring(i), split, t.endOffset(), t.type());
		return new Token(text.substring(0, i), t.startOffset(), split, t.type());
	}
}
