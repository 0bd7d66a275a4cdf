/*
 * Combines per-field query weightings into one score per document index as a weighted geometric
 * product, then normalizes it. Each field named by the query that has a weighting with a nonzero
 * alpha contributes its scores raised to alpha divided by the sum of all alphas. The static
 * helpers total or normalize a vector over the query IDs of query-document links.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;
import com.cyvevia.lucene.util.LuceneUtilities;

import java.io.IOException;
import java.util.Arrays;

public class QueryModel <IndexReaderClass extends XIndexReader>
    extends MultiFieldWeighting < SingleFieldWeighting.FieldQueryWeighting >
{
    private static final long serialVersionUID = 4179762760767019339L;

    /**
     * Sums bq at each link's query ID; the float overload narrows the total to float before
     * widening it to the double return type.
     */
    public static double totalWeight(
        QueryDocumentLink[] inQueryDocumentMap,
        float[] bq)
    {
        double bw_total = 0;
        for (QueryDocumentLink me : inQueryDocumentMap)
        {
            bw_total += bq[me.getQueryID()];
        }
        return (float) bw_total;
    }

    public static double totalWeight(
        QueryDocumentLink[] inQueryDocumentMap,
        double[] bq)
    {
        double bw_total = 0;
        for (QueryDocumentLink me : inQueryDocumentMap)
        {
            bw_total += bq[me.getQueryID()];
        }
        return bw_total;
    }

    public static double normalizeWeights(
        QueryDocumentLink[] inQueryDocumentMap,
        float[] bq)
    {
        return
            LuceneUtilities.normalizeArray(bq,
                (float) totalWeight(inQueryDocumentMap, bq));
    }

    public static double normalizeWeights(
        QueryDocumentLink[] inQueryDocumentMap,
        double[] bq)
    {
        return
            LuceneUtilities.normalizeArray(bq,
                totalWeight(inQueryDocumentMap, bq));
    }

    public double[] computeModel(
        XIndexReader inReader, Query inQuery) throws IOException
    {
        double[] sum = new double[inReader.maxDoc()];

        // Starting at 1 keeps the product neutral, so with no matching field every document scores
        // 1.
        Arrays.fill(sum, 1);

        // suma includes weightings for fields absent from the query, so the exponents can sum
        // below 1. Example: alphas 1 and 3 with scores 0.5 and 0.8 give 0.5^0.25 * 0.8^0.75 ≈
        // 0.71.
        double suma = 0;
        for (SingleFieldWeighting.FieldQueryWeighting p : getWeightings())
        {
            suma += p.getAlpha();
        }

        for (String f : inQuery.getFieldNames())
        {
            SingleFieldWeighting.FieldQueryWeighting p = getWeighting(f);
            if (p == null) continue;

            double alpha = p.getAlpha();
            if (alpha == 0) continue;
            double[] w = p.compute(inReader, inQuery);

            alpha /= suma;

            if (alpha == 1)
            {
                for (int i = 0; i < sum.length; i++)
                {
                    sum[i] *= w[i];
                }
            }
            else
            {
                for (int i = 0; i < sum.length; i++)
                {
                    sum[i] *= Math.pow( w[i], alpha);
                }
            }

        }

        return sum;
    }

    /**
     * Recomputed on every call; normalizeArray is applied to the product array, and that same
     * array is returned.
     */
    protected double[] compute(
        IndexReaderClass inReader, com.cyvevia.lucene.retrieval.Query inQuery)
        throws IOException
    {
        double[] w;
        w = computeModel(inReader, inQuery);

        LuceneUtilities.normalizeArray(w);

        return w;
    }
}
