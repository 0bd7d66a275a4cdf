/*
 * Watches a list-valued bean property on a source object and reports every change to that list as
 * whole-value, insertion, removal or replacement notifications, while also attaching per-element
 * observers to each element currently in the list. A ListObserver wraps the given property in a
 * ListObserverProperty, and an IndexedValueObserver listens to that wrapper with the caller's
 * listener. bind starts listening, and the wrapper turns both whole-list reassignments and
 * ObservableList edits into property-state events. The IndexedValueObserver then starts or stops
 * the registered element observers on the affected elements before it calls the listener. Element
 * observers should be added before bind, because adding one only records it and never attaches it
 * to elements already present.
 */
package com.cyvevia.af.bb;

import com.cyvevia.af.Application;
import com.cyvevia.af.model.ManagedMap;
import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.PropertyStateListener;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

/**
 * Built only through createObserver; the private constructor keeps the listener and the wrapped
 * property paired inside one IndexedValueObserver.
 */
public class ListObserver<S, V> {

	public static <S, V> ListObserver<S, V> createObserver(
		Property<S, List<V>> inProperty, IndexedValueChangeListener<S, V> inListener)
	{
		return new ListObserver<S, V>(inProperty, inListener);
	}

	/**
	 * Uses the shared no-op listener, so this observer does its work only through the element
	 * observers added to it.
	 */
	public static <S, V> ListObserver<S, V> createObserver(Property<S, List<V>> inProperty)
	{
		return new ListObserver<S, V>(inProperty, kDummyIndexedValueChangeListener);
	}
	
	/**
	 * The wrapper is built directly here, not through IndexedProperty.create, so each ListObserver
	 * gets its own ListObserverProperty with its own list of element observers.
	 */
	private ListObserver(Property<S, List<V>> inProperty,
			IndexedValueChangeListener<S, V> inListener) 
	{
		mValueObserver = new IndexedValueObserver<S, V>(
			new ListObserverProperty<S, V>(inProperty), inListener);
	}

	/**
	 * Inserts at inIndex in the element-observer list, which fixes the order in which observers
	 * are started and stopped on each element; the index must lie in 0..count or ArrayList.add
	 * throws IndexOutOfBoundsException.
	 */
	public <E> ListObserver<S, V> addValueObserver(int inIndex,
		Property<V, E> inProperty, ValueChangeListener<V, E> inListener)
	{
		return addValueObserver(inIndex,
			new ValueObserverWithListener<V, E, ValueChangeListener<V, E>>(
					inProperty, inListener));
	}
	
	/**
	 * Appends by passing the current observer count as the index, e.g. with two observers already
	 * registered the new one goes to position 2.
	 */
	public <E> ListObserver<S, V> addValueObserver(Property<V, E> inProperty,
		ValueChangeListener<V, E> inListener)
	{
        return addValueObserver(getProperty().getCountOfValueObservers(), 
        	inProperty, inListener);
	}

	public <E> ListObserver<S, V> addValueObserver(int inIndex, ValueObserver<V, E> inObserver) {
		getProperty().addValueObserver(inIndex, inObserver);
		return this; 
	}
	
	public <E> ListObserver<S, V> addValueObserver(ValueObserver<V, E> inObserver) {
		return addValueObserver(getProperty().getCountOfValueObservers(), inObserver);
	}

	/**
	 * Registers the nested observer's IndexedValueObserver as an element observer, so each
	 * element's own list property is watched in turn and the observers form a tree that follows
	 * the elements down.
	 */
	public <E> ListObserver<S, V> addValueObserver(int inIndex, ListObserver<V, E> inObserver) {
		getProperty().addValueObserver(inIndex, inObserver.mValueObserver);
		return this; 
	}
	
	public <E> ListObserver<S, V> addValueObserver(ListObserver<V, E> inObserver) {
		return addValueObserver(getProperty().getCountOfValueObservers(), inObserver);
	}

	/**
	 * Adding the listener makes the wrapper start listening on inSource, which reports the current
	 * contents as an insertion and so attaches the element observers to the elements already
	 * present.
	 */
	public void bind(S inSource) {
		getProperty().addPropertyStateListener(inSource, mValueObserver);
	}
	
	/**
	 * Must be given the same source as bind so that the listener registered there is the one
	 * removed.
	 */
	public void unbind(S inSource) {
		getProperty().removePropertyStateListener(inSource, mValueObserver);
	}

	/**
	 * The cast holds because the constructor always gives mValueObserver a ListObserverProperty.
	 */
	ListObserverProperty<S, V> getProperty() {
		return (ListObserverProperty<S, V>)
			mValueObserver.getProperty();
	}

	private IndexedValueObserver<S, V> mValueObserver;
	
	public interface ValueChangeListener<S, V> 
	{
		void valueChanged(S inSource, Property<S, V> inProperty,
				V inOldValue, V inNewValue);
	}
	
	/**
	 * Adds indexed notifications to the plain whole-value callback; the IndexSet gives the
	 * affected positions and the lists hold the elements at those positions.
	 */
	public interface IndexedValueChangeListener<S, V> 
			extends ValueChangeListener<S, List<V>>
	{
		void elementsReplaced(S inSource, Property<S, List<V>> inProperty,
				IndexSet inIndicies, List<V> inOldValues, List<V> inNewValues);
		void elementsAdded(S inSource, Property<S, List<V>> inProperty,
				IndexSet inIndicies, List<V> inNewValues);
		void elementsRemoved(S inSource, Property<S, List<V>> inProperty,
				IndexSet inIndicies, List<V> inOldValues);
	}
	
	/**
	 * Carries the kind of list change and the positions it touched, so IndexedValueObserver can
	 * tell an indexed edit from a plain value change.
	 */
	public static class IndexedPropertyStateEvent extends PropertyStateEvent {

		enum Action {
			SETTING, INSERTION, REMOVAL, REPLACEMENT
		}

		public IndexedPropertyStateEvent(Property sourceProperty, Object sourceObject, boolean valueChanged, Action inAction, IndexSet inIndicies, List oldValue, List newValue, boolean writeableChanged, boolean isWriteable) {
			super(sourceProperty, sourceObject, valueChanged, oldValue, newValue, writeableChanged, isWriteable);
			mIndicies = inIndicies;
			mAction = inAction;
		}

		public IndexSet getIndicies() {
			return mIndicies;
		}

		public Action getAction() {
			return mAction;
		}

		private IndexSet mIndicies;

		private Action mAction;
	}

	/**
	 * Adapts any list-valued property: reads and writes go straight to the wrapped property, while
	 * change events are re-fired with this wrapper as their source property.
	 */
	public static class IndexedProperty<E, V> 
			extends IndexedPropertyHelper<E, V>
	{
		public static <E, V> IndexedProperty<E, V> create(String inProperty)
		{
			return create(BeanProperty.<E, List<V>>create(inProperty));
		}
	
		/**
		 * Returns one shared wrapper per wrapped property, keyed as the static HashMap compares
		 * them, so repeated calls for the same property reuse one instance and its listener state.
		 */
		public static <E, V> IndexedProperty<E, V> create(
				Property<E, List<V>> inProperty)
		{
			IndexedProperty<E, V> p = sCachedProperties.get(inProperty);
			if (p == null) {
				sCachedProperties.put(inProperty,
					p = new IndexedProperty<E, V>(inProperty));
			}
			return p;
		}
	
		private static Map<Property, IndexedProperty> sCachedProperties = 
				new HashMap<Property, IndexedProperty>();
	
		private Property<E, List<V>> mProperty;

		/**
		 * Listens on the wrapped property and moves list listening from the old list to the new
		 * one whenever the whole list value is reassigned.
		 */
		private PropertyStateListener mListener = new PropertyStateListener() {
			@Override
			public void propertyStateChanged(PropertyStateEvent pse) {
	
				if (pse.getValueChanged()) {
					IndexedProperty.this.listListeningStopped(
							(E) pse.getSourceObject(), (List) pse.getOldValue());
					IndexedProperty.this.listListeningStarted(
							(E) pse.getSourceObject(), (List) pse.getNewValue());
					// Rebuilds the event with this wrapper as the source property, so listeners
					// see a plain PropertyStateEvent from the wrapper, which IndexedValueObserver
					// handles as a whole-value change.
					pse = new PropertyStateEvent(IndexedProperty.this, pse.getSourceObject(),
							true, pse.getOldValue(), pse.getNewValue(),
							pse.getWriteableChanged(),
							pse.getWriteableChanged() && pse.isWriteable());
				}
				IndexedProperty.this.firePropertyStateChange(pse);
			}
		};
	
		protected IndexedProperty(Property<E, List<V>> inProperty) {
			mProperty = inProperty;
		}
	
		/**
		 * A ClassCastException from reading the wrapped property is logged through Application and
		 * then rethrown unchanged.
		 */
		@Override
		public List<V> getValue(E source) {
			try { 
				return mProperty.getValue(source);
			}
			catch (ClassCastException ex) {
				Application.logThrowable(ex);
				throw ex;
			}
		}
	
		@Override
		public Class<? extends List<V>> getWriteType(E source) {
			return mProperty.getWriteType(source);
		}
	
		@Override
		public boolean isReadable(E source) {
			return mProperty.isReadable(source);
		}
	
		@Override
		public boolean isWriteable(E source) {
			return mProperty.isWriteable(source);
		}
	
		@Override
		public void setValue(E source, List<V> value) {
			mProperty.setValue(source, value);
		}
	
		/**
		 * Registers on the wrapped property first, then lets the helper attach the ObservableList
		 * listener to the value that is current at that point.
		 */
		@Override
		protected void listeningStarted(E source) {
			mProperty.addPropertyStateListener(source, mListener);
			super.listeningStarted(source);
		}
	
		/**
		 * Reverse order of listeningStarted: the list listener is detached first, while the
		 * wrapped property is still being listened to.
		 */
		@Override
		protected void listeningStopped(E source) {
			super.listeningStopped(source);
			mProperty.removePropertyStateListener(source, mListener);
		}
	
	}
	
	/**
	 * Holds at most one ObservableListListener per source object, keyed by identity, and turns
	 * list edits into IndexedPropertyStateEvents fired from this property.
	 */
	public static abstract class IndexedPropertyHelper<S, V> 
	        extends PropertyHelper<S, List<V>>
	{
		@Override
		protected void listeningStarted(S source) {
			listListeningStarted(source, getValue(source));
		}
		
		@Override
		protected void listeningStopped(S source) {
			listListeningStopped(source, getValue(source));
		}
		
		/**
		 * Only ObservableList values can report edits; for any other list, including null, nothing
		 * is attached and only whole-value changes are seen. A second call for the same source is
		 * ignored, so a list never gets two listeners from this helper.
		 */
		protected void listListeningStarted(S source, List<V> list) {
			if (list != null && list instanceof ObservableList) {
				if (mListListeners == null) {
					mListListeners = new IdentityHashMap<S, ListListener>();
				}
				ListListener l = mListListeners.get(source);
				if (l == null) {
					l = new ListListener(source);
					mListListeners.put(source, l);
					((ObservableList)list).addObservableListListener(l);
				}
				
			}
		}
		
		/**
		 * Needs the same list that was passed at start, because the listener is removed from that
		 * list object.
		 */
		protected void listListeningStopped(S source, List<V> list) {
			if (list != null 
					&& list instanceof ObservableList 
					&& mListListeners != null) {
				ListListener l = mListListeners.get(source);
				if (l != null) {
					((ObservableList)list).removeObservableListListener(l);
					mListListeners.remove(source);
				}
				// The map is dropped when it becomes empty, and listListeningStarted recreates it
				// on the next registration.
				if (mListListeners.isEmpty()) {
					mListListeners = null;
				}
			}
		}
		
		/**
		 * Identity keys keep two sources that are equal but distinct from sharing one listener.
		 */
		private Map<S, ListListener> mListListeners = 
			new IdentityHashMap<S, ListListener>();
		
		/**
		 * Remembers which source owns the list so each edit can be reported against that source.
		 */
		private class ListListener implements ObservableListListener {
			public ListListener(S inSource) {
				mSource = inSource;
			}
			@Override
			public void listElementPropertyChanged(ObservableList list, int index) {
			}
			@Override
			public void listElementReplaced(ObservableList list, int index,
					Object oldElement) 
			{
				// One element is replaced at index; the new value is subList(index, index + 1), a
				// view backed by the list.
				elementsReplaced(mSource, new BitIndexSet(index, 1),
					Collections.singletonList((V)oldElement), list.subList(index, index + 1));
			}

			@Override
			public void listElementsAdded(ObservableList list, int index,
					int length) {
				// Both the index set and the sublist cover index..index+length-1; for example 2
				// elements added at 3 give positions 3 and 4 and subList(3, 5).
				elementsAdded(mSource, new BitIndexSet(index, length), 
					list.subList(index, length + index));
			}

			@Override
			public void listElementsRemoved(ObservableList list, int index,
					List oldElements) {
				// The count comes from the removed elements, so removing 4 elements at 1 reports
				// positions 1 to 4.
				elementsRemoved(mSource, new BitIndexSet(index, oldElements.size()), 
					oldElements);
			}
			private S mSource;
		}
		
		/**
		 * Always marks the value as changed and writeability as unchanged, and reads the current
		 * writeability from the source.
		 */
		protected PropertyStateEvent makeEvent(S inSource,
			IndexedPropertyStateEvent.Action inAction,
			IndexSet inIndicies,
			List<V> inOldValues, List<V> inNewValues)
		{
			return new IndexedPropertyStateEvent(this, inSource, true, inAction, inIndicies, 
				inOldValues, inNewValues, false, isWriteable(inSource));
		}
		
		protected void elementsReplaced(S inSource,
				IndexSet inIndicies, List<V> inOldValues, List<V> inNewValues)
		{
			firePropertyStateChange(makeEvent(inSource, IndexedPropertyStateEvent.Action.REPLACEMENT, 
					inIndicies, inOldValues, inNewValues));
		}
		
		protected void elementsAdded(S inSource, IndexSet inIndicies, List<V> inNewValues)
		{
			firePropertyStateChange(makeEvent(inSource, IndexedPropertyStateEvent.Action.INSERTION, 
					inIndicies, Collections.<V>emptyList(), inNewValues));
		}
		
		protected void elementsRemoved(S inSource, 
				IndexSet inIndicies, List<V> inOldValues)
		{
			firePropertyStateChange(makeEvent(inSource, IndexedPropertyStateEvent.Action.REMOVAL, 
					inIndicies, inOldValues, Collections.<V>emptyList()));
		}
	}
	
	/**
	 * Collapses indexed notifications into plain added and removed collections, so a subclass only
	 * implements the two collection callbacks and does not deal with positions.
	 */
	public static abstract class AbstractIndexedValueChangeListener<S, V> 
			implements IndexedValueChangeListener<S, V>
	{
		public abstract void elementsAdded(S inSource, Collection<V> inNewValues);
		public abstract void elementsRemoved(S inSource, Collection<V> inOldValues);
		public void elementsReplaced(S inSource, 
				Collection<V> inOldValues, Collection<V> inNewValues)
		{
			// elements present in both collections (by identity) are reported neither as removed nor added
			if (inOldValues == null) inOldValues = Collections.<V>emptyList();
			if (inNewValues == null) inNewValues = Collections.<V>emptyList();
			// For example, old [a, b] and new [b, c] give removed {a} and added [c]. The identity
			// map keeps one entry per object, so an object repeated in the old list is reported as
			// removed once, and a repeat in the new list beyond the ones matched is reported as
			// added.
			Map<V, V> removed = new IdentityHashMap<V, V>();
			for (V v : inOldValues) removed.put(v, v);
			List<V> added = new ArrayList<V>(inNewValues.size());
			for (V v : inNewValues) {
				if (removed.containsKey(v)) {
					removed.remove(v);
				}
				else {
					added.add(v);
				}
			}
			// Removals are reported before additions, and the removed set comes from an
			// IdentityHashMap keySet with no defined order.
			elementsRemoved(inSource, removed.keySet());
			elementsAdded(inSource, added);
		}
		
		@Override
		public void elementsAdded(S inSource, Property<S, List<V>> inSListProperty,
			IndexSet inIndicies, List<V> inNewValues)
		{
			elementsAdded(inSource, inNewValues);
		}
		
		@Override
		public void elementsRemoved(S inSource,
			Property<S, List<V>> inSListProperty,
			IndexSet inIndicies, List<V> inOldValues)
		{
			elementsRemoved(inSource, inOldValues);
		}
		
		@Override
		public void elementsReplaced(S inSource, Property<S, List<V>> inProperty,
			IndexSet inIndicies, List<V> inOldValues, List<V> inNewValues)
		{
			elementsReplaced(inSource, inOldValues, inNewValues);
		}

		/**
		 * A whole-list reassignment is treated as a replacement, so the same identity comparison
		 * decides what counts as added or removed.
		 */
		@Override
		public void valueChanged(S inSource, Property<S, List<V>> inProperty,
			List<V> inOldValue, List<V> inNewValue)
		{
			elementsReplaced(inSource, inOldValue, inNewValue);
		}

	}

	/**
	 * Attaches itself as a state listener to one property of each element; subclasses decide how
	 * to react through propertyStateChanged.
	 */
	public static abstract class ValueObserver<OS, OV> implements PropertyStateListener {
		public ValueObserver(Property<OS, OV> inProperty) {
			mProperty = inProperty;
		}
		public void startListeningForElement(OS inElement) {
			mProperty.addPropertyStateListener(inElement, this);
		}
		public void stopListeningForElement(OS inElement) {
	        mProperty.removePropertyStateListener(inElement, this);
		}
		/**
		 * Iterates the list directly, so callers must not pass null; ListObserverProperty checks
		 * for null before calling.
		 */
		public void startListening(List<OS> inList) {
			for (OS e : inList) startListeningForElement(e);
		}
		public void stopListening(List<OS> inList) {
			for (OS e : inList) stopListeningForElement(e);
		}
		@Override
		public abstract void propertyStateChanged(PropertyStateEvent pse);
		protected Property<OS, OV> getProperty() {
			return mProperty;
		}
		private Property<OS, OV> mProperty;

	}

	/**
	 * Forwards only events whose value actually changed, passing the property it watches instead
	 * of the event's source property.
	 */
	private static class ValueObserverWithListener<OS, OV, OL extends ValueChangeListener<OS, OV>> 
	        extends ValueObserver<OS, OV> 
	{
		public ValueObserverWithListener(Property<OS, OV> inProperty, 
				OL inListener)
		{
			super(inProperty);
			mListener = inListener;
		}
		
		@Override
		public void propertyStateChanged(PropertyStateEvent pse) {
			if (pse.getValueChanged()) {
				getListener().valueChanged((OS) pse.getSourceObject(),
					getProperty(),
					(OV) pse.getOldValue(), (OV) pse.getNewValue());
			}			
		}
		
		OL getListener() {
			return mListener;
		}
		
		private OL mListener;

	}
	
	/**
	 * Keeps element observers in step with the list contents before telling the listener: it stops
	 * them on elements that left and starts them on elements that arrived.
	 */
	private static class IndexedValueObserver<OS, OV> 
		extends ValueObserverWithListener<OS, List<OV>, IndexedValueChangeListener<OS, OV>> 
	{
		public IndexedValueObserver(IndexedProperty<OS, OV> inSListProperty, 
				IndexedValueChangeListener<OS, OV> inListener)
		{
			super(inSListProperty, inListener);
		}
		
		@Override
		public void propertyStateChanged(PropertyStateEvent pse) {
			if (pse.getValueChanged()) 
			{
				OS source = (OS) pse.getSourceObject();
				Property<OS, List<OV>> property =
					(Property<OS, List<OV>>) pse.getSourceProperty();
				List<OV> oldValues = (List<OV>) pse.getOldValue();
				List<OV> newValues = (List<OV>) pse.getNewValue();
				
				// Only a ListObserverProperty carries element observers; for any other source
				// property, bookkeeping is skipped and only the listener is called.
				ListObserverProperty<OS, OV> loproperty =
					(property instanceof ListObserverProperty) ?
						(ListObserverProperty<OS, OV>)property : null;
				
				// Indexed events touch only the affected elements; insertion only starts and
				// removal only stops, so elements that were not affected keep their observers.
				if (pse instanceof IndexedPropertyStateEvent) {
					IndexedPropertyStateEvent ipse = 
						(IndexedPropertyStateEvent) pse;
					switch (ipse.getAction()) {
						case SETTING:
							if (loproperty != null) {
								loproperty.valueBindingsStopListening(oldValues);
								loproperty.valueBindingsStartListening(newValues);
							}
							getListener().valueChanged(source, property,
								oldValues, newValues);
							break;
						case REPLACEMENT:
							if (loproperty != null)	{
								loproperty.valueBindingsStopListening(oldValues);
								loproperty.valueBindingsStartListening(newValues);
							}
							getListener().elementsReplaced(source, property,
								ipse.getIndicies(),	oldValues, newValues);
							break;
						case INSERTION:
							if (loproperty != null)	{
								loproperty.valueBindingsStartListening(newValues);
							}
							getListener().elementsAdded(source, property,
								ipse.getIndicies(), newValues);
							break;
						case REMOVAL:
							if (loproperty != null) {
								loproperty.valueBindingsStopListening(oldValues);
							}
							getListener().elementsRemoved(source, property,
								ipse.getIndicies(), oldValues);
							break;
					}
				}
				else {
					// A plain event means the whole list was replaced, so observers are stopped on
					// every old element and started on every new one.
					if (loproperty != null) {
						loproperty.valueBindingsStopListening(oldValues);
						loproperty.valueBindingsStartListening(newValues);
					}
					getListener().valueChanged(source, property,
						oldValues, newValues);
				}
			}
		}

	}
	
	/**
	 * Adds the ordered list of element observers and reports the list's contents when listening on
	 * a source starts or stops.
	 */
	private static class ListObserverProperty<S, V> extends IndexedProperty<S, V> {
		private ListObserverProperty(Property<S, List<V>> inSListProperty) {
			super(inSListProperty);
		}
		
		public int getCountOfValueObservers() {
			return mValueObservers.size();
		}

		public <E> void addValueObserver(int inIndex, ValueObserver<V, E> inObserver) {
			mValueObservers.add(inIndex, inObserver);
		}

		@Override
		protected void listeningStarted(S source) {
			super.listeningStarted(source);
			if (source == null)
				return;
			// After the listeners are attached, existing contents are reported as an insertion at
			// 0..size-1, e.g. a 3-element list gives BitIndexSet(0, 3). An empty or null list
			// produces no event.
			List<V> list = getValue(source);
			if (list != null && list.size() > 0)
				elementsAdded(source, new BitIndexSet(0, list.size()), list);
		}
		
		private void valueBindingsStartListening(List<V> inList) {
			if (inList == null)
				return;
			for (ValueObserver<V, ?> vb : mValueObservers) {
				vb.startListening(inList);
			}
		}

		@Override
		protected void listeningStopped(S source) {
			if (source == null)
				return;
			// Contents are reported as removed before the list listener is detached, while the
			// list is still readable through the wrapper.
			List<V> list = getValue(source);
			if (list != null && list.size() > 0)
				elementsRemoved(source, new BitIndexSet(0, list.size()), list);
			// Stops the element observers directly as well, so their detachment does not depend on
			// the REMOVAL event reaching an IndexedValueObserver.
			valueBindingsStopListening(list);
			super.listeningStopped(source);
		}
		
		private void valueBindingsStopListening(List<V> inList) {
			if (inList == null)
				return;
			for (ValueObserver<V, ?> vb : mValueObservers) {
				vb.stopListening(inList);
			}
		}			
		
		private List<ValueObserver<V, ?>> mValueObservers = 
			new ArrayList<ValueObserver<V, ?>>();

	}

	/**
	 * Shared raw no-op listener for observers created without one; it ignores every callback.
	 */
	private static final IndexedValueChangeListener kDummyIndexedValueChangeListener =
		new IndexedValueChangeListener() {
			@Override
			public void elementsAdded(Object inSource,
					Property inProperty, IndexSet inIndicies,
					List inNewValues)
			{ }

			@Override
			public void elementsRemoved(Object inSource,
					Property inProperty, IndexSet inIndicies,
					List inOldValues)
			{ }

			@Override
			public void elementsReplaced(Object inSource,
					Property inProperty, IndexSet inIndicies,
					List inOldValues, List inNewValues)
			{ }

			@Override
			public void valueChanged(Object inSource,
					Property inProperty, Object inOldValue, Object inNewValue)
			{ }
		};

	/**
	 * Watches a ManagedMap-valued property of each element, and also registers as a
	 * PropertyChangeListener on each map, so a subclass gets map change events and can find the
	 * element that owns the map.
	 */
	public static abstract class ManagedMapObserver<S, K, V> 
			extends ValueObserver<S, ManagedMap<K, V>> 
			implements PropertyChangeListener
	{
		public ManagedMapObserver(
				Property<S, ManagedMap<K, V>> inSManagedMapProperty)
		{
			super(inSManagedMapProperty);
		}

		@Override
		public void startListeningForElement(S inElement) {
			// The map is read before the property listener is added, and that same map is
			// registered in mMap.
			ManagedMap<K, V> value = getProperty().getValue(inElement);
			super.startListeningForElement(inElement);
			if (value != null) {
				value.addPropertyChangeListener(this);
				mMap.put(value, inElement);
			}
		}

		@Override
		public void stopListeningForElement(S inElement) {
			ManagedMap<K, V> value = getProperty().getValue(inElement);
			super.stopListeningForElement(inElement);
			if (value != null) {
				value.removePropertyChangeListener(this);
				mMap.remove(value);
			}
		}

		/**
		 * Acts on the old and new values carried by the event: it moves the map listener from the
		 * old map to the new one and re-maps the new map to the event's source element.
		 */
		@Override
		public void propertyStateChanged(PropertyStateEvent pse) {
			ManagedMap<K, V> oldValue = (ManagedMap<K, V>) pse.getOldValue();
			ManagedMap<K, V> newValue = (ManagedMap<K, V>) pse.getNewValue();
			if (oldValue != null) {
				oldValue.removePropertyChangeListener(this);
				mMap.remove(oldValue);
			}
			if (newValue != null) {
				newValue.addPropertyChangeListener(this);
				mMap.put(newValue, (S)pse.getSourceObject());
			}
		}

		/**
		 * Finds the owning element from the map that fired the event; it returns null for a map
		 * not registered here. If one map is shared by two elements, only the element registered
		 * last is kept.
		 */
		protected S getSourceForEvent(PropertyChangeEvent inEvent) {
			ManagedMap<K, V> value = (ManagedMap<K, V>) inEvent.getSource();
			return mMap.get(value);
		}
		
		@Override
		public abstract void propertyChange(PropertyChangeEvent evt);
		
		/**
		 * Keyed by map identity, so two maps that compare equal still resolve to their own
		 * elements.
		 */
		private Map<ManagedMap<K, V>, S> mMap =
				new IdentityHashMap<ManagedMap<K,V>, S>();

	}

}
