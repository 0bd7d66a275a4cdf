/*
 * Mutable KeyValue: setValue replaces the value, the key has no setter, and the one-argument
 * constructor leaves the value null.
 */
package com.cyvevia.util;

public class KeyValuePair implements KeyValue {

	protected String	mName;
	protected Object	mValue;

	public KeyValuePair(String inName) {
		mName = inName;
		mValue = null;
	}

	public KeyValuePair(String inName, Object inData) {
		mName = inName;
		mValue = inData;
	}

	public String getKey() {
		return mName;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(Object inData) {
		mValue = inData;
	}

	public String toString() {
		return "Key = " + getKey() + ", Value = " + getValue();
	}
}
