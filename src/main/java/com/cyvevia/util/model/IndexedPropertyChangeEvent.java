/*
 * Describes a change to an indexed property with an Action, an IndexSet of affected positions, and
 * arrays of old and new values. The arrays are stored in the base event's old and new value slots
 * and cast back by getOldValues and getNewValues.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.IndexSet;

import java.util.Arrays;

@SuppressWarnings("unused")
public class IndexedPropertyChangeEvent extends AdjustablePropertyChangeEvent {

	public enum Action { SETTING, INSERTION, REMOVAL, REPLACEMENT };

	private IndexSet mIndexes;
	private Action mAction;

	public IndexedPropertyChangeEvent(Object source, String propertyName,
		Action inAction, boolean inAdjusting, IndexSet inIndexes,
		Object[] oldValue, Object[] newValue) {
		super(source, propertyName, oldValue, newValue, inAdjusting);
		mIndexes = inIndexes;
		mAction = inAction;
	}

	/**
	 * Defaults to a REPLACEMENT that is not adjusting.
	 */
	public IndexedPropertyChangeEvent(Object source, String propertyName,
		IndexSet inIndexes, Object[] oldValue, Object[] newValue) {
		this(source, propertyName, Action.REPLACEMENT, false, inIndexes, oldValue, newValue);
	}

	public Action getAction() { return mAction; }
	public IndexSet getIndexes() { return mIndexes; }
	public Object[] getOldValues() { return (Object[])getOldValue(); }
	public Object[] getNewValues() { return (Object[])getNewValue(); }

	public String toString()
	{
		// SETTING prints the raw values, while other actions print the index set and the contents
		// of both arrays.
		return "PROPERTY:" + getPropertyName() + "," + getAction() + ","
			+ (getAction() == Action.SETTING ? (getOldValue() + "->" + getNewValue())
			: ("[" + getIndexes() + "]" + Arrays.toString(getOldValues()) + "->" + Arrays.toString(getNewValues())));
	}
	
}
