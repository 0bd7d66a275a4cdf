/*
 * Holds elements only through weak references kept in a caller-supplied collection of references,
 * so membership never keeps an element from being garbage collected. Iteration goes through Itr,
 * which skips references whose referent has been cleared and removes them from the backing storage
 * as it passes. size, toArray and elements all iterate, so each of them also prunes cleared
 * entries. add wraps each non-null element in a new reference.
 */
package com.cyvevia.util;

import com.cyvevia.af.Application;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WeakCollection<T> extends AbstractCollection<T> {
	private Collection<WeakReference<T>> mStorage;
	public WeakCollection(Collection<WeakReference<T>> inStorage) {
		this.mStorage = inStorage;
	}

	@Override
	public Iterator<T> iterator() {
		return new Itr(mStorage.iterator());
	}

	@Override
	public int size() {
		// Counts by a full iteration, so the cost is linear, it prunes cleared entries, and two
		// calls may return different sizes with no add or remove in between.
		int x = 0;
		Iterator<T> i = iterator();
		while (i.hasNext()) { i.next(); x++; }
		return x;
	}
	
	private Collection<T> elements() {
		// The storage size is only an upper bound on capacity, since cleared references are
		// skipped.
		List<T> list = new ArrayList<T>(mStorage.size());
		for(T t : this) { list.add(t); }
		return list;
	}

	@Override
	public Object[] toArray() {
		return elements().toArray();
	}

	@Override
	public <TT> TT[] toArray(TT[] a) {
		return elements().toArray(a);
	}

	@Override
	public boolean add(T o) {
		if(o == null) throw new NullPointerException("element cannot be null");
		return mStorage.add(new WeakReference<T>(o));
	}
	
	private class Itr implements Iterator<T> {	
		Iterator<WeakReference<T>> mSource;
		T mNextObject;
		
		public Itr(Iterator<WeakReference<T>> inSource) {
			mSource = inSource;
		}

		/**
		 * Loads the next live referent into mNextObject and removes cleared references through the
		 * source iterator, so the storage must support Iterator.remove.
		 */
		private boolean advance() {
			while (mSource.hasNext()) {
				mNextObject = mSource.next().get();
				if (mNextObject != null)
					return true;
				mSource.remove();
				Application.getLogger().fine("removing weak refereneced object");
			}
			return false;
		}

		public boolean hasNext() {
			// A cached non-null mNextObject means hasNext already advanced, so repeated calls do
			// not skip elements.
			return mNextObject != null || advance();
		}

		/**
		 * Relies on a prior hasNext call to fill mNextObject, and clears it so the following
		 * hasNext advances.
		 */
		public T next() {
			T tmp = mNextObject;
			mNextObject = null;
			return tmp;
		}

		public void remove() {
			// Once hasNext has cached a new element the source iterator has moved past the one
			// returned by next, so removing then would drop the wrong entry.
			if (mNextObject != null)
				throw new IllegalStateException(
					"cannot call remove after hasNext()");
			mSource.remove();
		}
	}

	/**
	 * Captures the referent's toString at construction so it can still be printed after the
	 * referent is cleared, and logs each clear.
	 */
	private static class MyWeakReference<T> extends WeakReference<T>
	{
		private String s = null;
		
		public MyWeakReference(T referent)
		{
			super(referent);
			// A null referent throws NullPointerException here.
			s = referent.toString();
		}

		public MyWeakReference(T referent, ReferenceQueue q)
		{
			super(referent, q);
			s = referent.toString();
		}

		public void clear()
		{
			Application.getLogger().fine("clearing");
			super.clear();
		}

		public String toString()
		{
			return s;
		}	
	}
}
