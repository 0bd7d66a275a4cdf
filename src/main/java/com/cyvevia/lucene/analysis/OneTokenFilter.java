package com.cyvevia.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * A stream of one word token, the text last given to setText, that is then empty until setText
 * is called again. It feeds single words to filters such as stemmers.
 */
public class OneTokenFilter extends TokenStream {
	private String mText;
	
	public OneTokenFilter() {
	}
	
	public void setText(String inText) {
		mText = inText;
	}
	
	@Override
	public Token next() throws IOException {
		if (mText == null)
			return null;
		Token t = new Token(mText, 0, mText.length(), TokenTypes.kWordToken);
		mText = null;
		return t;
	}
}
