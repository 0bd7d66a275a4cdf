/*
 * Builds an n-by-n matrix over maxDoc documents by adding Dirichlet-smoothed log terms for each
 * term of the field, then adds a constant that depends on document lengths. Memory grows with n
 * squared, and work grows with n times the number of postings.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class DWQueryLikelihoodFullDirichlet
		extends DefaultSingleFieldWeighting.DirichletWeighting
		implements SingleFieldWeighting.FieldDocumentWeighting {
	
	private static final long serialVersionUID = 6425661532649338588L;
	
	public DWQueryLikelihoodFullDirichlet(final String inFieldName,
										  float inAlpha,
										  float inMu,
										  float inEpsilon) {
		super(inFieldName, inAlpha, inMu, inEpsilon);
	}
	
	public DWQueryLikelihoodFullDirichlet(final String inFieldName) {
		super(inFieldName);
	}
	
	public double[][] compute(final XIndexReader inReader)
			throws IOException {
		final String fieldName = getFieldName();
		
		final int n = inReader.maxDoc();
		final double[][] ai_log_aj = new double[n][n];
		
		double cs = inReader.getCollectionSize(fieldName);
		double vs = inReader.getVocabularySize(fieldName);
		
		final int[] doclen = inReader.getDocumentLength(fieldName);
		
		double mu = getMu();
		double epsilon = getEpsilon();
		
		Term t = new Term(fieldName, "");
		TermEnum te = inReader.terms(t);
		
		// The field is compared by identity, which relies on the interned field name. Enumeration
		// ends at the first term that belongs to another field.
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
			
			double col_stat_a = (col_freq_a + epsilon) / (cs + vs * epsilon);
			// TermDocs cannot rewind, so the postings are reopened for a second pass once the
			// term's collection frequency is known. For cf 3, epsilon 1, cs 100 and vs 10,
			// col_stat_a is 4/110, about 0.0364.
			td = inReader.termDocs(te.term());
			
			while (td.next()) {
				int k = td.doc();
				
				double q =
						(col_stat_a == 0.0)
								? 0.0
								: mu * col_stat_a * Math.log(1d + af[k]
								/ (mu * col_stat_a));
				
				double afk = af[k] / (mu + doclen[k]);
				
				for (int i = 0; i < n; i++) {
					double mui = (mu + doclen[i]);
					ai_log_aj[k][i] += q / mui;
					ai_log_aj[i][k] += afk * Math.log((af[i] / col_stat_a + mu) / mui);
				}
				
			}
			
			td.close();
			te.next();
		}
		
		te.close();
		
		// For row j, the term mu·log(mu/(len_j + mu)) is divided by column i's mu + len_i and
		// added once to every cell.
		for (int j = 0; j < n; j++) {
			double log_mu = mu * Math.log(mu / (doclen[j] + mu));
			
			for (int i = 0; i < n; i++) {
				ai_log_aj[j][i] += log_mu / (mu + doclen[i]);
			}
		}
		
		return ai_log_aj;
	}
}
