/*
 * Pulls tokens from the input until one has a type outside the set, or the input ends and null is
 * returned.
 */
package com.cyvevia.lucene.analysis;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Drops the tokens of the given types.
 */
public class StripTokenTypeFilter extends TokenFilter {
	private Set<String> mTypes;
	
	public StripTokenTypeFilter(TokenStream inStream, String[] inTypes) {
		super(inStream);
		// Types match the set by string equality, and an empty array lets every token pass.
		mTypes = new HashSet<String>(Arrays.asList(inTypes));
	}
	
	@Override
	public Token next() throws IOException {
		Token t;
		while ((t = input.next()) != null && mTypes.contains(t.type())) {
		}
		return t;
	}
}
