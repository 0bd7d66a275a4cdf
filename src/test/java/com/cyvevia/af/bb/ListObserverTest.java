package com.cyvevia.af.bb;

import static org.junit.Assert.assertEquals;

import com.cyvevia.af.model.ModeledObject;
import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.model.AbstractObservableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;
import org.junit.Test;

public class ListObserverTest
{
	public static class Bean extends ModeledObject
	{
		private List<String> mItems = createObservableList(new ArrayList<String>(Arrays.asList("a", "b", "c")), "items");

		public List<String> getItems()
		{
			return mItems;
		}
	}

	@Test
	public void seesAddRemoveAndReplaceAtTheirIndexes()
	{
		final List<String> events = new ArrayList<String>();
		Bean bean = new Bean();
		ListObserver.createObserver(BeanProperty.<Bean, List<String>>create("items"),
			new ListObserver.IndexedValueChangeListener<Bean, String>() {
				public void valueChanged(Bean s, Property<Bean, List<String>> p, List<String> o, List<String> n)
				{
					events.add("value");
				}

				public void elementsReplaced(Bean s, Property<Bean, List<String>> p, IndexSet i, List<String> o, List<String> n)
				{
					events.add("replaced " + i + " " + o + "->" + n);
				}

				public void elementsAdded(Bean s, Property<Bean, List<String>> p, IndexSet i, List<String> n)
				{
					events.add("added " + i + " " + n);
				}

				public void elementsRemoved(Bean s, Property<Bean, List<String>> p, IndexSet i, List<String> o)
				{
					events.add("removed " + i + " " + o);
				}
			}).bind(bean);
		events.clear();

		List<String> items = bean.getItems();
		items.add(1, "x");
		items.remove(0);
		items.set(2, "y");
		((AbstractObservableList<String>) items).set(new BitIndexSet(new int[] { 0, 2 }), new Object[] { "p", "q" });

		assertEquals(Arrays.asList("added [1] [x]", "removed [0] [a]", "replaced [2] [c]->[y]",
			"replaced [0] [x]->[p]", "replaced [2] [y]->[q]"), events);
		assertEquals(Arrays.asList("p", "b", "q"), items);
	}
}
