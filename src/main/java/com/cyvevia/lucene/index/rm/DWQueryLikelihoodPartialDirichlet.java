/*
 * A Dirichlet variant in which the smoothed collection statistic already includes mu. The sum of
 * c·log c over all terms of the field is folded into the per-document constant. As in the parent,
 * each term takes two postings passes into an n-by-n matrix over maxDoc documents.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class DWQueryLikelihoodPartialDirichlet
		extends DWQueryLikelihoodFullDirichlet {
	
	private static final long serialVersionUID = 6339111198429802057L;
	
	public DWQueryLikelihoodPartialDirichlet(final String inFieldName,
											 float inAlpha,
											 float inMu,
											 float inEpsilon) {
		super(inFieldName, inAlpha, inMu, inEpsilon);
	}
	
	public DWQueryLikelihoodPartialDirichlet(final String inFieldName) {
		super(inFieldName);
	}
	
	@Override
	public double[][] compute(final XIndexReader inReader)
			throws IOException {
		final String fieldName = getFieldName();
		
		final int n = inReader.maxDoc();
		final double[][] ai_log_aj = new double[n][n];
		
		double cs = inReader.getCollectionSize(fieldName);
		double vs = inReader.getVocabularySize(fieldName);
		
		final int[] doclen = inReader.getDocumentLength(fieldName);
		
		double mu = getMu();
		double L = 0;
		double epsilon = getEpsilon();
		
		Term t = new Term(fieldName, "");
		TermEnum te = inReader.terms(t);
		
		while (te.term() != null && te.term().field() == fieldName) {
			TermDocs td = inReader.termDocs(te.term());
			int col_freq_a = 0;
			
			double[] af = new double[n];
			
			while (td.next()) {
				int did = td.doc();
				af[did] = td.freq();
				col_freq_a += td.freq();
			}
			
			td.close();
			
			// Here col_stat_a is mu times the smoothed collection probability. With mu 100, cf 3,
			// epsilon 1, cs 100 and vs 10, it is 400/110, about 3.64.
			double col_stat_a = (mu * (col_freq_a  + epsilon) / (cs + vs * epsilon));
			td = inReader.termDocs(te.term());
			
			while (td.next()) {
				int k = td.doc();
				
				double q =
						(col_stat_a == 0.0)
								? 0.0
								: col_stat_a * Math.log(1d + af[k]
								/ col_stat_a
						);
				
				double afk = af[k] / (mu + doclen[k]);
				
				for (int i = 0; i < n; i++) {
					double mui = (mu + doclen[i]);
					ai_log_aj[k][i] += q / mui;
					ai_log_aj[i][k] += afk *
							Math.log((af[i] + col_stat_a) / mui);
				}
				
			}
			
			td.close();
			te.next();
			
			// L sums c·log c over every term, so the closing loop can only run after enumeration
			// has finished.
			L += (col_stat_a == 0.0) ? 0.0 : col_stat_a * Math.log(col_stat_a);
			
		}
		
		te.close();
		
		for (int j = 0; j < n; j++) {
			// Row j receives L minus mu·log(len_j + mu), scaled for each column by 1/(mu + len_i).
			double log_mu = L - mu * Math.log(doclen[j] + mu);
			for (int i = 0; i < n; i++) {
				ai_log_aj[j][i] += log_mu / (mu + doclen[i]);
			}
		}
		
		return ai_log_aj;
	}
}
