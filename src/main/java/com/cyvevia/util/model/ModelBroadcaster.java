/*
 * Keeps a lazily created list of listeners, held strongly or through weak references, and hands
 * out dynamic proxies that implement a listener interface. Calling a method on a proxy forwards
 * it, with the same arguments, to each stored listener that is an instance of that method's
 * declaring interface. The dispatch handler chosen in the constructor decides the thread: the
 * caller's own thread, the Swing event thread while the caller waits, or the event thread without
 * waiting. Exceptions thrown by listeners are unwrapped from reflection wrappers before they are
 * rethrown. Subclasses add more listener lists by overriding invokeListenerMethod and
 * canInvokeListenerMethod.
 */
package com.cyvevia.util.model;

import com.cyvevia.af.Application;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public class ModelBroadcaster<ListenerClass>
{
  /**
   * Interface that getDispatcher() implements, and the component type of the arrays returned by
   * getListeners().
   */
  private Class<ListenerClass> mListenerClass;
  
  /**
   * Storage contract shared by the strong and weak lists; the Class-typed variants return only
   * listeners that are instances of the given class.
   */
  public interface ListenerList<LC> {
  
    void addListener(int inIndex, LC inListener);
    boolean addListener(LC inListener);
    boolean removeListener(LC inListener);
    
    LC[] listeners();
    
    <T> T[] listeners(Class<T> inClass);
    <T> Iterator<T> iterator(Class<T> inClass);
  }

  /**
   * Created by makeListenerList on the first addListener; until then it stays null, and
   * canInvokeListenerMethod uses that to skip dispatch altogether.
   */
  private ListenerList<ListenerClass> mListeners = null;
  
  /**
   * Iterates over the source elements that are non-null instances of the
   * given class, looking one element ahead.
   */
  private static class ListenerIterator<T>
    implements Iterator<T>
  {
    // Marks that no look-ahead element is cached
    private static Object kUndefined = new Object();
    
    private Iterator mSourceIterator;
    /**
     * Holds the element that hasNext found; a private sentinel is used rather than null so that
     * null elements (cleared weak references) can be skipped rather than mistaken for an empty
     * cache.
     */
    private Object mLastObject = kUndefined;
    private Class<T> mClass;
    
    private ListenerIterator(Iterator inSourceIterator, Class<T> inClass)
    {
      mSourceIterator = inSourceIterator;
      mClass = inClass;
    }
    
    /**
     * Hook that the weak list overrides to turn each stored reference into its referent, so the
     * filtering in hasNext sees the listener itself.
     */
    protected Object doGetNext() { return mSourceIterator.next(); }

    public boolean hasNext()
    {
      // Repeated hasNext calls without next keep returning true without advancing the source.
      if(mLastObject != kUndefined) return true;
      while (mSourceIterator.hasNext()) {
        mLastObject = doGetNext();

        // Nulls and non-instances are consumed and dropped; for source [a, null, b] where only b
        // is an instance, hasNext reads a and null and stops at b.
        if (mLastObject != null
            && mClass.isAssignableFrom(mLastObject.getClass())) { 
            return true;
        }
      }
      mLastObject = kUndefined;
      return false;
    }

    public T next()
    {
      // A next without a prior hasNext runs the look-ahead itself; it throws only when no matching
      // element remains.
      if (mLastObject == kUndefined && ! hasNext())
        throw new NoSuchElementException();
      Object oldValue = mLastObject;
      // Clearing the cache makes the following hasNext advance the source again.
      mLastObject = kUndefined; 
      return (T) oldValue;
    }

    public void remove() { mSourceIterator.remove(); }
  }
  
  /**
   * Both list types extend CopyOnWriteArrayList, so each dispatch iterates a snapshot: listeners
   * added or removed during a dispatch do not affect that dispatch, and no
   * ConcurrentModificationException arises.
   */
  private static abstract class AbstractListListener<C, E>
    extends CopyOnWriteArrayList<E>
    implements ListenerList<C>
  {
    private Class<C> mListenerClass;

    protected AbstractListListener(Class<C> inListenerClass)
    {
      mListenerClass = inListenerClass;
    }

    public Class<C> getListenerClass() { return mListenerClass; }
    
    protected<T> List<T> list(Class<T> inClass) {
      List<T> list = new ArrayList<T>(size());
      Iterator<T> i = iterator(inClass);
      while (i.hasNext()) list.add(i.next());
      return list;
    }
    
    public<T> T[] listeners(Class<T> inClass)
    {
      List<T> list = list(inClass);
      // Array.newInstance is needed because a generic array cannot be created directly; the
      // runtime component type is inClass, so the caller really gets a T[].
      return list.toArray((T[]) Array.newInstance(inClass, list.size()));
    }
  }
  
  public static class DefaultListListener<C>
    extends AbstractListListener<C, C>
  {

    public DefaultListListener(Class<C> inListenerClass)
    {
      super(inListenerClass);
    }

    public C[] listeners()
    {
      // Returns every stored entry without class filtering, typed to the listener class.
      return this.toArray((C[]) Array.newInstance(
        getListenerClass(), size()));
    }

    public void addListener(int inIndex, C inListener)
    {
      this.add(inIndex, inListener);
    }

    public boolean addListener(C inListener)
    {
      return this.add(inListener);
    }

    public<T> Iterator<T> iterator(Class<T> inClass)
    { return new ListenerIterator<T>(this.iterator(), inClass); }

    public boolean removeListener(C inListener)
    { return this.remove(inListener); }
  }

  /**
   * Stores WeakReferences, so a listener reachable only from here can be garbage-collected;
   * collected entries are skipped during iteration and purged lazily.
   */
  public static class WeakListListener<C>
    extends AbstractListListener<C, WeakReference<C>>
  {
    /**
     * Set when an iteration meets a cleared reference; the next iterator(Class) call then runs
     * cleanup. Writes happen under the list's monitor.
     */
    private boolean mNeedsCleaning = false;

    public WeakListListener(Class<C> inListenerClass)
    {
      super(inListenerClass);
    }

    public void addListener(int inIndex, C inListener)
    {
      this.add(inIndex, new WeakReference<C>(inListener));
    }

    public boolean addListener(C inListener)
    {
      // Each add wraps the listener in a new reference, so adding the same listener twice gives
      // two entries.
      return this.add(new WeakReference<C>(inListener));
    }
    
    /**
     * Compares referents with equals because the list holds references, and removes only the first
     * match; synchronized so the index-based scan and removal do not interleave with cleanup or
     * another removal.
     */
    public synchronized boolean removeListener(C inListener)
    {
      for (int i = 0; i < size();  i++)
        if (inListener.equals(get(i).get())) {
          this.remove(i);
          return true;
        }
      return false;
    }
    
    private synchronized void cleanup()
    {
      // The flag is reset before scanning, so a reference found cleared by a concurrent iteration
      // sets it again.
      mNeedsCleaning = false;
      List<WeakReference<C>> objectsToRemove =
          new ArrayList<WeakReference<C>>();
      for (WeakReference<C> ref : this) {
        if (ref.get() == null)
          objectsToRemove.add(ref);       
      }
      // Cleared references are collected first and removed in a single removeAll, which copies the
      // backing array once.
      this.removeAll(objectsToRemove);
    }

    public<T> Iterator<T> iterator(Class<T> inClass)
    {
      // The purge runs before the snapshot is taken; references cleared since then still reach
      // doGetNext as null and are skipped.
      if (mNeedsCleaning) cleanup();

      return new ListenerIterator<T>(this.iterator(), inClass)
        {
          protected Object doGetNext()
          {
            Object obj = ((WeakReference<C>) super.doGetNext()).get();
            if (obj == null) {
              // a listener was collected; purge stale references next time
              synchronized (WeakListListener.this) {
                mNeedsCleaning = true;
              }
            }
            return obj;
          }
        };
    }
    
    /**
     * Unlike the strong list, goes through the filtering path, so collected listeners are left
     * out.
     */
    public C[] listeners()
    { return listeners(this.getListenerClass()); }
    
  }
  
  /**
   * The handler is chosen once: inAsynchronous counts only when inSwingSafe is true, so (true,
   * false) gives SwingSafeDispatchHandler and (false, true) gives the plain DispatchHandler.
   */
  public ModelBroadcaster(Class<ListenerClass> inListenerClass,
      boolean inUsingWeakReference,
      boolean inSwingSafe,
      boolean inAsynchronous)
  {
    mListenerClass = inListenerClass;
    mUsingWeakReference = inUsingWeakReference;

    if (inSwingSafe) {
      if (inAsynchronous) {
        mDispatchHandler = new SwingSafeAsynchronousDispatchHandler();
      } else {
        mDispatchHandler = new SwingSafeDispatchHandler();
      }
    } else {
      mDispatchHandler = new DispatchHandler();
    }
  }
  
  public ModelBroadcaster(Class<ListenerClass> inListenerClass)
  { this(inListenerClass, false, false, false); }

  private boolean mUsingWeakReference = false;

  /**
   * Also used by subclasses for their extra lists, so every list of one broadcaster shares the
   * same reference mode.
   */
  protected
  ListenerList<ListenerClass> makeListenerList()
  {
    return mUsingWeakReference
      ? new WeakListListener<ListenerClass>(mListenerClass)
      : new DefaultListListener<ListenerClass>(
          mListenerClass);
  }

  public ModelBroadcaster(Class<ListenerClass> inListenerClass,
      boolean inUsingWeakReference)
  { this(inListenerClass, inUsingWeakReference, false, false); }

  /**
   * Synchronized so that two concurrent first additions do not each create a separate list.
   */
  public synchronized void addListener(ListenerClass listener)
  {
    // The listener must not be null ...
    if (listener == null) throw new NullPointerException();

    // If no listener list yet, create one ...
    if (mListeners == null) mListeners = makeListenerList();

    // Add listener to the listener list
    mListeners.addListener(listener);
  }

  /**
   * The index follows List.add: 0 puts the listener first, so it is notified first; an
   * out-of-range index throws IndexOutOfBoundsException.
   */
  public synchronized void addListener(int inIndex, ListenerClass listener)
  {
    if (listener == null) throw new NullPointerException();
    if (mListeners == null)
      mListeners = makeListenerList();

    mListeners.addListener(inIndex, listener);
  }
  
  public synchronized void removeListener(ListenerClass listener)
  {
    // A null listener, or a broadcaster with no listeners yet, is ignored without error.
    if (listener == null) return;
    if (mListeners == null) return;
    mListeners.removeListener(listener);
  }
    
  private <T> T dispatcherForClass(Class<T> inClass)
  {
    // Every proxy shares mDispatchHandler, so all of them reach the same listener list under the
    // same thread policy; inClass must be visible to this class's loader.
    return (T) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { inClass },
        mDispatchHandler);
  }
  
  /**
   * Proxy for mListenerClass, created on the first getDispatcher() call.
   */
  private ListenerClass mDispatcher;
  /**
   * Proxies for other interfaces, keyed by interface and created lazily under the broadcaster's
   * lock.
   */
  private Map<Class, Object> mDispatchers;
  
  public ListenerClass getDispatcher()
  {
    if (mDispatcher == null) mDispatcher = dispatcherForClass(mListenerClass);
    return mDispatcher;
  }

  /**
   * Useful when listeners implement further interfaces: a method called on the returned proxy
   * reaches only listeners that are instances of that method's declaring interface.
   */
  @SuppressWarnings("unchecked")
  public<T> T getDispatcher(Class<T> inClass)
  {
    if (inClass == null) throw new NullPointerException();
    if (inClass == mListenerClass) return (T) getDispatcher();
    synchronized (this) {
      if (mDispatchers == null) mDispatchers = new HashMap<Class, Object>();
      Object dispatcher = mDispatchers.get(inClass);
      if (dispatcher == null) {
        dispatcher = dispatcherForClass(inClass);
        mDispatchers.put(inClass, dispatcher);
      }
      return (T) dispatcher;
    }
  }

  public synchronized boolean isUsingWeakReference()
  { return mUsingWeakReference; }
  
  public ListenerClass[] getListeners()
  {
    // With nothing added yet, returns an empty array of the listener type rather than null.
    if (mListeners == null)
      return (ListenerClass[]) Array.newInstance(mListenerClass, 0);
    return mListeners.listeners();
  }

  public<T> T[] getListeners(Class<T> inClass)
  {
    if (mListeners == null) return (T[]) Array.newInstance(inClass, 0);
    return mListeners.listeners(inClass);
  }

  // Answers the Object methods that a proxy forwards, without reaching any listener.
  private static Object objectMethodResult(Object proxy, Method method, Object[] args)
  {
    String name = method.getName();
    // Proxies are equal only to themselves, and the hash is the identity hash.
    if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
    if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
    // toString is the remaining Object method a proxy forwards; it gives the proxy class name, an
    // at-sign and the identity hash in hex.
    return proxy.getClass().getName() + "@"
      + Integer.toHexString(System.identityHashCode(proxy));
  }
  
  /**
   * Carries a throwable out of Runnable.run, which cannot throw checked exceptions;
   * actualException removes this layer again.
   */
  private static class DispatcherException
    extends RuntimeException
  {
    private DispatcherException(Throwable cause) { super(cause); }
  }
  
  // Unwraps reflection and dispatch wrappers down to the original exception
  private static Throwable actualException(Throwable t)
  {
    // Handles nested wrappers: an InvocationTargetException from invokeAndWait wrapping a
    // DispatcherException wrapping a listener's IllegalStateException yields that
    // IllegalStateException.
    for (;;) {
      if (t instanceof InvocationTargetException)
        t = t.getCause();
      else
        if (t instanceof DispatcherException)
          t = t.getCause();
        else
          break;
    }
    return t;
  }
  
  /**
   * Calls the method on each matching listener in list order with the same arguments; an exception
   * from one listener stops the loop, so later listeners are not called. A null list is accepted
   * so subclasses can pass lookups that found nothing.
   */
  protected void invokeListenerMethod(ListenerList<ListenerClass> inListenerList,
    Method method, Object[] args)
    throws IllegalAccessException, InvocationTargetException
  {
    if (inListenerList == null) {
      return;
    }
    
    // Accessibility is forced so that methods of non-public listener interfaces can be called. It
    // is left set, because other threads may be invoking the same shared Method object.
    boolean wasAccessible = method.isAccessible();
    if (! wasAccessible) method.setAccessible(true);
    // Filtering by the declaring class lets a proxy for another interface skip listeners that do
    // not implement it.
    Iterator listener = inListenerList.iterator(method.getDeclaringClass());
    while (listener.hasNext()) method.invoke(listener.next(), args);
  }
  
  protected void invokeListenerMethod(Method method, Object[] args)
    throws IllegalAccessException, InvocationTargetException
  { invokeListenerMethod(mListeners, method, args); }

  /**
   * False until the first addListener, which lets the handlers return without any reflection work;
   * subclasses widen the test.
   */
  protected boolean canInvokeListenerMethod(Method method, Object[] args)
    { return mListeners != null; }

  private class DispatchHandler
    implements InvocationHandler
  {
     /**
      * Unwraps InvocationTargetException so the code calling the proxy receives the listener's own
      * exception.
      */
     protected void invoke(Method method, Object[] args) throws Throwable
    {
      try {
        invokeListenerMethod(method, args);
      } catch (InvocationTargetException t) {
        throw actualException(t);
      }
    }
    
    public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
    {    
      // Object methods are answered here; otherwise they would be forwarded to listeners.
      if (method.getDeclaringClass() == Object.class) return objectMethodResult(proxy, method, args);
      // Every listener call returns null, so only void listener methods fit.
      if(! canInvokeListenerMethod(method, args)) return null;
      
      invoke(method, args);
      return null;
    }
  }
  
  private class SwingSafeDispatchHandler
    extends DispatchHandler
  {
     @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args)
      throws Throwable
    {
      if (method.getDeclaringClass() == Object.class) return objectMethodResult(proxy, method, args);
      if(! canInvokeListenerMethod(method, args)) return null;
      
       // On the event thread the listeners run directly, because SwingUtilities.invokeAndWait
       // throws an Error when called from that thread.
       if(SwingUtilities.isEventDispatchThread()) invoke(method, args);
       else
       {
         // Wraps any throwable from the listeners so it can leave run.
         Runnable dispatch = new Runnable() {
          public void run() {
            try { SwingSafeDispatchHandler.this.invoke(method, args); }
            catch (Throwable t) { throw new DispatcherException(t); }
          }
         };
 
         try {
           // The caller blocks until every listener has run; whatever invokeAndWait throws is
           // unwrapped before being rethrown.
           SwingUtilities.invokeAndWait(dispatch);
         } catch (Throwable t) {
           throw actualException(t);
         }
       }
       return null;
    }
  }
 
  /**
   * Calls made off the event thread are queued and return at once; their exceptions are passed to
   * Application.logThrowable because no caller is waiting for them.
   */
  private class SwingSafeAsynchronousDispatchHandler
    extends DispatchHandler
  {
     @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args)
      throws Throwable
     {
      if (method.getDeclaringClass() == Object.class) return objectMethodResult(proxy, method, args);
      if(! canInvokeListenerMethod(method, args)) return null;

      // On the event thread listeners run synchronously, and their exceptions reach the caller
      // instead of being logged.
      if(SwingUtilities.isEventDispatchThread()) invoke(method, args);
      else
      {
        Runnable dispatch = new Runnable() {
          public void run() {
            try { SwingSafeAsynchronousDispatchHandler.this.invoke(method, args); }
            catch (Throwable t) { Application.logThrowable(t); }
          }
        };
        
        SwingUtilities.invokeLater(dispatch);
      }
      
      return null;
    }
  }
  
  /**
   * Assigned once in the constructor and shared by every dispatcher proxy.
   */
  private DispatchHandler mDispatchHandler;
}
