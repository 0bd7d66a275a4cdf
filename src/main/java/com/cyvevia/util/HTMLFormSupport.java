/*
 * Reads the current state of form controls out of a Swing HTML element tree, and can splice values
 * back into HTML text. getFormValues walks the tree depth-first through collectValues.
 * collectValuesFromElement turns each named INPUT, TEXTAREA or SELECT element into a map entry,
 * using the control model stored under StyleConstants.ModelAttribute. The two-argument form first
 * finds a FORM by name with findElement. Values from multi-select lists are joined with the
 * instance's separator, which is ";" for the shared default instance.
 */
package com.cyvevia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.Option;

public class HTMLFormSupport {
	private static final String TEXT = "text";
	private static final String PASSWORD = "password";
	private static final String SUBMIT = "submit";
	private static final String HIDDEN = "hidden";
	private static final String RADIO = "radio";
	private static final String CHECKBOX = "checkbox";
	private static final String ON = "on";
	
	/**
	 * Joins several selected option values into one map value; it is fixed at construction.
	 */
	private String mArraySeparator;
	
	private static HTMLFormSupport sDefaultInstance = new HTMLFormSupport();
	
	public static HTMLFormSupport defaultInstance() {
		return sDefaultInstance;
	}
	
	public HTMLFormSupport(String inArraySeparator) {
		mArraySeparator = inArraySeparator;
	}
	
	public HTMLFormSupport() {
		this(";");
	}
	
	/**
	 * A null element yields an empty map, which is also the result when the named form is not
	 * found.
	 */
	public Map<String, String> getFormValues(Element inElement) {
		Map<String, String> m = new HashMap<String, String>();
		if (inElement != null) {
			collectValues(m, inElement);
		}
		return m;
	}
	
	public Map<String, String> getFormValues(Element inElement, String inName) {
		return getFormValues(findElement(inElement, HTML.Tag.FORM, inName));
	}
	
	private static final String VAR_TAG_RE_PREFIX = "<[^<>]+\\sname\\s*=\\s*\"";
	private static final String VAR_TAG_RE_SUFFIX = "\"[^<>]*>";
	
	/**
	 * Each key is spliced into a regular expression and each value is used as replaceAll
	 * replacement text, so regex metacharacters in a key and '$' or '\' in a value are
	 * interpreted. The whole tag whose double-quoted name attribute matches is replaced: key
	 * "user" with value "bob" turns <input type="text" name="user"> into bob.
	 */
	public String replaceFormTagsWithVariableValues(String inHTMLText, Map<String, String> inValues) {
		for (Map.Entry<String, String> e : inValues.entrySet())
			inHTMLText = inHTMLText.replaceAll(VAR_TAG_RE_PREFIX + e.getKey() + VAR_TAG_RE_SUFFIX, e.getValue());
		return inHTMLText;
	}
	
	/**
	 * Pre-order search that returns the first element whose tag and name match; a null tag or name
	 * matches anything. inElement must be non-null.
	 */
	private Element findElement(Element inElement, HTML.Tag inTag, String inName) {
		AttributeSet attr = inElement.getAttributes();
		if (attr != null) {
			String name = (String) attr.getAttribute(HTML.Attribute.NAME);
			HTML.Tag tag = (HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute);
			if ((inTag == null || tag == inTag) && (inName == null || inName.equals(name))) {
				return inElement;
			}
		}
		for (int i = 0; i < inElement.getElementCount(); i++) {
			Element e = findElement(inElement.getElement(i), inTag, inName);
			if (e != null)
				return e;
		}
		return null;
	}
	
	/**
	 * Visits an element before its children, so when two controls share a name the later one in
	 * document order overwrites the earlier entry.
	 */
	private void collectValues(Map<String, String> ioMap, Element elem) {
		collectValuesFromElement(ioMap, elem);
		for (int i = 0; i < elem.getElementCount(); i++) {
			collectValues(ioMap, elem.getElement(i));
		}
	}

	private void collectValuesFromElement(Map<String, String> ioMap, Element elem) {
		AttributeSet attr = elem.getAttributes();
		if (attr != null) {
			String name = (String) attr.getAttribute(HTML.Attribute.NAME);
			if (name == null)
				return;
			HTML.Tag tag = (HTML.Tag) attr.getAttribute(StyleConstants.NameAttribute);
			Object model = attr.getAttribute(StyleConstants.ModelAttribute);
			
			if (tag == HTML.Tag.INPUT) {
				String type = (String) attr.getAttribute(HTML.Attribute.TYPE);
				if (type != null) {
					if (type.equals(TEXT) || type.equals(PASSWORD)) {
						Document doc = (Document) model;
						try {
							ioMap.put(name, doc.getText(0, doc.getLength()));
						} catch (BadLocationException ble) {}
					} else if (type.equals(SUBMIT) || type.equals(HIDDEN)) {
						String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
						if (value != null)
							ioMap.put(name, value);
					} else if (type.equals(RADIO) || type.equals(CHECKBOX)) {
						ButtonModel m = (ButtonModel) model;
						if (m.isSelected()) {
							String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
							// A checked box with no value attribute is reported as "on".
							if (value == null) value = ON;
							ioMap.put(name, value);
						}
					}
				}
			} else if (tag == HTML.Tag.TEXTAREA) {
				Document doc = (Document) model;
				try {
					ioMap.put(name, doc.getText(0, doc.getLength()));
				} catch (BadLocationException ble) {}
			} else if (tag == HTML.Tag.SELECT) {
				// A list box model is both a ListModel and a ListSelectionModel; with the default
				// separator, selected options "a" and "c" become "a;c". Otherwise a combo box
				// reports only its single selected option.
				if ((model instanceof ListModel) && (model instanceof ListSelectionModel)) {
					ListModel lm = (ListModel) model;
					ListSelectionModel lsm = (ListSelectionModel) model;
					List<String> l = new ArrayList<String>();
					for (int i = 0; i < lm.getSize(); i++) {
						if (lsm.isSelectedIndex(i)) {
							Option option = (Option) lm.getElementAt(i);
							l.add(option.getValue());
						}
					}
					ioMap.put(name, Misc.joinString(l.toArray(), mArraySeparator));
				} else if (model instanceof ComboBoxModel) {
					ComboBoxModel m = (ComboBoxModel) model;
					Option option = (Option) m.getSelectedItem();
					if (option != null)
						ioMap.put(name, option.getValue());
				}
			}
		}
	}
}
