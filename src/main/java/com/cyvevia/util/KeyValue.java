/*
 * Exposes a named entry as a string key and an object value.
 */
package com.cyvevia.util;

public interface KeyValue {

	String getKey();
	Object getValue();
	
}
