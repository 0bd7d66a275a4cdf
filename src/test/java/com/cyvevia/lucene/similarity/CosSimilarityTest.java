/*
 * Checks cosine similarity between whitespace-tokenized documents, comparing the pairwise method
 * with the matrix built for all pairs, including after a deletion.
 */
package com.cyvevia.lucene.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.lucene.index.Indexer;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.util.DiagonalMatrix;

import java.util.Arrays;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.junit.Test;

public class CosSimilarityTest {
	@Test
	public void pairwiseCosineAgreesWithTheMatrixForm() throws Exception {
		XIndexReader reader = new XIndexReader(new Indexer<String>(new WhitespaceAnalyzer()).index(
				Arrays.asList("red apple pie", "green apple", "blue sky sky", "red sky")));
		String field = Indexer.kDefaultFieldName;
		CosSimilarity cos = new CosSimilarity();
		DiagonalMatrix.Float matrix = cos.similarity(reader, field);
		// Only the lower triangle, j not above i, is read from the matrix, while the pairwise call
		// takes (j, i), so both argument orders must agree.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j <= i; j++) {
				assertEquals(matrix.valueAt(i, j), cos.similarity(reader, field, j, i), 1e-6);
			}
		}
		// Documents 0 and 1 share apple, giving a positive score; 1 and 2 share no term, giving
		// exactly 0.
		assertTrue(cos.similarity(reader, field, 0, 1) > 0);
		assertEquals(0, cos.similarity(reader, field, 1, 2), 0);
	}

	@Test
	public void matrixCoversDocumentNumbersPastADeletedDocument() throws Exception {
		XIndexReader reader = new XIndexReader(new Indexer<String>(new WhitespaceAnalyzer()).index(
				Arrays.asList("red apple", "green apple", "red sky")));
		// With document 0 deleted the matrix must still be indexed by the original document
		// numbers 1 and 2.
		reader.deleteDocument(0);
		String field = Indexer.kDefaultFieldName;
		CosSimilarity cos = new CosSimilarity();
		assertEquals(cos.similarity(reader, field, 1, 2), cos.similarity(reader, field).valueAt(2, 1), 1e-6);
	}
}
