package com.cyvevia.lucene.retrieval;

import com.cyvevia.lucene.index.rm.CLRMIndexReader;
import com.cyvevia.lucene.index.rm.ClassifierIndexReader;
import com.cyvevia.lucene.index.rm.RMIndexReader;
import com.cyvevia.lucene.util.ObjectScorePair;
import com.cyvevia.lucene.util.Scored;
import com.cyvevia.lucene.util.ScoredObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ranks the documents of a relevance-model reader by their number. With the query model pi and
 * the document weights W and multipliers m of the reader, a document d scores
 * m[d] * sum_i pi[i] * W[d][i]; a cross-lingual reader sums over its query-document links l
 * instead, pi[l.query] * W[d][l.document]. A classifier reader then cuts the list at its
 * threshold.
 */
public class RMSearcher<IR extends RMIndexReader> implements Searcher<IR, Integer> {
	private IR mIndexReader;

	public RMSearcher(IR inIndexReader) {
		mIndexReader = inIndexReader;
	}

	public IR getIndexReader() {
		return mIndexReader;
	}

	public List<ScoredObject<Integer>> search(Query inQuery) throws IOException {
		IR reader = getIndexReader();
		double[] pi = reader.getQueryModel(inQuery);
		double[][] w = reader.getDocumentWeight();
		double[] m = reader.getDocumentMultiplier();
		QueryDocumentLink[] links = (reader instanceof CLRMIndexReader)
				? ((CLRMIndexReader)reader).getParallelCorpus().getQueryDocumentLinks()
				: null;

		List<ScoredObject<Integer>> list = new ArrayList<ScoredObject<Integer>>();
		for (int d = 0; d < m.length; d++) {
			if (reader.isDeleted(d))
				continue;
			double s = 0;
			if (links == null) {
				for (int i = 0; i < pi.length; i++)
					s += pi[i] * w[d][i];
			} else {
				for (QueryDocumentLink l : links)
					s += pi[l.getQueryID()] * w[d][l.getDocumentID()];
			}
			list.add(new ObjectScorePair<Integer>(d, score(m[d] * s)));
		}
		Collections.sort(list, Scored.kScoreDescending);

		if (reader instanceof ClassifierIndexReader)
			return ((ClassifierIndexReader)reader).filterUsingThreshold(list);
		return list;
	}

	/**
	 * Maps a raw score monotonically into the threshold's domain, between -100 and 0, so that it
	 * stays finite and below the score 1 that the classifier evaluators give to accepting nothing.
	 */
	protected float score(double inRawScore) {
		return (float)(-100 / (1 + Math.exp(inRawScore)));
	}
}
