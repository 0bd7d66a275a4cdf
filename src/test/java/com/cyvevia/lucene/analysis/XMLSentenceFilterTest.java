/*
 * Checks the tokens the sentence filter makes from tokenized tag text.
 */
package com.cyvevia.lucene.analysis;

import static com.cyvevia.lucene.util.LuceneUtilities.getAllTokens;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class XMLSentenceFilterTest {
	@Test
	public void sentenceTagsBecomeMarkersAndOtherTagsPass() throws Exception {
		// A closed s pair becomes ^ and $ around its tokens, followed by |.
		assertArrayEquals(new String[] {"^", "Hi", "there", ".", "$", "|"},
				getAllTokens(new XMLSentenceFilter(new UniversalTokenizer("<s>Hi there.</s>"))));
		// Other tags, and an unclosed one, pass as single characters.
		assertArrayEquals(new String[] {"<", "b", ">", "<", "/", "x"},
				getAllTokens(new XMLSentenceFilter(new UniversalTokenizer("<b> </x"))));
	}
}
