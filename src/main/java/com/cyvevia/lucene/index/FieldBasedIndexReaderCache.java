/*
 * Lazily builds one record per field name with the subclass's compute(reader, field) and keeps
 * them in a map that Java serialization can write and read. Only the first reader passed to
 * prepare or getRecords is used; later readers get the same records until compute is called again.
 */
package com.cyvevia.lucene.index;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;

public abstract class FieldBasedIndexReaderCache<C>
implements Externalizable, IndexReaderCache<IndexReader> {

  private Map<String, C> mRecords = null;

  public synchronized void prepare(IndexReader inIndexReader) throws IOException {
    if (mRecords == null) compute(inIndexReader);
  }

  public synchronized Map<String, C> getRecords(IndexReader inIndexReader) throws IOException {
    prepare(inIndexReader);
    return mRecords;
  }
    
  public void compute(IndexReader inIndexReader) throws IOException {
    compute(inIndexReader, inIndexReader.getFieldNames(IndexReader.FieldOption.INDEXED));
  }
    
  /**
   * Replaces the whole map, so fields not listed are dropped.
   */
  public synchronized void compute(IndexReader inIndexReader, Collection<String> inFieldNames)
  throws IOException {
    mRecords = new HashMap<String, C>();
    for (String fn : inFieldNames) mRecords.put(fn, compute(inIndexReader, fn));
  }

  @SuppressWarnings("unchecked")
  public void readExternal(ObjectInput in)
  throws IOException, ClassNotFoundException {
    mRecords = (Map<String, C>)in.readObject();
  }

  /**
   * Writes null if nothing was computed; after readExternal the next prepare then computes afresh.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(mRecords);
  }

  protected abstract C compute(IndexReader inIndexReader, String inFieldName) throws IOException;

}
