/*
 * Implements PropertyChangeBroadcaster by delegating to a PropertyChangeSupport that is created on
 * the first listener registration, with this adapter as the event source. Registration and removal
 * are synchronized and ignore null arguments. Firing and listener lookup read the volatile
 * delegate once without locking, and until it exists they do nothing or return an empty array. The
 * static helpers work on arbitrary objects by reflection, testing for or calling public
 * addPropertyChangeListener and removePropertyChangeListener methods in both the plain and the
 * property-name forms.
 */
package com.cyvevia.util.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

public class
PropertyChangeBroadcasterAdapter
implements PropertyChangeBroadcaster
{
	/**
	 * Volatile so the unsynchronized fire and lookup methods see a delegate created inside a
	 * synchronized add; this class only ever assigns it a new delegate and never resets it to
	 * null.
	 */
	protected volatile PropertyChangeBroadcaster mPropertyChangeSupport = null;
    private static final String ADD_PROPERTY_CHANGE_LISTENER = "addPropertyChangeListener";
    private static final String REMOVE_PROPERTY_CHANGE_LISTENER = "removePropertyChangeListener";

    @Override
	public synchronized void
	addPropertyChangeListener(PropertyChangeListener l)
	{
		if (l == null)
			return;
		// Created lazily under the lock, so two threads adding at once share one delegate.
		if (mPropertyChangeSupport == null)
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		mPropertyChangeSupport.addPropertyChangeListener(l);
	}

	@Override
	public synchronized void
	removePropertyChangeListener(PropertyChangeListener l)
	{
		// With no delegate there is nothing registered, so removal is a no-op.
		if (l == null || mPropertyChangeSupport == null)
			return;
		mPropertyChangeSupport.removePropertyChangeListener(l);
	}

	@Override
	public synchronized void
	addPropertyChangeListener(String n, PropertyChangeListener l)
	{
		if (l == null || n == null)
			return;
		if (mPropertyChangeSupport == null)
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		mPropertyChangeSupport.addPropertyChangeListener(n, l);
	}

	@Override
	public synchronized void
	removePropertyChangeListener(String n, PropertyChangeListener l)
	{
		if (l == null || n == null || mPropertyChangeSupport == null)
			return;
		mPropertyChangeSupport.removePropertyChangeListener(n, l);
	}

	@Override
	public void
	firePropertyChange(String inProperty, Object inOldValue, Object inNewValue)
	{
        // Copied to a local so the null check and the call use the same reference.
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        if (support != null)
        	support.firePropertyChange(inProperty, inOldValue, inNewValue);
	}

	@Override
	public void
	firePropertyChange(PropertyChangeEvent inEvent)
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        if (support != null)
        	support.firePropertyChange(inEvent);
	}

	public void
	firePropertyChange(String inProperty, int inOldValue, int inNewValue)
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        // Equal values are skipped before boxing, so firing 3 to 3 creates no event; unequal
        // values are boxed and passed to the Object form.
        if (support != null && inOldValue != inNewValue)
        	support.firePropertyChange(inProperty, inOldValue, inNewValue);
	}

	
	public void
	firePropertyChange(String inProperty, double inOldValue, double inNewValue)
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        // The values are compared with !=, so a change from 0.0 to -0.0 counts as no change and
        // fires nothing.
        if (support != null && inOldValue != inNewValue)
        	support.firePropertyChange(inProperty, inOldValue, inNewValue);
	}

	
	public void
	firePropertyChange(String inProperty, boolean inOldValue, boolean inNewValue)
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        if (support != null && inOldValue != inNewValue)
        	support.firePropertyChange(inProperty, inOldValue, inNewValue);
	}

	
	@Override
	public PropertyChangeListener[]
	getPropertyChangeListeners(String inProperty)
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        if (support != null)
        	return support.getPropertyChangeListeners(inProperty);
		// A new empty array rather than null when no listener was ever registered.
		return new PropertyChangeListener[0];	 
	}

	
	@Override
	public PropertyChangeListener[]
	getPropertyChangeListeners()
	{
        PropertyChangeBroadcaster support = mPropertyChangeSupport;
        if (support != null)
        	return support.getPropertyChangeListeners();
		return new PropertyChangeListener[0];	 
	}

    static public boolean
	isPropertyChangeBroadcaster(Class inClass)
	{
    	// Only the single-argument add and remove methods have to exist.
    	return hasPropertyChangeListener(inClass);
	}
	
    static public boolean
	hasPropertyChangeListener(Class inClass)
	{
    	try {
    		// getMethod finds public methods only, declared or inherited, and both methods must be
    		// present; otherwise the result is false.
    		inClass.getMethod(ADD_PROPERTY_CHANGE_LISTENER, new Class[] {PropertyChangeListener.class});
    		inClass.getMethod(REMOVE_PROPERTY_CHANGE_LISTENER, new Class[] {PropertyChangeListener.class});
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

 	static public boolean
	hasStringPropertyChangeListener(Class inClass)
	{
    	try {
        	inClass.getMethod(ADD_PROPERTY_CHANGE_LISTENER, new Class[] {
        			String.class, PropertyChangeListener.class});
        	inClass.getMethod(REMOVE_PROPERTY_CHANGE_LISTENER, new Class[] {
        			String.class, PropertyChangeListener.class});
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
 	
    static public boolean
    addPropertyChangeListener(PropertyChangeListener l, Object dst)
    {
    	// Looks the method up on the object's runtime class and invokes it. Any Throwable is
    	// swallowed and reported as false, whether it comes from a null target, a missing or
    	// inaccessible method, or an exception thrown by the method itself.
    	try {
    		Method m = dst.getClass().getMethod(ADD_PROPERTY_CHANGE_LISTENER,
    	   			 new Class[] { PropertyChangeListener.class });
    		m.invoke(dst, l);
    		return true;
    	} catch (Throwable e) {
    		return false;
    	}
    }

    
    static public boolean
    removePropertyChangeListener(PropertyChangeListener l, Object dst)
    {
    	try {
    		Method m = dst.getClass().getMethod(REMOVE_PROPERTY_CHANGE_LISTENER,
    	   			 new Class[] { PropertyChangeListener.class });
    		m.invoke(dst, l);
    		return true;
    	} catch (Throwable e) {
    		return false;
    	}
    }
    
    
    static public boolean
    addPropertyChangeListener(String p, PropertyChangeListener l, Object dst)
    {
    	// Same as the plain form but for the property-name variant; the name is passed through
    	// unchecked, including null.
    	try {
    		Method m = dst.getClass().getMethod(ADD_PROPERTY_CHANGE_LISTENER,
    	   			 new Class[] { String.class, PropertyChangeListener.class });
    		m.invoke(dst, p, l);
    		return true;
    	} catch (Throwable e) {
    		return false;
    	}
    }

    
    static public boolean
    removePropertyChangeListener(String p, PropertyChangeListener l, Object dst)
    {
    	try {
    		Method m = dst.getClass().getMethod(REMOVE_PROPERTY_CHANGE_LISTENER,
    	   			 new Class[] { String.class, PropertyChangeListener.class });
    		m.invoke(dst, p, l);
    		return true;
    	} catch (Throwable e) {
    		return false;
    	}
    }

}
