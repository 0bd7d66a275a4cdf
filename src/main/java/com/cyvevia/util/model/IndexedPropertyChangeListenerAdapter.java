/*
 * Sends each property change event to one of four overridable hooks that do nothing by default.
 * Plain events and SETTING events go to propertyChanged, and REPLACEMENT, INSERTION and REMOVAL
 * events go to their matching hook, so a subclass overrides only the cases it handles.
 */
package com.cyvevia.util.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class IndexedPropertyChangeListenerAdapter implements PropertyChangeListener {
	/**
	 * Final so that subclasses cannot bypass the dispatch.
	 */
	public final void propertyChange(PropertyChangeEvent evt) {
		if (evt instanceof IndexedPropertyChangeEvent) {
			IndexedPropertyChangeEvent ievt = (IndexedPropertyChangeEvent)evt;
			switch (ievt.getAction()) {
			case SETTING: propertyChanged(evt); break;
			case REPLACEMENT: propertyObjectsReplaced(ievt); break;
			case INSERTION: propertyObjectsInserted(ievt); break;
			case REMOVAL: propertyObjectsRemoved(ievt); break;
			}
		} else propertyChanged(evt);
	}

	protected void propertyChanged(PropertyChangeEvent evt) { }
	protected void propertyObjectsReplaced(IndexedPropertyChangeEvent evt) { }
	protected void propertyObjectsInserted(IndexedPropertyChangeEvent evt) { }
	protected void propertyObjectsRemoved(IndexedPropertyChangeEvent evt) { }
}
