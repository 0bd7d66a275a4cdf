package com.cyvevia.lucene.index;

import com.cyvevia.af.Application;
import com.cyvevia.lucene.index.rm.RMIndexReader;
import com.cyvevia.lucene.retrieval.ParseException;
import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.lucene.retrieval.QueryParser;
import com.cyvevia.util.Misc;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

/**
 * The processor turns objects into Lucene documents for indexing
 * and into queries for retrieval.
 */
public class Processor<C> extends Indexer<C> implements QueryParser<C> {
	/**
	 * The analyzer passed here is used both for documents and, in parse(), for tokenizing query
	 * fields.
	 */
	public Processor(Analyzer inAnalyzer) {
		super(inAnalyzer);
	}
	
	public Processor() {
		super();
	}

	@Override
	public Query parse(C inObject) throws ParseException {
		Document doc = new Document();
		// Common fields go first and query-only fields after, mirroring makeDocument(), so queries
		// and documents share their common fields.
		addFields(doc, inObject);
		addQueryFields(doc, inObject);
		Query q = new Query();
		try {
			for (Object o : doc.getFields()) {
				Fieldable f = (Fieldable)o;
				
				// Stored-only and binary fields cannot be matched, so they add nothing to the
				// query.
				if (!f.isIndexed() ||
						f.binaryValue() != null)
					continue;

				if (f.isTokenized()) {
					// A ready token stream is used as is; otherwise the field's reader is
					// analyzed, and failing that its string.
					TokenStream ts = f.tokenStreamValue();
					if (ts == null) {
						try {
							Reader r = f.readerValue();
							if (r == null) {
								String s = f.stringValue();
								// Null or whitespace-only text gives the field no tokens at all.
								if (s == null || s.trim().length()==0)
									continue;
								ts = getAnalyzer().tokenStream(f.name(), new StringReader(s));
							} else {
								ts = getAnalyzer().tokenStream(f.name(), r);
							}
						}catch(Exception ex) {
							Application.logThrowable(ex);
							// The field text, when it can be recovered, goes into the exception so
							// the failing input is visible.
							String s = f.stringValue();
							if (s == null) {
								Reader r = f.readerValue();
								if (r != null)
									try {
										s = Misc.readStreamIntoString(r);
									} catch (IOException ee) {Application.logThrowable(ee);}
							}
							throw new ParseException(s, ex, -1);
						}
					}
					q.addToken(f.name(), ts);
				} else {
					// An untokenized field becomes a single token holding its whole value, read
					// from the reader if there is no string.
					String s = f.stringValue();
					if (s == null) {
						Reader r = f.readerValue();
						if (r == null) continue;
						
						s = Misc.readStreamIntoString(r);
					}
					q.addToken(f.name(), s);
				}
			}
		}catch (IOException ee) {
			// A read failure on any field aborts the whole query rather than dropping that field.
			throw new ParseException(null, ee, -1);
		}
		return q;
	}
	
	/**
	 * Queries and documents must be processed in the same way.
	 * It's up to individual implementations of different search models
	 * to decide how to implement the processing.
	 * 
	 * If the processing should be the same, the best is to override
	 * addFields(). If it should be different, 
	 * then override addQueryFields() and addDocumentFields().
	 * 
	 * @throws IOException
	 */
	public final Document makeDocument(C inObject, int inIndex) 
		throws IOException
	{
		Document doc = new Document();
		addFields(doc, inObject);
		addDocumentFields(doc, inObject, inIndex);
		return doc;
	}
	
	/**
	 * Add all the fields common for the query and the document
	 */
	protected void addFields(Document inDocument, C inObject) {
	}
	
	/**
	 * Add document fields to the document. 
	 */
	protected void addDocumentFields(
			Document inDocument, 
			C inObject,
			int inDocID) 
	{
	}

	/**
	 * Add query fields to the document.
	 */
	protected void addQueryFields(Document inDocument, C inObject) {
	}
	
	public void addQueryWeightings(RMIndexReader inReader) {
	}
	
	public void addDocumentWeightings(RMIndexReader inReader) {
	}
}
