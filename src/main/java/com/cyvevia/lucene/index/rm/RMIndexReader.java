/*
 * Extends XIndexReader with a document affinity cache and a query model, both created lazily
 * through makeCache under fixed file names and the reader's persistence flag. presearch fills the
 * affinity arrays before searching, and the synchronized getters pass this reader to the cache,
 * which computes the arrays on first use. The feature methods treat the reader as one feature
 * vector made of the affinity's features followed by the query model's, and the read, write and
 * domain methods all use that same order.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.io.ObjectStreamList;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.retrieval.Query;
import com.cyvevia.math.Featurable;
import com.cyvevia.math.FeatureDomain;
import com.cyvevia.math.FloatFeatureStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;

public class RMIndexReader
    extends XIndexReader
    implements Featurable
{
    private DocumentAffinity mDocumentAffinity;

    private QueryModel mQueryModel;

    /**
     * File names passed to makeCache for the two models.
     */
    private static final String
        kDocumentAffinityCacheFileName = "affinity.cache";

    private static final String
        kQeryModelCacheFileName = "query.cache";

    public RMIndexReader(IndexReader in)
    {
        this(in, false);
    }

    public RMIndexReader(IndexReader in, boolean inCachePersistent)
    {
        super(in, inCachePersistent);
    }

    @Override
    public void presearch() throws IOException
    {
        super.presearch();

        getDocumentAffinityCache().prepare(this);
    }

    public synchronized double[][] getDocumentWeight()
        throws IOException
    {
        return getDocumentAffinityCache().getDocumentWeight(this);
    }

    public synchronized double[] getDocumentMultiplier()
        throws IOException
    {
        return getDocumentAffinityCache().getDocumentMultiplier(this);
    }

    public synchronized double[] getInitialWeight()
        throws IOException
    {
        return getDocumentAffinityCache().getInitialWeight(this);
    }

    /**
     * Factory hook; a subclass can override it to supply a differently configured affinity before
     * makeCache wraps it.
     */
    protected DocumentAffinity makeDocumentAffinity()
    {
        return new DocumentAffinity();
    }

    /**
     * Created once per reader under the lock; later calls return the same object, so settings
     * changed on it persist.
     */
    @SuppressWarnings("unchecked")
    public synchronized DocumentAffinity < RMIndexReader >
    getDocumentAffinityCache()
    {
        if (mDocumentAffinity == null)
        {
            mDocumentAffinity = makeCache(
                makeDocumentAffinity(),
                kDocumentAffinityCacheFileName,
                isCachePersistent());
        }

        return mDocumentAffinity;
    }

    /**
     * Factory hook for the query model, used the same way as makeDocumentAffinity.
     */
    protected QueryModel makeQueryModel()
    {
        return new QueryModel();
    }

    /**
     * Not cached: each call computes and normalizes fresh scores for the query, and only obtaining
     * the model is synchronized.
     */
    public double[] getQueryModel(Query inQuery) throws IOException
    {
        return getQueryModelCache().compute(this, inQuery);
    }

    @SuppressWarnings("unchecked")
    public synchronized QueryModel < RMIndexReader >
    getQueryModelCache()
    {
        if (mQueryModel == null)
        {
            mQueryModel = makeCache(
                makeQueryModel(),
                kQeryModelCacheFileName,
                isCachePersistent());
        }

        return mQueryModel;
    }

    /**
     * Reads the affinity's features first and the query model's next, matching writeFeatures.
     */
    @Override
    public synchronized void readFeatures(DataInput inp) throws IOException
    {
        getDocumentAffinityCache().readFeatures(inp);
        getQueryModelCache().readFeatures(inp);
    }

    @Override
    public synchronized void writeFeatures(DataOutput out) throws IOException
    {
        getDocumentAffinityCache().writeFeatures(out);
        getQueryModelCache().writeFeatures(out);
    }

    @Override
    public synchronized void writeFeatureDomains(ObjectOutput out)
        throws IOException
    {
        getDocumentAffinityCache().writeFeatureDomains(out);
        getQueryModelCache().writeFeatureDomains(out);
    }

    /**
     * Copies feature values from another reader's two models into this reader's;
     * MultiFieldWeighting.setFeatures decides which fields are copied.
     */
    @SuppressWarnings("unchecked")
    public synchronized < C extends RMIndexReader > void setFeatures(C inIndexReader)
    {
        getDocumentAffinityCache().setFeatures(
            inIndexReader.getDocumentAffinityCache());
        getQueryModelCache()
            .setFeatures(inIndexReader.getQueryModelCache());
    }

    /**
     * This method and the three below delegate to FloatFeatureStream with this reader as the
     * Featurable.
     */
    public float[] getFeatures() throws IOException
    {
        return FloatFeatureStream.getFeatures(this);
    }

    public java.lang.String getFeaturesString() throws IOException
    {
        return FloatFeatureStream.getFeaturesString(this);
    }

    public void setFeatures(float[] inArray) throws IOException
    {
        FloatFeatureStream.setFeatures(this, inArray);
    }

    public void setFeaturesString(java.lang.String inFeatures)
        throws IOException
    {
        FloatFeatureStream.setFeaturesString(this, inFeatures);
    }

    /**
     * Each domain is cast to FloatRange, so a domain of any other type raises ClassCastException.
     */
    public FeatureDomain.FloatRange[] getFeatureDomainsAsFloatRanges() throws IOException
    {
        FeatureDomain[] domains = getFeatureDomains();
        FeatureDomain.FloatRange[] domainsAsFloatRanges =
            new FeatureDomain.FloatRange[domains.length];
        for (int i = 0; i < domains.length; i++)
        {
            domainsAsFloatRanges[i] = (FeatureDomain.FloatRange) domains[i];
        }

        return domainsAsFloatRanges;
    }

    /**
     * Collects the domains by writing them to an ObjectStreamList backed by a list, then casts
     * each collected object back to FeatureDomain; the order matches the feature order.
     */
    public FeatureDomain[] getFeatureDomains() throws IOException
    {
        List < Object > domainList = new ArrayList < Object >();

        ObjectOutput domainStream = new ObjectStreamList(domainList);

        writeFeatureDomains(domainStream);

        FeatureDomain[] domains = new FeatureDomain[domainList.size()];
        for (int i = 0; i < domains.length; i++)
        {
            domains[i] = (FeatureDomain) domainList.get(i);
        }
        return domains;
    }

    public String[] getFeatureDomainNames() throws IOException
    {
        FeatureDomain[] domains = getFeatureDomains();
        String[] names = new String[domains.length];
        for (int i = 0; i < domains.length; i++)
        {
            names[i] = domains[i].getName();
        }
        return names;
    }
}
