package com.cyvevia.lucene.analysis;

import com.cyvevia.util.Misc;

import java.io.IOException;
import java.io.Reader;
import java.text.BreakIterator;
import java.util.Locale;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Splits text at the word boundaries of its locale. Words become kWordToken tokens and every other
 * character that is not white space a kPunctuationToken token of its own, so "<s>" gives "<", "s"
 * and ">". The text can be replaced with setText to tokenize again.
 */
public class UniversalTokenizer extends Tokenizer {
	private BreakIterator mBreakIterator;
	private String mText;
	private int mStart;
	
	public UniversalTokenizer(String inText, Locale inLocale) {
		mBreakIterator = BreakIterator.getWordInstance(inLocale);
		setText(inText);
	}
	
	public UniversalTokenizer(String inText) {
		this(inText, Locale.getDefault());
	}
	
	/**
	 * Reads the whole reader at once; close() closes it.
	 */
	public UniversalTokenizer(Reader inReader) throws IOException {
		this(Misc.readStreamIntoString(inReader));
		input = inReader;
	}
	
	public void setText(String inText) {
		mText = inText;
		mBreakIterator.setText(inText);
		mStart = mBreakIterator.first();
	}
	
	@Override
	public Token next() throws IOException {
		int end;
		while ((end = mBreakIterator.next()) != BreakIterator.DONE) {
			int start = mStart;
			mStart = end;
			if (Character.isWhitespace(mText.charAt(start)))
				continue;
			String text = mText.substring(start, end);
			return new Token(text, start, end, isWord(text) 
					? TokenTypes.kWordToken 
					: TokenTypes.kPunctuationToken);
		}
		return null;
	}
	
	@Override
	public void close() throws IOException {
		if (input != null)
			input.close();
	}
	
	private static boolean isWord(String inText) {
		for (int i = 0; i < inText.length(); i++) {
			if (Character.isLetterOrDigit(inText.charAt(i)))
				return true;
		}
		return false;
	}
}
