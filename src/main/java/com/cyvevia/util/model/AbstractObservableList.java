/*
 * Routes every mutation of the wrapped mList through three primitives that take an IndexSet:
 * addAll, removeAll and set. Each primitive changes mList first, then calls one of three abstract
 * fire hooks with the affected indexes and the old or new values, leaving notification to
 * subclasses. The standard List methods turn their positions into an IndexSet built by interval,
 * and removeAll, retainAll and moveAll gather matching indexes before changing anything, so a
 * batch produces one event.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.Misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
public abstract class AbstractObservableList<E> extends ListFilter<E> {
	public AbstractObservableList(List<E> inList) { super(inList); }

	public void add(int index, E element) {
		addAll(interval(index, 1), new Object[]{element});
	}

	@Override
	public boolean add(E o) {
		return addAll(interval(size(), 1), new Object[] { o });
	}
	
	public boolean addAll(Object[] inObjects) {
		return addAll(interval(size(), inObjects.length), inObjects);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean addAll(Collection<? extends E> c) {
		return addAll(size(), c);
	} 

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		// An empty collection returns true at once, so no event fires.
		return c.isEmpty() || addAll(interval(index, c.size()), c.toArray());
	}

	@Override
	public void clear() {
		// Removes every index in one call, so a single removal event covers the whole list.
		removeAll(interval(0, size()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public E remove(int index) {
		// Fetched before removal so it can still be returned.
		E removed = get(index);
		removeAll(interval(index, 1));
		return removed;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		int index = indexOf(o);
		// indexOf finds only the first equal element, so only that occurrence is removed.
		return index < 0 ? false : removeAll(interval(index, 1));
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// Indexes are gathered first and removed in one batch, so the list is not modified while
		// it is being scanned.
		IndexSet indexes = new BitIndexSet();
		for (int i = 0; i < size(); i++)
			if (c.contains(get(i))) indexes.add(i);
		return removeAll(indexes);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		IndexSet indexes = new BitIndexSet();
		for (int i = 0; i < size(); i++)
			if (!c.contains(get(i))) indexes.add(i);
		return removeAll(indexes);
	}

	public boolean removeAll(int[] inIndexes) {
		return removeAll(new BitIndexSet(inIndexes));
	}

	public int moveAll(int[] inIndexes, int inDstIndex) {
		return moveAll(new BitIndexSet(inIndexes), inDstIndex);
	}

	@SuppressWarnings("unchecked")
	@Override
	public E set(int index, E element) {
		E oldValue = mList.set(index, element);
		// An event fires only when Misc.equals reports a real change.
		if (!Misc.equals(oldValue, element))
			fireContentsChanged(interval(index, 1), new Object[] { oldValue },
				new Object[] { element });
		return oldValue;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		// fromIndex is inclusive and toIndex exclusive, so (2, 5) removes indexes 2, 3 and 4.
		removeAll(interval(fromIndex, toIndex - fromIndex));
	}

	private static IndexSet interval(int inOffset, int inLength) {
		return new BitIndexSet(inOffset, inLength);
	}

	private IndexSet indexesOfObjects(Collection<?> inObjects) {
		IndexSet is = new BitIndexSet();
		for (int i = 0; i < size(); i++)
			if (inObjects.contains(get(i)))
				is.add(i);
		return is;
	}

	public int moveAll(Collection<?> inObjects, int inDstIndex) {
		return moveAll(indexesOfObjects(inObjects), inDstIndex);
	}

	// returns the first index of the moved elements
	public int moveAll(IndexSet inIndexes, int inDstIndex) {
		if (inIndexes.isEmpty())
			// nothing is moved, so the inserted elements are at the inDstIndex
			// location
			return inDstIndex;

		// A single index that already sits at the destination needs no move.
		if (inIndexes.getFirstIndex() == inIndexes.getLastIndex()
			&& inIndexes.getFirstIndex() == inDstIndex) {
			// nothing is moved, so the inserted elements are at the inDstIndex
			// location
			return inDstIndex;
		}

		// The span from min to max is rebuilt in place; for a b c d e f with indexes {1, 3} and
		// destination 5, min is 1, max is 4, the span becomes c e b d, the list becomes a c e b d
		// f and 3 is returned.
		int min = Math.min(inDstIndex, inIndexes.getFirstIndex());
		int max = Math.max(inDstIndex - 1, inIndexes.getLastIndex());
		Object[] newValues = new Object[max - min + 1];

		boolean changed = false;
		int j = 0;
		// Unmoved elements before the destination keep their order ahead of the moved block.
		for (int i = min; i < inDstIndex; i++)
			if (!inIndexes.contains(i)) {
				changed = j + min == i ? changed : false || true;
				newValues[j++] = mList.get(i);
			}
		// Position in the list where the first moved element lands.
		int fstIndex = j + min;
		for (int i : inIndexes) {
			changed = j + min == i ? changed : false || true;
			newValues[j++] = mList.get(i);
		}
		// Unmoved elements from the destination up to max follow the moved block.
		for (int i = inDstIndex; i <= max; i++)
			if (!inIndexes.contains(i)) {
				changed = j + min == i ? changed : false || true;
				newValues[j++] = mList.get(i);
			}

		set(interval(min, newValues.length), newValues);
		// set fires only for positions whose value actually changed, so slots that end up
		// unchanged produce no event.
		return fstIndex;
	}

	@SuppressWarnings("unchecked")
	public void set(IndexSet inIndexes, Object[] inElements) {
		List<Object> oldObjects = new ArrayList<Object>(inElements.length);
		List<Object> newObjects = new ArrayList<Object>(inElements.length);
		IndexSet is = new BitIndexSet();

		// e.index() picks the value from inElements and e.value() is the list position written.
		for (IndexSet.Entry e : inIndexes.entries()) {
			Object nv = inElements[e.index()], ov = mList
				.set(e.value(), (E) nv);
			// Only changed positions go into the event, so its index set may be sparser than
			// inIndexes.
			if (!Misc.equals(ov, nv)) {
				oldObjects.add(ov);
				newObjects.add(nv);
				is.add(e.value());
			}
		}
		if (!is.isEmpty()) fireContentsChanged(is, oldObjects.toArray(),
			newObjects.toArray());
	}

	@SuppressWarnings("unchecked")
	public boolean addAll(IndexSet inIndexes, Object[] inElements) {
		if (inIndexes.isEmpty()) return true;
		// Each element is inserted at its target index in entry order, so indexes {2, 3} put
		// element 0 at 2 and then element 1 at 3.
		for (IndexSet.Entry e : inIndexes.entries())
			mList.add(e.value(), (E) inElements[e.index()]);
		if (inIndexes.isEmpty()) return false;
		fireIntervalAdded(inIndexes, inElements);
		return true;
	}

	public boolean removeAll(IndexSet inIndexes) {
		if (inIndexes.isEmpty()) return false;
		Object[] removed = new Object[inIndexes.size()];
		for (IndexSet.Entry e : inIndexes.entries())
			removed[e.index()] = mList.remove(e.value()
				- e.index());
		fireIntervalRemoved(inIndexes, removed);
		return true;
	}

	/**
	 * The three hooks are called only after mList has already been changed.
	 */
	abstract protected void fireIntervalAdded(IndexSet inIndexes,
		Object[] inElements);

	abstract protected void fireIntervalRemoved(IndexSet inIndexes,
		Object[] inRemoved);

	abstract protected void fireContentsChanged(IndexSet inIndexes,
		Object[] inOldValues, Object[] inNewValues);
}
