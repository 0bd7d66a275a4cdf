/*
 * Adds and removes a PropertyChangeListener for a property path on the implementing object.
 */
package com.cyvevia.util;

import java.beans.PropertyChangeListener;

public interface PropertyValueObserving
{
	public void addPropertyChangeListener(String inPropertyPath, PropertyChangeListener inListener);
	public void removePropertyChangeListener(String inPropertyPath, PropertyChangeListener inListener);

}
