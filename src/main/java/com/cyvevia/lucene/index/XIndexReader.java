/*
 * Wraps a Lucene index reader, keeps its own bit set of deleted documents, and answers
 * document-length, collection-size and vocabulary-size questions through two lazily built caches.
 * Each cache is first loaded from a file in the index directory, and a file written for another
 * index version is rejected. presearch() fills both caches and, when persistence is on, writes
 * them back. The deleted-document set is updated on each delete and rebuilt after commits and
 * undeletes, and the document iterator uses it to skip deleted documents.
 */
package com.cyvevia.lucene.index;

import com.cyvevia.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.BitSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * This reader keeps track of deleted documents of the standard
 * Lucene IndexReader and adds the cache for frequently needed 
 * data.
 */
public class XIndexReader extends FilterIndexReader {
	private DocumentLengthCache mDocumentLengthCache;
	private TermInfoCache mTermInfoCache;
	
	private static final String kDocumentLengthCacheFileName = "doclength.cache";
	private static final String kTermInfoCacheFileName = "terminfo.cache";

	private boolean mCachePersistent;
	/**
	 * Sized to maxDoc(); bit n mirrors isDeleted(n).
	 */
	private BitSet mDeletedDocuments = new BitSet(maxDoc());
	
	public XIndexReader(IndexReader inIndexReader) {
		this(inIndexReader, false);
	}
	
	public XIndexReader(IndexReader in, boolean inCachePersistent) {
		super(in);
		updatedDeletedDocs();
		mCachePersistent = inCachePersistent;
	}

	/**
	 * Rewrites every bit, clearing as well as setting, so documents restored by undeleteAll or
	 * changed by a commit are reflected.
	 */
	private void updatedDeletedDocs() {
		for (int i=maxDoc()-1; i>=0; --i)
			mDeletedDocuments.set(i, isDeleted(i));
	}
	
	@Override
	protected void doDelete(int n) throws CorruptIndexException, IOException {
		super.doDelete(n);
		// Marked at once so the iterator skips the document before any commit.
		mDeletedDocuments.set(n);
	}
	
	@Override
	protected void doCommit() throws IOException {
		super.doCommit();
		updatedDeletedDocs();
	}

	@Override
	protected void doUndeleteAll() throws CorruptIndexException, IOException {
		super.doUndeleteAll();
		updatedDeletedDocs();
	}
	
	public DocumentIterator documents() {
		return new MyDocumentIterator();
	}
	
	private class MyDocumentIterator implements DocumentIterator {

		int mIndex = -1;
		
		public boolean next() {
			do {
				// Starting from -1, the first call checks document 0; returns false once past
				// maxDoc.
				mIndex++;
				if (mIndex >= maxDoc())
					return false;
			} while (mDeletedDocuments.get(mIndex));
			
			return true;
		}

		public Document getDocument() throws IOException {
			return XIndexReader.this.document(mIndex);
		}
		
		public int getDocumentIndex() {
			// Rejects calls made before the first next() or after next() returned false.
			if (mIndex < 0 || mIndex >= maxDoc())
				throw new IndexOutOfBoundsException(
						"Document index " + mIndex + " is out of bounds");
			return mIndex;
		}

	}
	
	public IndexReader getSource() { return in; }
	
	public boolean isCachePersistent() {
		return mCachePersistent;
	}
	
	public void setCachePersistent(boolean inCachePersistent) {
		mCachePersistent = inCachePersistent;
	}
	
	public int getDocumentLength(int inDocID, String inFieldname)
		throws IOException
	{
		return getDocumentLengthCache().
				getDocumentLength(this, inFieldname, inDocID);
	}

	public int[] getDocumentLength(String inFieldname)
		throws IOException
	{
		return getDocumentLengthCache().
			getDocumentLength(this, inFieldname);
	}
	
	public int getAverageDocumentLength(String inFieldname)
		throws IOException
	{
		return getDocumentLengthCache().
			getAverageDocumentLength(this, inFieldname);
	}
	
	public int getCollectionSize(String inFieldname)
		throws IOException
	{
		return getTermInfoCache().getCollectionSize(this, inFieldname);
	}
	
	/**
	 * The number of times the term occurs in the collection: the sum of its frequencies over the
	 * documents that hold it.
	 */
	public int getCollectionFreq(Term inTerm)
		throws IOException
	{
		return getCollectionFreq(this, inTerm);
	}
	
	/**
	 * Adds freq() over every posting of the term; a term twice in document 0 and three times in
	 * document 5 gives 5, and an absent term gives 0.
	 */
	public static int getCollectionFreq(IndexReader inReader, Term inTerm)
		throws IOException
	{
		int freq = 0;
		TermDocs td = inReader.termDocs(inTerm);
		while (td.next())
			freq += td.freq();
		td.close();
		return freq;
	}
	
	public int getVocabularySize(String inFieldname)
		throws IOException
	{
		return getTermInfoCache().getVocabularySize(this, inFieldname);
	}
	
	/**
	 * Presearch call precomputes frequently accessed data that the 
	 * reader computes on demand.
	 */
	public void presearch()
		throws IOException
	{
		// Preparing both caches here does the per-field work before searching starts.
		getDocumentLengthCache().prepare(this);
		getTermInfoCache().prepare(this);

		// store the prepared caches in the index
		if (isCachePersistent()) try {
		    storeCache(getDocumentLengthCache(), kDocumentLengthCacheFileName);
		    storeCache(getTermInfoCache(), kTermInfoCacheFileName);
		} catch (IOException ex) {
		    // just ignore
		}
	}
	
	/**
	 * Built on first access with the persistence flag as it stands then; synchronized so
	 * concurrent callers share one instance.
	 */
	public synchronized DocumentLengthCache getDocumentLengthCache() {
		if (mDocumentLengthCache == null) {
			mDocumentLengthCache = 
				makeCache(
						new DocumentLengthCache(), 
						kDocumentLengthCacheFileName, 
						isCachePersistent());
		}
		return mDocumentLengthCache;
	}

	public synchronized TermInfoCache getTermInfoCache() {
		if (mTermInfoCache == null) {
			mTermInfoCache = 
				makeCache(
						new TermInfoCache(), 
						kTermInfoCacheFileName, 
						isCachePersistent());
		}
		return mTermInfoCache;
	}
	
	protected <IC extends Externalizable> IC makeCache(
			IC ioCache, 
			String inFileName, 
			boolean inPersistent) 
	{
		// first, load the cache from the index, if it exists
		if (inFileName != null) try {
		    // A missing file, a version mismatch or a read failure throws IOException and falls
		    // through to the fresh cache.
		    loadCache(ioCache, inFileName);
		    return ioCache;
		} catch (IOException ex) {
		    // just ignore
		}

		// it failed, so store the cache in the index
		if (inFileName != null && inPersistent) try {
		    storeCache(ioCache, inFileName);
		} catch (IOException ex) {
		    // just ignore
		}
		
		return ioCache;
	}
	
	protected void loadCache(Externalizable ioCache, String inFileName)
		throws IOException 
	{
		byte[] data;
		IndexInput storedInput = directory().openInput(inFileName);
		try {
			// Layout, matching storeCache: index version as a long, payload length as an int, then
			// the serialized cache bytes.
			long storedVersion = storedInput.readLong();
			// getVersion() changes when the index changes, so a cache built for older index
			// content is refused.
			if (storedVersion != getVersion())
			    throw new IOException("The cache is out of date");

			data = new byte[storedInput.readInt()];
			storedInput.readBytes(data, 0, data.length);
		} finally {
		    storedInput.close();
		}
		
		ObjectInputStream objectInput =	new ObjectInputStream(
				new ByteArrayInputStream(data));

		try {
			ioCache.readExternal(objectInput);
		}catch (ClassNotFoundException ex) {
			// Rethrown as IOException so callers handle one failure type.
			throw Misc.makeIOException(ex);
		} finally {
			objectInput.close();
		}
	}
	
	protected void storeCache(Externalizable inCache, String inFileName)
		throws IOException 
	{
		// Serialized into memory first so the length can be written before the bytes.
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutput = new ObjectOutputStream(dataStream);

		inCache.writeExternal(objectOutput);
		objectOutput.flush();
		objectOutput.close();

		byte[] data = dataStream.toByteArray();

		IndexOutput storedOutput = directory().createOutput(inFileName);
		try {
			storedOutput.writeLong(getVersion());
			storedOutput.writeInt(data.length);
			storedOutput.writeBytes(data, data.length);
			storedOutput.flush();
			storedOutput.close();
		} catch (IOException ex) {
			storedOutput.close();
			directory().deleteFile(inFileName);
			throw ex;
		}
	}
}
