/*
 * Contract for a weighting bound to one field. It carries a float alpha that MultiFieldWeighting
 * uses to mix fields, plus property change support so that listeners can react.
 * FieldDocumentWeighting and FieldQueryWeighting join it with the document and query computation
 * contracts.
 */
package com.cyvevia.lucene.index.rm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

public interface SingleFieldWeighting extends Serializable
{
    public final static String kPropertyAlpha = "alpha";
    public final static String kNameAlpha = "\u03b1";

    public interface FieldDocumentWeighting
        extends SingleFieldWeighting, DocumentWeighting
    {}

    public interface FieldQueryWeighting
        extends SingleFieldWeighting, QueryWeighting
    {}

    public String getFieldName();

    public float getAlpha();

    public void setAlpha(float inAlpha);

    public void firePropertyChanged(
        String inPropertyName, double inOldValue, double inNewValue);

    public void firePropertyChanged(PropertyChangeEvent inEvent);

    public void addPropertyChangeListener(
        PropertyChangeListener inListener);

    public void removePropertyChangeListener(
        PropertyChangeListener inListener);
}
