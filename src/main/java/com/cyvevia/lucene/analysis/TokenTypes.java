package com.cyvevia.lucene.analysis;

/**
 * The token types the tokenizers and filters set. Filters compare types by reference, so tokens
 * carry these very instances.
 */
public class TokenTypes {
	/** A run of letters or digits, possibly with inner apostrophes or points. */
	public static final String kWordToken = "word";
	/** Any other character that is not white space. */
	public static final String kPunctuationToken = "punctuation";
	/** Two adjacent tokens joined by a space. */
	public static final String kBigramToken = "bigram";
}
