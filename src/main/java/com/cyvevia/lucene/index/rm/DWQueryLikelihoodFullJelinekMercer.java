/*
 * Fills an n-by-n matrix over maxDoc documents with Jelinek-Mercer-smoothed log terms. For each
 * term of the field, every document k that contains it adds a shared amount q across row k and a
 * per-document amount down column k. A constant that depends only on lambda is then added to every
 * cell.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class DWQueryLikelihoodFullJelinekMercer
		extends DefaultSingleFieldWeighting.JelinekMercerWeighting
		implements SingleFieldWeighting.FieldDocumentWeighting {
	
	private static final long serialVersionUID = -795688127811841265L;
	
	public DWQueryLikelihoodFullJelinekMercer(final String inFieldName,
											  float inAlpha,
											  float inLambda,
											  float inEpsilon) {
		super(inFieldName, inAlpha, inLambda, inEpsilon);
	}
	
	public DWQueryLikelihoodFullJelinekMercer(final String inFieldName) {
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
			
		double lambda = getLambda();
		// Lambda must stay below 1, as its feature domain keeps it, because log(1 - lambda) is
		// used here and below. For lambda 0.9, L is 0.1·ln 0.1, about -0.230.
		double L = (1 - lambda) * Math.log(1 - lambda);
		double epsilon = getEpsilon();
		
		Term teTerm = new Term(fieldName, "");
		TermEnum te = inReader.terms(teTerm);
		
		while ((teTerm = te.term()) != null && teTerm.field() == fieldName) {
			TermDocs td = inReader.termDocs(teTerm);
			
			int col_freq_a = 0;
			double[] af = new double[n];
			
			while (td.next()) {
				int did = td.doc();
				// Frequencies are scaled to lambda times the term's share of the document's
				// length, so af stays 0 for documents without the term.
				af[did] = (lambda * td.freq()) / doclen[did];
				col_freq_a += td.freq();
			}
			td.close();
			
			double col_stat_a = (col_freq_a + epsilon) / (cs + vs * epsilon);
			
			double weighted_col_stat_a = (1d - lambda) * col_stat_a;
			
			td = inReader.termDocs(teTerm);
			
			while (td.next()) {
				int k = td.doc();
				
				double q = (weighted_col_stat_a == 0.0)
						? 0.0
						: weighted_col_stat_a * Math.log(1 + af[k] / weighted_col_stat_a);
				
				// Update the arrays for k
				
				// update for all i
				double afk_log_lambda = af[k] *
						Math.log(1d - lambda);
				
				for (int i = 0; i < n; i++) {
					ai_log_aj[k][i] += q;
					// When af[i] is 0, the general formula also reduces to af[k]·log(1 - lambda),
					// so the precomputed value only saves one log per cell.
					ai_log_aj[i][k] += (af[i] == 0)
							? afk_log_lambda
							: af[k] *
							Math.log(1 - lambda + af[i] / col_stat_a);
				}
				
			}
			
			td.close();
			te.next();
		}
		
		te.close();
		
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				ai_log_aj[j][i] += L;
		
		return ai_log_aj;
	}
}
