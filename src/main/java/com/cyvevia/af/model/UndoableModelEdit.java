/*
 * Turns one recorded property change event from a ModeledObject into a Swing undoable edit: undo
 * writes the event's old state back, and redo writes its new state. Plain events and SETTING
 * actions set the whole value through the property's beans-binding Property. Indexed events replay
 * list insertions, removals and replacements at the recorded indexes, using AbstractObservableList
 * bulk operations when the list is one and per-index List calls otherwise. Failures are logged and
 * rethrown as CannotUndoException or CannotRedoException with the original as cause.
 * getPresentationName looks up a localized label and falls back to one built from the action,
 * class and property.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.Application;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.model.AbstractObservableList;
import com.cyvevia.util.model.IndexedPropertyChangeEvent;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.jdesktop.beansbinding.Property;

class UndoableModelEdit
	extends AbstractUndoableEdit {


	public UndoableModelEdit(PropertyChangeEvent inEvent) {
		mEvent = inEvent;
	}

	public PropertyChangeEvent getEvent() {
		return mEvent;
	}

	@SuppressWarnings("unchecked")
	private void addValuesForPropertyAtIndicies(
			ModeledObject inObject,
			String inProperty,
			IndexSet inIndexes,
			Object[] inValues) {

		// Empty index sets and unreadable properties leave the list untouched without raising an
		// error.
		if (inIndexes.size() == 0)
			return;

		Property p = inObject.getManagedObjectModel()
				.getPropertyDescriptor(
					inObject.getClass(), inProperty).getProperty();

		if (!p.isReadable(inObject))
			return;

		// The property value is the list itself, so the changes below act on the model directly.
		List proxy = (List) p.getValue(inObject);

		if (proxy instanceof AbstractObservableList) {
			((AbstractObservableList) proxy).addAll(inIndexes, inValues);
		} else {
			// Entries are inserted in order at their recorded positions, so once the earlier
			// elements are back, each later one lands where it originally stood.
			for (IndexSet.Entry e : inIndexes.entries()) {
				Object inValue = inValues[e.index()];
				proxy.add(e.value(), inValue);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void removeValuesForPropertyAtIndicies(
			ModeledObject inObject,
			String inProperty,
			IndexSet inIndexes) {

		if (inIndexes.size() == 0) {
			return;
		}

		Property p = inObject.getManagedObjectModel()
				.getPropertyDescriptor(
					inObject.getClass(), inProperty).getProperty();

		if (!p.isReadable(inObject)) {
			return;
		}

		List proxy = (List) p.getValue(inObject);

		if (proxy instanceof AbstractObservableList) {
			((AbstractObservableList) proxy).removeAll(inIndexes);
		} else {
			for (IndexSet.Entry e : inIndexes.entries()) {
				// Subtracting e.index(), the number of elements this loop has already removed,
				// maps original positions to current ones: positions 1,2,5 remove at 1, 1 and 3.
				proxy.remove(e.value() - e.index());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void setValuesForPropertyAtIndicies(
		ModeledObject inObject,
		String inProperty,
		IndexSet inIndexes,
		Object[] inValues) {

		if (inIndexes.size() == 0)
			return;

		Property p = inObject.getManagedObjectModel()
				.getPropertyDescriptor(
					inObject.getClass(), inProperty).getProperty();

		if (!p.isReadable(inObject))
			return;

		List proxy = (List) p.getValue(inObject);

		if (proxy instanceof AbstractObservableList) {
			((AbstractObservableList) proxy).set(inIndexes, inValues);
		} else {
			for (IndexSet.Entry e : inIndexes.entries()) {
				Object inValue = inValues[e.index()];
				proxy.set(e.value(), inValue);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void setValueForProperty(
		ModeledObject inObject,
		String inProperty,
		Object inValue) {

		Property p = inObject.getManagedObjectModel()
				.getPropertyDescriptor(
					inObject.getClass(), inProperty).getProperty();

		// A read-only property is skipped silently rather than failing the edit.
		if (!p.isWriteable(inObject))
			return;

		p.setValue(inObject, inValue);
	}

	public void redo()
			throws CannotRedoException {
		try {

			// Called first so AbstractUndoableEdit checks canRedo and updates its done state
			// before the model is touched; if it throws, the catch wraps it like any other
			// failure.
			super.redo();

			PropertyChangeEvent e = getEvent();
			ModeledObject theObject = ((ModeledObject) e.getSource());

			if (e instanceof IndexedPropertyChangeEvent) {
				IndexedPropertyChangeEvent ie = (IndexedPropertyChangeEvent) e;

				// Actions other than the four handled here change nothing.
				switch (ie.getAction()) {
					default:
						break;
					case SETTING:
						setValueForProperty(theObject,
											e.getPropertyName(), e.getNewValue());
						break;
					case REPLACEMENT:
						setValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(),
								ie.getIndexes(), ie.getNewValues());
						break;
					case REMOVAL:
						removeValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(), ie.getIndexes());
						break;
					case INSERTION:
						addValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(),
								ie.getIndexes(), ie.getNewValues());
						break;
				}

			} else {

				// A non-indexed event always replaces the whole value with the event's new value.
				setValueForProperty(theObject,
									e.getPropertyName(), e.getNewValue());

			}

		} catch (Exception ex) {

			Application.logThrowable(ex);
			CannotRedoException newex = new CannotRedoException();
			newex.initCause(ex);
			throw newex;

		}
	}

	public void undo()
			throws CannotUndoException {
		try {

			super.undo();

			PropertyChangeEvent e = getEvent();
			ModeledObject theObject = ((ModeledObject) e.getSource());

			if (e instanceof IndexedPropertyChangeEvent) {
				IndexedPropertyChangeEvent ie = (IndexedPropertyChangeEvent) e;

				// Each list action is reversed: an insertion by removing the same indexes, a
				// removal by inserting the old values again, and a replacement by restoring the
				// old values.
				switch (ie.getAction()) {
					default:
						break;
					case SETTING:
						setValueForProperty(theObject,
											e.getPropertyName(), e.getOldValue());
						break;
					case REPLACEMENT:
						setValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(), ie.getIndexes(),
								ie.getOldValues());
						break;
					case REMOVAL:
						addValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(), ie.getIndexes(),
								ie.getOldValues());
						break;
					case INSERTION:
						removeValuesForPropertyAtIndicies(theObject,
								ie.getPropertyName(), ie.getIndexes());
						break;
				}

			} else {

				setValueForProperty(theObject,
									e.getPropertyName(), e.getOldValue());

			}
		} catch (Exception ex) {
			Application.logThrowable(ex);
			CannotUndoException newex = new CannotUndoException();
			newex.initCause(ex);
			throw newex;
		}
	}

	public String getPresentationName() {
		PropertyChangeEvent e = getEvent();

		// Non-indexed events are labelled as SETTING.
		IndexedPropertyChangeEvent.Action action =
				IndexedPropertyChangeEvent.Action.SETTING;

		if (e instanceof IndexedPropertyChangeEvent) {

			IndexedPropertyChangeEvent ie
					= (IndexedPropertyChangeEvent) e;

			action = ie.getAction();

		}

		String nameFormat;
		String propertyKey;

		switch (action) {
			case REPLACEMENT:
				propertyKey = "replace";
				nameFormat = "Replace";
				break;
			case REMOVAL:
				propertyKey = "remove";
				nameFormat = "Remove";
				break;
			case INSERTION:
				propertyKey = "insert";
				nameFormat = "Insert";
				break;
			default:
				propertyKey = "set";
				nameFormat = "Set";
				break;
		}

		// The key joins the fully qualified class, the action word and the property; a REMOVAL of
		// items on com.example.Box gives undo_com.example.Box_remove_items.
		propertyKey = "undo_" + e.getSource().getClass().getName() +
					  "_" + propertyKey + "_" + e.getPropertyName();

		// Any failure of the lookup, including a missing key or bundle, falls back to a generated
		// label.
		try {
			return Application.sharedInstance()
					.getResourceBundle().getString(propertyKey);
		} catch (Throwable ex) {
			// Only the first letter is capitalized, so a REMOVAL of items on Box reads "Remove Box
			// Items"; an empty property name gives a label ending in a space.
			String propertyName = e.getPropertyName();
			if (propertyName.length() > 0) {
				propertyName = propertyName.substring(0, 1).toUpperCase() +
				               (propertyName.length() > 1
				                ? propertyName.substring(1)
				                : "");
			}
			return String.format("%s %s %s", nameFormat,
								 e.getSource().getClass().getSimpleName(), propertyName);
		}
	}

	private PropertyChangeEvent mEvent;

}
