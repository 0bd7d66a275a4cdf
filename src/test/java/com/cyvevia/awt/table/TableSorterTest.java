/*
 * Drives a TableSorter through clicks on a real JTable header, then checks sorted values and the
 * row mapping between view and model both ways.
 */
package com.cyvevia.awt.table;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class TableSorterTest
{
	/**
	 * Dispatches one click at the given x and 5 pixels down on the table's own header.
	 */
	private static void clickHeader(JTable inTable, int inX)
	{
		JTableHeader header = inTable.getTableHeader();
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, inX, 5, 1, false));
	}

	@Test
	public void headerClicksSortAColumnAndRowsMapBothWays()
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b", 2 }, { "c", 1 }, { "a", 3 } },
			new Object[] { "name", "rank" });
		JTable table = new JTable(model);
		TableSorter.addSorterToTable(table);
		TableSorter sorter = (TableSorter) table.getModel();
		// The first column's width plus 5 lands inside the second column.
		int secondColumnX = table.getColumnModel().getColumn(0).getWidth() + 5;

		// Model rows are b, c, a, so sorting by name puts model row 2 first, and model row 1 last.
		clickHeader(table, 5);
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals(2, sorter.convertRowIndexToModel(0));
		assertEquals(2, sorter.convertRowIndexToView(1));
		assertEquals(0, XTable.viewToModel(table, 1));

		// After two clicks the ranks run 3, 2, 1, so a leads and c ends.
		clickHeader(table, secondColumnX);
		clickHeader(table, secondColumnX);
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals("c", sorter.getValueAt(2, 0));

		// Raising c's rank to 9 re-sorts at once, so c leads without a click.
		model.setValueAt(9, 1, 1);
		assertEquals("c", sorter.getValueAt(0, 0));

		// A third click leaves model order, so b leads and model row 1 sits at view 1.
		clickHeader(table, secondColumnX);
		assertEquals("b", sorter.getValueAt(0, 0));
		assertEquals(1, sorter.convertRowIndexToView(1));
	}
}
