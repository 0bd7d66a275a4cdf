package edu.isi.mre.elvin;

import java.util.Map;

/**
 * Stand-in for the Elvin client's message: a map of keys to values.
 */
public class MessageEvent {

	private final Map<String, Object> mMap;

	MessageEvent(final Map<String, Object> inMap) {
		mMap = inMap;
	}

	public Map<String, Object> getMap() {
		return mMap;
	}
}
