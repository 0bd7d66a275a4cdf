/*
 * Holds one weighting per field name and exposes their alphas and features as a single feature
 * vector. Weightings keep their insertion order, and that order fixes the layout used by
 * readFeatures, writeFeatures and writeFeatureDomains, so all three must iterate the same map. The
 * class listens to each weighting's property changes and calls the clearCache hook on every change
 * and on every addWeighting, so subclasses can drop derived results.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.math.Featurable;
import com.cyvevia.math.FeatureDomain;
import com.cyvevia.math.FloatFeatureStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MultiFieldWeighting <
    T extends SingleFieldWeighting & Featurable
>
    implements Featurable, PropertyChangeListener, Externalizable
{
    private static final long serialVersionUID = 4017033032086050107L;

    /**
     * Keyed by getFieldName(); LinkedHashMap keeps the feature layout stable across calls.
     */
    private Map < String, T > mWeigthing =
        new LinkedHashMap < String, T >();

    /**
     * A weighting for a field that is already present replaces the old one, which is unregistered
     * first so that its later changes no longer clear this cache.
     */
    public void addWeighting(T inWeighting)
    {
        String fieldName = inWeighting.getFieldName();
        T oldWeighting = mWeigthing.get(fieldName);
        if (oldWeighting != null)
            oldWeighting.removePropertyChangeListener(this);
        mWeigthing.put(fieldName, inWeighting);
        inWeighting.addPropertyChangeListener(this);
        clearCache();
    }

    public T getWeighting(String inFieldName)
    {
        return mWeigthing.get(inFieldName);
    }

    public Collection < T > getWeightings()
    {
        return mWeigthing.values();
    }

    /**
     * Copies features only into a weighting whose field and concrete class both match; source
     * fields absent here are ignored. The alpha is copied only when this instance holds more than
     * one weighting, and an IOException from the feature transfer is printed before the loop moves
     * on.
     */
    @SuppressWarnings("unchecked")
    < C extends SingleFieldWeighting & Featurable >
    void setFeatures(
        MultiFieldWeighting < C > inWeighting)
    {
        for (C sourceWeighting : inWeighting.getWeightings())
        {
            T myWeighting = getWeighting(sourceWeighting.getFieldName());
            if (myWeighting != null)
            {
                if (myWeighting.getClass() == sourceWeighting.getClass())
                {
                    try
                    {
                        FloatFeatureStream.setFeatures(myWeighting,
                            FloatFeatureStream
                                .getFeatures(sourceWeighting));
                        if (getWeightings().size() != 1)
                        {
                            myWeighting.setAlpha(sourceWeighting.getAlpha());
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Layout: the first weighting's features, then for each later weighting its alpha as a float
     * followed by its features; no alpha is stored for the first weighting.
     */
    @Override
    public void readFeatures(DataInput inp) throws IOException
    {
        int i = 0;
        for (T p : getWeightings())
        {
            if (i++ != 0)
            {
                p.setAlpha(inp.readFloat());
            }
            p.readFeatures(inp);
        }
    }

    @Override
    public void writeFeatures(DataOutput out) throws IOException
    {
        int i = 0;
        for (T p : getWeightings())
        {
            if (i++ != 0)
            {
                out.writeFloat(p.getAlpha());
            }
            p.writeFeatures(out);
        }
    }

    /**
     * Emits one domain for each alpha that writeFeatures writes, named by the field plus
     * kNameAlpha with range 0.1 to 1, followed by the weighting's own domains, so domains line up
     * with feature values.
     */
    @Override
    public void writeFeatureDomains(ObjectOutput out) throws IOException
    {
        int i = 0;
        for (T p : getWeightings())
        {
            if (i++ != 0)
            {
                out.writeObject(new FeatureDomain.FloatRange(p.getFieldName() + " "
                    + SingleFieldWeighting.kNameAlpha, 0.1f, 1f));
            }
            p.writeFeatureDomains(out);
        }
    }

    /**
     * Replaces the whole map with the deserialized one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        mWeigthing = (Map < String, T >) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(mWeigthing);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        clearCache();
    }

    /**
     * Empty hook; subclasses override it to drop cached results.
     */
    protected void clearCache()
    {
    }
}
