/*
 * Builds and caches a document-by-document affinity matrix for an index by mixing the matrices of
 * several per-field weightings. computeAffinity blends them with alphas scaled to sum to one.
 * compute stores that matrix together with one multiplier per row, obtained from
 * LuceneUtilities.normalizeArray. The cached arrays are filled together on first access and reset
 * by clearCache whenever a weighting is added or fires a property change, and they are written
 * after the superclass state when externalized. The static helpers sum or normalize a weight
 * vector over the documents that query-document links point to.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.IndexReaderCache;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;
import com.cyvevia.lucene.util.LuceneUtilities;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentAffinity < IndexReaderClass extends XIndexReader >
    extends MultiFieldWeighting < SingleFieldWeighting.FieldDocumentWeighting >
    implements IndexReaderCache < IndexReaderClass >
{
    private static final long serialVersionUID = -936584441672692017L;

    /**
     * Sums bq at each link's document ID in double precision, then narrows to float; a document
     * linked from several queries is counted once per link. Example: links to documents 2, 2 and 5
     * with bq[2]=0.5 and bq[5]=1 give 2.0.
     */
    public static float totalWeight(
        QueryDocumentLink[] inQueryDocumentMap,
        float[] bq)
    {
        double bw_total = 0;
        for (QueryDocumentLink me : inQueryDocumentMap)
        {
            bw_total += bq[me.getDocumentID()];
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
            bw_total += bq[me.getDocumentID()];
        }
        return bw_total;
    }

    /**
     * With a null link array the sum of the whole array is used instead of the linked total; both
     * overloads hand the array and that total to LuceneUtilities.normalizeArray and return its
     * result.
     */
    public static float normalizeWeights(
        QueryDocumentLink[] inQueryDocumentMap,
        float[] bq)
    {
        return
            LuceneUtilities.normalizeArray(bq,
                (inQueryDocumentMap == null
                    ? LuceneUtilities.sumArray(bq)
                    : totalWeight(inQueryDocumentMap, bq)));
    }

    public static double normalizeWeights(
        QueryDocumentLink[] inQueryDocumentMap,
        double[] bq)
    {
        return
            LuceneUtilities.normalizeArray(bq,
                (inQueryDocumentMap == null
                    ? LuceneUtilities.sumArray(bq)
                    : totalWeight(inQueryDocumentMap, bq)));
    }

    /**
     * Alphas are divided by their sum, so alphas 1 and 3 become 0.25 and 0.75 and the result is
     * 0.25*W1 + 0.75*W2. Weightings with alpha 0 are skipped without calling compute, and if every
     * alpha is 0 the method returns null.
     */
    protected double[][] computeAffinity(
        XIndexReader inReader) throws IOException
    {
        double[][] sum = null;
        double suma = 0;
        for (SingleFieldWeighting.FieldDocumentWeighting p : getWeightings())
        {
            suma += p.getAlpha();
        }
        for (SingleFieldWeighting.FieldDocumentWeighting p : getWeightings())
        {
            double alpha = p.getAlpha();
            if (alpha == 0) continue;
            alpha /= suma;
            double[][] w = p.compute(inReader);
            if (sum == null)
            {
                // The first weighting with a nonzero alpha supplies the accumulator, which is
                // scaled in place, so the array that weighting returned is itself modified and
                // returned.
                sum = w;
                if (alpha != 1)
                {
                    for (int i = 0; i < sum.length; i++)
                    {
                        for (int j = 0; j < sum[i].length; j++)
                        {
                            sum[i][j] *= alpha;
                        }
                    }
                }
            }
            else
            {
                // Later matrices are added cell by cell over the accumulator's shape, so each must
                // have at least as many rows and columns as the first.
                for (int i = 0; i < sum.length; i++)
                {
                    for (int j = 0; j < sum[i].length; j++)
                    {
                        sum[i][j] += alpha * w[i][j];
                    }
                }
            }

        }
        return sum;
    }

    /**
     * Fields are read in exactly the order writeExternal writes them, after the superclass map;
     * changing one side alone breaks existing streams.
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        mDocumentWeight = (double[][]) in.readObject();
        mInitialWeight = (double[]) in.readObject();
        mDocumentMultiplier = (double[]) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(mDocumentWeight);
        out.writeObject(mInitialWeight);
        out.writeObject(mDocumentMultiplier);
    }

    protected double[][] mDocumentWeight = null;
    protected double[] mInitialWeight = null;
    protected double[] mDocumentMultiplier = null;

    /**
     * Requires the affinity matrix to have at least maxDoc rows. Each row is passed with its own
     * sum to normalizeArray, and the returned value is kept as that document's multiplier;
     * mInitialWeight is only sized to maxDoc here.
     */
    protected void compute(IndexReaderClass inIndexReader) throws IOException
    {
        mDocumentWeight = computeAffinity(inIndexReader);

        int n = inIndexReader.maxDoc();
        mDocumentMultiplier = new double[n];
        mInitialWeight = new double[n];

        for (int i = 0; i < mDocumentMultiplier.length; i++)
        {
            mDocumentMultiplier[i] = LuceneUtilities.normalizeArray(
                mDocumentWeight[i], LuceneUtilities
                    .sumArray(mDocumentWeight[i]));
        }
    }

    /**
     * Recomputes only when the multiplier cache is empty, so after deserialization or an earlier
     * access the stored arrays are reused.
     */
    @Override
    public void prepare(IndexReaderClass inIndexReader) throws IOException
    {
        if (mDocumentMultiplier == null) compute(inIndexReader);
    }

    /**
     * Each getter calls compute when its own field is null; compute fills all three, so the first
     * call of any getter fills the others too.
     */
    public double[] getDocumentMultiplier(IndexReaderClass inIndexReader)
        throws IOException
    {
        if (mDocumentMultiplier == null) compute(inIndexReader);
        return mDocumentMultiplier;
    }

    public double[][] getDocumentWeight(IndexReaderClass inIndexReader)
        throws IOException
    {
        if (mDocumentWeight == null) compute(inIndexReader);
        return mDocumentWeight;
    }

    public double[] getInitialWeight(IndexReaderClass inIndexReader)
        throws IOException
    {
        if (mInitialWeight == null) compute(inIndexReader);
        return mInitialWeight;
    }

    /**
     * Called when a weighting is added or any weighting fires a property change, so the next
     * getter or prepare recomputes from the reader.
     */
    @Override
    protected void clearCache()
    {
        super.clearCache();
        mDocumentMultiplier = null;
        mDocumentWeight = null;
        mInitialWeight = null;
    }
}
