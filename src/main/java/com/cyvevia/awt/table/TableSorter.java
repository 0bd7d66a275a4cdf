package com.cyvevia.awt.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Shows the rows of its source model sorted by the column whose header was clicked. Clicking the
 * same header again goes from ascending to descending and back to the source order. Values of the
 * same Comparable class compare as such, others by their text; nulls come first.
 */
public class TableSorter extends TableModelFilter {

	private static final int kDescending = -1;
	private static final int kNotSorted = 0;
	private static final int kAscending = 1;

	private JTableHeader mTableHeader;
	private TableCellRenderer mHeaderRenderer;
	private int mSortingColumn = -1;
	private int mSortingDirection = kNotSorted;
	// Both maps are rebuilt lazily after any change of the source or of the sorting.
	private int[] mViewToModel;
	private int[] mModelToView;

	public TableSorter(TableModel inTableModel) {
		super(inTableModel);
	}

	/**
	 * Puts a sorter between the table and its model and lets the table's header sort it.
	 */
	public static void addSorterToTable(JTable inTable) {
		TableSorter sorter = new TableSorter(inTable.getModel());
		inTable.setModel(sorter);
		sorter.setTableHeader(inTable.getTableHeader());
	}

	public void setTableHeader(JTableHeader inTableHeader) {
		willUpdateUI();
		mTableHeader = inTableHeader;
		didUpdateUI();
	}

	public void setTableModel(TableModel inTableModel) {
		setSourceTableModel(inTableModel);
		forceFireTableDataChanged();
	}

	/**
	 * Sorts again and tells the listeners that all rows changed.
	 */
	public void forceFireTableDataChanged() {
		mViewToModel = null;
		fireTableDataChanged();
	}

	/**
	 * Takes the sorter's header renderer and mouse listener off the header before a look and feel
	 * switch, so the header's own renderer gets the new look.
	 */
	public void willUpdateUI() {
		if (mTableHeader != null) {
			mTableHeader.removeMouseListener(mMouseListener);
			if (mTableHeader.getDefaultRenderer() == mArrowRenderer)
				mTableHeader.setDefaultRenderer(mHeaderRenderer);
		}
	}

	/**
	 * Puts them back on after the switch.
	 */
	public void didUpdateUI() {
		if (mTableHeader != null) {
			mTableHeader.addMouseListener(mMouseListener);
			mHeaderRenderer = mTableHeader.getDefaultRenderer();
			mTableHeader.setDefaultRenderer(mArrowRenderer);
		}
	}

	public int convertRowIndexToModel(int inViewIndex) {
		return getViewToModel()[inViewIndex];
	}

	public int convertRowIndexToView(int inModelIndex) {
		getViewToModel();
		return mModelToView[inModelIndex];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return super.getValueAt(convertRowIndexToModel(rowIndex), columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		super.setValueAt(aValue, convertRowIndexToModel(rowIndex), columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return super.isCellEditable(convertRowIndexToModel(rowIndex), columnIndex);
	}

	/**
	 * Unsorted, and for a change of the columns, the source's row indexes are the sorter's, so the
	 * event goes on as is; otherwise any row may have moved.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		mViewToModel = null;
		if (mSortingDirection == kNotSorted || e.getFirstRow() == TableModelEvent.HEADER_ROW)
			super.tableChanged(e);
		else
			fireTableDataChanged();
	}

	private void setSorting(int inColumn, int inDirection) {
		mSortingColumn = inColumn;
		mSortingDirection = inDirection;
		forceFireTableDataChanged();
		if (mTableHeader != null)
			mTableHeader.repaint();
	}

	private int[] getViewToModel() {
		if (mViewToModel == null) {
			int count = getRowCount();
			Integer[] rows = new Integer[count];
			for (int i = 0; i < count; i++)
				rows[i] = i;
			if (mSortingDirection != kNotSorted)
				Arrays.sort(rows, mRowComparator);
			mViewToModel = new int[count];
			mModelToView = new int[count];
			for (int i = 0; i < count; i++) {
				mViewToModel[i] = rows[i];
				mModelToView[rows[i]] = i;
			}
		}
		return mViewToModel;
	}

	private Comparator<Integer> mRowComparator = new Comparator<Integer>() {
		@SuppressWarnings("unchecked")
		public int compare(Integer inRow1, Integer inRow2) {
			Object o1 = getSourceTableModel().getValueAt(inRow1, mSortingColumn);
			Object o2 = getSourceTableModel().getValueAt(inRow2, mSortingColumn);
			int result;
			if (o1 == null || o2 == null)
				result = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
			else if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
				result = ((Comparable<Object>) o1).compareTo(o2);
			else
				result = o1.toString().compareTo(o2.toString());
			return result * mSortingDirection;
		}
	};

	private MouseListener mMouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			int viewColumn = mTableHeader.columnAtPoint(e.getPoint());
			if (viewColumn < 0)
				return;
			int column = mTableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
			setSorting(column, column != mSortingColumn || mSortingDirection == kNotSorted ? kAscending
				: mSortingDirection == kAscending ? kDescending : kNotSorted);
		}
	};

	/**
	 * The header's own renderer with the look and feel's sort arrow on the sorted column.
	 */
	private TableCellRenderer mArrowRenderer = new TableCellRenderer() {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = mHeaderRenderer.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
			if (c instanceof JLabel) {
				JLabel label = (JLabel) c;
				label.setHorizontalTextPosition(JLabel.LEADING);
				label.setIcon(mSortingDirection == kNotSorted
					|| table.convertColumnIndexToModel(column) != mSortingColumn ? null
					: UIManager.getIcon(mSortingDirection == kAscending ? "Table.ascendingSortIcon"
						: "Table.descendingSortIcon"));
			}
			return c;
		}
	};
}
