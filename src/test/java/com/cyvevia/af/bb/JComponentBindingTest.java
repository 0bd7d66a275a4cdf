/*
 * Tests JComponentBinding text bindings. Through a ListController's age property, the field shows
 * the selection, "No Selection" or "Multiple Selection" as the selection changes, and a typed
 * number goes to each selected Person. Bound to a single Person, the field shows its age and stays
 * editable. Person is also the sample bean of other tests, with one observable int property.
 */
package com.cyvevia.af.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevia.af.ListController;
import com.cyvevia.util.model.PropertyChangeBroadcasterAdapter;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JTextField;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.junit.Test;

public class JComponentBindingTest
{
	public static class Person extends PropertyChangeBroadcasterAdapter
	{
		private int mAge;

		public Person(int inAge)
		{
			mAge = inAge;
		}

		public int getAge()
		{
			return mAge;
		}

		public void setAge(int inAge)
		{
			int old = mAge;
			mAge = inAge;
			// This change event is what bindings and observers react to; without it bound fields
			// and observers would not see new ages.
			firePropertyChange("age", old, inAge);
		}
	}

	@Test
	public void textFieldShowsTheSelectionAndWritesTypedNumbersToEachBean()
	{
		Person ann = new Person(3), bo = new Person(5);
		ListController<Person> controller = new ListController<Person>(Arrays.asList(ann, bo));
		JTextField field = new JTextField();
		JComponentBinding.createTextBinding(AutoBinding.UpdateStrategy.READ_WRITE, controller,
			controller.getProperty("age"), field, BeanProperty.<JTextField, String>create("text")).bind();

		// Nothing is selected yet, so the field shows the placeholder text.
		assertEquals("No Selection", field.getText());
		controller.setSelectedObjects(Collections.singletonList(ann));
		assertEquals("3", field.getText());
		controller.setSelectedObjects(Arrays.asList(ann, bo));
		assertEquals("Multiple Selection", field.getText());

		// With two beans selected, the one typed value is written to both, and the field then
		// shows it instead of the multiple-selection text.
		field.setText("7");
		assertEquals(7, ann.getAge());
		assertEquals(7, bo.getAge());
		assertEquals("7", field.getText());
		// Text that does not parse as a number changes no bean, so ann keeps 7.
		field.setText("x7");
		assertEquals(7, ann.getAge());
	}

	@Test
	public void newContentClearsTheFieldOfTheOldSelection()
	{
		Person ann = new Person(3);
		ListController<Person> controller = new ListController<Person>(Arrays.asList(ann));
		JTextField field = new JTextField();
		JComponentBinding.createTextBinding(AutoBinding.UpdateStrategy.READ_WRITE, controller,
			controller.getProperty("age"), field, BeanProperty.<JTextField, String>create("text")).bind();
		controller.setSelectedObjects(Collections.singletonList(ann));
		// New content drops the old selection, so the field returns to the placeholder rather than
		// keeping ann's 3.
		controller.setContent(Arrays.asList(new Person(5)));
		assertEquals("No Selection", field.getText());
	}

	@Test
	public void aPlainValueLeavesTheFieldEditable()
	{
		JTextField field = new JTextField();
		JComponentBinding b = JComponentBinding.createTextBinding(AutoBinding.UpdateStrategy.READ_WRITE, new Person(3),
			BeanProperty.<Person, Integer>create("age"), field, BeanProperty.<JTextField, String>create("text"));
		// The source is a plain bean with no selection markers, so the field is expected to stay
		// editable.
		b.setConditionallySetsEditable(true);
		b.bind();
		assertEquals("3", field.getText());
		assertTrue(field.isEditable());
	}
}
