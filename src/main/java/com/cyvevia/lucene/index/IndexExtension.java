/*
 * Keeps data derived from an index reader and can save it to a file in the reader's file-system
 * directory, tagged with the index version it was built from. fetch is the entry point: it loads
 * the saved file when its version matches the reader, otherwise calls the subclass's compute and
 * then saves. save and clear hold the index write lock while touching the file, and a version of 0
 * marks data not yet fetched. Subclasses supply compute and readData, and override writeData to
 * store anything.
 */
package com.cyvevia.lucene.index;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StaleReaderException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;

public abstract class IndexExtension implements Serializable {
    private static final int FORMAT = 1;
    
    /**
     * Transient fields are skipped by serialization, so a deserialized instance has no reader,
     * file name or version.
     */
    private transient String mFileName;
    private transient IndexReader mIndexReader;
    private transient long mVersion;
    
    protected IndexExtension(IndexReader inIndexReader, String inFileName) {
        super();
        mIndexReader = inIndexReader;
        mFileName = inFileName;
    }
    
    public String getFileName() {
        return mFileName;
    }
    
    public IndexReader getIndexReader() {
        return mIndexReader;
    }
    
    /**
     * Files are used only with a file name and a file-system directory; otherwise fetch computes
     * and nothing is written.
     */
    public boolean isPersistent() {
        return getFileName() != null
        && getIndexReader().directory() instanceof FSDirectory;
        
    }
    
    /**
     * With version 0 nothing has been fetched, so there is nothing to reset or delete; resetting
     * first makes the next fetch recompute.
     */
    public synchronized void clear() throws IOException {
        if (getVersion() == 0) return;
        setVersion (0);
        if (! isPersistent()) return;
        
        Lock writeLock = null;
        try {
            writeLock = acquireWriteLock();
            
            if (getIndexReader().directory().fileExists(getFileName()))
                getIndexReader().directory().deleteFile (getFileName());
        } finally {
            if (writeLock != null) writeLock.release();
        }
    }
    
    protected long getVersion() {
        return mVersion;
    }
    
    private void setVersion(long inVersion) {
        mVersion = inVersion;
    }
    
    public abstract void compute() throws IOException;
    
    public void writeData (IndexOutput inOutput) throws IOException {}
    
    public abstract void readData (IndexInput inInput) throws IOException;
    
    public synchronized void save() throws IOException {
        IndexOutput output = null;
        Lock writeLock = null;
        
        try {
            writeLock = acquireWriteLock();
            
            // Throws StaleReaderException when the index changed after the reader was opened, so
            // no file is written for an old version.
            if (! getIndexReader().isCurrent())
                throw new StaleReaderException("IndexReader out of date");
            
            output = getIndexReader().directory().createOutput(getFileName());
            // File layout: the version as a long, then whatever writeData writes; load reads them
            // in the same order.
            output.writeLong(getVersion());
            writeData(output);
        } finally {
            if (output != null) output.close();
            if (writeLock != null) writeLock.release();
        }
    }
    
    public synchronized void load () throws IOException {
        IndexInput input;
        try {
            input = getIndexReader().directory().openInput(getFileName());
        } catch (IOException ex) {
            // Any failure to open, not only a missing file, surfaces as FileNotFoundException,
            // which fetch treats as no saved data.
            throw new FileNotFoundException();
        } 
        
        try {
            long version = input.readLong();
            // A file from another index version is rejected, and fetch then recomputes.
            if (version != getIndexReader().getVersion())
                throw new StaleReaderException("Saved data is out of date");
            
            readData(input);
            
        } finally {
            input.close();
        }
    }
    
    protected synchronized void fetch() throws IOException {
        if (getVersion() != 0) return;
        // Setting the version first marks the data as fetched, so a later fetch returns at once
        // unless compute fails.
        setVersion(getIndexReader().getVersion());
        try {
            if (isPersistent()) { load(); return; }
        } catch (FileNotFoundException ex) { 
        } catch (StaleReaderException ex) {
        } catch (IOException ex) {
            // Other read errors are only printed, and the data is recomputed.
            System.err.println (ex);
            
        } 
        
        // the version is reset only when the computation fails
        try {
            compute();
        } catch (IOException ex) {
            setVersion(0);
            throw ex;
        } catch (RuntimeException ex) {
            setVersion(0);
            throw ex;
        }
        // A failing save propagates but leaves the version set, so the computed data stays in use.
        if (isPersistent()) save();
    }
    
    private Lock acquireWriteLock() throws IOException {
        // Uses the same lock name and timeout as IndexWriter, so saving or clearing waits for, and
        // excludes, an open writer on the directory.
        Lock writeLock = getIndexReader().directory().makeLock (IndexWriter.WRITE_LOCK_NAME);
        if (! writeLock.obtain (IndexWriter.WRITE_LOCK_TIMEOUT))
            throw new LockObtainFailedException("Index locked for write: " + writeLock);
        
        return writeLock;
    }
}
