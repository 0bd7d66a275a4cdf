/*
 * Keeps a map whose reads and size come straight from a storage map, while put, putAll and remove
 * check that storage first and fire an ObservableMapListener event only for a real change. Every
 * event names mSource as the changed map. Changes made through the entry set, whether iterator
 * removal, entry setValue or set removal, go back through mSource, so a wrapping observable map
 * sees them as its own calls. Until the first listener is added no broadcaster exists and each
 * fire method returns at once. The nested subclass swaps the broadcaster for a list of weak
 * references that is pruned during dispatch.
 */
package com.cyvevia.util.model;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdesktop.observablecollections.ObservableMap;
import org.jdesktop.observablecollections.ObservableMapListener;

/*
 * If you want to add custom map methods, the best way to approach this is to write
 * your own basic map without observability and pass it as the storage map when
 * constructing your map.
 */

/**
 * 
 * Users of this class are notified about particular key/value stores and removes.
 * 
 * Read operations go directly to the provided storage map. Removals made through
 * the entry set are delegated to the source observable map given to the
 * constructor (this map itself if none is given).
 * 
 * Map support supplies most of the implementation of the observable map interface.
 *
 * @param <K> the map key
 * @param <V> the map value
 * 
 */

public class ObservableMapSupport<K, V> extends AbstractMap<K, V> implements
        ObservableMap<K, V> {

    /**
     * Backing map for every read, the size and the iterator snapshot; put and remove write to it
     * directly rather than through mSource.
     */
    private Map<K, V> mStorageMap;
    /**
     * Null until the first addObservableMapListener call creates it through makeModelBroadcaster;
     * the fire and remove methods treat null as having no listeners.
     */
    private ModelBroadcaster<ObservableMapListener> mListeners;
    /**
     * Made on the first entrySet call and reused; it holds no entries itself.
     */
    private Set<Map.Entry<K,V>> mEntrySet;
    /**
     * Map named as the source of every event and the target of every change made through the entry
     * set.
     */
    private ObservableMap<K, V> mSource;

    public ObservableMapSupport(ObservableMap<K, V> source, Map<K, V> map) {
        // A null source makes this map report and route changes to itself.
        mSource = source == null ? this : source;
        mStorageMap = map;
    }

    public boolean containsKey(Object key) {
        return mStorageMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return mStorageMap.containsValue(value);
    }

    public Set<Entry<K, V>> entrySet() {
        Set<Map.Entry<K,V>> es = mEntrySet;  
        return (es != null ? es : (mEntrySet = new EntrySet())); 
    }

    public V get(Object key) {
        return mStorageMap.get(key);
    }

    public boolean isEmpty() {
        return mStorageMap.isEmpty();
    }

    public void fireKeyValueChanged(ObservableMap<K,V> inSource, Object inKey, 
            V inOldValue) {
        if (mListeners == null) return;
        mListeners.getDispatcher().mapKeyValueChanged(inSource, inKey, inOldValue);
    }

    public void fireKeyValueAdded(ObservableMap<K,V> inSource, Object inKey) {
        if (mListeners == null) return;
        mListeners.getDispatcher().mapKeyAdded(inSource, inKey);
    }

    public void fireKeyValueRemoved(ObservableMap<K,V> inSource, Object inKey,
            V inOldValue) {
        if (mListeners == null) return;
        mListeners.getDispatcher().mapKeyRemoved(inSource, inKey, inOldValue);
    }

    /**
     * Fires only for a real change: replacing "a" with an equal "a" stores nothing, fires nothing
     * and returns "a", while replacing "a" with "b" stores "b", fires mapKeyValueChanged with old
     * value "a" and returns "a". An absent key is stored, reported with mapKeyAdded, and the
     * storage put's result is returned.
     */
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        V lastValue;
        if (containsKey(key)) {
            lastValue = mStorageMap.get(key);
            // True when exactly one side is null or the values differ by equals; null replaced by
            // null counts as unchanged.
            if (lastValue == null ? lastValue != value : !lastValue.equals(value)) {
                lastValue = mStorageMap.put(key, value);
                fireKeyValueChanged(mSource, key, lastValue);
            }
        } else {
            lastValue = mStorageMap.put(key, value);
            fireKeyValueAdded(mSource, key);
        }
        return lastValue;
    }

    /**
     * Each key goes through put, so every added or changed key fires its own event.
     */
    public void putAll(Map<? extends K, ? extends V> m) {
        for (K key : m.keySet())
            put(key, m.get(key));
    }

    public V remove(Object key) {
        V value=null;
        // An absent key returns null with no event; a present key fires mapKeyRemoved carrying the
        // removed value, which may itself be null.
        if (containsKey(key)) {
            value = mStorageMap.remove(key);
            fireKeyValueRemoved(mSource, key, value);
        }
        return value;
    }

    
    /**
     * Called once, on the first listener registration; a subclass can override it to supply
     * another broadcaster.
     */
    protected ModelBroadcaster<ObservableMapListener> makeModelBroadcaster() {
        return new ModelBroadcaster<ObservableMapListener>(ObservableMapListener.class);
    }
    
    public void addObservableMapListener(ObservableMapListener listener) {
        if (mListeners == null) mListeners = makeModelBroadcaster();
        mListeners.addListener(listener);
    }

    public void removeObservableMapListener(ObservableMapListener listener) {
        if (mListeners == null) return;
        mListeners.removeListener(listener);
    }

    /*
     * EntrySet support
     */
    private class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private Iterator<Map.Entry<K, V>> realIterator;

        /**
         * Entry last returned by next; cleared by remove, so a second remove without a new next
         * throws IllegalStateException.
         */
        private Map.Entry<K, V> last;

        EntryIterator() {
            // A copy, so that a removal through mSource leaves this iteration valid.
            realIterator = new ArrayList<Map.Entry<K, V>>(mStorageMap.entrySet()).iterator();
        }

        public boolean hasNext() {
            return realIterator.hasNext();
        }

        public Map.Entry<K, V> next() {
            last = realIterator.next();
            final K key = last.getKey();
            // Returns a detached copy of the entry; setValue updates the copy, then stores the
            // value through mSource.put so an event fires, and returns that put's result.
            return new AbstractMap.SimpleEntry<K, V>(last) {
                public V setValue(V value) {
                    super.setValue(value);
                    return mSource.put(key, value);
                }
            };
        }

        public void remove() {
            if (last == null)
                throw new IllegalStateException();
            K toRemove = last.getKey();
            last = null;
            // Removing by key through mSource fires the event; the copied snapshot is untouched,
            // so iteration goes on over the remaining entries.
            mSource.remove(toRemove);
        }
    }

    private class EntrySet extends AbstractSet<Map.Entry<K, V>> {

        public EntrySet() {
        }

        /**
         * @see java.util.AbstractSet#iterator()
         */
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        /**
         * @see java.util.AbstractSet#contains(java.lang.Object)
         */
        public boolean contains(Object object) {
            // Membership is checked against mSource: the key must be present and its value must
            // equal the entry's, so an entry (k, null) matches only when k maps to null.
            if (!(object instanceof Map.Entry))
                return false;
            @SuppressWarnings("unchecked")
            Map.Entry<K, V> e = (Map.Entry<K, V>) object;
            // The entry's key is looked up and its value is compared null-safely.
            if (!mSource.containsKey(e.getKey()))
                return false;
            V value = mSource.get(e.getKey());
            return value == null ? e.getValue() == null : value.equals(e.getValue());
        }

        /**
         * @see java.util.AbstractSet#remove(java.lang.Object)
         */
        public boolean remove(Object object) {
            if (object instanceof Map.Entry) {
                // Only the key is used for removal, and only after contains has confirmed that the
                // value matches too; an entry with a different value leaves the map unchanged and
                // returns false.
                K key = ((Map.Entry<K, V>) object).getKey();
                if (contains(object)) {
                    mSource.remove(key);
                    return true;
                }
            }
            return false;
        }

        /**
         * @see java.util.AbstractSet#size()
         */
        public int size() {
            // The map's own size, inherited from AbstractMap, reaches the storage count through
            // this method.
            return mStorageMap.size();
        }
    }

    /**
     * Holds listeners only through weak references, so a listener nothing else keeps alive can be
     * collected and then silently stops getting events.
     */
    static public class ObservableMapSupportWithWeakReferencing<K,V> extends
    ObservableMapSupport<K, V> {
        
        /**
         * Shadows the parent's broadcaster field, which stays null because this class overrides
         * adding, removing and all three fire methods. CopyOnWriteArrayList lets the loops remove
         * cleared references from the list while iterating an unchanged snapshot.
         */
        private List<WeakReference<ObservableMapListener>> mListeners;
        
        public ObservableMapSupportWithWeakReferencing(ObservableMap<K, V> source, Map<K, V> map) {
            super(source, map);
        }

        public void fireKeyValueAdded(ObservableMap<K,V> inSource, Object inKey) {
            if (mListeners == null)
                return;
            Iterator<WeakReference<ObservableMapListener>> i =
                mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<ObservableMapListener> reference = i.next();
                ObservableMapListener l = reference.get();
                // A cleared reference means the listener was collected; it is dropped from the
                // list and the loop goes on.
                if (l == null)
                    mListeners.remove(reference);
                else
                    l.mapKeyAdded(inSource, inKey);
            }
        }

        public void fireKeyValueChanged(ObservableMap<K,V> inSource, Object inKey, 
                V inOldValue) {
            if (mListeners == null)
                return;
            Iterator<WeakReference<ObservableMapListener>> i =
                mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<ObservableMapListener> reference = i.next();
                ObservableMapListener l = reference.get();
                if (l == null)
                    mListeners.remove(reference);
                else
                    l.mapKeyValueChanged(inSource, inKey, inOldValue);
            }
        }
 
        
        public void fireKeyValueRemoved(ObservableMap<K,V> inSource, Object inKey,
                V inOldValue) {
            if (mListeners == null)
                return;
            Iterator<WeakReference<ObservableMapListener>> i =
                mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<ObservableMapListener> reference = i.next();
                ObservableMapListener l = reference.get();
                if (l == null)
                    mListeners.remove(reference);
                else
                    l.mapKeyRemoved(inSource, inKey, inOldValue);
            }
        }
        
        public void removeObservableMapListener(ObservableMapListener inListener) {
            if (mListeners == null)
                return;
            Iterator<WeakReference<ObservableMapListener>> i =
                mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<ObservableMapListener> reference = i.next();
                ObservableMapListener l = reference.get();
                if (l == null)
                    mListeners.remove(reference);
                else if (inListener.equals(l)) {
                    mListeners.remove(reference);
                    return;
                }
            }
        }
        
        /**
         * Duplicates are not checked: adding the same listener twice wraps it twice, and it is
         * then notified twice for each event.
         */
        public void addObservableMapListener(ObservableMapListener listener) {
            if (listener == null)
                return;
            if (mListeners == null)
                mListeners = new CopyOnWriteArrayList<WeakReference<ObservableMapListener>>();
            mListeners.add(new WeakReference<ObservableMapListener>(listener));
        }

    }
}
