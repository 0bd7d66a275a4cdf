package com.cyvevia.awt.table;

import com.cyvevia.util.Misc;
import com.cyvevia.util.UserDefaults;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.swingbinding.JTableBinding;

/**
 * A utility wrapper over JTable
 */

// TODO refactoring needed to generalize it for all table 
// - even if table has no TableModel
public class XTable {

	public final static String kTableDoubleClickAction = "kTableDoubleClickAction";

	private static final String kXTableProperty = "kXTableProperty";
	private static final String kVisiblePropertyNamePattern = "column_%1$s_%2$s_visible";
	private static final String kWidthPropertyNamePattern = "column_%1$s_%2$s_width";

	public static XTable xtableForTable(JTable inTable) {
		// One XTable per JTable, cached in the table's client properties, so later calls share its
		// hidden columns and binding.
		XTable xt = (XTable) inTable.getClientProperty(kXTableProperty);
		if (xt == null) {
			xt = new XTable(inTable);
			inTable.putClientProperty(kXTableProperty, xt);
		}
		return xt;
	}

	protected XTable(JTable inTable) {
		this.mTable = inTable;
	}

	public static void installDoubleClickAction(final JTable inTable) {

		inTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a click count of exactly 2 triggers the action. The action is looked up at
				// click time, so it can be put in the action map after this listener is installed.
				if (e.getClickCount() == 2) {
					Action action = inTable.getActionMap().get(
							kTableDoubleClickAction);
					if (action != null) {
						action.actionPerformed(new ActionEvent(inTable,
								ActionEvent.ACTION_PERFORMED,
								kTableDoubleClickAction));
					}

				}
			}

		});

	}

	public JTable getTable() {
		return mTable;
	}

	/**
	 * Hidden columns are removed from the column model and kept only here. All columns are the
	 * visible ones plus these.
	 */
	private Set<TableColumn> mHiddenColumns = new HashSet<TableColumn>();

	/**
	 * For example, table "files" and column id "size" give "column_files_size_visible".
	 */
	public static String createVisiblePropertyID(String inTableName,
			Object inColumnID) {
		return String.format(kVisiblePropertyNamePattern, inTableName,
				inColumnID);
	}

	public static String createWidthPropertyID(String inTableName,
			Object inColumnID) {
		return String.format(kWidthPropertyNamePattern, inTableName,
				inColumnID);
	}

	public static TableColumn createTableColumn(int inWidth, int inMinWidth,
			int inMaxWidth, Object inIndentifier, TableCellRenderer inRenderer,
			String inName) {

		TableColumn tc = new TableColumn();
		// The width is set before the limits. setMinWidth and setMaxWidth then pull it back into
		// range.
		tc.setWidth(inWidth);
		tc.setMinWidth(inMinWidth);
		tc.setMaxWidth(inMaxWidth);
		tc.setPreferredWidth(inWidth);

		if (inIndentifier != null) {
			tc.setIdentifier(inIndentifier);
		}

		if (inRenderer != null) {
			tc.setCellRenderer(inRenderer);
		}

		if (inName != null) {
			tc.setHeaderValue(inName);
		}

		return tc;
	}

	/**
	 * Only the "1.5" prefix of java.version is checked.
	 */
	private static boolean IS_JAVA_15 = System.getProperty("java.version")
			.startsWith("1.5");

	/**
	 * A version of JTable.convertRowIndexToModel(int) that also works on Java
	 * 1.5. This method returns a converted index when the provided table uses
	 * a TableSorter model; otherwise, on newer Java versions it calls the
	 * table's own conversion method, and on Java 1.5 it returns the provided
	 * index.
	 * 
	 * @param table
	 *            table containing the specified index
	 * @param index
	 *            index in view coordinates to be converted
	 * @return index in model coordinates
	 */
	public static int viewToModel(JTable table, int index) {
		TableModel model = table.getModel();
		if (model instanceof TableSorter) {
			index = ((TableSorter) model).convertRowIndexToModel(index);
		} else if (!IS_JAVA_15) {
			try {
				// The conversion method is looked up by reflection so the class still loads on
				// 1.5. On any other version a missing method is treated as impossible.
				Method m = table.getClass().getMethod(
						"convertRowIndexToModel", int.class);
				index = (Integer) m.invoke(table, index);
			} catch (NoSuchMethodException nsme) {
				throw new AssertionError(nsme);
			} catch (IllegalAccessException iae) {
				throw new AssertionError(iae);
			} catch (InvocationTargetException ite) {
				// An Error from the invoked method is rethrown as is. Any other cause is wrapped
				// unchecked.
				Throwable cause = ite.getCause();
				if (cause instanceof Error) {
					throw (Error) cause;
				} else {
					throw new RuntimeException(cause);
				}
			}
		}
		return index;
	}

	/**
	 * A version of JTable.convertRowIndexToView(int) that also works on Java
	 * 1.5. This method returns a converted index when the provided table uses
	 * a TableSorter model; otherwise, on newer Java versions it calls the
	 * table's own conversion method, and on Java 1.5 it returns the provided
	 * index.
	 * 
	 * @param table
	 *            table containing the specified index
	 * @param index
	 *            index in model coordinates to be converted
	 * @return index in view coordinates
	 */
	public static int modelToView(JTable table, int index) {
		TableModel model = table.getModel();
		if (model instanceof TableSorter) {
			index = ((TableSorter) model).convertRowIndexToView(index);
		} else if (!IS_JAVA_15) {
			try {
				Method m = table.getClass().getMethod(
						"convertRowIndexToView", int.class);
				index = (Integer) m.invoke(table, index);
			} catch (NoSuchMethodException nsme) {
				throw new AssertionError(nsme);
			} catch (IllegalAccessException iae) {
				throw new AssertionError(iae);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				if (cause instanceof Error) {
					throw (Error) cause;
				} else {
					throw new RuntimeException(cause);
				}
			}
		}
		return index;
	}

	/**
	 * This returns an array of model coordinates sorted in ascending order
	 * regardless of the view coordinate sort order.
	 */
	// TODO refactoring - introduce a single data model so table and model
	// selections are handled together
	public static int[] getSelectedIndicies(JTable table) {
		assert table != null;
		ListSelectionModel selectionModel = table.getSelectionModel();

		// The loop scans every index from min to max, so the cost follows the span, not the count.
		// A min or max of -1 means nothing is selected, and an empty array is returned.
		int min = selectionModel.getMinSelectionIndex();
		int max = selectionModel.getMaxSelectionIndex();

		if (min < 0 || max < 0)
			return new int[0];

		// exhausting a little
		ArrayList<Integer> elements = new ArrayList<Integer>(max - min + 1);

		for (int i = min; i <= max; i++) {
			if (selectionModel.isSelectedIndex(i))
				elements.add(i);
		}

		int[] sel = new int[elements.size()];
		for (int i = 0; i < sel.length; i++) {
			sel[i] = XTable.viewToModel(table, elements.get(i));
		}

		// Sorted after conversion, so a sorted view does not reorder the result. For example, view
		// rows 0 and 2 mapping to model rows 5 and 1 give [1, 5].
		Arrays.sort(sel);

		return sel;
	}

	public void tableChanged(TableModelEvent te) {
		getTable().tableChanged(te);
	}

	public TableModel getModel() {
		return getTable().getModel();
	}

	public int getRowCount() {
		return getTable().getRowCount();
	}

	public TableColumnModel getColumnModel() {
		return getTable().getColumnModel();
	}

	public ListSelectionModel getSelectionModel() {
		return getTable().getSelectionModel();
	}

	public String getName() {
		return getTable().getName();
	}

	public Rectangle getVisibleRect() {
		return getTable().getVisibleRect();
	}

	public int rowAtPoint(Point inPoint) {
		return getTable().rowAtPoint(inPoint);
	}

	public Rectangle getCellRect(int x, int y, boolean b) {
		return getTable().getCellRect(x, y, b);
	}

	public void scrollRectToVisible(Rectangle r) {
		getTable().scrollRectToVisible(r);
	}

	public int getViewRowForModelRow(int inModelRow) {
		return modelToView(getTable(), inModelRow);
	}

	public int getModelRowForViewRow(int inViewRow) {
		return viewToModel(getTable(), inViewRow);
	}

	private JTableBinding mTableBinding;
	private JTable mTable;

	public JTableBinding getTableBinding() {
		return mTableBinding;
	}

	public void setTableBinding(JTableBinding inTableBinding) {
		mTableBinding = inTableBinding;
	}

	public void tableDataUpdated() {
		// updated field data - maybe this guy is a TableSorter
		// send update notifications again
		TableModel tableModel = getModel();
		if (tableModel instanceof TableSorter) {
			((TableSorter) tableModel).forceFireTableDataChanged();
		} else {
			// For other models the full-data event goes straight to the table, not through the
			// model's listeners.
			tableChanged(new TableModelEvent(tableModel));
		}
	}

	public TableColumn getLastColumn() {
		// With no visible columns the index is -1.
		return getColumnModel().getColumn(
				getColumnModel().getColumnCount() - 1);
	}

	private Collection<TableColumn> getHiddenColumns() {
		return mHiddenColumns;
	}

	private Collection<TableColumn> getVisibleColumns() {
		// A fresh list is built on each call, so getAllColumns can add to it without touching the
		// column model.
		Collection<TableColumn> columns = new ArrayList<TableColumn>();

		for (@SuppressWarnings("unchecked")
		Enumeration<TableColumn> en = getColumnModel().getColumns(); en
				.hasMoreElements();) {
			columns.add(en.nextElement());
		}
		return columns;
	}

	private Collection<TableColumn> getAllColumns() {
		Collection<TableColumn> columns = getVisibleColumns();
		columns.addAll(getHiddenColumns());
		return columns;
	}

	public boolean isColumnVisible(TableColumn inColumn) {
		return getVisibleColumns().contains(inColumn);
	}

	public void showColumn(TableColumn inColumn) {
		Collection<TableColumn> hidden = getHiddenColumns();
		if (!hidden.contains(inColumn))
			return;

		hidden.remove(inColumn);
		// The column is appended at the end of the view. Its earlier view position is not
		// restored, but its model index is unchanged.
		getColumnModel().addColumn(inColumn);

		mColumnVisibilityProperty.columnVisibilityChaged(inColumn, true);
	}

	public void hideColumn(TableColumn inColumn) {
		Collection<TableColumn> hidden = getHiddenColumns();
		if (hidden.contains(inColumn))
			return;

		hidden.add(inColumn);
		getColumnModel().removeColumn(inColumn);

		mColumnVisibilityProperty.columnVisibilityChaged(inColumn, false);
	}

	/**
	 * The choice is stored only when visibility actually changes and the column has an identifier.
	 * Calling showColumn or hideColumn directly stores nothing.
	 */
	public void setColumnVisible(TableColumn inColumn, boolean inVisible) {
		boolean oldValue = isColumnVisible(inColumn);
		if (oldValue != inVisible) {
			if (inVisible) {
				showColumn(inColumn);
			} else {
				hideColumn(inColumn);
			}

			Object id = inColumn.getIdentifier();
			if (id != null) {
				UserDefaults.sharedInstance().putBoolean(
						createVisiblePropertyID(getName(), id), inVisible);
			}
		}
	}

	/**
	 * Add the specified column at the specified place binding it to the
	 * specifed property. If the Property is omitted or there is no table
	 * binding, no binding is added. If index is negative or past the end, the
	 * column is added at the end.
	 * 
	 * A note about binding and sorting: Because TableSorter counts on having a
	 * TableModelDelegate model to decide how to sort the field, the method
	 * binds to the wrapped model at the time. If the table is not a sorted one
	 * - the method blindly assumes that it is bound to something that actually
	 * cares about the data - such as JTableBinding. One way around this is
	 * having TableSorter count for a TableDataSource and pass it messages when
	 * it would have passed them to the TableModelDelegate.
	 */
	public void addColumn(int inIndex, TableColumn inColumn,
			Property inProperty, Class inObjectClass, boolean inEditable) {

		Collection<TableColumn> allColumns = getAllColumns();

		// Out-of-range indexes append. For example, with 3 columns in all, an index of 7 or -1
		// becomes 3.
		if (inIndex < 0 || inIndex > allColumns.size()) {
			inIndex = allColumns.size();
		}

		// set the model index of the column we're creating
		inColumn.setModelIndex(inIndex);

		// now increment the position of all columns to the right
		for (TableColumn tc : allColumns) {
			// The new column is not yet in allColumns, so only older columns with a model index
			// at or above it shift one place right.
			if (tc.getModelIndex() >= inIndex)
				tc.setModelIndex(tc.getModelIndex() + 1);
		}

		getColumnModel().addColumn(inColumn);

		// add binding if necessary
		if (inProperty != null && (mTableBinding != null)) {

			// Adding a binding is tricky: JTable'll not build itself to
			// reflect the changes in model unless the model changes in
			// terms of being no longer the TableSorter
			// That in turn requires good old breaking of bindings...
			boolean wasBound = mTableBinding.isBound();

			TableSorter tableSorter = null;

			if (wasBound) {
				// remember the TableSorter in front of the delegate
				// and set and then add it back to the table's model
				TableModel tableModel = getModel();
				if (tableModel instanceof TableSorter) {
					tableSorter = (TableSorter) tableModel;
				}
				// Column bindings are only changed while unbound. The sorter was captured first
				// because unbinding and rebinding replace the table's model.
				mTableBinding.unbind();
			}

			// The binding goes in at the column's model index, so binding order must stay in step
			// with model indexes.
			JTableBinding.ColumnBinding cb = mTableBinding.addColumnBinding(
					inIndex, inProperty);
			cb.setColumnClass(inObjectClass);
			cb.setEditable(inEditable);

			if (wasBound) {
				// add binding back and forth and back again...
				mTableBinding.bind();
				if (tableSorter != null) {
					tableSorter.setTableModel(getModel());
					getTable().setModel(tableSorter);
				}
			}
		}
	}

	/**
	 * Add the specified column at the specified place not binding it to
	 * anything.
	 */
	public void addColumn(int inIndex, TableColumn inColumn) {
		addColumn(inIndex, inColumn, null, null, false);
	}

	/**
	 * Add at the end, see note above on binding.
	 */
	public void addColumn(TableColumn inColumn) {
		addColumn(-1, inColumn);
	}

	public void removeColumn(TableColumn inColumn) {
		Collection<TableColumn> allColumns = getAllColumns();

		int index = inColumn.getModelIndex();
		// now decrement the position of all columns to the right
		for (TableColumn tc : allColumns) {
			// Columns to the right close the gap. For example, removing index 1 from 0,1,2,3
			// leaves 0,1,2.
			if (tc.getModelIndex() > index)
				tc.setModelIndex(tc.getModelIndex() - 1);
		}

		getColumnModel().removeColumn(inColumn);
		getHiddenColumns().remove(inColumn);

		if (mTableBinding != null) {
			boolean wasBound = mTableBinding.isBound();
			TableSorter tableSorter = null;
			if (wasBound) {
				TableModel tableModel = getModel();
				if (tableModel instanceof TableSorter) {
					tableSorter = (TableSorter) tableModel;
				}
				mTableBinding.unbind();
			}

			// it will complain unless there is a binding at that index
			mTableBinding.removeColumnBinding(index);

			if (wasBound) {
				mTableBinding.bind();
				if (tableSorter != null) {
					tableSorter.setTableModel(getModel());
					getTable().setModel(tableSorter);
				}
			}
		}
	}

	public TableColumn findColumnWithID(Object inColumnID) {
		for (TableColumn tc : getAllColumns()) {
			if (Misc.equals(inColumnID, tc.getIdentifier())) {
				return tc;
			}
		}
		return null;
	}

	public TableColumn findColumnWithIndex(int inColumnIndex) {
		for (TableColumn tc : getAllColumns()) {
			if (inColumnIndex == tc.getModelIndex()) {
				return tc;
			}
		}
		return null;
	}

	// bool boolean wrapper property for column
	// TODO generalize this

	private class ColumnVisibilityProperty extends
			PropertyHelper<TableColumn, Boolean> {

		@Override
		public Boolean getValue(TableColumn source) {
			return isColumnVisible(source);
		}

		@Override
		public Class<? extends Boolean> getWriteType(TableColumn source) {
			return Boolean.class;
		}

		@Override
		public boolean isReadable(TableColumn source) {
			return true;
		}

		@Override
		public boolean isWriteable(TableColumn source) {
			return true;
		}

		@Override
		public void setValue(TableColumn source, Boolean value) {
			setColumnVisible(source, value);
		}

		public void columnVisibilityChaged(TableColumn inColumn,
				boolean inNewValue) {
			// The old value is taken as the negation of the new one, because showColumn and
			// hideColumn fire this only after an actual change. The flags mark the value as
			// changed and the property as readable throughout.
			firePropertyStateChange(new PropertyStateEvent(this, inColumn,
					true, !inNewValue, inNewValue, false,
					true));
		}
	}

	private ColumnVisibilityProperty mColumnVisibilityProperty = new ColumnVisibilityProperty();

	public ColumnVisibilityProperty getColumnVisibilityProperty() {
		return mColumnVisibilityProperty;
	}

	public void bindColumnVisibilityToUserDefaults() {
		UserDefaults def = UserDefaults.sharedInstance();

		BindingGroup bg = new BindingGroup();

		for (TableColumn tc : getAllColumns()) {
			Object id = tc.getIdentifier();
			if (id != null) {
				String pn = createVisiblePropertyID(getName(), id);

				// The current state is registered as the fallback first. A column with nothing
				// stored then keeps its present visibility when the READ_WRITE binding copies from
				// the defaults on bind.
				def.getDefaultValues().putBoolean(pn, isColumnVisible(tc));
				bg.addBinding(Bindings.createAutoBinding(
						AutoBinding.UpdateStrategy.READ_WRITE, def, UserDefaults
								.createProperty(pn), tc,
						mColumnVisibilityProperty));
			}
		}

		bg.bind();
	}

	public void bindColumnWidthToUserDefaults() {
		UserDefaults def = UserDefaults.sharedInstance();

		BindingGroup bg = new BindingGroup();

		for (TableColumn tc : getAllColumns()) {
			Object id = tc.getIdentifier();
			if (id != null) {
				String pn = createWidthPropertyID(getName(), id);

				// Same fallback as for visibility, using the current preferred width.
				def.getDefaultValues().putInt(pn, tc.getPreferredWidth());
				bg.addBinding(Bindings.createAutoBinding(
						AutoBinding.UpdateStrategy.READ_WRITE, def, UserDefaults
								.createProperty(pn), tc, BeanProperty
								.create("preferredWidth")));
			}
		}

		bg.bind();
	}

	// TODO migrate to a better concept of selected table indexes
	public void setTableSelection(int[] inSelectedRowIndexes) {
		ListSelectionModel lsm = getSelectionModel();

		// set the value adjusting to guard against fuckups due to event
		// listeners
		lsm.setValueIsAdjusting(true);

		// Listeners are detached while the selection is rebuilt, so none sees the cleared or
		// partial state. Only DefaultListSelectionModel exposes its listeners; other models rely
		// on the adjusting flag alone.
		ListSelectionListener[] lls = null;
		if (lsm instanceof DefaultListSelectionModel) {
			// actively guard against fuckups due to event listeners
			lls = ((DefaultListSelectionModel) lsm).getListSelectionListeners();
			for (ListSelectionListener l : lls) {
				lsm.removeListSelectionListener(l);
			}
		}

		lsm.clearSelection();

		if (inSelectedRowIndexes.length > 0) {
			// The entries are handed to the selection model unconverted. An empty array leaves the
			// selection cleared.
			lsm.setSelectionInterval(inSelectedRowIndexes[0],
					inSelectedRowIndexes[0]);

			for (int i = 1; i < inSelectedRowIndexes.length; i++) {
				lsm.addSelectionInterval(inSelectedRowIndexes[i],
						inSelectedRowIndexes[i]);
			}
		}

		// restore the listeners
		if (lls != null) {
			for (ListSelectionListener l : lls) {
				lsm.addListSelectionListener(l);
			}
		}

		// release lock on event firing
		lsm.setValueIsAdjusting(false);

	}

	public void scrollRowToVisible(int inRow) {
		Rectangle r = getVisibleRect();
		// rowAtPoint gives -1 below the last row. In that case the bottom is taken as the last
		// row. An empty table, with top -1, never scrolls.
		int topRow = rowAtPoint(new Point(r.x, r.y));
		int bottomRow = rowAtPoint(new Point(r.x, r.y + r.height));

		if (bottomRow < 0 && topRow >= 0)
			bottomRow = getRowCount() - 1;

		if (topRow >= 0 && (inRow < topRow || inRow > bottomRow)) {
			// TODO use selected rectangle and visible rectangle to determine
			// whether to scroll up or down in order to show as much as possible
			r.setLocation(getCellRect(inRow, 0, true).getLocation());
			scrollRectToVisible(r);
		}
	}
}
