/*
 * Checks the tokens that three Lucene analyzers give for short strings, one analyzer per test.
 */
package edu.bellalia.ict.saso.framebank;

import static com.cyvevia.lucene.util.LuceneUtilities.getAllTokens;
import static org.junit.Assert.assertArrayEquals;

import java.io.StringReader;

import org.junit.Test;

public class AnalyzersTest {
	@Test
	public void textAnalyzerGivesLowerCaseStemmedWordsWithoutSentenceMarkers() throws Exception {
		// The <s> and </s> markers are dropped, words are lowercased and stemmed, and the
		// contraction splits into were and n't. The period gives no token.
		assertArrayEquals(new String[] {"the", "dog", "were", "n't", "run"},
				getAllTokens(new TextAnalyzer().tokenStream("text", "<s> The dogs weren't running. </s>")));
	}

	@Test
	public void bigramsFieldGivesAdjacentPairs() throws Exception {
		TextWithBigramsAnalyzer analyzer = new TextWithBigramsAnalyzer();
		// The bigrams field joins each adjacent pair of stemmed words with a space, so three words
		// give two bigrams. The text field of the same analyzer gives single words.
		assertArrayEquals(new String[] {"red dog", "dog run"},
				getAllTokens(analyzer.tokenStream("bigrams", new StringReader("Red dogs run"))));
		assertArrayEquals(new String[] {"red", "dog", "run"},
				getAllTokens(analyzer.tokenStream("text", "Red dogs run")));
	}

	@Test
	public void slotsAnalyzerGivesOneTokenPerLine() throws Exception {
		// Each non-blank line gives one trimmed token, and the empty line gives none.
		assertArrayEquals(new String[] {"speaker captain", "addressee crew"},
				getAllTokens(new SlotsAnalyzer().tokenStream("slots", "speaker captain\n\n addressee crew \n")));
	}
}
