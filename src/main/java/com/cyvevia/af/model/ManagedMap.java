/*
 * A Map that keeps all its entries and listeners in one ObservableMapSupport, held in mSupport,
 * and hands every Map and listener call straight to it. Its MyMapSupport subclass turns each
 * key-level notification into a bean property change on this object, named after the key. A
 * ManagedObjectContext listening to this object can then record map edits like any other property
 * edit. createNoNullInstance returns a variant whose put treats a null value as a removal.
 * Equality and hash code are taken from the support object.
 */
package com.cyvevia.af.model;

import com.cyvevia.util.model.ObservableMapSupport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;

import org.jdesktop.observablecollections.ObservableMap;
import org.jdesktop.observablecollections.ObservableMapListener;

/**
 * A Map that resides in the managed object context
 */
@Entity
public class ManagedMap<K, V> extends ManagedObject implements ObservableMap<K, V>
{

    public ManagedMap()
    {
        // The no-argument form starts from an empty HashMap as the backing store.
        this(new HashMap<K, V>());
    }

    public ManagedMap(Map<K, V> inSource)
    {
        super();
        // This map is passed as the observable source, so listener events name the ManagedMap
        // rather than the support object.
        mSupport = new MyMapSupport<K, V>(this, inSource);
    }

    public static <K, V> ManagedMap<K, V> createNoNullInstance()
    {
        // Returns the private subclass whose put never stores a null value and removes the key
        // instead.
        return new NoNullManagedMap<K, V>();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see org.jdesktop.observablecollections.ObservableMap#addObservableMapListener(org.jdesktop.observablecollections.ObservableMapListener)
     */
    public void addObservableMapListener(ObservableMapListener l) {
        mSupport.addObservableMapListener(l);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see org.jdesktop.observablecollections.ObservableMap#removeObservableMapListener(org.jdesktop.observablecollections.ObservableMapListener)
     */
    public void removeObservableMapListener(ObservableMapListener l) {
        mSupport.removeObservableMapListener(l);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#clear()
     */
    public void clear() {
        mSupport.clear();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object inKey) {
        return mSupport.containsKey(inKey);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object inValue) {
        return mSupport.containsValue(inValue);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#entrySet()
     */
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        return mSupport.entrySet();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#get(java.lang.Object)
     */
    public V get(Object inKey) {
        return mSupport.get(inKey);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return mSupport.isEmpty();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#keySet()
     */
    public Set<K> keySet() {
        return mSupport.keySet();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public V put(K inKey, V inValue) {
        return mSupport.put(inKey, inValue);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends K, ? extends V> t) {
        mSupport.putAll(t);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#remove(java.lang.Object)
     */
    public V remove(Object inKey) {
        return mSupport.remove(inKey);
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#size()
     */
    public int size() {
        return mSupport.size();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.util.Map#values()
     */
    public Collection<V> values() {
        return mSupport.values();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ManagedMap<?, ?> that = (ManagedMap<?, ?>) o;

        // Two maps are equal only when they have the same concrete class and equal support
        // objects. A no-null map is therefore never equal to a plain ManagedMap, even with the
        // same entries.
        return mSupport.equals(that.mSupport);

    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return mSupport.hashCode();
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @see com.cyvevia.af.model.ManagedObject#isAttributeProperty(java.lang.String)
     */
    @Override
    protected boolean isAttributeProperty(String inPropertyName) {
        // Every key of a map counts as an attribute property, whatever its value.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.cyvevia.af.model.ModeledObject#isUndoableProperty(java.lang.String)
     */
    @Override
    protected boolean isUndoableProperty(String inPropertyName) {
        // TODO right so, how do we make non-undoable maps?
        return true;
    }

    /**
     * The single delegate for entries and listeners. It is not final because NoNullManagedMap's
     * constructor replaces the instance that the inherited constructor created.
     */
    protected ObservableMapSupport<K, V> mSupport;

    /**
     * An inner, non-static class, so the fire methods can reach ManagedMap.this.firePropertyChange
     * on the enclosing map.
     */
    protected class MyMapSupport<K, V> extends ObservableMapSupport<K, V>
    {
        protected MyMapSupport(ObservableMap<K, V> source, Map<K, V> map) {
            super(source, map);
        }

        /**
         * Each key change is also reported as a property change named by the key's toString(),
         * which lets ManagedObjectContext record it as an undoable edit. A null key is reported
         * under the name "null". The property change fires before the map listeners hear of
         * it.
         */
        @Override
        public void fireKeyValueAdded(ObservableMap<K, V> inSource,
                Object inKey) {
            // The new value is read back with get at fire time, so the change carries whatever the
            // map holds now; an added key has no old value.
            ManagedMap.this.firePropertyChange(String.valueOf(inKey), null,
                    get(inKey));
            super.fireKeyValueAdded(inSource, inKey);
        }

        /**
         * The old value comes from the caller; the new one is read back from the map, so both
         * sides of the edit are recorded.
         */
        @Override
        public void fireKeyValueChanged(ObservableMap<K, V> inSource,
                Object inKey,
                V inOldValue) {
            ManagedMap.this.firePropertyChange(String.valueOf(inKey), inOldValue,
                    get(inKey));
            super.fireKeyValueChanged(inSource, inKey, inOldValue);
        }

        /**
         * A removed key is reported with a null new value, since the key no longer has one.
         */
        @Override
        public void fireKeyValueRemoved(ObservableMap<K, V> inSource,
                Object inKey,
                V inOldValue) {
            ManagedMap.this.firePropertyChange(String.valueOf(inKey), inOldValue,
                    null);

            super.fireKeyValueRemoved(inSource, inKey, inOldValue);
        }
    }

    /**
     * The map variant returned by createNoNullInstance.
     */
    private static class NoNullManagedMap<K, V> extends ManagedMap<K, V>
    {

        private NoNullManagedMap() {
            this(new HashMap<K, V>());
        }

        /**
         * The implicit super() first runs ManagedMap(), which builds a plain MyMapSupport over its
         * own empty HashMap. This assignment then replaces it, so only the no-null support ever
         * holds entries.
         */
        private NoNullManagedMap(Map<K, V> inSource) {
            mSupport = new NoNullManagedMapSupport<K, V>(this, inSource);
        }

        private class NoNullManagedMapSupport<K, V> extends
                ManagedMap<K, V>.MyMapSupport<K, V>
        {
            private NoNullManagedMapSupport(ObservableMap<K, V> source,
                    Map<K, V> map) {
                super(source, map);
            }

            /**
             * Example: put("a", null) on a map holding "a" removes "a" and returns whatever remove
             * returns, instead of storing null. A non-null value goes through the normal put path.
             */
            @Override
            public V put(K key, V value) {
                if (value == null) {
                    return remove(key);
                }

                return super.put(key, value);
            }
        }
    }
}
