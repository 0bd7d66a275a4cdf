package com.cyvevia.lucene.analysis;

import org.apache.lucene.analysis.TokenStream;

/**
 * Drops punctuation tokens. Words and tokens of other types, such as the sentence markers of
 * XMLSentenceFilter, pass.
 */
public class AlphaNumTokenFilter extends StripTokenTypeFilter {
	public AlphaNumTokenFilter(TokenStream inStream) {
		super(inStream, new String[] { TokenTypes.kPunctuationToken });
	}
}
