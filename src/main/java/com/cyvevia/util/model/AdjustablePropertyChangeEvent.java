/*
 * Adds to the standard PropertyChangeEvent a boolean adjusting flag, set once in the constructor
 * and read back through isAdjusting.
 */
package com.cyvevia.util.model;

import java.beans.PropertyChangeEvent;

public class AdjustablePropertyChangeEvent extends PropertyChangeEvent {
	private boolean mAdjusting = false;

	public AdjustablePropertyChangeEvent(Object inObject,
		String inPropertyName, Object inOldValue, Object inNewValue,
		boolean inAdjusting) {
		super(inObject, inPropertyName, inOldValue, inNewValue);
		mAdjusting = inAdjusting;
	}

	public boolean isAdjusting() {
		return mAdjusting;
	}
}
