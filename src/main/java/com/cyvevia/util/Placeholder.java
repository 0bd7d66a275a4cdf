package com.cyvevia.util;

import java.beans.PropertyChangeListener;

/**
 * functional placeholding instead of null values, emulate KVC quietly report its values if used in KVC
 * @category KVC
 */
public enum Placeholder implements Comparable<Placeholder>, PropertyValueCoding, PropertyValueObserving
{
	kNoValue,		// distinguish between not set and set to null
	kNoSelection,
	kMultipleSelection
	;
	
	/**
	 * Every key and path resolves to the marker itself, so chained lookups keep yielding the same
	 * placeholder.
	 */
	public Object getValueForProperty(String inPropertyKey)
	{
		return this;
	}

	/**
	 * Writes are discarded, so a placeholder never changes state.
	 */
	public void setValueForProperty(String inPropertyKey, Object inValue)
	{
		// eats the argument
	}
	
	public Object getValueForPropertyPath(String inPropertyPath)
	{
		return this;
	}
	
	public void setValueForPropertyPath(String inPropertyPath, Object inValue)
	{
		// eats the argument
	}

	public void addPropertyChangeListener(String inPropertyPath, PropertyChangeListener inListener)
	{
		// pretends to succeed
	}
	
	public void removePropertyChangeListener(String inPropertyPath, PropertyChangeListener inListener)
	{
		// pretends to succeed
	}

}
