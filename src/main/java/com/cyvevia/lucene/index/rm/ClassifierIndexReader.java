/*
 * Adds a score cut-off to the cross-language reader, trimming each ranked list at the first entry
 * that scores below the threshold. The threshold travels with the superclass features when they
 * are read, written, described as domains or copied from another reader.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;
import com.cyvevia.lucene.util.ScoredObject;
import com.cyvevia.math.FeatureDomain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.List;

import org.apache.lucene.index.IndexReader;

public class ClassifierIndexReader
        extends CLRMIndexReader {

    public ClassifierIndexReader(final IndexReader inIndexReader,
                                 final QueryDocumentLink[] inMap,
                                 final XIndexReader inQueryReader) {
        super(inIndexReader, inMap, inQueryReader);
    }

    public ClassifierIndexReader(final IndexReader inIndexReader,
                                 final ParallelCorpus inParallelCorpus) {
        super(inIndexReader, inParallelCorpus);
    }

    /**
     * Defaults to 0, which filterUsingThreshold treats as no cut-off.
     */
    private float mThreshold;

    public float getThreshold() {
        return mThreshold;
    }

    public void setThreshold(float inThreshold) {
        mThreshold = inThreshold;
    }

    public <T> List<ScoredObject<T>> filterUsingThreshold(List<ScoredObject<T>> inRankedList) {
        return filterUsingThreshold(inRankedList, getThreshold());
    }

    /**
     * Assumes the list is sorted by descending score, because counting stops at the first score
     * below the threshold and a subList view of the leading entries is returned. For scores -1.2,
     * -3.5 and -7.0 with threshold -4, cnt reaches 2 and the first two are kept. A threshold of
     * exactly 0 returns the input list itself.
     */
    private static <T> List<ScoredObject<T>> filterUsingThreshold(List<ScoredObject<T>> inRankedList,
                                                                  final double inThreshold) {
        if (inThreshold == 0) {
            return inRankedList;
        }
        int cnt = 0;
        for (ScoredObject so : inRankedList) {
            if (so.getScore() < inThreshold) {
                break;
            }
            cnt++;
        }
        return inRankedList.subList(0, cnt);
    }

    /**
     * The threshold is read after the superclass features, in the same order that writeFeatures
     * writes them.
     */
    @Override
    public void readFeatures(DataInput inp)
            throws IOException {
        super.readFeatures(inp);
        setThreshold(inp.readFloat());
    }

    @Override
    public void writeFeatures(DataOutput out)
            throws IOException {
        super.writeFeatures(out);
        out.writeFloat(getThreshold());
    }

    @Override
    public void writeFeatureDomains(ObjectOutput out)
            throws IOException {
        super.writeFeatureDomains(out);
        out.writeObject(new FeatureDomain.FloatRange("threshold", -100, 0));
    }

    public <C extends ClassifierIndexReader> void setFeatures(C inIndexReader) {
        super.setFeatures(inIndexReader);
        setThreshold(inIndexReader.getThreshold());
    }
}
