/*
 * Adds deferred change notification and list-change reporting on top of a property change
 * broadcaster, and passes property metadata and bulk reads and writes to the default
 * ManagedObjectModel. A willChange/didChange pair, which may nest, snapshots a property and its
 * readable dependents on the first willChange. It fires one change event per snapshotted property
 * when the last matching didChange arrives. Snapshots live in one static map shared by every
 * instance, keyed by object identity and property name. Plain lists given to createObservableList
 * are wrapped so each mutation fires an IndexedPropertyChangeEvent on the owner, then notifies
 * ObservableListListeners with runs of consecutive indexes.
 */
package com.cyvevia.af.model;

import com.cyvevia.util.IndexSet;
import com.cyvevia.util.Misc;
import com.cyvevia.util.model.AbstractObservableList;
import com.cyvevia.util.model.IndexedPropertyChangeEvent;
import com.cyvevia.util.model.PropertyChangeBroadcasterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

/**
 * Extensions to the default property change broadcaster:
 *   1. supports cached old values for deferred property change notification.
 *   2. supports creation of observable list proxy.
 */
public class ModeledObject
	extends PropertyChangeBroadcasterAdapter {

	/**
	 * Return the managed object model conatining this object.
	 */
	public ManagedObjectModel getManagedObjectModel() {
		// Unless a subclass overrides this, every instance uses the same default model, so all the
		// metadata lookups below go through it.
		return ManagedObjectModel.getDefaultObjectModel();
	}

	/**
	 * Returns true if old value is equals to new value according
	 * to the propery rules.
	 */
	public boolean equalObjects(String inPropertyName,
		Object inOldValue, Object inNewValue) {
		// Attribute values compare with Misc.equals; any other property, such as a relationship,
		// compares by reference, so an equal but distinct related object counts as a change.
		return isAttributeProperty(inPropertyName)
			   ? Misc.equals(inNewValue, inOldValue)
			   : inNewValue == inOldValue; // relationships are compared by identity
	}

	/**
	 * Must be balanced by didChangeValueForProperty with the same name, and calls may nest. The
	 * first call captures the current value of the property and its readable dependents. Later
	 * calls before the matching didChange only raise the reference count, so the snapshot keeps
	 * the value from before the outermost change.
	 */
	protected void willChangeValueForProperty(String inProperty) {
		ObjectPropertyPair key = new ObjectPropertyPair(this, inProperty);
		PropertyChange pc = mCachedOldValues.get(key);

		if (pc == null) {
			mCachedOldValues.put(key, new PropertyChange(this, inProperty));
		} else {
			pc.retain();
		}
	}

	/**
	 * Decrements the snapshot's count and fires only when it reaches zero; will, will, did, did
	 * fires once, on the second did. A didChange with no pending snapshot does nothing. The entry
	 * is removed before firing, so a listener that starts a new change on the same property gets a
	 * fresh snapshot.
	 */
	protected void didChangeValueForProperty(String inProperty) {
		ObjectPropertyPair key = new ObjectPropertyPair(this, inProperty);
		PropertyChange pc = mCachedOldValues.get(key);

		if (pc != null && pc.release()) {
			mCachedOldValues.remove(key);
			pc.firePropertyChanged();
		}
	}

	protected boolean isIndexedProperty(String inPropertyName) {
		return getManagedObjectModel().isIndexedProperty(this, inPropertyName);
	}

	protected boolean isAttributeProperty(String inPropertyName) {
		return getManagedObjectModel().isAttributeProperty(this, inPropertyName);
	}

	protected boolean isUndoableProperty(String inPropertyName) {
		return getManagedObjectModel().isUndoableProperty(this, inPropertyName);
	}

	/**
	 * Returns the set of all the object's persistent properties.
	 */
	public Set<String> getPersistentAttributes() {
		return getManagedObjectModel().getPersistentAttributes(this);
	}

	/**
	 * Read several properties at once.
	 */
	public Map<String, Object> getValuesForProperties(
			Iterable<String> inPropertyNames) {
		return getManagedObjectModel()
				.getValuesForProperties(this, inPropertyNames);
	}

	/**
	 * Write several properties at once.
	 */
	public void setValuesForProperties(Map<String, ?> inData) {
		getManagedObjectModel().setValuesForProperties(this, inData);
	}

	/**
	 * Write several properties at once.
	 */
	public void setValuesForProperties(Map<String, ?> inData,
			Iterable<String> inProperties) {
		getManagedObjectModel().setValuesForProperties(this, inData,
			inProperties);
	}

	/**
	 * Create a list-property proxy for an observable list.
	 */
	public <E> List<E> createObservableList(
		List<E> inSource, String inPropertyName) {

		// Null and lists that are already observable are returned unchanged, so an existing proxy
		// is not wrapped a second time.
		return (inSource == null || inSource instanceof ObservableList)
			   ? inSource
			   : new ObservableListPropertyProxy<E>(inSource, inPropertyName);
	}

	// list proxy, on one hand, makes sure that the list gets the property update messages
	// and on the other hand, hides the list type (observable or not observable).
	protected class ObservableListPropertyProxy<E>
		extends AbstractObservableList<E>
		implements ObservableList<E> {

		private String mPropertyName;

		public ObservableListPropertyProxy(
			List<E> inEs, String inPropertyName) {
			super(inEs);
			mPropertyName = inPropertyName;
		}

		/**
		 * Property listeners on the owner are told first, then list listeners; removal and
		 * replacement below keep the same order.
		 */
		protected void fireIntervalAdded(
			IndexSet inIdexes, Object[] inValues) {
			ModeledObject.this.firePropertyChange(new IndexedPropertyChangeEvent(
				ModeledObject.this, mPropertyName,
				IndexedPropertyChangeEvent.Action.INSERTION, false, inIdexes,
				null, inValues));
			fireListElementsAdded(inIdexes);
		}

		protected void fireIntervalRemoved(
			IndexSet inIdexes, Object[] inValues) {
			ModeledObject.this.firePropertyChange(new IndexedPropertyChangeEvent(
				ModeledObject.this, mPropertyName,
				IndexedPropertyChangeEvent.Action.REMOVAL, false, inIdexes,
				inValues, null));
			fireListElementsRemoved(inIdexes, inValues);
		}

		protected void fireContentsChanged(
			IndexSet inIdexes, Object[] inOldValues, Object[] inNewValues) {
			ModeledObject.this.firePropertyChange(new IndexedPropertyChangeEvent(
				ModeledObject.this, mPropertyName,
				IndexedPropertyChangeEvent.Action.REPLACEMENT, false, inIdexes,
				inOldValues, inNewValues));
			fireListElementsReplaced(inIdexes, inOldValues);
		}

		/**
		 * Created on first registration; while it is null, every list-listener notification
		 * returns at once.
		 */
		private List<ObservableListListener> mObservableListListeners = null;

		public void addObservableListListener(ObservableListListener listener) {
			if (mObservableListListeners == null) {
				mObservableListListeners = new ArrayList<ObservableListListener>();
			}
			// Inserted at the front, so the most recently added listener is notified first.
			mObservableListListeners.add(0, listener);
		}

		public void removeObservableListListener(
			ObservableListListener listener) {
			if (mObservableListListeners != null) {
				mObservableListListeners.remove(listener);
			}
		}

		public boolean supportsElementPropertyChanged() {
			return false;
		}

		/**
		 * Reports replacements to list listeners as one call per replaced index.
		 */
		private void fireListElementsReplaced(
			IndexSet inIdexes, Object[] inOldValues) {
			if (mObservableListListeners == null) {
				return;
			}

			// ie.value() is the list position and ie.index() is the entry's slot in the values
			// array; each replaced position makes one call on every listener.
			for (IndexSet.Entry ie : inIdexes.entries())
				for (ObservableListListener l : mObservableListListeners) {
					l.listElementReplaced(this, ie.value(), inOldValues[ie.index()]);
				}
		}

		private void fireListElementsAdded(IndexSet inIdexes) {
			if (mObservableListListeners == null) {
				return;
			}

			// Groups consecutive indexes into runs and reports each run once. For indexes 2,3,5: 2
			// starts a run, 3 extends it, 5 breaks it so (2,2) is reported, and (5,1) is reported
			// after the loop. A leading index 0 matches 0+0 and extends the empty initial run.
			int lastOffset = 0;
			int lastCount = 0;

			for (IndexSet.Entry ie : inIdexes.entries()) {

				int idx = ie.value();

				if (idx != lastOffset + lastCount) {

					if (lastCount > 0)
						for (ObservableListListener l : mObservableListListeners) {
							l.listElementsAdded(this, lastOffset, lastCount);
						}

					lastOffset = idx;
					lastCount = 1;
				} else {

					lastCount++;

				}
			}

			if (lastCount > 0)
				for (ObservableListListener l : mObservableListListeners) {
					l.listElementsAdded(this, lastOffset, lastCount);
				}
		}

		private void fireListElementsRemoved(
			IndexSet inIdexes, Object[] inOldValues) {
			if (mObservableListListeners == null) {
				return;
			}

			// lastCount totals the elements already reported removed, so each later run's offset
			// is shifted down to where it sits once earlier runs are gone. For indexes 1,2,5 with
			// old values a,b,c: 1 and 2 form a run reported as (1,[a,b]). Then lastCount becomes
			// 2, and 5 starts a run at 5-2=3, reported after the loop as (3,[c]).
			int lastOffset = 0;
			int lastCount = 0;
			List<Object> oldValues = new ArrayList<Object>(inOldValues.length);

			for (IndexSet.Entry ie : inIdexes.entries()) {

				int idx = ie.value() - lastCount;

				if (idx != lastOffset + oldValues.size()) {

					if (oldValues.size() > 0)
						for (ObservableListListener l : mObservableListListeners) {
							l.listElementsRemoved(this, lastOffset, oldValues);
						}

					lastCount += oldValues.size();
					lastOffset = ie.value() - lastCount;
					oldValues.clear();

				}

				oldValues.add(inOldValues[ie.index()]);
			}

			if (oldValues.size() > 0) {
				for (ObservableListListener l : mObservableListListeners) {
					l.listElementsRemoved(this, lastOffset, oldValues);
				}
			}
		}

	}

	/**
	 * Snapshot of a property and its dependents taken before a change. Insertion order is kept so
	 * the primary property fires before its dependents, and the count starts at 1 for the
	 * willChange that created it.
	 */
	private static class PropertyChange
		extends LinkedHashMap<PropertyDescriptor, Object> {

		private ModeledObject mObject;
		private int mRefCount = 1;

		public PropertyChange(
			ModeledObject inObject, String inProperty) {
			mObject = inObject;
			PropertyDescriptor pd = mObject.getManagedObjectModel()
						   .getPropertyDescriptor(mObject.getClass(), inProperty);
			// The primary property is read without a readability check; dependents are read only
			// when readable, and unreadable ones are left out of the snapshot.
			put(pd, pd.getProperty().getValue(mObject));

			for (PropertyDescriptor p : pd.getDependentProperties()) {
				if (p.getProperty().isReadable(mObject)) {
					put(p, p.getProperty().getValue(mObject));
				}
			}
		}

		public void firePropertyChanged() {
			// Pairs each captured old value with the value read now; entries that are no longer
			// readable are skipped.
			for (Map.Entry<PropertyDescriptor, Object> e : entrySet()) {
				PropertyDescriptor p = e.getKey();
				if (p.getProperty().isReadable(mObject)) {
					mObject.firePropertyChange(p.getName(), e.getValue(),
											   p.getProperty().getValue(mObject));
				}
			}
		}

		public void retain() {
			mRefCount++;
		}

		/**
		 * Returns true once every retain has been matched, which is the signal to fire the
		 * snapshot.
		 */
		public boolean release() {
			mRefCount--;
			return mRefCount <= 0;
		}

	}

	/**
	 * Map key that compares the object by reference and the property name by equals, so two equal
	 * but distinct model objects keep separate snapshots. hashCode uses identityHashCode to stay
	 * consistent with that, and a null property name throws there.
	 */
	private static class ObjectPropertyPair {

		private Object mObject;
		private String mProperty;

		public ObjectPropertyPair(
			Object inObject, String inProperty) {
			mObject = inObject;
			mProperty = inProperty;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			ObjectPropertyPair that = (ObjectPropertyPair) o;

			return mObject == that.mObject && mProperty.equals(that.mProperty);
		}

		@Override
		public int hashCode() {
			int result = System.identityHashCode(mObject);
			result = 31 * result + mProperty.hashCode();
			return result;
		}

	}

	/**
	 * Static, so pending snapshots from all instances share one map; an entry holds its object
	 * until the balancing didChange removes it.
	 */
	private static Map<ObjectPropertyPair, PropertyChange>
		mCachedOldValues = new HashMap<ObjectPropertyPair, PropertyChange>();

}
