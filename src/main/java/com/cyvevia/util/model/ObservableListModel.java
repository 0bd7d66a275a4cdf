package com.cyvevia.util.model;

import com.cyvevia.util.IndexSet;

import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Observable list model. Pass any instance of List<E> to the constructor to
 * use as a storage. In send notifications both to org.jdesktop.observablecollections
 * listeners plus delegates notifications to
 * javax.swing.event.ListDataListeners.
 */

public class ObservableListModel<E> extends ObservableList<E> implements
        javax.swing.ListModel {

    /**
     * Create an instance of ListModel
     */
    public ObservableListModel() {
        // The default storage is an empty ArrayList owned by this model.
        this(new java.util.ArrayList<E>());
    }

    /**
     * Create an instance of ListModel that uses an existing list as a
     * storage.
     * 
     * @param inList
     *            storage list
     */
    public ObservableListModel(List<E> inList) {
        super(inList);
    }

    /**
     * Calls <code>get(int)</code> method
     * 
     * @param index
     *            the requested index
     * @return the value at <code>index</code>
     */
    public Object getElementAt(int index) {
        return get(index);
    }

    /**
     * Length of the list
     * 
     * @return the length of the list
     */
    public int getSize() {
        return size();
    }

    /*
     * Notification of list data change
     */

    private java.util.List<ListDataListener> mListDataListeners = null;

    public synchronized void addListDataListener(ListDataListener l) {
        if (mListDataListeners == null)
            mListDataListeners = new java.util.ArrayList<ListDataListener>();
        mListDataListeners.add(l);
    }

    public synchronized void removeListDataListener(ListDataListener l) {
        if (mListDataListeners != null)
            mListDataListeners.remove(l);
    }

    /**
     * Returns null rather than an empty array when nobody listens, so the fire methods can return
     * before building an event. The copy is taken under the lock, and listeners run outside it, so
     * a listener may add or remove listeners while being notified.
     */
    protected synchronized ListDataListener[] getListDataListeners() {
        return mListDataListeners != null && !mListDataListeners.isEmpty() ? mListDataListeners
                .toArray(new ListDataListener[mListDataListeners.size()])
                : null;
    }

    protected void fireIntervalAdded(int inIndex0, int inIndex1) {
        ListDataListener[] ll = getListDataListeners();
        if (ll == null) return;
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, inIndex0, inIndex1);
        for (ListDataListener l : ll) l.intervalAdded(evt);
    }

    protected void fireIntervalRemoved(int inIndex0, int inIndex1) {
        ListDataListener[] ll = getListDataListeners();
        if (ll == null) return;
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, inIndex0, inIndex1);
        for (ListDataListener l : ll) l.intervalRemoved(evt);
    }

    protected void fireContentsChanged(int inIndex0, int inIndex1) {
        ListDataListener[] ll = getListDataListeners();
        if (ll == null) return;
        ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, inIndex0, inIndex1);
        for (ListDataListener l : ll) l.contentsChanged(evt);
    }

    @Override
    protected void fireContentsChanged(IndexSet inIdexes, Object[] inOldValues,
            Object[] inNewValues) {
        // Listeners of the base class are told first, then the Swing ListDataListeners.
        super.fireContentsChanged(inIdexes, inOldValues, inNewValues);
        // One CONTENTS_CHANGED event from the first to the last index covers the whole set, even
        // when it has gaps.
        fireContentsChanged(inIdexes.getFirstIndex(), inIdexes.getLastIndex());
    }

    @Override
    protected void fireIntervalAdded(IndexSet inIdexes, Object[] inValues) {
        super.fireIntervalAdded(inIdexes, inValues);
        // A Swing event can describe only one contiguous range. For a set with gaps, such as {2,
        // 5}, the span 2..5 is reported as changed rather than added.
        if (inIdexes.containsAll(inIdexes.getFirstIndex(), inIdexes.getLastIndex()))
            fireIntervalAdded(inIdexes.getFirstIndex(), inIdexes.getLastIndex());
        else
            fireContentsChanged(inIdexes.getFirstIndex(), inIdexes.getLastIndex());
    }

    @Override
    protected void fireIntervalRemoved(IndexSet inIdexes, Object[] inValues) {
        super.fireIntervalRemoved(inIdexes, inValues);
        // Same rule as for additions: only a gap-free set is reported as a removed interval.
        if (inIdexes.containsAll(inIdexes.getFirstIndex(), inIdexes.getLastIndex()))
            fireIntervalRemoved(inIdexes.getFirstIndex(), inIdexes.getLastIndex());
        else
            fireContentsChanged(inIdexes.getFirstIndex(), inIdexes.getLastIndex());
    }
}
