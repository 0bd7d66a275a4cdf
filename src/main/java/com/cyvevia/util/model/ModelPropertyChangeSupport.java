/*
 * Broadcasts PropertyChangeEvents through ModelBroadcaster, keeping listeners for all properties
 * in the inherited list and listeners for single property names in per-name lists. Fire methods
 * build events with the configured source, drop changes judged to be no change, and call the
 * dispatcher proxy. The proxy's handler then reaches the invokeListenerMethod override, which
 * notifies the general listeners first and then the list for the event's property name, or every
 * named list when the name is null. canInvokeListenerMethod is widened so that dispatch still
 * happens when only named listeners exist.
 */
package com.cyvevia.util.model;

import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelPropertyChangeSupport
  extends ModelBroadcaster<PropertyChangeListener>
  implements PropertyChangeBroadcaster
{
  /**
   * Maps a property name to its own listener list, made by makeListenerList so it uses the same
   * reference mode as the general list.
   */
  private Map<String, ListenerList<PropertyChangeListener>>
    mChildren = null;
  /**
   * Source placed in new events; null means the broadcaster itself is used.
   */
  private Object mPropertyChangeEventSource = null;
  
  public ModelPropertyChangeSupport(Object inSource,
      boolean inUsingWeakReference,
      boolean inSwingSafe,
      boolean inAsynchronous)
  {
    super(PropertyChangeListener.class, inUsingWeakReference,
      inSwingSafe, inAsynchronous);
    mPropertyChangeEventSource = inSource;
  }
  
  public ModelPropertyChangeSupport(boolean inUsingWeakReference,
      boolean inSwingSafe,
      boolean inAsynchronous)
  { this(null, inUsingWeakReference, inSwingSafe, inAsynchronous); }

  
  
  public ModelPropertyChangeSupport() { this(null, false, false, false); }
  public ModelPropertyChangeSupport(Object inSource)
  { this(inSource, false, false, false); }
  public ModelPropertyChangeSupport(boolean inUsingWeakReference)
  { this(null, inUsingWeakReference, false, false); }

  /**
   * True decides "no change" with equals, false with identity.
   */
  private boolean mComparingObjects = true;
  
  public boolean isComparingObjects() { return mComparingObjects; }
  public void setComparingObjects(boolean inComparingObjects)
  { mComparingObjects = inComparingObjects; }
  
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // A PropertyChangeListenerProxy is unwrapped into a named registration; any other listener, or
    // null, goes to the general list, where null throws NullPointerException.
    if (listener == null || ! (listener instanceof PropertyChangeListenerProxy)) {
      addListener(listener);
    } else {
      PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
      addPropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
    }
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
  {
    // Mirrors the add path, so a proxy removes the inner listener from its property's list.
    if (listener == null || ! (listener instanceof PropertyChangeListenerProxy)) {
      removeListener(listener);
    } else {
      PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
      removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
    }
  }

  public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    // The listener must not be null ...
    if (listener == null) throw new NullPointerException();

    // If no per-property map yet, create one ...
    if (mChildren == null) mChildren = new HashMap<>();

    // Add listener to the property's listener list
    ListenerList<PropertyChangeListener> child = mChildren.get(propertyName);
    // A property's list is created when its first listener is added.
    if (child == null) {
      child = makeListenerList();
      mChildren.put(propertyName, child);
    }
    child.addListener(listener);
  }

  public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
  {
    // Null listeners, unknown names and an empty map are ignored.
    if (listener == null) return;
    if (mChildren == null) return;
    ListenerList<PropertyChangeListener> child = mChildren.get(propertyName);
    if (child == null) return;
    child.removeListener(listener);
  }

  public Object getPropertyChangeEventSource()
  {
    if (mPropertyChangeEventSource == null) return this;
    return mPropertyChangeEventSource;
  }
  
  public synchronized void setPropertyChangeEventSource(Object inPropertyChangeEventSource)
  { mPropertyChangeEventSource = inPropertyChangeEventSource; }
  
  /**
   * Callers pass only non-null values; "a" and new String("a") count as equal when comparing
   * objects and as different otherwise.
   */
  private boolean equalObjects(Object inOldValue, Object inNewValue)
  {
    return (isComparingObjects())
        ? inOldValue.equals(inNewValue)
        : inOldValue == inNewValue;
  }
  
  public void firePropertyChange(String inProperty, Object inOldValue, Object inNewValue)
  {
    // Suppression needs both values non-null, so (null, null) and (null, x) are always fired.
    if (inOldValue != null && inNewValue != null &&
      equalObjects(inOldValue, inNewValue))
      return;
    
    getDispatcher().propertyChange(
      new PropertyChangeEvent(getPropertyChangeEventSource(), inProperty, inOldValue, inNewValue));
  }
  
  public void firePropertyChange(PropertyChangeEvent inEvent)
  {
    Object newValue = inEvent.getNewValue();
    Object oldValue = inEvent.getOldValue();
    if (oldValue != null && newValue != null &&
      equalObjects(oldValue, newValue)) return;
    
    getDispatcher().propertyChange(inEvent);
  }
  
  public void firePropertyChange()
  {
    // A null property name reaches the general listeners and every named list.
    getDispatcher().propertyChange(new PropertyChangeEvent(getPropertyChangeEventSource(), null, null, null));
  }
  
  public void firePropertyChange(String inProperty, int inIndex, Object inOldValue, Object inNewValue)
  {
    if (inOldValue != null && inNewValue != null &&
      equalObjects(inOldValue, inNewValue))
      return;
    
    // A single index is wrapped as a one-element BitIndexSet with one-element old and new arrays.
    getDispatcher().propertyChange(new IndexedPropertyChangeEvent(
      getPropertyChangeEventSource(), inProperty, new BitIndexSet(inIndex),
      new Object[] {inOldValue}, new Object[] {inNewValue}));
  }

  public void firePropertyChange(String inProperty, IndexSet inIndexes,
    Object[] inOldValues, Object[] inNewValues)
  {
    // Arrays.equals compares element by element with equals, so two distinct arrays with equal
    // contents, or two null arrays, are suppressed when comparing objects; otherwise only the same
    // array instance is suppressed.
    if(isComparingObjects() ?
      !Arrays.equals(inOldValues, inNewValues) : inOldValues != inNewValues)
      getDispatcher().propertyChange(new IndexedPropertyChangeEvent(
        getPropertyChangeEventSource(), inProperty, inIndexes,
        inOldValues, inNewValues));
  }

  public void firePropertyChange(String inProperty, IndexedPropertyChangeEvent.Action inAction,
    IndexSet inIndexes, Object[] inOldValues, Object[] inNewValues)
  {
    if(isComparingObjects() ?
      !Arrays.equals(inOldValues, inNewValues) : inOldValues != inNewValues)
      getDispatcher().propertyChange(new IndexedPropertyChangeEvent(
        getPropertyChangeEventSource(), inProperty, inAction, false, inIndexes,
        inOldValues, inNewValues));
  }
  
  @Override
  protected void invokeListenerMethod(Method method, Object[] args)
    throws IllegalAccessException, InvocationTargetException
  {
    // General listeners run first; an exception from one of them propagates before any named
    // listener runs.
    super.invokeListenerMethod(method, args);
    if (mChildren != null && args.length > 0 && args[0] instanceof PropertyChangeEvent) {
      String propertyName = ((PropertyChangeEvent) args[0]).getPropertyName();
      if(propertyName == null)
        for(ListenerList<PropertyChangeListener> l : mChildren.values())
        {
          invokeListenerMethod(l, method, args);
        }
      else
        invokeListenerMethod(mChildren.get(propertyName), method, args);
    }
  }
  protected boolean canInvokeListenerMethod(Method method, Object[] args)
  {
    // Without this, a broadcaster holding only named listeners would never dispatch, since the
    // inherited list stays null until a general listener is added.
    return super.canInvokeListenerMethod(method, args) ||
      (mChildren != null && args.length > 0 && args[0] instanceof PropertyChangeEvent &&
          (((PropertyChangeEvent) args[0]).getPropertyName() == null ||
              mChildren.get(((PropertyChangeEvent) args[0]).getPropertyName()) != null));
  }

  public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyName)
  {
    // General listeners come first, then named ones; a null name collects every named list, and
    // named listeners are returned unwrapped rather than as proxies.
    List<PropertyChangeListener> list = new ArrayList<PropertyChangeListener>(Arrays.asList(getListeners()));
    if(mChildren != null)
      if(propertyName == null)
        for(ListenerList<PropertyChangeListener> l : mChildren.values())
          list.addAll(Arrays.asList(l.listeners()));
      else
      {
        ListenerList<PropertyChangeListener> l = mChildren.get(propertyName);
        if(l != null)
          list.addAll(Arrays.asList(l.listeners()));
      }
    return list.toArray(new PropertyChangeListener[list.size()]);
  }
  
  public synchronized PropertyChangeListener[] getPropertyChangeListeners()
  { return getPropertyChangeListeners(null); }
}
