/*
 * Presents a wrapped Lucene index reader as if it held only the documents whose IDs are set in a
 * BitSet, while keeping the source's document numbers. Term enumerations are wrapped so that
 * postings for unselected documents are skipped, term vectors come back null outside the subset,
 * and the document iterator walks only set bits. The bit set is kept by reference and read on each
 * call.
 */
package com.cyvevia.lucene.index;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.index.TermPositions;

/**
 * This reader working on the specified subset of the documents
 * from another document reader
 * 
 */
public class SubindexReader extends FilterIndexReader {
	/**
	 * Indexed by the source reader's document number; a set bit keeps that document visible.
	 */
	private BitSet mDocumentIDs = null;

	public SubindexReader(IndexReader inSource, BitSet inDocumentIDs) {
		super(inSource);
		mDocumentIDs = inDocumentIDs;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.FilterIndexReader#numDocs()
	 */
	@Override
	public int numDocs() {
		// Counts set bits, so a selected document that the source has deleted still counts.
		return mDocumentIDs.cardinality();
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.FilterIndexReader#termDocs()
	 */
	@Override
	public TermDocs termDocs() throws IOException {
		return new SubTermDocs(super.termDocs());
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.FilterIndexReader#termPositions()
	 */
	@Override
	public TermPositions termPositions() throws IOException {
		return new SubTermPositions(super.termPositions());
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.FilterIndexReader#getTermFreqVector(int, java.lang.String)
	 */
	@Override
	public TermFreqVector getTermFreqVector(int i, String s)
			throws IOException 
	{
		// Documents outside the subset look as if they had no term vector.
		if (mDocumentIDs.get(i))
			return super.getTermFreqVector(i, s);
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.lucene.index.FilterIndexReader#getTermFreqVectors(int)
	 */
	@Override
	public TermFreqVector[] getTermFreqVectors(int i) 
		throws IOException 
	{
		if (mDocumentIDs.get(i))
			return super.getTermFreqVectors(i);
		return null;
	}
	
	private class SubTermDocs extends FilterTermDocs {

		public SubTermDocs(TermDocs inSource) {
			super(inSource);
		}
		
		@Override
		public boolean next() throws IOException {
			
			// Steps the source until it lands on a selected document, and returns false once the
			// source runs out.
			do {
				if (!in.next())
					return false;
			} while (!mDocumentIDs.get(doc()));
			return true;
		}
		
		/* (non-Javadoc)
		 * @see org.apache.lucene.index.FilterIndexReader.FilterTermDocs#read(int[], int[])
		 */
		@Override
		public int read(int[] inInts, int[] inFreqs) 
			throws IOException 
		{
			int i = 0;
			// Slots are filled through the filtered next(), so with arrays of length 3 and two
			// selected postings left, two slots are filled and 2 is returned.
			for (i = 0; i < inInts.length; i++) {
				if (!next())
					break;
				inInts[i] = doc();
				inFreqs[i] = freq();
			}
			return i;
		}
		
		@Override
		public boolean skipTo(int i) throws IOException {
			// Always moves at least one posting, then keeps going until doc() reaches the target;
			// target 7 with selected postings 3, 5, 9 stops at 9.
			do {
				if (!next())
					return false;
			} while (i > doc());
			
			return true;
		}
		
	}
	
	/**
	 * Positions come from the source for the document where the filtered next() stopped; payloads
	 * are reported as absent.
	 */
	private class SubTermPositions extends SubTermDocs implements TermPositions {
		public SubTermPositions(TermPositions inSource) {
			super(inSource);
		}

		public int nextPosition() throws IOException {
			return ((TermPositions)in).nextPosition();
		}
		
		public byte[] getPayload(byte[] inData, int inOffset) 
			throws IOException 
		{
			return new byte[0];
		}
		
		public int getPayloadLength() {
			return 0;
		}
		
		public boolean isPayloadAvailable() {
			return false;
		}
	}
	
	public DocumentIterator documents() {
		return new MyDocumentIterator();
	}
	
	private class MyDocumentIterator implements DocumentIterator {

		int mIndex = -1;
		
		public boolean next() {
			do {
				// nextSetBit gives -1 when no later bit is set, which ends iteration, as does a
				// bit at or past maxDoc; deleted documents are passed over.
				mIndex = mDocumentIDs.nextSetBit(mIndex+1);
				if (mIndex < 0 || mIndex >= in.maxDoc())
					return false;
			} while (in.isDeleted(mIndex));
			
			return true;
		}

		public int getDocumentIndex() {
			return mIndex;
		}

		public Document getDocument() throws IOException {
			return SubindexReader.this.document(mIndex);
		}

	}
}
