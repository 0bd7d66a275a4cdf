/*
 * Trains the CRF sentence chunker on transcripts bundled with the tests. It checks that an
 * unpunctuated string is split into its two sentences, and that a chunker saved to a file and
 * loaded again gives the same split.
 */
package edu.bellalia.ict.saso.framebank;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRFSentenceChunkerTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void trainedChunkerSplitsTwoSentencesAndKeepsTheSplitAfterSaveAndLoad() throws Exception {
		// Resolved relative to this class's package, then turned into a File through its URI.
		File data = new File(getClass().getResource("complex-sentences-trs.txt").toURI());
		List<List<String>>[] sets = CRFSegmenter.split(CRFSentenceChunker.loadData(data), 32, 0);
		CRFSentenceChunker chunker = new CRFSentenceChunker();
		chunker.train(chunker.makeInstanceLists(sets[0], sets[1]));
		String text = "you have my word why should we trust you";
		String[] sentences = {"you have my word", "why should we trust you"};
		assertArrayEquals(sentences, chunker.findSentences(text));

		File model = mFolder.newFile("chunker.crf");
		chunker.save(model);
		CRFSentenceChunker reloaded = new CRFSentenceChunker();
		reloaded.load(model);
		assertArrayEquals(sentences, reloaded.findSentences(text));
	}
}
