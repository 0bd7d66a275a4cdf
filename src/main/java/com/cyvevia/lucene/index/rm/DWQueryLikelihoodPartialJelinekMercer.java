/*
 * A Jelinek-Mercer variant that reads each term's collection frequency from the reader instead of
 * summing postings, so one postings pass per term is enough. It adds into every cell of an n-by-n
 * matrix over maxDoc documents. The work is n squared per term, so it grows with vocabulary size
 * times n squared.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class DWQueryLikelihoodPartialJelinekMercer
		extends DWQueryLikelihoodFullJelinekMercer {
	
	private static final long serialVersionUID = -3688354991347743059L;
	
	public DWQueryLikelihoodPartialJelinekMercer(final String inFieldName,
												 float inAlpha,
												 float inLambda,
												 float inEpsilon) {
		super(inFieldName, inAlpha, inLambda, inEpsilon);
	}
	
	public DWQueryLikelihoodPartialJelinekMercer(final String inFieldName) {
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
		double epsilon = getEpsilon();
		
		Term teTerm = new Term(fieldName, "");
		TermEnum te = inReader.terms(teTerm);
		
		while ((teTerm = te.term()) != null && teTerm.field() == fieldName) {
			// c includes the (1 - lambda) factor. With lambda 0.9, cf 3, epsilon 1, cs 100 and vs
			// 10, it is 0.1·4/110, about 0.0036.
			double col_stat_a =
					(1d - lambda) *
							(inReader.getCollectionFreq(teTerm) + epsilon) /
							(cs + epsilon * vs);
			
			double[] af = new double[n];
			
			TermDocs td = inReader.termDocs(teTerm);
			
			while (td.next())
				af[td.doc()] = (lambda * td.freq()) / doclen[td.doc()];
			
			td.close();
			
			double col_stat_a_log = (col_stat_a == 0.0) ? 0.0 : Math.log(col_stat_a);
			
			// Row i's log of its smoothed probability multiplies column j's smoothed probability.
			// Documents without the term still contribute through c.
			for (int i = 0; i < n; i++) {
				double thelog = af[i] == 0 ? col_stat_a_log
						: Math.log(af[i] + col_stat_a);
				for (int j = 0; j < n; j++)
					ai_log_aj[i][j] += thelog * (af[j] + col_stat_a);
			}
			
			te.next();
		}
		
		te.close();
		
		return ai_log_aj;
	}
}
