package com.cyvevia.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Drops punctuation tokens. Words and tokens of other types, such as the sentence markers of
 * XMLSentenceFilter, pass.
 */
public class AlphaNumTokenFilter extends TokenFilter {
	public AlphaNumTokenFilter(TokenStream inStream) {
		super(inStream);
	}
	
	@Override
	public Token next() throws IOException {
		Token t;
		while ((t = input.next()) != null && t.type() == TokenTypes.kPunctuationToken) {
		}
		return t;
	}
}
