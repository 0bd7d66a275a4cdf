/*
 * Keeps a list as content, tracks a selection of its elements, and offers add, insert and remove
 * operations plus per-property views of the selection for Beans Binding. setContent wraps the list
 * into an observable one, moves the count listener onto it and clears the selection.
 * setSelectedObjects tells every SelectionProperty from getProperty to switch its element
 * listeners and recompute its cached value. The actions made here have their enabled state bound
 * to the allowing flags, which depend on content and selection. The JTable variants and the
 * transfer handler change the table's selection rather than calling setSelectedObjects.
 */
package com.cyvevia.af;

import com.cyvevia.af.bb.SelectionValue;
import com.cyvevia.af.model.DependentProperties;
import com.cyvevia.awt.table.ListTransferHandler;
import com.cyvevia.awt.table.XTable;
import com.cyvevia.util.Misc;
import com.cyvevia.util.model.AbstractObservableList;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ObjectProperty;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.PropertyStateListener;
import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

@Entity
public class ListController<C> extends ObjectController<List<C>> {

	public static final String kPropertySelectedObjects = "selectedObjects";

	public static final String kPropertySelectedObjectsCount = "selectedObjectsCount";

	public static final String kPropertyObjectsCount = "objectsCount";

	public static final String kPropertyAllowingAddition = "allowingAddition";

	public static final String kPropertyAllowingInsertion = "allowingInsertion";

	public static final String kPropertyAllowingRemoval = "allowingRemoval";

	private List<C> mSelectedObjects = null;

	/**
	 * Keyed by property name, where a null key stands for the element itself; every entry is
	 * notified on each selection change.
	 */
	private Map<String, SelectionProperty<?>> mProperties = null;

	/**
	 * Created once and reused, so the same instance that was added can later be removed from the
	 * old content list.
	 */
	private ObservableListListener mContentListener = null;

	private boolean mAllowingAddition = true;

	private boolean mAllowingInsertion = true;

	private boolean mAllowingRemoval = true;

	public ListController() {
		super();
	}

	public ListController(List<C> inObject) {
		super(inObject);
	}

	public ObservableListListener getContentListener() {
		if (mContentListener == null) {
			mContentListener = new ObservableListListener() {

				@SuppressWarnings("unchecked")
				public void listElementsAdded(ObservableList list, int index,
						int length) {
					// The list already holds the new elements when this runs, so the old count is
					// rebuilt: adding 2 to reach 5 reports 3 to 5.
					firePropertyChange(kPropertyObjectsCount, getObjectsCount()
							- length, getObjectsCount());
				}

				@SuppressWarnings("unchecked")
				public void listElementsRemoved(ObservableList list, int index,
						List oldElements) {
					// The elements are already gone, so the old count is rebuilt: removing 2 to
					// reach 3 reports 5 to 3.
					firePropertyChange(kPropertyObjectsCount, getObjectsCount()
							+ oldElements.size(), getObjectsCount());
				}

				// Replacing an element or changing one of its properties leaves the count as it
				// is, so these fire nothing.
				@SuppressWarnings("unchecked")
				public void listElementReplaced(ObservableList list,
						int index, Object oldElement) {
				}

				@SuppressWarnings("unchecked")
				public void listElementPropertyChanged(ObservableList list,
						int index) {
				}
			};
		}
		return mContentListener;
	}

	public Map<String, SelectionProperty<?>> getProperties() {
		if (mProperties == null) {
			mProperties = new HashMap<String, SelectionProperty<?>>();
		}
		return mProperties;
	}

	/**
	 * The cast only holds for content set through setContent, which wraps every non-null list that
	 * is not an AbstractObservableList.
	 */
	@SuppressWarnings("unchecked")
	private AbstractObservableList<C> contentAsAbstractObservableList() {
		return (AbstractObservableList<C>) getContent();
	}

	@SuppressWarnings("unchecked")
	private ObservableList<C> contentAsObservableList() {
		return (ObservableList<C>) getContent();
	}

	@Basic
	@DependentProperties(value = { kPropertyObjectsCount,
			kPropertySelectedObjects })
	public List<C> getContent() {
		return super.getContent();
	}

	@SuppressWarnings("unchecked")
	public void setContent(List<C> inObject) {
		if (mObject != inObject) {
			willChangeValueForProperty(kPropertyContent);

			// A list that is not both an ObservableList and an AbstractObservableList is replaced
			// by the result of createObservableList before it is stored.
			if (inObject != null && (!(inObject instanceof ObservableList)
					|| !(inObject instanceof AbstractObservableList<?>))) {
				inObject = createObservableList(inObject, kPropertyContent);
			}

			// The listener is detached before mObject is replaced, because contentAsObservableList
			// reads mObject.
			if (contentAsObservableList() != null) {
				contentAsObservableList().removeObservableListListener(
						getContentListener());
			}

			mObject = inObject;

			if (contentAsObservableList() != null) {
				contentAsObservableList().addObservableListListener(
						getContentListener());
			}

			// The selection is reset through setSelectedObjects, so the selection properties let
			// go of the old elements.
			setSelectedObjects(Collections.<C> emptyList());

			didChangeValueForProperty(kPropertyContent);
		}
	}

	@Basic
	public int getObjectsCount() {
		return getContent() == null ? 0 : getContent().size();
	}

	@Basic
	public int getSelectedObjectsCount() {
		return getSelectedObjects() == null ? 0 : getSelectedObjects().size();
	}

	@Basic
	@DependentProperties(value = { kPropertySelectedObjectsCount,
			kPropertyAllowingAddition, kPropertyAllowingRemoval,
			kPropertyAllowingInsertion })
	public List<C> getSelectedObjects() {
		// Never returns null: a null field, including one stored by setSelectedObjects(null), is
		// replaced by the immutable empty list.
		if (mSelectedObjects == null) {
			mSelectedObjects = Collections.emptyList();
		}
		return mSelectedObjects;
	}

	/**
	 * Compares by identity, so an equal but different list still notifies. The list is stored
	 * without a copy. The old list is passed on so each property can detach its listeners from the
	 * previous elements.
	 */
	public void setSelectedObjects(List<C> inSelectedObjects) {
		if (mSelectedObjects != inSelectedObjects) {
			willChangeValueForProperty(kPropertySelectedObjects);

			List<C> oldObjects = mSelectedObjects;
			mSelectedObjects = inSelectedObjects;

			for (SelectionProperty<?> p : getProperties().values()) {
				p.selectedObjectChanged(oldObjects, mSelectedObjects);
			}

			didChangeValueForProperty(kPropertySelectedObjects);
		}
	}

	/**
	 * Addition and insertion need content to exist; removal needs at least one selected element.
	 */
	@Basic
	public boolean isAllowingAddition() {
		return (getContent() != null) && mAllowingAddition;
	}

	@Basic
	public boolean isAllowingInsertion() {
		return (getContent() != null) && mAllowingInsertion;
	}

	@Basic
	public boolean isAllowingRemoval() {
		return getSelectedObjectsCount() > 0 && mAllowingRemoval;
	}

	/**
	 * The early return guarantees the value changed, so !inValue is the correct old value. The
	 * event carries the raw flag, not the getter, which also checks the content.
	 */
	public void setAllowingAddition(boolean inValue) {
		if (mAllowingAddition == inValue) {
			return;
		}
		mAllowingAddition = inValue;
		firePropertyChange(kPropertyAllowingAddition, !inValue, inValue);
	}

	public void setAllowingInsertion(boolean inValue) {
		if (mAllowingInsertion == inValue) {
			return;
		}
		mAllowingInsertion = inValue;
		firePropertyChange(kPropertyAllowingInsertion, !inValue, inValue);
	}

	public void setAllowingRemoval(boolean inValue) {
		if (mAllowingRemoval == inValue) {
			return;
		}
		mAllowingRemoval = inValue;
		firePropertyChange(kPropertyAllowingRemoval, !inValue, inValue);
	}

	/**
	 * Creates a READ_WRITE auto binding between the named controller property and the action's
	 * enabled property, so the action follows the flag.
	 */
	private Action bindAction(Action inAction, String inProperty) {
		Bindings
				.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, this,
						BeanProperty.create(inProperty), inAction,
						BeanProperty.create("enabled")).bind();
		return inAction;
	}

	public Action makeAddAction() {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				add();
			}

		}, kPropertyAllowingAddition);
	}

	public Action makeInsertAction() {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				insert();
			}

		}, kPropertyAllowingInsertion);
	}

	public Action makeRemoveAction() {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				remove();
			}

		}, kPropertyAllowingRemoval);
	}

	public Action makeAddAction(final JTable inTable) {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				add(inTable);
			}

		}, kPropertyAllowingAddition);
	}

	public Action makeInsertAction(final JTable inTable) {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				insert(inTable);
			}

		}, kPropertyAllowingInsertion);
	}

	public Action makeRemoveAction(final JTable inTable) {
		return bindAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				remove(inTable);
			}

		}, kPropertyAllowingRemoval);
	}

	/**
	 * Returns null, so add and insert put null elements into the list unless a subclass returns a
	 * real object.
	 */
	public C newObject() throws InstantiationException {
		return null;
	}

	/**
	 * An InstantiationException from newObject is swallowed, and the list and selection stay
	 * unchanged.
	 */
	public void add() {
		if (!isAllowingAddition()) {
			return;
		}
		try {
			C object = newObject();
			getContent().add(object);
			setSelectedObjects(Collections.singletonList(object));
		} catch (InstantiationException ex) {
		}
	}

	/**
	 * Inserts after the first element of the selection list. Content [a, b, c] with selection [b]
	 * gives index 2 and [a, b, x, c]. With no selection, or a first selected element not in the
	 * content, the new object is appended.
	 */
	public void insert() {
		if (!isAllowingInsertion()) {
			return;
		}
		try {
			C object = newObject();
			List<C> sel = getSelectedObjects();
			int index = getContent().size();
			if (sel.size() > 0) {
				int i = getContent().indexOf(sel.get(0));
				if (i >= 0) {
					index = i + 1;
				}
			}
			getContent().add(index, object);
			setSelectedObjects(Collections.singletonList(object));
		} catch (InstantiationException ex) {
		}
	}

	/**
	 * The selection is cleared before the removal so the selection properties detach from the
	 * elements about to go. The saved list still drives removeAll, which removes every equal
	 * occurrence.
	 */
	public void remove() {
		if (!isAllowingRemoval()) {
			return;
		}
		List<C> selection = getSelectedObjects();
		setSelectedObjects(Collections.<C> emptyList());
		getContent().removeAll(selection);
	}

	/**
	 * The new object ends up as the last model row, which is mapped to its view row because the
	 * table's view order can differ. The table selection is set directly, not through
	 * setSelectedObjects.
	 */
	public void add(JTable inTable) {
		if (!isAllowingAddition()) {
			return;
		}
		try {
			XTable table = XTable.xtableForTable(inTable);
			C object = newObject();
			getContent().add(object);

			int selIndex = table.getViewRowForModelRow(getContent().size() - 1);
			table.setTableSelection(new int[] { selIndex });
			table.scrollRowToVisible(selIndex);
		} catch (InstantiationException ex) {
		}
	}

	/**
	 * The highest selected view row is mapped to its model row, and the object goes right after
	 * it: view row 2 as model row 4 inserts at 5. With no selection the object is appended. The
	 * model index is then mapped back to a view row to select it.
	 */
	public void insert(JTable inTable) {
		if (!isAllowingInsertion()) {
			return;
		}
		try {
			C object = newObject();

			XTable table = XTable.xtableForTable(inTable);
			int selIndex = table.getSelectionModel().getMaxSelectionIndex();
			if (selIndex < 0) {
				selIndex = getContent().size();
			} else {
				selIndex = table.getModelRowForViewRow(selIndex) + 1;
			}
			getContent().add(selIndex, object);

			selIndex = table.getViewRowForModelRow(selIndex);
			table.setTableSelection(new int[] { selIndex });
			table.scrollRowToVisible(selIndex);
		} catch (InstantiationException ex) {
		}
	}

	/**
	 * Remembers the highest selected view row, clears the table selection, then removes the
	 * controller's selected objects.
	 */
	public void remove(JTable inTable) {
		if (!isAllowingRemoval()) {
			return;
		}
		List<C> selection = getSelectedObjects();

		XTable table = XTable.xtableForTable(inTable);
		int selIndex = table.getSelectionModel().getMaxSelectionIndex();
		table.setTableSelection(new int[0]);
		getContent().removeAll(selection);

		// Keeps the same row position, clamped to the new last row: 4 rows left with a remembered
		// row 5 selects row 3. An empty table gives -1 and nothing is selected.
		if (selIndex >= inTable.getRowCount()) {
			selIndex = inTable.getRowCount() - 1;
		}
		if (selIndex < 0) {
			return;
		}

		table.setTableSelection(new int[] { selIndex });
		table.scrollRowToVisible(selIndex);
	}

	public ListTransferHandler getTransferHandler() {
		return new ListControllerTransferHandler();
	}

	public ListTransferHandler getTransferHandler(Class inElementClass) {
		return new ListControllerTransferHandler(inElementClass);
	}

	public ListTransferHandler getTransferHandler(DataFlavor inFlavor) {
		return new ListControllerTransferHandler(inFlavor);
	}

	public class ListControllerTransferHandler extends ListTransferHandler {

		public ListControllerTransferHandler() {
		}

		public ListControllerTransferHandler(Class inListElementClass) {
			super(inListElementClass);
		}

		public ListControllerTransferHandler(DataFlavor inDataFlavor) {
			super(inDataFlavor);
		}

		/**
		 * Inserts at the drop index in the content. A collection that is not a List is copied into
		 * one so selectObjects can index it.
		 */
		@SuppressWarnings("unchecked")
		protected void addObjects(JComponent c, int inIndex,
				Collection inObjects) {
			getContent().addAll(inIndex, inObjects);
			selectObjects(c, inObjects instanceof List ? (List) inObjects
					: new ArrayList<C>(inObjects));
		}

		protected int[] getSelectedIndices(JComponent c) {
			if (c instanceof JTable) {
				return XTable.getSelectedIndicies((JTable) c);
			}
			return new int[0];
		}

		/**
		 * Ignores the component and returns the controller's own selection.
		 */
		@SuppressWarnings("unchecked")
		protected Collection getSelectedObjects(JComponent c) {
			return ListController.this.getSelectedObjects();
		}

		@SuppressWarnings("unchecked")
		protected void removeObjects(JComponent c, Collection inObjects) {
			getContent().removeAll(inObjects);
			selectObjects(c, Collections.<C> emptyList());
		}

		/**
		 * Needs non-null content that is an AbstractObservableList, which moveAll is called on.
		 */
		@SuppressWarnings("unchecked")
		protected void moveObjects(JComponent c, Collection inObjects,
				int inDstIndex) {
			ListController.this.contentAsAbstractObservableList().moveAll(
					inObjects, inDstIndex);
			selectObjects(c, inObjects instanceof List ? (List) inObjects
					: new ArrayList<C>(inObjects));
		}

		@SuppressWarnings("unchecked")
		private void selectObjects(JComponent c, List inObjects) {
			// The map gives each object its position in inObjects, and the scan puts its content
			// index there: [b, d] in [a, b, c, d] gives [1, 3]. Objects not found in the content
			// keep index 0. A table gets each index as its view row.
			Map<Object, Integer> map = Misc.identityIndexMap(inObjects);
			int[] indexes = new int[inObjects.size()];
			int i = 0;
			for (Object o : ListController.this.getContent()) {
				Integer idx = map.get(o);
				if (idx != null) {
					indexes[idx.intValue()] = i;
				}
				i++;
			}
			// Only a JTable gets a selection; for any other component the computed indexes are
			// dropped.
			if (c instanceof JTable) {
				for (int k = 0; k < indexes.length; k++) {
					indexes[k] = XTable.modelToView((JTable) c, indexes[k]);
				}
				XTable.xtableForTable((JTable) c).setTableSelection(indexes);
			}
		}

	}

	/**
	 * A bindable property of the controller whose value sums up one element property across all
	 * selected elements as a SelectionValue. It caches that value and the write type, and
	 * recomputes them on a selection change, on a change in a selected element, and after its own
	 * writes.
	 */
	private class SelectionProperty<V> extends
			PropertyHelper<ListController<C>, SelectionValue> implements
			PropertyStateListener,
			com.cyvevia.af.bb.SelectionValue.SelectionValueProperty<V> {

		private Property<C, V> mProperty;

		private SelectionValue<V> mCachedValue;

		private Class<? extends V> mCachedWriteType;

		/**
		 * Set while setValue writes to the elements, so the change events caused by those writes
		 * do not each recompute the cache; one recompute follows the loop.
		 */
		private boolean mIgnoreUpdate;

		private SelectionProperty(String inPropertyName) {
			this(BeanProperty.<C, V> create(inPropertyName));
		}

		/**
		 * updateCache(false) fills the cache without firing, since nothing can be listening yet.
		 */
		private SelectionProperty(Property<C, V> inProperty) {
			super(true);
			mProperty = inProperty;
			updateCache(false);
		}

		/**
		 * The binding always writes a SelectionValue, while getValueType reports the element
		 * property's own write type.
		 */
		@SuppressWarnings("unchecked")
		public Class<? extends SelectionValue> getWriteType(
				ListController<C> source) {
			return SelectionValue.class;
		}

		public Class<? extends V> getValueType() {
			return mCachedWriteType;
		}

		public boolean isReadable(ListController<C> source) {
			return mCachedValue != null;
		}

		public boolean isWriteable(ListController<C> source) {
			return mCachedWriteType != null;
		}

		/**
		 * Only a single value is written, and it goes to every selected element. The previous
		 * ignore flag is restored in finally, so a nested call keeps the outer state even if a
		 * write throws.
		 */
		@SuppressWarnings("unchecked")
		public void setValue(ListController<C> source, SelectionValue value) {
			if (value == null || !value.hasSingleValue()) {
				return;
			}
			List<C> elements = getSelectedObjects();
			if (elements == null || elements.size() == 0) {
				return;
			}
			boolean wasIgnoringUpdates = mIgnoreUpdate;
			mIgnoreUpdate = true;
			try {
				for (C element : elements) {
					mProperty.setValue(element, (V) value.getValue());
				}
			} finally {
				mIgnoreUpdate = wasIgnoringUpdates;
			}

			updateCache(true);
		}

		public SelectionValue<V> getValue(ListController<C> source) {
			return mCachedValue;
		}

		/**
		 * Readability and writability are ANDed over the selected elements. The first element
		 * supplies the value and the write type, and each later readable element is compared with
		 * Misc.equals. The scan stops once an element is neither readable nor writable.
		 */
		private void updateCache(boolean inNotify) {
			if (mIgnoreUpdate) {
				return;
			}

			int i;
			boolean readable, writable, sameValues;
			Class<? extends V> writeType = null;
			SelectionValue<V> value;

			List<C> elements = getSelectedObjects();

			if (elements == null || elements.size() == 0) {
				value = SelectionValue.noSelection();
			} else {
				readable = writable = sameValues = true;
				i = 0;
				V v = null;
				for (C element : elements) {
					readable = readable && mProperty.isReadable(element);
					writable = writable && mProperty.isWriteable(element);

					if (i++ == 0) {
						if (readable) {
							v = mProperty.getValue(element);
						}
						if (writable) {
							writeType = mProperty.getWriteType(element);
						}
					} else {
						if (readable) {
							sameValues = sameValues
									&& Misc.equals(v, mProperty
											.getValue(element));
						}
					}

					if (!readable && !writable) {
						break;
					}
				}

				// Any unreadable element gives noSelection. Values 3 and 4 give multipleValues(),
				// values 3 and 3 give multipleValues(3), and a single element gives singleValue.
				if (!readable) {
					value = SelectionValue.noSelection();
				} else if (!sameValues) {
					value = SelectionValue.multipleValues();
				} else if (i > 1) {
					value = SelectionValue.multipleValues(v);
				} else {
					value = SelectionValue.singleValue(v);
				}

				if (!writable) {
					writeType = null;
				}

			}

			Class oldWriteType = mCachedWriteType;
			SelectionValue<V> oldValue = mCachedValue;

			mCachedValue = value;
			mCachedWriteType = writeType;

			boolean valueChanged = !Misc.equals(oldValue, mCachedValue);
			// The write type is compared only by nullness, so a switch between two different
			// non-null types fires no event by itself.
			boolean writeChanged = (oldWriteType == null) != (mCachedWriteType == null);

			// inNotify is false only for the constructor's first fill.
			if (inNotify && (valueChanged || writeChanged)) {
				firePropertyStateChange(new PropertyStateEvent(this,
						ListController.this, valueChanged, oldValue,
						mCachedValue, writeChanged, mCachedWriteType != null));
			}
		}

		/**
		 * Detaches from the old elements before attaching to the new ones, then recomputes. The
		 * old list may be null, which stopListening skips.
		 */
		public void selectedObjectChanged(List<C> inOldElements, List<C> inNewElements) {
			stopListening(inOldElements);
			startListening(inNewElements);
			updateCache(true);
		}

		private void startListening(List<C> inElements) {
			if (inElements == null) {
				return;
			}
			for (C element : inElements) {
				mProperty.addPropertyStateListener(element, this);
			}
		}

		private void stopListening(List<C> inElements) {
			if (inElements == null) {
				return;
			}
			for (C element : inElements) {
				mProperty.removePropertyStateListener(element, this);
			}
		}

		public void propertyStateChanged(PropertyStateEvent pse) {
			updateCache(true);
		}

		/**
		 * Attaches to the elements selected at the moment listening starts, and detaches from the
		 * current selection when it stops.
		 */
		@Override
		protected void listeningStarted(ListController<C> source) {
			startListening(getSelectedObjects());
		}

		@Override
		protected void listeningStopped(ListController<C> source) {
			stopListening(getSelectedObjects());
		}

	}

	/**
	 * Properties are cached by name, so repeated calls return the same instance and it keeps
	 * getting selection notices. A null name builds a property over the element itself through
	 * ObjectProperty.
	 */
	public Property<ListController<C>, SelectionValue> getProperty(
			String inPropertyName) {
		SelectionProperty<?> prop = getProperties().get(inPropertyName);
		if (prop == null) {
			prop = inPropertyName == null ? new SelectionProperty<C>(
					ObjectProperty.<C> create())
					: new SelectionProperty<C>(inPropertyName);
			getProperties().put(inPropertyName, prop);
		}
		return prop;
	}
}
