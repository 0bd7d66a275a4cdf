/*
 * Keeps a JMenu's items in step with a list-like model. setMenuModel clears the items of any
 * previous model and copies every element in order: null or a JSeparator becomes a separator, a
 * String, JMenuItem or Action becomes an item, and any other type throws. Subclasses supply the
 * size and element lookup. The two nested subclasses move their listener from the old model to the
 * new one and turn change events into removeObjects and copyObjectsFromModel calls over the same
 * index ranges.
 */
package com.cyvevia.awt;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

public abstract class JListMenu<M> extends JMenu {
	public static final String kPropertyMenuModel = "menuModel";

	/**
	 * Only called while a model is set, because setMenuModel copies only for a non-null model.
	 */
	protected abstract int getModelSize();
	protected abstract Object getModelElementAt(int inIndex);

	private M mMenuModel = null;

	public JListMenu() {
		super();
	}

	public JListMenu(Action a) {
		super(a);
	}

	public JListMenu(String s) {
		super(s);
	}

	public JListMenu(String s, boolean b) {
		super(s, b);
	}

	// / GET / SET MENU MODEL
	public M getMenuModel() {
		return mMenuModel;
	}

	/**
	 * Items are cleared only if a model was already set. An empty model gives the range 0 to -1,
	 * so nothing is copied.
	 */
	public void setMenuModel(M inMenuModel) {
		if (getMenuModel() != null) {
			removeAll();
		}

		mMenuModel = inMenuModel;

		if (getMenuModel() != null) {
			copyObjectsFromModel(0, getModelSize() - 1);
		}
	}

	/**
	 * The range is inclusive, and each element goes in at its own model index. Inserting 2 then 3
	 * puts them at positions 2 and 3 and shifts later items down. An unknown type throws after the
	 * earlier elements of the range are already in.
	 */
	protected void copyObjectsFromModel(int inStartIndex, int inEndIndex) {
		for (int i = inStartIndex; i <= inEndIndex; i++) {
			Object o = getModelElementAt(i);
			if (o == null || (o instanceof JSeparator)) {
				insertSeparator(i);
			} else if (o instanceof String) {
				insert((String) o, i);
			} else if (o instanceof JMenuItem) {
				insert((JMenuItem) o, i);
			} else if (o instanceof Action) {
				insert((Action) o, i);
			} else {
				throw new IllegalArgumentException("unknown type from model: " + o.getClass());
			}
		}
	}

	/**
	 * The range is inclusive. A range that covers every item takes the removeAll shortcut.
	 */
	protected void removeObjects(int inStartIndex, int inEndIndex) {
		// remove from the end to the beginning so the remaining indices stay
		// valid
		if (inStartIndex <= 0 && inEndIndex >= getItemCount() - 1) {
			// the whole thing!
			removeAll();
		} else {
			for (int i = inEndIndex; i >= inStartIndex; i--) {
				remove(i);
			}
		}
	}

	public static class MenuWithListModel extends JListMenu<ListModel> {
		public MenuWithListModel() {
			super();
		}

		public MenuWithListModel(Action a) {
			super(a);
		}

		public MenuWithListModel(String s) {
			super(s, false);
		}

		public MenuWithListModel(String s, boolean b) {
			super(s, b);
		}

		/**
		 * With a valid range, the changed items are removed and the same indices are copied back
		 * in, so the item count stays the same. For indices 1 to 2, items 2 and 1 are removed,
		 * then elements 1 and 2 are inserted.
		 */
		private ListDataListener mListener = new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				if (e.getIndex0() < 0 || e.getIndex1() < 0) {
					// No range given, so the whole menu is rebuilt from the model.
					removeAll();
					copyObjectsFromModel(0, getModelSize() - 1);
					return;
				}
				removeObjects(e.getIndex0(), e.getIndex1());
				copyObjectsFromModel(e.getIndex0(), e.getIndex1());
			}

			// The event's index0 and index1 bound the new elements inclusively.
			public void intervalAdded(ListDataEvent e) {
				copyObjectsFromModel(e.getIndex0(), e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				removeObjects(e.getIndex0(), e.getIndex1());
			}
		};

		@Override
		protected Object getModelElementAt(int inIndex) {
			return getMenuModel().getElementAt(inIndex);
		}

		@Override
		protected int getModelSize() {
			return getMenuModel().getSize();
		}

		/**
		 * The listener is detached before super rebuilds the items and is attached only to the new
		 * model. Setting null clears the items and leaves no listener attached.
		 */
		@Override
		public void setMenuModel(ListModel inMenuModel) {
			if (getMenuModel() != null) {
				getMenuModel().removeListDataListener(mListener);
			}

			super.setMenuModel(inMenuModel);

			if (getMenuModel() != null) {
				getMenuModel().addListDataListener(mListener);
			}
		}
	}

	public static class MenuWithObservableList extends JListMenu<ObservableList> {
		public MenuWithObservableList() {
			super();
		}

		public MenuWithObservableList(Action a) {
			super(a);
		}

		public MenuWithObservableList(String s) {
			super(s);
		}

		public MenuWithObservableList(String s, boolean b) {
			super(s, b);
		}

		private ObservableListListener mListener = new ObservableListListener() {
			// Property changes inside an element leave the menu as it is.
			@SuppressWarnings("unchecked")
			public void listElementPropertyChanged(ObservableList list, int index) {
			}

			@SuppressWarnings("unchecked")
			public void listElementReplaced(ObservableList list, int index, Object oldElement) {
				// A replacement keeps the list length, so the one element is removed and then
				// reinserted at index.
				removeObjects(index, index);
				listElementsAdded(list, index, 1);
			}

			public void listElementsAdded(ObservableList list, int index, int length) {
				// With index 4 and length 2, elements 4 and 5 are inserted. A length of 0 copies
				// nothing.
				copyObjectsFromModel(index, index + length - 1);
			}

			@SuppressWarnings("unchecked")
			public void listElementsRemoved(ObservableList list, int index, List oldElements) {
				// The count of removed elements sets the range, so index 3 with two old elements
				// removes items 3 and 4.
				removeObjects(index, index + oldElements.size() - 1);
			}
		};

		@Override
		protected Object getModelElementAt(int inIndex) {
			return getMenuModel().get(inIndex);
		}

		@Override
		protected int getModelSize() {
			return getMenuModel().size();
		}

		/**
		 * Follows the same order as the ListModel variant: detach, rebuild, attach.
		 */
		@Override
		public void setMenuModel(ObservableList inMenuModel) {

			if (getMenuModel() != null) {
				getMenuModel().removeObservableListListener(mListener);
			}

			super.setMenuModel(inMenuModel);

			if (getMenuModel() != null) {
				getMenuModel().addObservableListListener(mListener);
			}
		}
	}
}
