/*
 * Scores every document index for a query on one field with Jelinek-Mercer smoothing. For each
 * query term in the field it adds the log of one plus the document's term probability over the
 * smoothed collection probability, once per occurrence of the term in the query. The summed log
 * scores are then shifted by their maximum and exponentiated, so the best document gets 1.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.DocumentIterator;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.Query;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;

public class QWJelinekMercer extends DefaultSingleFieldWeighting
    .JelinekMercerWeighting
    implements SingleFieldWeighting.FieldQueryWeighting
{
    private static final long serialVersionUID = -7611670225323383159L;

    public QWJelinekMercer(
        String inFieldName,
        float inAlpha, float inLambda, float inEpsilon)
    {
        super(inFieldName, inAlpha, inLambda, inEpsilon);
    }

    public QWJelinekMercer(
        String inFieldName)
    {
        super(inFieldName);
    }

    private double[] computeLogs(
        XIndexReader inReader,
        com.cyvevia.lucene.retrieval.Query inQuery)
        throws IOException
    {
        String fieldName = getFieldName();
        double[] bw = new double[inReader.maxDoc()];
        double cs = inReader.getCollectionSize(fieldName);
        double vs = inReader.getVocabularySize(fieldName);
        int[] doclen = inReader.getDocumentLength(fieldName);
        double lambda = getLambda();
        BitSet usedDocs = new BitSet(bw.length);

        final double epsilon = getEpsilon();

        {
            Term t;
            Query.TermEnum te = inQuery.terms(
                new Term(fieldName, ""));
            // The enumeration starts at the field's first term and stops at the first term
            // belonging to another field.
            while ((t = te.term()) != null
                && t.field() == fieldName)
            {
                TermDocs td = inReader.termDocs(t);

                int totf = inReader.getCollectionFreq(t);
                int qf = te.freq();
                // Example: lambda 0.5, totf 4, epsilon 1, cs 100 and vs 10 give wIndep = 0.5*5/110
                // ≈ 0.0227. A document with tf 2 and length 10 gets x = 0.1, then log(1 + 4.4) ≈
                // 1.69.
                double x, wIndep =
                    (1.0 - lambda) * (totf + epsilon) / (cs + vs * epsilon);

                while (td.next())
                {
                    int did = td.doc();
                    double dl = doclen[did];
                    x = lambda * td.freq() / dl;

                    // When wIndep is zero, the plain log of lambda*tf/dl is used instead.
                    if (wIndep != 0.0)
                    {
                        x /= wIndep;
                        x += 1.0;
                    }

                    x = Math.log(x);

                    bw[did] += x;

                    // With a query frequency of 2 the same x is added twice, giving about 3.37 in
                    // the example above.
                    if (qf > 1)
                    {
                        for (int k = 1; k < qf; k++)
                        {
                            bw[did] += x;
                        }
                    }

                    usedDocs.set(did);
                }

                td.close();

                te.next();
            }

            te.close();
        }

        // shift log weights by their maximum before exponentiating
        {
            double max = Double.NEGATIVE_INFINITY, x;
            DocumentIterator di;
            di = inReader.documents();
            while (di.next())
            {
                max = Math.max(max, bw[di.getDocumentIndex()]);
            }

            di = inReader.documents();
            while (di.next())
            {
                x = bw[di.getDocumentIndex()] - max;

                // Differences below -300 become 0 instead of being exponentiated; documents that
                // match no term enter the shift with log score 0.
                bw[di.getDocumentIndex()] = (x < -300.0) ? 0.0 : Math.exp(x);
            }
        }

        return bw;
    }

    @Override
    public double[] compute(XIndexReader inReader, Query inQuery)
        throws IOException
    {
        return computeLogs(inReader, inQuery);
    }
}
