/*
 * Checks that after a drop into a bound JTable sorted by age, ListController's transfer handler
 * selects the dropped row where the table shows it, not at its model index.
 */
package com.cyvevia.af;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvevia.af.bb.JComponentBindingTest.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.junit.Test;

public class ListControllerTest
{
	/** A row dropped into a table sorted by age is selected where the table shows it. */
	@Test
	public void aDroppedRowIsSelectedAtItsRowInASortedTable()
	{
		// Model order of ages is 3, 1, 2.
		ListController<Person> controller =
			new ListController<Person>(new ArrayList<Person>(Arrays.asList(new Person(3), new Person(1), new Person(2))));
		JTable table = new JTable();
		table.setAutoCreateRowSorter(true);
		JTableBinding binding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ, controller,
			BeanProperty.<ListController<Person>, java.util.List<Person>>create(ListController.kPropertyContent), table);
		binding.addColumnBinding(BeanProperty.create("age")).setColumnClass(Integer.class);
		binding.bind();
		// Ascending on column 0 shows 1, 2, 3; a dropped age 4 sorts after them.
		table.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));

		// The drop is at model index 0, but sorted it shows at view row 3, so the selection must
		// be converted from model to view.
		controller.new ListControllerTransferHandler().addObjects(table, 0, Arrays.asList(new Person(4)));
		assertArrayEquals(new int[] {3}, table.getSelectedRows());
		// getValueAt takes a view row, so this confirms age 4 is displayed at row 3.
		assertEquals(4, table.getValueAt(3, 0));
	}
}
