/*
 * Helpers over a Lucene IndexReader and token streams for term statistics and document vectors.
 * Most walk one field's terms in sorted order with a TermEnum, comparing interned field names by
 * reference, and read each term's postings with TermDocs. computeDocumentLengths and
 * computeSimilarityMatrix share loadTFForSubset or readAllPostings, so document positions rather
 * than raw ids index their arrays. Inquery-style tf and idf from normalizedTf and normalizedIdf
 * feed the similarity matrix and getInqueryWeight. The remaining methods cover date strings,
 * shuffling and cross-validation splits, token collection and counting, and array normalization.
 */
package com.cyvevia.lucene.util;

import com.cyvevia.lucene.analysis.TokenTypes;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.util.Misc;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.index.TermFreqVector;

public class LuceneUtilities {

	/**
	 * SimpleDateFormat is not thread-safe, so both date methods lock on this shared instance. Its
	 * fixed-width digit pattern makes the strings sort in time order for four-digit years.
	 */
	static final SimpleDateFormat kDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public static String dateToString(Date inDate) {
		synchronized (kDateFormat) {
			return kDateFormat.format(inDate);
		}
	}

	public static Date stringToDate(String inString) throws ParseException {
		synchronized (kDateFormat) {
			return kDateFormat.parse(inString);
		}
	}

	public static String getMinimumDateString(
																						IndexReader inReader,
																						String inField) throws IOException {
		// Interned because the loop compares field names with ==, which matches only when both
		// sides are the same String instance.
		inField = inField.intern();
															 
		// terms() positions at the first term at or after (inField, " "), so text sorting below a
		// space is skipped; terms arrive in ascending text order, so the first one still used by a
		// document is the smallest.
		TermEnum t = inReader.terms(new Term(inField, " "));
		while (t.term() != null && t.term().field() == inField) {
			if (t.docFreq() != 0) {
				String d = t.term().text();
				t.close();
				return d;
			}
			t.next();
		}
		t.close();
		return null;
	}

	public static String getMaximumDateString(
                                            IndexReader inReader,
                                            String inField) throws IOException {
		// Same scan as getMinimumDateString, but it runs to the end of the field and keeps the
		// last term with a nonzero docFreq, which is the largest in sorted order.
		inField = inField.intern();
		
		TermEnum t = inReader.terms(new Term(inField, " "));
		String d = null;
		while (t.term() != null && t.term().field() == inField) {
			if (t.docFreq() != 0) d = t.term().text();
			t.next();
		}
		t.close();
		return d;
	}

	/**
	 * Inquery-style tf damping: tf divided by tf + 0.5 + 1.5 * dlen / adlen, so the result stays
	 * below 1 and shrinks for longer documents. Example: tf 2, dlen 100, adlen 100 gives atf 4.0
	 * and a result of 0.5. An average length of 0 returns 0 rather than dividing by zero.
	 */
	public static double normalizedTf(int tf, int dlen, int adlen) {
		if(adlen == 0) return 0;
		// 1.5 * dlen is a double, so the length ratio is not truncated to an integer.
		double atf = tf + 0.5 + 1.5 * dlen / adlen;
		if(atf == 0.0) return 0.0;
		return tf / atf;
	}
	
	/**
	 * Inquery-style idf: log((colsize + 0.5) / df) scaled by log(colsize + 1). Example: colsize 99
	 * and df 10 give ln 9.95 / ln 100, about 0.50. A df of 0 or less, or a collection of one or
	 * fewer documents, returns 0.
	 */
	public static double normalizedIdf(int df, int colsize) {
		if(df > 0 && colsize > 1) {
				return Math.log((0.5 + colsize) / df) / Math.log(colsize + 1);
		} else {
			return 0.0;
		}
	}
	
	/**
	 * Intersects one term's postings with the ascending document list inDocs by leapfrogging with
	 * skipTo. For each match it stores the position in inDocs, not the document id, in docs and
	 * the frequency in freq, and returns the match count. Example: inDocs {3,7,9} and postings
	 * 5,9: skipTo(3) lands on 5 and i moves to 7, no match; skipTo(7) lands on 9 and i moves to 9,
	 * stored as position 2.
	 */
	private static int loadTFForSubset(TermDocs inTermDocs, int[] inDocs, int[] docs, int[] freq) throws IOException {
		int setDocf = 0;
		for (int i = 0; i < inDocs.length;) {
			if (inTermDocs.skipTo(inDocs[i])) { // skip to the first document at or after the current subset entry
				int termDoc = inTermDocs.doc();
				// Steps past subset entries below the posting just reached; the postings skipped
				// over them, so they cannot match this term.
				for (; i < inDocs.length && inDocs[i] < termDoc; i++) {
				}
				if (i >= inDocs.length) break;
				if (inDocs[i] == termDoc) {
					docs[setDocf] = i;
					freq[setDocf] = inTermDocs.freq();
					setDocf++;
					// i advances only on a match here; after a miss inDocs[i] is already past
					// termDoc, so the next skipTo still moves forward.
					i++;
				}
			} else {
				break;
			}
		}
		return setDocf;
	}

	/**
	 * Reads the postings of every document that is not deleted, at most as many as docs holds.
	 */
	public static int readAllPostings(TermDocs inTermDocs, int[] docs, int[] freq) throws IOException {
		// Unlike loadTFForSubset, docs receives actual document ids, which callers use as
		// positions only when ids and positions coincide.
		int n = 0;
		while (n < docs.length && inTermDocs.next()) {
			docs[n] = inTermDocs.doc();
			freq[n] = inTermDocs.freq();
			n++;
		}
		return n;
	}
	
	/**
	* This function computes the similarity matrix based on the cosine similarity measure
	* between documents represented as vectors.
	*
	* The weight of each term t in a document d is defined as
	* the Inquery tf times the idf:
	*
	*   w(d,t) = normalizedTF_d(t) * normalizedIDF
	*
	* Then the cosine similarity measure is computed by using the standard
	* formula:
	*
	*   S(d_i,d_j) = sum_k w(d_i,t_k)w(d_j,t_k)/|d_i|*|d_j|
	*
	* @inReader IndexReader that gives access to the index
	* @inFieldName the name of the field with fulltext to use
	* @inDocs array of document indices within the index which we want to process -- these should be sorted ascending
	* @inDocLength the lengths of the documents
	* @inAverageDocLength the average document length
	* @inUseCollectionStatistics if true assume that inDocs contains a representative
	* subset of documents and compute idf for words based on the total number of
	* documents in the collection; if false compute idf based only on inDocs
	* @inLastDocSimOnly if true only the similarities to the last document are accumulated
	* @return an array of similarities between the documents -- it is a one-dimensional
	* array organized in the form of a lower diagonal symmetric matrix where the similarity
	* of documents i and j (j < i) is located at i * (i - 1) / 2 + j
	*/
	public static float[] computeSimilarityMatrix(IndexReader inReader,
																								String inFieldName,
																								int[] inDocs,
																								int[] inDocLength,
 																								int inAverageDocLength,
																								boolean inUseCollectionStatistics,
																								boolean inLastDocSimOnly) throws IOException {

		inFieldName = inFieldName.intern();
		int inDocCount = inReader.numDocs();
		// With no list and deleted documents present, the live ids become the list, so positions
		// skip deleted slots.
		if(inDocs == null && inReader.hasDeletions()) inDocs = bitSetToArray(getAvailableDocumentIDs(inReader));
		// There are never more rows than live documents; inDocs must be ascending because
		// loadTFForSubset and the pair loop below depend on increasing order.
		if(inDocs != null) inDocCount = Math.min(inDocs.length, inDocCount);
		
		// Strict lower triangle: n documents give n(n-1)/2 cells, e.g. 4 documents give 6.
		float[] sim = new float[inDocCount * (inDocCount - 1) / 2];
		double[] norm = new double[inDocCount];
		double[] weight = new double[inDocCount];

		int colsize = inUseCollectionStatistics ? inReader.numDocs() : inDocCount;

		int[] docs = new int[inDocCount];
		int[] freq = new int[inDocCount];
		
		for (int i = 0; i < norm.length; ++i)
			norm[i] = 0;
		for (int i = 0; i < sim.length; ++i)
			sim[i] = 0;
  
		// When the index has no more slots than rows, there are no deletions and, for ascending
		// distinct ids, each id equals its position, so postings are read directly; otherwise they
		// are matched against inDocs.
		boolean loadAllStatistics = inReader.maxDoc() <= inDocCount;
		int l = 0;
		// Starting at empty text reaches the field's first term; the loop breaks once the
		// enumeration moves into another field. A progress dot is printed every 10000 terms.
		TermEnum te = inReader.terms(new Term(inFieldName, ""));
			for (; te.term() != null; te.next()) {
				if(l % 10000 == 0) {
					System.out.print(".");
				}
				if (te.term().field() != inFieldName) break;
				int setDocf;
				TermDocs e = inReader.termDocs(te.term());
				if(loadAllStatistics) {
					setDocf = readAllPostings(e, docs, freq);
				} else {
					setDocf = loadTFForSubset(e, inDocs, docs, freq);
				}
				e.close();
				int docf = inUseCollectionStatistics ? te.docFreq() : setDocf;
				double idf = normalizedIdf(docf, colsize);
				// Postings come in ascending position order, so each earlier entry j has docs[j] <
				// docs[i] and its pair belongs in row docs[i]; the weight product goes to cell
				// docs[i](docs[i]-1)/2 + docs[j], e.g. positions 3 and 1 go to cell 3 + 1 = 4.
				for (int i = 0; i < setDocf; ++i) {
					double tf = normalizedTf(freq[i], inDocLength[docs[i]], inAverageDocLength);
					// weight is indexed by posting order within the current term, not by document
					// position, and is overwritten for every term.
					weight[i] = tf * idf;
					// Norms accumulate for every document even when only the last row is filled.
					norm[docs[i]] += weight[i] * weight[i];
					if(!inLastDocSimOnly || docs[i] == inDocCount - 1) {
						for (int k = docs[i] * (docs[i] - 1) / 2, j = 0; j < i; ++j) {
							int i1 = k + docs[j];
							sim[i1] = (float)(sim[i1] + weight[i] * weight[j]);
						}
					}
				}
			l++;
		}
		te.close();
		System.out.println();
		
		// Turns dot products into cosines. norm[i] is square-rooted at the start of its own row,
		// so every norm[j] with j < i is already a length when used.
		for(int i = 0; i < inDocCount; ++i) {
				norm[i] = Math.sqrt(norm[i]);
			for (int k = i * (i - 1) / 2, j = 0; j < i; ++j) {
				double nn = norm[i] * norm[j];
				if(nn != 0.0) {
					int i1 = k + j;
					sim[i1] = (float)(sim[i1] / (norm[i] * norm[j]));
				} else {
					// A zero norm means a document with no weighted terms: two such documents
					// score 0.999, one empty and one non-empty score 0.001.
					sim[k + j] = (float)((norm[i] == norm[j]) ? 0.999 : 0.001);
				}
			}
		}
		return sim;
	}
	
	/**
	 * Sums the field's term frequencies per document position into ioDocLength and returns their
	 * integer average, using the same position mapping as computeSimilarityMatrix so the result
	 * can serve as its inDocLength. ioDocLength needs an entry per row; with no rows it returns 0
	 * and leaves ioDocLength untouched. Example: lengths 3 and 4 return 7 / 2 = 3.
	 */
	public static int computeDocumentLengths(IndexReader inReader, String inFieldName, int[] inDocs, int[] ioDocLength) throws IOException {

		int inDocCount = inReader.numDocs();
		int[] docs = new int[inDocCount];
		int[] freq = new int[inDocCount];

		if(inDocs == null && inReader.hasDeletions()) inDocs = bitSetToArray(getAvailableDocumentIDs(inReader));
		if(inDocs != null) inDocCount = Math.min(inDocs.length, inDocCount);
		if(inDocCount <= 0) return 0;
		
		inFieldName = inFieldName.intern();
		
		for(int i = 0; i < inDocCount; i++) {
			ioDocLength[i] = 0;
		}
		
		TermEnum te = inReader.terms(new Term(inFieldName, ""));
		for (; te.term() != null && te.term().field() == inFieldName; te.next()) {
			int setDocf;
			TermDocs e = inReader.termDocs(te.term());
			if (inReader.maxDoc() <= inDocCount)
				setDocf = readAllPostings(e, docs, freq);
			else 
				setDocf = loadTFForSubset(e, inDocs, docs, freq);			
			e.close();
			for (int i = 0; i < setDocf; ++i) {
				ioDocLength[docs[i]] += freq[i];
			}
		}
		te.close();
		// Summed in a long so large totals do not overflow int before dividing.
		long avg = 0;
		for(int i = 0; i < inDocCount; ++i) avg += ioDocLength[i];
	return (int)(avg / inDocCount);
	}
	
	/**
	 * Lists every field term used by at least one document, scored by its docFreq, in term order.
	 */
	public static TermScorePair[] fieldTermFrequences(String inField,
																										  IndexReader inIndex) throws IOException {
		inField = inField.intern();
		
		java.util.List<TermScorePair> m = new ArrayList<TermScorePair>();
		
		TermEnum i = inIndex.terms(new Term(inField, " "));
  
		for (; i.term() != null && i.term().field() == inField; i.next()) {
			if(i.docFreq() == 0) continue;
			m.add(new TermScorePair(i.term(), i.docFreq()));
		}
		i.close();
		return m.toArray(new TermScorePair[m.size()]);
	}

	/**
	 * Like the overload above, but the score counts only documents whose bit is set in
	 * inIndexSubset, and terms with no such document are left out. One TermDocs is reseeked per
	 * term instead of opened anew.
	 */
	public static TermScorePair[] fieldTermFrequences(String inField,
                                                    IndexReader inIndex,
                                                    BitSet inIndexSubset) throws IOException {
		inField = inField.intern();
		java.util.List<TermScorePair> m = new ArrayList<TermScorePair>();
		
		TermEnum i = inIndex.terms(new Term(inField, " "));
		TermDocs j = inIndex.termDocs();
		
		for (; i.term() != null && i.term().field() == inField; i.next()) {
			if(i.docFreq() == 0) continue;
			j.seek(i.term());
			int df = 0;
			while (j.next()) {
				if (inIndexSubset.get(j.doc()))
					df++;
			}
			if (df > 0) {
				m.add(new TermScorePair(i.term(), df));
			}
		}
		j.close();
		i.close();
		return m.toArray(new TermScorePair[m.size()]);
	}

	/**
	 * Scores each term by its summed frequency over the documents in inIndexSubset divided by
	 * ln(docFreq + 1) and keeps the inCount best in a set ordered by descending score. Example:
	 * frequencies 3 and 2 in the subset with docFreq 9 score 5 / ln 10, about 2.17.
	 */
	public static TermScorePair[] topTfIdfTerms(String inField, IndexReader inIndex,
                                             int[] inIndexSubset, int inCount)
                                              throws IOException {
		inField = inField.intern();
		SortedSet<TermScorePair> l = new TreeSet<TermScorePair>(TermScorePair.kScoreDescending);
		
		TermEnum i = inIndex.terms(new Term(inField, " "));
		TermDocs j = inIndex.termDocs();
    float score;
		
		for (; i.term() != null && i.term().field() == inField; i.next()) {
			if(i.docFreq() == 0) continue;
			j.seek(i.term());

			// next() moves onto the first posting; a term with none is skipped.
			if(!j.next()) continue;

			score = 0.0f;
			
			// inIndexSubset must be ascending: the postings cursor only moves forward, and once
			// skipTo runs off the end no later subset id can match.
			for(int k = 0; k < inIndexSubset.length; ++k) {
				if(j.doc() < inIndexSubset[k]) {
					if(!j.skipTo(inIndexSubset[k])) break;
				}
				if(j.doc() == inIndexSubset[k]) {
					score += j.freq();
				}
			}

			if(score != 0.0) {
				score /= Math.log(i.docFreq() + 1);
				// Until the set holds inCount terms every scored term enters; after that a term
				// replaces the lowest score, last() in descending order, only if it beats it.
				if(l.size() < inCount) {
					l.add(new TermScorePair(i.term(), score));
				} else {
					if(l.last().getScore() < score) {
						l.remove(l.last());
						l.add(new TermScorePair(i.term(), score));
					}
				}
			}
		}
		j.close();
		i.close();
		return l.toArray(new TermScorePair[l.size()]);
	}

	/**
	 * Sorts the caller's array in place and returns that same array, typed as Object.
	 */
	public static Object sortedArray(int[] inArray) {
		Arrays.sort(inArray);
		return inArray;
	}
	
	/**
	 * Leaves the argument untouched and returns a sorted copy.
	 */
	public static Object sortedArrayCopy(int[] inArray) {
		int[] copy = new int[inArray.length];
		System.arraycopy(inArray, 0, copy, 0, inArray.length);
		Arrays.sort(copy);
		return copy;
	}
	
	/**
	 * Builds a sparse frequency vector per document id: list entry d holds (term index, frequency)
	 * pairs for document d. Term indices number the field's terms in sorted order from 0, counting
	 * only terms with docFreq above inLowDFLimit, and ioDF, when given, receives each kept term's
	 * docFreq so ioDF.get(t) belongs to index t. Each list is in ascending term index order.
	 */
	public static List[] getDocumentVectors(IndexReader inIndex,
                                          String inField, List<Integer> ioDF, int inLowDFLimit)
                                          throws IOException {
		inField = inField.intern();
		
		TermEnum i = inIndex.terms(new Term(inField, " "));
		TermDocs j = inIndex.termDocs();
		
		int termIndex = 0;

		List<List<IdScorePair>> docs = new ArrayList<List<IdScorePair>>();

		if (ioDF != null) {
			ioDF.clear();
		}

		for (; i.term() != null && i.term().field() == inField; i.next()) {
			if(i.docFreq() <= inLowDFLimit) continue;
			j.seek(i.term());
			while (j.next()) {
				if(j.freq() <= 0) continue;
				int docId = j.doc();
				while(docs.size() <= docId) docs.add(new ArrayList<IdScorePair>());
				docs.get(docId).add(new IdScorePair(termIndex, j.freq()));
			}
			if (ioDF != null) ioDF.add(Integer.valueOf(i.docFreq()));
			++ termIndex;
		}
		j.close();
		i.close();
		return docs.toArray(new List[docs.size()]);
	}
	
	/**
	 * Sets bits for ids that are not deleted and whose stored document loads; an IOException for
	 * an id leaves its bit clear.
	 */
	public static BitSet getAvailableDocumentIDs(IndexReader inReader) {
		int n = inReader.maxDoc();
		BitSet bs = new BitSet(n);
		for(int i = 0; i < n; ++i) {
			try {
				if(!inReader.isDeleted(i) && inReader.document(i) != null) bs.set(i);
			} catch(IOException e) {
			}
		}
		return bs;
	}
	
	/**
	 * Lists the set bits in ascending order; the array length equals the cardinality.
	 */
	public static int[] bitSetToArray(BitSet inSource) {
		int a[] = new int[inSource.cardinality()];
    int j = 0;
		for(int i = inSource.nextSetBit(0);
        i >= 0;
        i = inSource.nextSetBit(i + 1)) {
          a[j++] = i;
    }
		return a;
	}
	
	/**
	 * Repeats a full shuffle inCount times; 0 leaves the array unchanged.
	 */
	public static void shuffle(int[] ioArray, Random inRandom, int inCount) {
		for(int i = 0; i < inCount; i++) shuffle(ioArray,inRandom);
	}

	/**
	 * Fisher-Yates shuffle: walking from the end, each slot swaps with a random slot at or before
	 * it, chosen by nextInt(i + 1).
	 */
	public static void shuffle(int[] ioArray, Random inRandom) {
		int tmp, j;
		for(int i = ioArray.length - 1; i > 0; i--) {
			j = inRandom.nextInt(i + 1);
			tmp = ioArray[j];
			ioArray[j] = ioArray[i];
			ioArray[i] = tmp;
		}
	}

	public static void shuffle(Object[] ioArray, Random inRandom, int inCount) {
		for(int i = 0; i < inCount; i++) shuffle(ioArray, inRandom);
	}

	/**
	 * Same Fisher-Yates shuffle as the int version, over object references.
	 */
	public static void shuffle(Object[] ioArray, Random inRandom) {
		Object tmp;
		int j;
		for(int i = ioArray.length - 1; i > 0; i--) {
			j = inRandom.nextInt(i + 1);
			tmp = ioArray[j];
			ioArray[j] = ioArray[i];
			ioArray[i] = tmp;
		}
	}

	/**
	 * Splits the set bits into inCount shuffled folds whose sizes differ by at most one, the first
	 * m folds taking one extra, and returns for each fold a copy of inSource with that fold
	 * cleared. Example: 10 bits and 3 folds give n 3 and m 1, so folds of 4, 3 and 3 and returned
	 * sets of 6, 7 and 7 bits. k runs through the shuffled ids once across all folds.
	 */
	public static BitSet[] makeRandomCrossSets(BitSet inSource, int inCount,
                                             Random inRandom, int inIterShuffle) {
		int[] idxs = bitSetToArray(inSource);
		shuffle(idxs, inRandom, inIterShuffle);
		BitSet[] bs = new BitSet[inCount];
		int u, n = idxs.length / inCount, m = idxs.length - n * inCount;
		
		for(int i = 0, k = 0; i < bs.length; i++) {
			bs[i] = (BitSet)inSource.clone();
			u = (i < m) ? n+1 : n;

			for(int j = 0; j < u; j++) {
				bs[i].clear(idxs[k]);
				k++;
			}
		}
		return bs;
	}

	/**
	 * Same fold split as the BitSet version, but each returned set holds the fold itself rather
	 * than its complement.
	 */
	public static <T> Set<T>[] makeRandomCrossSets(Set<T> inSource, int inCount,
                                             Random inRandom, int inIterShuffle) {
		Object[] idxs = inSource.toArray();
		shuffle(idxs, inRandom, inIterShuffle);
		Set[] bs = new HashSet[inCount];
		int u, n = idxs.length / inCount, m = idxs.length - n * inCount;
		
		for(int i = 0, k = 0; i < bs.length; i++) {
			bs[i] = new HashSet<T>();
			u = (i < m) ? n+1 : n;
			
			for(int j = 0; j < u; j++) {
				bs[i].add(idxs[k]);
				k++;
			}
		}
		return bs;
	}
	
	/**
	 * Drains the stream through next(), keeping each token's text in order; the stream is left
	 * exhausted.
	 */
	public static String[] getAllTokens(TokenStream inStream) throws IOException {
		java.util.List<String> l = new ArrayList<String>();
		Token tk;
		while ((tk = inStream.next()) != null) {
			l.add(tk.termText());
		}
		return l.toArray(new String[l.size()]);
	}

	public static String[] tokenizeString(String inString,
                                       Analyzer inAnalyzer, String inFieldName)
                                       throws IOException {
		return getAllTokens(inAnalyzer.tokenStream(inFieldName, new StringReader(inString)));
	}

	/**
	 * Token texts joined by single spaces through Misc.joinString.
	 */
	public static String tokenizedString(TokenStream inStream) throws IOException {
		return Misc.joinString(getAllTokens(inStream), " ");
	}
	
	/**
	 * Looks up the document's field length through the XIndexReader and delegates to the overload
	 * below.
	 */
	public static double getInqueryWeight(XIndexReader inReader,
                                       int inDocID, String inFieldName,
                                       String inTermText, int tf) throws IOException {
		int dl = inReader.getDocumentLength(inDocID, inFieldName);
		return getInqueryWeight(inReader, inFieldName, inTermText, tf, dl);
	}

	/**
	 * The weight is normalizedTf against the field's average length times normalizedIdf of the
	 * term's docFreq over numDocs; a zero tf part returns before the docFreq lookup.
	 */
	public static double getInqueryWeight(XIndexReader inReader,
	                                      String inFieldName,
                                       String inTermText, int tf, int inDocLength)
                                       throws IOException {
		double atf, adf;
		atf = normalizedTf(tf, inDocLength, inReader.getAverageDocumentLength(inFieldName));
		if(atf == 0.0) return 0.0;
		adf = normalizedIdf(inReader.docFreq(new Term(inFieldName, inTermText)), inReader.numDocs());
		if(adf == 0.0) return 0.0;
		return(atf * adf);
	}

	/**
	 * Numbers the field's terms with a nonzero docFreq from 1 in sorted order, so id 0 never
	 * occurs and can mark an unknown term.
	 */
	public static Map<String,Integer> getTermIDMap(IndexReader inReader,
                                                  String inFieldName)
                                                  throws IOException {
		inFieldName = inFieldName.intern();
		Term t = new Term(inFieldName, "");
		TermEnum te = inReader.terms(t);
		int termCount = 0;
		Map<String,Integer> theMap = new HashMap<String,Integer> ();
		while(te.term() != null && te.term().field() == inFieldName) {
			if(te.docFreq() > 0) {
				++ termCount;
				theMap.put(te.term().text(), Integer.valueOf(termCount));
			}
			te.next();
		}
		te.close();
		return theMap;
	}

	/**
	 * Builds one pair per term in the document's stored term vector: the id from inTermIDMap, 0 if
	 * absent, and the term's Inquery weight. Each weight looks the document length up again
	 * through the overload taking inDocID.
	 */
	public static IdScorePair[] getInqueryTermVector(XIndexReader inReader,
                                                  int inDocID,
                                                  String inFieldName,
                                                  Map<String,Integer> inTermIDMap)
                                                  throws IOException {
		TermFreqVector tfv = inReader.getTermFreqVector(inDocID, inFieldName);
		String[] tt = tfv.getTerms();
 		int[] tf = tfv.getTermFrequencies();
		IdScorePair[] data = new IdScorePair[tf.length];
		for(int i = 0; i < data.length; ++i) {
			Integer id = inTermIDMap.get(tt[i]);
			data[i] = new IdScorePair(id == null ? 0 : id.intValue(),
			  getInqueryWeight(inReader, inDocID, inFieldName, tt[i], tf[i]));
		}
		return data;
	}

	/**
	 * Prints each term text between bars; a null field starts at the very first term and prints
	 * terms of every field. An IOException is printed, not thrown.
	 */
	public static void dumpTerms(IndexReader inReader, String inField) {
		try {
			Term t;
			if(inField == null) {
				t = new Term("", "");
			} else {
				inField = inField.intern();
				t = new Term(inField, "");
			}
			TermEnum te = inReader.terms(t);
			for (; te.term() != null &&
				 (inField == null || te.term().field() == inField); te.next())
			{
				System.out.println("|" + te.term().text() + "|");
			}
			te.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts every token in the stream and returns that count; when given, m tallies occurrences
	 * per term text and ioTokens receives each token in order. Either may be null.
	 */
	public static int tfCounts(TokenStream inStream, Map<String,Integer> m, List<Token> ioTokens) throws IOException {
		int sum = 0;
		Token t;
		while ((t = inStream.next()) != null) {
			if (ioTokens != null) {
				ioTokens.add(t);
			};
			++ sum;
			if (m != null) {
				Integer i = m.get(t.termText());
				if (i == null) {
					i = 1;
				} else {
					i = 1 + i.intValue();
				}
				m.put(t.termText(), i);
			}
		}
		return sum;
	}

	/**
	 * Tallies token texts into one map per token type, creating maps as types appear, so m must
	 * not be null. Every token is tallied, but only tokens whose type is the same String instance
	 * as TokenTypes.kWordToken add to the returned count.
	 */
	public static int typedTfCounts(TokenStream inStream, Map<String,Map<String,Integer>> m, List<Token> ioTokens) throws IOException {
		int sum = 0;
		Token t;
		
		while ((t = inStream.next()) != null) {
			if (ioTokens != null) ioTokens.add(t);

			Map<String,Integer> mm = m.get(t.type());
			
			if(mm == null) {
				mm = new HashMap<String,Integer>();
				m.put(t.type(), mm);
			}
			
			if(t.type() == TokenTypes.kWordToken) {
				++ sum;
			}

				Integer i = mm.get(t.termText());
				if (i == null) {
					i = 1;
				} else {
					i = 1 + i.intValue();
				}
				mm.put(t.termText(), i);
		}
		return sum;
	}

	public static double sumArray(double[] bq) {
		double bw_total = 0;
			for (double b: bq) bw_total += b;
		return bw_total;
	}
	
	/**
	 * Scales the array to sum to 1 using its own sum and returns that sum.
	 */
	public static double normalizeArray(double[] bq) {
		return normalizeArray(bq, sumArray(bq));
	}

	/**
	 * Accumulates in double to limit float rounding before casting back.
	 */
	public static float sumArray(float[] bq) {
		double bw_total = 0;
		for (float f: bq) bw_total += f;
		return (float)bw_total;
	}
	
	public static float normalizeArray(float[] bq) {
		return normalizeArray(bq, sumArray(bq));
	}

	/**
	 * Divides each element by inTotal in place and returns inTotal. Example: {1, 3} with total 4
	 * becomes {0.25, 0.75}. A total of 0 returns 0 and leaves the array unchanged; a NaN quotient,
	 * for instance from a NaN element, throws.
	 */
	public static double normalizeArray(double[] ioArray, double inTotal) {
		if(inTotal == 0) return 0.0;
		for (int i = 0; i < ioArray.length; ++i) {
			double x = ioArray[i] / inTotal;
			if(Double.isNaN(x)) {
				throw new RuntimeException("nan");
			}
			ioArray[i] = x;
		}
		return inTotal;
	}
	
	/**
	 * Float counterpart of the double version, with the same zero and NaN rules.
	 */
	public static float normalizeArray(float[] ioArray, float inTotal) {
		if(inTotal == 0) return 0;
		for (int i = 0; i < ioArray.length; ++i) {
			float x = ioArray[i] / inTotal;
			if(Float.isNaN(x)) {
				throw new RuntimeException("nan");
			}
			ioArray[i] = x;
		}
		return inTotal;
	}
}
