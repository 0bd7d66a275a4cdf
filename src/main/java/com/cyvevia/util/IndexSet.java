/*
 * Set of Integer indexes with primitive int operations, range add and test, first and last index,
 * int array export and entry iteration.
 */
package com.cyvevia.util;

import java.util.Set;

public interface IndexSet extends Set<Integer>, Cloneable {

	int getFirstIndex();
	int getLastIndex();
	boolean add(int inIndex);
	boolean contains(int inIndex);
	boolean remove(int inIndex);
	boolean containsAll(int inFirstIndex, int inLastIndex);
	boolean addAll(int inFirstIndex, int inLastIndex);
	IndexSet clone();
	boolean retainAll(IndexSet inIndexSet);
	int[] toIntArray();
	int[] toIntArray(int[] inArray);
	Iterable<Entry> entries();
	
	public interface Entry {
		int index();
		int value();
	}
	
}
