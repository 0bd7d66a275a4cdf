/*
 * Subclass of java.beans.PropertyChangeSupport that meets PropertyChangeBroadcaster through
 * inherited methods alone.
 */
package com.cyvevia.util.model;

public class PropertyChangeSupport
extends java.beans.PropertyChangeSupport
implements PropertyChangeBroadcaster
{
 
    public PropertyChangeSupport(Object sourceBean) {
		super(sourceBean);
	}

}
