/*
 * Presents several lists, in order, as one flat list and re-fires their changes to its own
 * observers. Lists are added or removed through getLists(), which fires an added or removed event
 * covering the whole list and hooks or unhooks the forwarding listener on lists that are
 * observable. Element access walks the lists, subtracting sizes, to find the owning list and its
 * local index. Events from child lists are shifted by that list's starting offset before they are
 * re-fired.
 */
package com.cyvevia.af.bb;

import com.cyvevia.util.model.ModelBroadcaster;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

public class ObservableReferenceList<E>
	extends AbstractList<E>
	implements ObservableList<E>
{
	public ObservableReferenceList()
	{
		this(false);
	}

	public ObservableReferenceList(boolean inUseWeakReferences)
	{
        mListeners = new ModelBroadcaster<ObservableListListener>(
			ObservableListListener.class, inUseWeakReferences);
	}

	private List<List<? extends E>> mLists =
		new AbstractList<List<? extends E>>() {
			private List<List<? extends E>> mStorage =
				new ArrayList<List<? extends E>>();

			@Override
			public List<? extends E> get(int index)
			{
				return mStorage.get(index);
			}

			@Override
			public int size()
			{
				return mStorage.size();
			}

			@Override
			public void add(int index, List<? extends E> element)
			{
				mStorage.add(index, element);
				if (element instanceof ObservableList) {
					((ObservableList<? extends E>)element).addObservableListListener(mListener);
				}
				// The list is stored first, so firstIndexOfList finds it and the event reports its
				// starting offset in the combined list.
				mListeners.getDispatcher().listElementsAdded(ObservableReferenceList.this,
					firstIndexOfList(element), element.size());
			}

			@Override
			public List<? extends E> remove(int index)
			{
				List<? extends E> l = mLists.get(index);
				// The offset must be read while the list is still stored, because after removal it
				// would not be found and -1 would be reported.
				int myIndex = firstIndexOfList(l);
				mStorage.remove(index);
				if (l instanceof ObservableList) {
					((ObservableList<? extends E>)l).removeObservableListListener(mListener);
				}
				mListeners.getDispatcher().listElementsRemoved(ObservableReferenceList.this,
					myIndex, l);
				return l;
			}

			@Override
			public List<? extends E> set(int index, List<? extends E> element)
			{
				// Replacing a list is a remove followed by an add, so observers see two events
				// rather than one replace.
				List<? extends E> l = remove(index);
				add(index, element);
				return l;
			}
		};

	/**
	 * Adds up the sizes of the earlier lists until the given list is found by identity. With sizes
	 * 3, 2 and 4, the third list starts at 5. A list held twice reports its first position, and an
	 * absent list gives -1.
	 */
	protected int firstIndexOfList(List inList)
	{
		int size = 0;
		
		for (List<? extends E> l : mLists) {
			if (l == inList) {
				return size;
			}
			size += l.size();
		}
		return -1;
	}
	
	/**
	 * With sizes 3, 2 and 4 and index 4, the first list is skipped (4-3=1), so the second list is
	 * returned with local index 1 in outIndex[0]. The result is null when the index is at or past
	 * the total size.
	 */
	protected List firstListWithIndex(int inIndex, int[] outIndex)
	{
		for (List<? extends E> l : mLists) {
			int size = l.size();
			if (inIndex < size) {
				outIndex[0] = inIndex;
				return l;
			}
			inIndex -= size;
		}
		return null;
	}
	
	public List<List<? extends E>> getLists()
	{
		return mLists;
	}

	@Override
	public E get(int index)
	{
		int[] ref = new int[1];
		List<? extends E> l =firstListWithIndex(index, ref);
		return l.get(ref[0]);
	}

	@Override
	public int size()
	{
		int size = 0;
		
		for (List<? extends E> l : mLists) {
			size += l.size();
		}
		return size;
	}

	@Override
	public void add(int index, E element)
	{
		int[] ref = new int[1];
		List l =firstListWithIndex(index, ref);
		// An index equal to the total size matches no list, so the element is appended to the last
		// list. With sizes 3 and 2, index 5 becomes position 2 of the second list.
		if (l == null && index == size()) {
			l = mLists.get(mLists.size() - 1);
			ref[0] = l.size();
		}
		l.add(ref[0], element);
	}
	
	@Override
	public E remove(int index)
	{
		int[] ref = new int[1];
		List<? extends E> l =firstListWithIndex(index, ref);
		return l.remove(ref[0]);
	}

	@Override
	public E set(int index, E element)
	{
		int[] ref = new int[1];
		List l =firstListWithIndex(index, ref);
		return (E)l.set(ref[0], element);
	}

	/**
	 * Shared by every observable child list; it adds the child's offset to each index so that
	 * observers see positions in the combined list.
	 */
	private ObservableListListener mListener =
		new ObservableListListener() {

			@Override
			public void listElementPropertyChanged(ObservableList list,
					int index) {
				mListeners.getDispatcher().listElementPropertyChanged(ObservableReferenceList.this,
					index + firstIndexOfList(list));
			}

			@Override
			public void listElementReplaced(ObservableList list, int index,
					Object oldElement) {
				mListeners.getDispatcher().listElementReplaced(ObservableReferenceList.this,
					index + firstIndexOfList(list), oldElement);
			}

			@Override
			public void listElementsAdded(ObservableList list, int index,
					int length) {
				mListeners.getDispatcher().listElementsAdded(ObservableReferenceList.this,
					index + firstIndexOfList(list), length);
			}

			@Override
			public void listElementsRemoved(ObservableList list, int index,
					List oldElements) {
				mListeners.getDispatcher().listElementsRemoved(ObservableReferenceList.this,
					index + firstIndexOfList(list), oldElements);
			}
		};
	private final ModelBroadcaster<ObservableListListener> mListeners;
	
	@Override
	public void addObservableListListener(ObservableListListener listener)
	{
		mListeners.addListener(0, listener);
	}

	@Override
	public void removeObservableListListener(ObservableListListener listener)
	{
		mListeners.removeListener(listener);
	}

	@Override
	public boolean supportsElementPropertyChanged()
	{
		return false;
	}

}
