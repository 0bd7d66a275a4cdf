/*
 * Reads characters until a carriage return or line feed ends a line that holds something besides
 * white space, and returns that line trimmed. Its offsets count from the start of the input.
 */
package com.cyvevia.lucene.analysis;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Makes one token of each line that is not blank, without the white space around it.
 */
public class LineTokenizer extends Tokenizer {
	private int mOffset = 0;
	
	public LineTokenizer(Reader inReader) {
		super(inReader);
	}
	
	@Override
	public Token next() throws IOException {
		StringBuilder line = new StringBuilder();
		int start = mOffset;
		int c;
		while ((c = input.read()) != -1) {
			mOffset++;
			if (c != '\n' && c != '\r') {
				line.append((char)c);
			} else if (line.toString().trim().length() > 0) {
				break;
			} else {
				line.setLength(0);
				start = mOffset;
			}
		}
		String text = line.toString().trim();
		if (text.length() == 0)
			return null;
		// Leading blanks shift the offsets, so "  ab" that starts at offset 10 gives offsets 12 to
		// 14.
		int lead = line.indexOf(text);
		return new Token(text, start + lead, start + lead + text.length(), TokenTypes.kWordToken);
	}
}
