package com.cyvevia.lucene.retrieval;

/**
 * Thrown when an object cannot be turned into a query. The text is the input that failed, and
 * the position, when not negative, where in it.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = -2427180139455722917L;

	public ParseException(String inText, Throwable inCause, int inPosition) {
		super(inPosition < 0 ? inText : inText + " at " + inPosition, inCause);
	}
}
