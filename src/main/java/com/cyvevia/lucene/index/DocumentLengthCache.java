/*
 * Caches, for each indexed field, the length of every document in tokens, found by summing term
 * frequencies over all terms of that field, together with the average length.
 * FieldBasedIndexReaderCache builds the records lazily on first lookup, and the getters read them
 * from its map.
 */
package com.cyvevia.lucene.index;

import java.io.IOException;
import java.io.Serializable;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class DocumentLengthCache
    extends FieldBasedIndexReaderCache<DocumentLengthCache.DocumentLengthRecord> {
  private static final long serialVersionUID = -3888291750174120531L;

  public int getDocumentLength(IndexReader inIndexReader, String inField, int inDoc) throws IOException {
    // A field missing from the records makes the map return null, so this throws
    // NullPointerException.
    return getRecords(inIndexReader).get(inField).mDocLengths[inDoc];
  }

  public int[] getDocumentLength(IndexReader inIndexReader, String inField) throws IOException {
    // Returns the cached array itself, indexed by document number up to maxDoc; changes to it
    // alter the cache.
    return getRecords(inIndexReader).get(inField).mDocLengths;
  }

  public int getAverageDocumentLength(IndexReader inIndexReader, String inField) throws IOException {
    return getRecords(inIndexReader).get(inField).mAverageDocLength;
  }


  protected DocumentLengthRecord compute(IndexReader inIndexReader, String inFieldName)
  throws IOException {
    // Interned so that the == comparison with each term's field name below holds, since Lucene
    // interns field names in terms.
    inFieldName = inFieldName.intern();
    int[] docLengths = new int[inIndexReader.maxDoc()];
    int averageDocLength = 0;

    // Starting at the empty text places the enumeration on the field's first term; the loop ends
    // at the first term of another field or at the end.
    TermEnum te = inIndexReader.terms(new Term(inFieldName, ""));

    while (te.term() != null && te.term().field() == inFieldName) {
      TermDocs td = inIndexReader.termDocs(te.term());
      while (td.next()) {
        docLengths[td.doc()] += td.freq();
      }
      td.close();
      te.next();
    }
    te.close();
    
    
    int docCount = inIndexReader.numDocs();
    if (docCount > 0) {
      long totalLength = 0;
      for (int d : docLengths) {
        totalLength += d;
      }

      // Integer division over live documents, so lengths 3, 4 and 6 in 3 documents give 13 / 3 =
      // 4; with no documents the average stays 0.
      averageDocLength = (int) (totalLength / docCount);
    }

    return new DocumentLengthRecord(docLengths, averageDocLength);
  }


  static class DocumentLengthRecord implements Serializable {
    private static final long serialVersionUID = 3656350935312028916L;

    public int [] mDocLengths;
    public int mAverageDocLength;

    public DocumentLengthRecord() {
      this(new int[]{}, 0);
    }

    public DocumentLengthRecord(int[] inDocLengths, int inAverageDocLength) {
      mDocLengths = inDocLengths;
      mAverageDocLength = inAverageDocLength;
    }
  }

  


}
