/*
 * Declares the registration, firing and lookup methods of java.beans.PropertyChangeSupport as an
 * interface, so a subclass of that class and objects delegating to one can be used
 * interchangeably.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.PropertyValueObserving;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public interface PropertyChangeBroadcaster extends PropertyValueObserving {

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue);
	
	public void firePropertyChange(PropertyChangeEvent event);

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName);

	public PropertyChangeListener[] getPropertyChangeListeners();


}
