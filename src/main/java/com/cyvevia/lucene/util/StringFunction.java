/*
 * A single-method transform from one string to another.
 */
package com.cyvevia.lucene.util;

public interface StringFunction {
	String applyToString(String inString);
}
