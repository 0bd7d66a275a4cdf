package com.cyvevia.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Replaces the tokens with each pair of adjacent tokens, joined by a space: "a b c" gives "a b"
 * and "b c".
 */
public class BigramFilter extends TokenFilter {
	private Token mPrevious;
	
	public BigramFilter(TokenStream inStream) {
		super(inStream);
	}
	
	@Override
	public Token next() throws IOException {
		if (mPrevious == null && (mPrevious = input.next()) == null)
			return null;
		Token t = input.next();
		if (t == null)
			return null;
		Token bigram = new Token(mPrevious.termText() + ' ' + t.termText(), 
				mPrevious.startOffset(), t.endOffset(), TokenTypes.kBigramToken);
		mPrevious = t;
		return bigram;
	}
}
