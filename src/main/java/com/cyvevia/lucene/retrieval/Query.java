package com.cyvevia.lucene.retrieval;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;

/**
 * A bag of terms with their frequencies. Terms are kept in Lucene's order, by field and then by
 * text, and their field names are interned, as Lucene's own terms are.
 */
public class Query {
	private SortedMap<Term, Integer> mTerms = new TreeMap<Term, Integer>();

	public Query() {
	}

	/**
	 * Adds every token of the stream to the field.
	 */
	public void addToken(String inField, TokenStream inStream) throws IOException {
		Token t;
		while ((t = inStream.next()) != null) {
			addToken(inField, t.termText());
		}
	}

	public void addToken(String inField, String inTerm) {
		Term t = new Term(inField, inTerm);
		Integer freq = mTerms.get(t);
		mTerms.put(t, freq == null ? 1 : freq + 1);
	}

	/**
	 * The fields that hold at least one term, in term order.
	 */
	public Iterable<String> getFieldNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Term t : mTerms.keySet()) {
			names.add(t.field());
		}
		return names;
	}

	/**
	 * Like IndexReader.terms(Term): the enumeration starts at the first term at or after inStart.
	 */
	public TermEnum terms(Term inStart) {
		return new TermEnum(mTerms.tailMap(inStart).entrySet().iterator());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Term, Integer> e : mTerms.entrySet()) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(e.getKey());
			if (e.getValue() > 1)
				sb.append('^').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Walks the query terms; term() is null once they run out.
	 */
	public static class TermEnum {
		private Iterator<Map.Entry<Term, Integer>> mIterator;
		private Map.Entry<Term, Integer> mCurrent;

		TermEnum(Iterator<Map.Entry<Term, Integer>> inIterator) {
			mIterator = inIterator;
			next();
		}

		public boolean next() {
			mCurrent = mIterator.hasNext() ? mIterator.next() : null;
			return mCurrent != null;
		}

		public Term term() {
			return mCurrent == null ? null : mCurrent.getKey();
		}

		/**
		 * How many times the current term occurs in the query.
		 */
		public int freq() {
			return mCurrent == null ? 0 : mCurrent.getValue();
		}

		public void close() {
			mCurrent = null;
		}
	}
}
