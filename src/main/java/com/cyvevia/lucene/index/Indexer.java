/*
 * Turns arbitrary objects into Lucene documents and writes them into a new index, either in a
 * given directory or in memory, returning a reader for the latter. makeDocument decides each
 * document's content, by default the object's toString in one tokenized, unstored field;
 * subclasses can override it and use the running index passed with each object. The static
 * indexDocumentList methods do the same for documents that are already built.
 */
package com.cyvevia.lucene.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class Indexer<ObjectClass> {
  public static final String kDefaultFieldName = "content";

  private Analyzer mAnalyzer;

  public Indexer(Analyzer inAnalyzer) {
    mAnalyzer = inAnalyzer;
  }

  /**
   * Leaves the analyzer null until a subclass calls setAnalyzer; the overloads that use
   * getAnalyzer pass it on as it stands.
   */
  public Indexer() {
  }

  protected void setAnalyzer(Analyzer inAnalyzer) {
    mAnalyzer = inAnalyzer;
  }

  public Analyzer getAnalyzer() {
    return mAnalyzer;
  }

  public Document makeDocument(ObjectClass inObject, int inIndex) throws IOException {
    Document doc = new Document();
    // Not stored and without term vectors, so the text can be searched but not read back from the
    // index.
    doc.add(new Field(kDefaultFieldName, inObject.toString(), Field.Store.NO, Field.Index.TOKENIZED, Field.TermVector.NO));
    return doc;
  }

  /**
   * Builds documents without writing them; indices run 0, 1, 2 in iteration order, matching what
   * index(IndexWriter, ...) passes.
   */
  public List<Document> preindex(Iterable<? extends ObjectClass> inObjects) throws IOException {
    List<Document> r = new ArrayList<Document>();
    int k = 0;
    for (ObjectClass o : inObjects) r.add(makeDocument(o, k++));
    return r;
  }

  public void index(Directory inDirectory, Analyzer inAnalyzer,
                    Iterable<? extends ObjectClass> inObjects)
  throws IOException {
    // The true flag creates a new index, replacing any in the directory; the writer is closed even
    // if adding fails.
    IndexWriter iw = new IndexWriter(inDirectory, inAnalyzer, true);
    try {
      index(iw, inObjects);
      iw.optimize();
    } finally {
      iw.close();
    }
  }

  public IndexReader index(Analyzer inAnalyzer, Iterable<? extends ObjectClass> inObjects)
  throws IOException {
    Directory dir = new RAMDirectory();
    index(dir, inAnalyzer, inObjects);
    // Opened after the writer is closed, so the reader sees every added document.
    return IndexReader.open(dir);
  }

  public void index(Directory inDirectory,
                    Iterable<? extends ObjectClass> inObjects)
  throws IOException {
    index(inDirectory, getAnalyzer(), inObjects);
  }

  public IndexReader index(Iterable<? extends ObjectClass> inObjects) throws IOException {
    return index(getAnalyzer(), inObjects);
  }

  public static void indexDocumentList(IndexWriter inWriter, Iterable<Document> inDocumentList) throws IOException {
    for (Document d : inDocumentList) inWriter.addDocument(d);
  }

  public static void indexDocumentList(Directory inDirectory, Analyzer inAnalyzer,
                    Iterable<Document> inDocumentList)
  throws IOException {
    IndexWriter iw = new IndexWriter(inDirectory, inAnalyzer, true);
    try {
      indexDocumentList(iw, inDocumentList);
      iw.optimize();
    } finally {
      iw.close();
    }
  }

  public static IndexReader indexDocumentList(Analyzer inAnalyzer, Iterable<Document> inDocumentList)
  throws IOException {
    Directory dir = new RAMDirectory();
    indexDocumentList(dir, inAnalyzer, inDocumentList);
    return IndexReader.open(dir);
  }

  /**
   * Adds to a writer the caller owns: it is neither optimized nor closed here, and numbering
   * restarts at 0 on each call.
   */
  public void index(IndexWriter inWriter, Iterable<? extends ObjectClass> inObjects) throws IOException {
    int k = 0;
    for (ObjectClass o : inObjects) inWriter.addDocument(makeDocument(o, k++));
  }

}
