/*
 * Keeps a plain list of ListListeners and turns the add, remove and change hooks of
 * AbstractObservableList into ListEvents, delivered synchronously on the calling thread in
 * registration order.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.IndexSet;

import java.util.ArrayList;
import java.util.List;

public class ObservableList<E>
  extends AbstractObservableList<E>
{
  private List<ListListener> mListeners = null;

  public ObservableList() { this(new ArrayList<E>()); }
  public ObservableList(List<E> inList) { super(inList); }

  public synchronized void addListListener(ListListener l) {
    if (mListeners == null) mListeners = new ArrayList<ListListener>();
    mListeners.add(l);
  }

  public synchronized void removeListListener(ListListener l) {
    if (mListeners == null) return;
    mListeners.remove(l);
  }

  /**
   * Shared empty result when no listener is registered, so no array is allocated.
   */
  private static final ListListener[] kEmptyList = new ListListener[] { };
  /**
   * Returns a copy, so listeners that add or remove listeners during a fire do not change that
   * fire.
   */
  public synchronized ListListener[] getListListeners() {
    return mListeners == null || mListeners.isEmpty() ? kEmptyList
      : mListeners.toArray(new ListListener[mListeners.size()]);
  }

  @Override
  protected void fireIntervalAdded(IndexSet inIdexes, Object[] inValues)
  {
    ListListener[] ll = getListListeners();
    if (ll != null) {
      // Added events carry only new values and removed events only old values; change events carry
      // both.
      ListEvent evt = new ListEvent(this,
        ListEvent.INTERVAL_ADDED, inIdexes, null, inValues);
      for(ListListener l : ll) l.intervalAdded(evt);
    }
  }

  @Override
  protected void fireIntervalRemoved(IndexSet inIdexes, Object[] inValues)
  {
    ListListener[] ll = getListListeners();
    if (ll != null) {
      ListEvent evt = new ListEvent(this,
        ListEvent.INTERVAL_REMOVED, inIdexes, inValues, null);
      for(ListListener l : ll) l.intervalRemoved(evt);
    }
  }

  @Override
  protected void fireContentsChanged(IndexSet inIdexes, Object[] inOldValues, Object[] inNewValues)
  {
    ListListener[] ll = getListListeners();
    if (ll != null) {
      ListEvent evt = new ListEvent(this,
        ListEvent.CONTENTS_CHANGED, inIdexes, inOldValues, inNewValues);
      for(ListListener l : ll) l.contentsChanged(evt);
    }
  }
}
