/*
 * Computes, for each field of an index reader, the total number of term occurrences (collection
 * size) and the number of distinct terms (vocabulary size). The base cache class stores one such
 * record per field, and the getters read it back.
 */
package com.cyvevia.lucene.index;

import java.io.IOException;
import java.io.Serializable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

/**
 * This class caches the collection size and the vocabulary size
 * of each field for the index reader.
 */
public class TermInfoCache extends FieldBasedIndexReaderCache<TermInfoCache.TermInfoRecord> 
{
	private static final long serialVersionUID = 3891806402203482044L;
	
	public int getCollectionSize(IndexReader inIndexReader, String inFieldName) 
		throws IOException 
	{
		return getRecords(inIndexReader).get(inFieldName).mCollectionSize;
	}

	public int getVocabularySize(IndexReader inIndexReader, String inFieldName) 
		throws IOException 
	{
		return getRecords(inIndexReader).get(inFieldName).mVocabularySize;
	}
	
	@Override
	protected TermInfoRecord compute(IndexReader inIndexReader, String inFieldName) 
		throws IOException 
	{
		// Interned so the == test below can match Term.field(), which Lucene interns.
		inFieldName = inFieldName.intern();
		// compute collection size
		int collectionSize = 0;
		int vocabularySize = 0;

		// Terms sort by field and then text, so this starts at the field's first term and the loop
		// stops at another field's term; terms "a" (2 + 1 occurrences) and "b" (1) give collection
		// size 4 and vocabulary size 2.
		TermEnum te = inIndexReader.terms(new Term(inFieldName, ""));
		while (te.term() != null && te.term().field() == inFieldName) {
			collectionSize += XIndexReader.getCollectionFreq(inIndexReader, te.term());
			vocabularySize++;
			te.next();
		}
		te.close();
		
		return new TermInfoRecord(collectionSize, vocabularySize);
	}
	
	static class TermInfoRecord implements Serializable {
		private static final long serialVersionUID = 273653181719842126L;
		
		public int mCollectionSize;
		public int mVocabularySize;
		
		public TermInfoRecord() {
			this(0, 0);
		}
		
		public TermInfoRecord(int inCollectionSize, int inVocabularySize) {
			mCollectionSize = inCollectionSize;
			mVocabularySize = inVocabularySize;
		}
	}
}
