/*
 * Tests ListObserver on two kinds of list property. One is a Team whose people list is replaced
 * whole, where element observers must move to the new list's Persons and stop at unbind. The other
 * is a Bean whose items list is observable, where each add, remove and replace reports its indexes
 * with the old and new elements.
 */
package com.cyvevia.af.bb;

import static org.junit.Assert.assertEquals;

import com.cyvevia.af.bb.JComponentBindingTest.Person;
import com.cyvevia.af.model.ModeledObject;
import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.model.AbstractObservableList;
import com.cyvevia.util.model.PropertyChangeBroadcasterAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;
import org.junit.Test;

public class ListObserverTest
{
	public static class Bean extends ModeledObject
	{
		/**
		 * createObservableList wraps the list so edits to it fire indexed change events under the
		 * name "items".
		 */
		private List<String> mItems = createObservableList(new ArrayList<String>(Arrays.asList("a", "b", "c")), "items");

		public List<String> getItems()
		{
			return mItems;
		}
	}

	public static class Team extends PropertyChangeBroadcasterAdapter
	{
		private List<Person> mPeople;

		public List<Person> getPeople()
		{
			return mPeople;
		}

		/**
		 * Only assigning a whole new list fires here; edits inside the list are not reported by
		 * Team.
		 */
		public void setPeople(List<Person> inPeople)
		{
			List<Person> old = mPeople;
			mPeople = inPeople;
			firePropertyChange("people", old, inPeople);
		}
	}

	@Test
	public void elementObserversFollowAWholeNewListAndStopAtUnbind()
	{
		final List<Integer> ages = new ArrayList<Integer>();
		Person ann = new Person(3), bo = new Person(5);
		Team team = new Team();
		team.setPeople(Collections.singletonList(ann));
		ListObserver<Team, Person> observer = ListObserver.<Team, Person>createObserver(
			BeanProperty.<Team, List<Person>>create("people"))
			.addValueObserver(BeanProperty.<Person, Integer>create("age"),
				new ListObserver.ValueChangeListener<Person, Integer>() {
					public void valueChanged(Person s, Property<Person, Integer> p, Integer o, Integer n)
					{
						ages.add(n);
					}
				});
		// Bound while ann is the only element; setPeople then moves the age observer from ann to
		// bo.
		observer.bind(team);
		team.setPeople(Collections.singletonList(bo));
		// ann has left the list, so this change is not seen. bo's 6 is recorded, and bo's 7 comes
		// after unbind, leaving [6].
		ann.setAge(4);
		bo.setAge(6);
		observer.unbind(team);
		bo.setAge(7);
		assertEquals(Arrays.asList(6), ages);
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
		// Drops whatever binding itself reported, so only the edits below are checked.
		events.clear();

		List<String> items = bean.getItems();
		// Trace: [a,b,c] add x at 1 gives [a,x,b,c]; remove 0 gives [x,b,c]; set 2 gives [x,b,y];
		// then p and q at 0 and 2 give [p,b,q].
		items.add(1, "x");
		items.remove(0);
		items.set(2, "y");
		((AbstractObservableList<String>) items).set(new BitIndexSet(new int[] { 0, 2 }), new Object[] { "p", "q" });

		// The two-index set arrives as two replace events, one per index in ascending order, each
		// with a single old and new element.
		assertEquals(Arrays.asList("added [1] [x]", "removed [0] [a]", "replaced [2] [c]->[y]",
			"replaced [0] [x]->[p]", "replaced [2] [y]->[q]"), events);
		assertEquals(Arrays.asList("p", "b", "q"), items);
	}
}
