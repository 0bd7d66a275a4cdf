/*
 * Record backed by a HashMap that is created on the first put, so get and keySet on a fresh record
 * return null and an empty set.
 */
package com.cyvevia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class HashMapRecord extends AbstractRecord {

	HashMap	m = null;

	public Object get(Object name) {
		if (m == null)
			return null;
		return m.get(name);
	}

	public Object put(Object name, Object value) {
		if (m == null)
			m = new HashMap();
		return m.put(name, value);
	}

	public Set keySet() {
		if (m == null)
			return Collections.emptySet();
		return m.keySet();
	}

	/**
	 * Two records that never received a put are equal.
	 */
	public boolean equals(Object src) {
		if (src == null)
			return false;
		if (!(src instanceof HashMapRecord))
			return false;
		return (m == null) ? ((HashMapRecord) src).m == null : m
				.equals(((HashMapRecord) src).m);
	}
}
