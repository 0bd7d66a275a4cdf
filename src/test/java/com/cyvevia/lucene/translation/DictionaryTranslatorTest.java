/*
 * Checks that translation prefers the longest listed phrase, reaches unlisted word forms through
 * the stemmer, and that loading skips lines without a tab.
 */
package com.cyvevia.lucene.translation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;

import org.apache.lucene.analysis.KStemFilter;
import org.junit.Test;

public class DictionaryTranslatorTest {
	@Test
	public void translatesTheLongestPhraseFirstAndStemsWhatIsNotListed() throws Exception {
		Dictionary dictionary = new Dictionary();
		dictionary.setStemmerClass(KStemFilter.class);
		dictionary.load(new File(getClass().getResource("dictionary.txt").toURI()).getPath());
		DictionaryTranslator translator = new DictionaryTranslator(dictionary);
		// the is passed as is, new york goes as one phrase to nueva york rather than word by word,
		// and times reaches tiempos.
		assertEquals("the nueva york tiempos", translator.translate("the new york times"));
		// new alone gives nuevo, and time reaches the same entry as times through KStem stemming.
		assertEquals("nuevo tiempos", translator.translate("new time"));
	}

	@Test
	public void aLineWithoutATabIsSkipped() throws Exception {
		// notes has no tab and is skipped, so nuevo is the first entry for new.
		Dictionary dictionary = new Dictionary(new StringReader("notes\nnew\tnuevo\n"));
		assertEquals("nuevo", dictionary.find("new")[0].getValue());
	}
}
