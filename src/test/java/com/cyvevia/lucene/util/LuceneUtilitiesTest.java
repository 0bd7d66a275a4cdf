/*
 * Builds small indexes of whitespace-tokenized texts and checks per-document lengths,
 * distinct-term counts and collection size for the default field, also past a deleted document.
 */
package com.cyvevia.lucene.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvevia.lucene.index.Indexer;
import com.cyvevia.lucene.index.XIndexReader;

import java.util.Arrays;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.junit.Test;

public class LuceneUtilitiesTest {
	@Test
	public void fieldStatisticsCountTheFirstTermOfTheField() throws Exception {
		XIndexReader reader = new XIndexReader(new Indexer<String>(new WhitespaceAnalyzer()).index(
				Arrays.asList("apple pie", "apple tart")));
		String field = Indexer.kDefaultFieldName;
		int[] lengths = new int[2];
		// Each of the two documents has 2 terms, and the returned count is the number of documents
		// filled.
		assertEquals(2, LuceneUtilities.computeDocumentLengths(reader, field, null, lengths));
		assertArrayEquals(reader.getDocumentLength(field), lengths);
		// apple, pie and tart are 3 distinct terms; the collection size counts all 4 occurrences.
		assertEquals(3, LuceneUtilities.fieldTermFrequences(field, reader).length);
		assertEquals(4, reader.getCollectionSize(field));
	}

	@Test
	public void documentLengthsSkipADeletedDocument() throws Exception {
		XIndexReader reader = new XIndexReader(new Indexer<String>(new WhitespaceAnalyzer()).index(
				Arrays.asList("apple", "apple pie", "apple tart tin")));
		reader.deleteDocument(0);
		int[] lengths = new int[2];
		assertEquals(2, LuceneUtilities.computeDocumentLengths(reader, Indexer.kDefaultFieldName, null, lengths));
		// After deleting document 0, the two live documents fill the array in order with lengths 2
		// and 3.
		assertArrayEquals(new int[] {2, 3}, lengths);
	}
}
