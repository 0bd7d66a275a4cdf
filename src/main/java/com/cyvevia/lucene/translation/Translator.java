/*
 * Contract for turning a text string into its translated string.
 */
package com.cyvevia.lucene.translation;

import java.io.IOException;

public interface Translator
{
	public String translate(String inString) throws IOException;
}
