/*
 * Describes one list change: an int type code, the affected indexes, and arrays of old and new
 * values, all fixed at construction and read through getters.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.IndexSet;

import java.util.EventObject;

public class ListEvent extends EventObject {
	/**
	 * Type codes passed as inType and returned by getType; the constructor does not check the
	 * value against them.
	 */
	public static int CONTENTS_CHANGED = 0, INTERVAL_ADDED = 1, INTERVAL_REMOVED = 2;

	private int mType;
	private IndexSet mIndexes;
	private Object[] mOldValues, mNewValues;
	
	public ListEvent(Object source, int inType, IndexSet inIndexes, Object[] inOldValues, Object[] inNewValues)
	{
		super(source);
		mType = inType;
		mIndexes = inIndexes;
		mOldValues = inOldValues;
		mNewValues = inNewValues;
	}
	
	public IndexSet getIndexes() { return mIndexes;  }
	public Object[] getNewValues() { return mNewValues; }
	public Object[] getOldValues() { return mOldValues; }
	public int getType() { return mType; }
}
