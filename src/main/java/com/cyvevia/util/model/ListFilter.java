package com.cyvevia.util.model;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that forwards to the list it wraps, an ArrayList unless one is given. Subclasses reach
 * the wrapped list through mList.
 */
public class ListFilter<E> extends AbstractList<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected List<E> mList;

	public ListFilter() {
		this(new ArrayList<E>());
	}

	public ListFilter(List<E> inList) {
		mList = inList;
	}

	@Override
	public E get(int index) {
		return mList.get(index);
	}

	@Override
	public int size() {
		return mList.size();
	}

	@Override
	public E set(int index, E element) {
		return mList.set(index, element);
	}

	@Override
	public void add(int index, E element) {
		mList.add(index, element);
	}

	@Override
	public E remove(int index) {
		return mList.remove(index);
	}
}
