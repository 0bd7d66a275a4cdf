/*
 * Cache that builds its data from a given index reader when prepare is called.
 */
package com.cyvevia.lucene.index;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

public interface IndexReaderCache<C extends IndexReader> {
  public void prepare(C inIndexReader) throws IOException;
}
