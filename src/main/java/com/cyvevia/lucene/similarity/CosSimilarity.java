/*
 * Computes cosine similarity between documents over one indexed field, weighting each term as
 * normalized tf times normalized idf from LuceneUtilities. The pair form walks every term of the
 * field and keeps only the two documents' weights. The matrix form walks the same terms once, adds
 * weight products for each co-occurring document pair into the lower triangle of a matrix, then
 * divides by the vector lengths. Static helpers turn similarities into distances that are zero at
 * cosine 1.
 */
package com.cyvevia.lucene.similarity;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.util.LuceneUtilities;
import com.cyvevia.util.DiagonalMatrix;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public class CosSimilarity extends SimilarityFunction
{
	public float similarity(
		XIndexReader	inReader,
		String			inFieldName,
		int				inA,
		int				inB) throws IOException
	{
		// The term loop below compares field names with ==, so the name must be the interned
		// instance.
		final String field = inFieldName.intern();
		final int size = inReader.numDocs();
		int alen = inReader.getAverageDocumentLength(field);
		double ab = 0, aa = 0, bb = 0;
		
		// The same weights as the matrix form below, for the two documents only.
		TermEnum te = inReader.terms(new Term(field, ""));
		// Starting at Term(field, "") puts the enumeration on the field's first term; the loop
		// ends when terms run out or the field changes.
		while (te.term() != null && te.term().field() == field) {
			TermDocs td = inReader.termDocs(te.term());
			// n counts postings, which gives the term's document frequency; fa and fb stay 0 for a
			// document that lacks the term.
			int n = 0, fa = 0, fb = 0;
			while (td.next()) {
				n++;
				if (td.doc() == inA) fa = td.freq();
				if (td.doc() == inB) fb = td.freq();
			}
			td.close();
			double idf = LuceneUtilities.normalizedIdf(n, size);
			double wa = weight(inReader, field, inA, fa, idf, alen);
			double wb = weight(inReader, field, inB, fb, idf, alen);
			ab += wa * wb;
			aa += wa * wa;
			bb += wb * wb;
			te.next();
		}
		te.close();
		double d = Math.sqrt(aa) * Math.sqrt(bb);
		// When either vector has zero length, two empty vectors (aa == bb == 0) count as identical
		// and get 1; otherwise the result is 0.
		return (float)((d != 0) ? ab / d : (aa == bb) ? 1.0 : 0.0);
	}
	
	private static double weight(
		XIndexReader	inReader,
		String			inFieldName,
		int				inDoc,
		int				inFreq,
		double			inIdf,
		int				inAverageLength) throws IOException
	{
		return inIdf * LuceneUtilities.normalizedTf(
			inFreq, inReader.getDocumentLength(inDoc, inFieldName), inAverageLength);
	}
	
	public DiagonalMatrix.Float similarity(
		XIndexReader	inReader,
		String			inFieldName) throws IOException
	{
		final String field = inFieldName.intern();
		
		final int size = inReader.numDocs();
		final int maxDoc = inReader.maxDoc();
		// Indexed by document number, so it is sized by maxDoc rather than numDocs; it holds
		// squared lengths until the final pass.
		final double[] norms = new double[maxDoc];
		final DiagonalMatrix.Float sims = new DiagonalMatrix.Float(maxDoc);

		int[] docs = new int[size];
		int[] freqs = new int[size];
		double[] weight = new double[size];
		int alen = inReader.getAverageDocumentLength(field);
		
		TermEnum te = inReader.terms(new Term(field, ""));
		int count = 0;

		while (te.term() != null && te.term().field() == field) {
			TermDocs td = inReader.termDocs(te.term());
			// Postings for this term land in docs and freqs; n is how many there are and serves as
			// the document frequency.
			int n = LuceneUtilities.readAllPostings(td, docs, freqs);
			double idf = LuceneUtilities.normalizedIdf(n, size);
			for (int i = 0; i < n; i++) {
				int ii = docs[i];
				weight[i] = weight(inReader, field, ii, freqs[i], idf, alen);
				norms[ii] += weight[i] * weight[i];
				// Only pairs with j <= i are visited, so each unordered pair is added once into
				// the (ii, docs[j]) cell; j == i adds the squared weight to the diagonal.
				for (int j = 0; j <= i; ++j) {
					sims.setValueAt(ii, docs[j], sims.valueAt(ii, docs[j]) + weight[i] * weight[j]);
				}
			}
			td.close();
			te.next();
			if (count % 1000 == 0) {  System.out.print("."); System.out.flush(); }
			++count;
		}
		te.close();
		for (int i = 0; i < maxDoc; ++i) {
			double ni = Math.sqrt(norms[i]);
			// The root is written back in place; the inner loop reads norms[j] for j <= i, and all
			// of those are already rooted by then.
			norms[i] = ni;
			for (int j = 0; j <= i; ++j) {
				double v = sims.valueAt(i, j);
				double d = ni * norms[j];
				sims.setValueAt(i, j, 
					(d != 0) ? v / d : (ni == norms[j]) ? 1.0 : 0.0 );
			}
		}
		return sims;
	}
	
	public static double oneOverCos(double inCos, double inEpsilon)
	{
		// Distance that is 0 at cosine 1 and grows as cosine drops, with epsilon keeping cosine 0
		// finite; with epsilon 0.0001, cosine 0.5 gives 1/0.5001 - 1/1.0001, about 0.9997.
		return 1.0 / (inCos + inEpsilon) - 1.0 / (1.0 + inEpsilon);
	}
	
	public static double oneOverCos(double inCos)
	{
		return oneOverCos(inCos, 0.0001);
	}
	
	public static void makeDistances(DiagonalMatrix inSimilarities)
	{
		int size = inSimilarities.getSize();
		for (int i = 0; i < size; ++i) {
			for (int j = 0; j <= i; ++j) {
				// Converts the lower triangle in place, so afterwards the matrix holds distances,
				// not similarities.
				inSimilarities.setValueAt(i, j, oneOverCos(inSimilarities.valueAt(i, j)));
			}
		}
	}
}
