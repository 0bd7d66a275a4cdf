/*
 * Index set stored as runs of consecutive indexes, each held as an offset and a length in
 * mIntervals, with mSize holding the member count. Runs [2,3,10,2] hold 2, 3, 4, 10 and 11: the
 * first index is 2, the last is 11 and the size is 5.
 */
package com.cyvevia.util;

import java.util.Iterator;

public abstract class IntervalIndexSet extends AbstractIndexSet {

	/** the interval information: [offset0, length0, offset1, length1, offset2, length2, ...] */
	private NumberVector.Integer mIntervals = new NumberVector.Integer();
	/** the current size of the set */
	private int mSize = 0;

	public Iterator<Integer> iterator() {
		return new Iter();
	}

	public int size() {
		return mSize;
	}

	public boolean add(int i) {
		return false;
	}

	public boolean addAll(int inFirstIndex, int inLastIndex) {
		return false;
	}

	public boolean contains(int i) {
		return false;
	}

	public boolean containsAll(int inFirstIndex, int inLastIndex) {
		return false;
	}

	public int getFirstIndex() {
		return mSize == 0 ? -1 : mIntervals.get(0);
	}

	/**
	 * Reads the final run, so runs must be stored in ascending order; returns -1 when the set is
	 * empty.
	 */
	public int getLastIndex() {
		if (mSize == 0)
			return -1;
		int s = mIntervals.size();
		return mIntervals.get(s - 2) + mIntervals.get(s - 1) - 1;
	}

	public boolean remove(int i) {
		return false;
	}

	public boolean retainAll(IndexSet inIndexSet) {
		return false;
	}

	/**
	 * Expands every run into a fresh array of size() entries, so mSize must equal the sum of the
	 * run lengths.
	 */
	public int[] toIntArray(int[] inArray) {
		int[] result = new int[size()];
		int i = 0;
		for (int j = 0, n = mIntervals.size(); j < n; j += 2) {
			int o = mIntervals.get(j);
			int l = mIntervals.get(j + 1);
			for (int k = 0; k < l; k++) {
				result[i++] = o + k;
			}
		}
		return result;
	}

	public Iterable<Entry> entries() {
		return new Iterable<Entry>() {
			public Iterator<Entry> iterator() {
				return new EntryIter();
			}
		};
	}
	
	private class IntervalIterBase extends IterBase {

		protected void advanceCursor() {
		}

		protected void removeAtCursor() {
		}
		
	}
	
	protected class Iter extends IntervalIterBase implements Iterator<Integer> {

		protected Iter() {
		}

		public Integer next() {
			advance();
			return mCursor;
		}
	}

	/**
	 * next returns this iterator itself, so each Entry is the same object and the following next
	 * call changes it; read index and value before advancing. The index counts from 0.
	 */
	protected class EntryIter extends IntervalIterBase implements Iterator<Entry>,
			Entry {

		protected int mIndex = -1;
		
		protected EntryIter() {
		}

		public Entry next() {
			advance();
			mIndex++;
			return this;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public int index() {
			return mIndex;
		}

		public int value() {
			return mCursor;
		}
	}
}
