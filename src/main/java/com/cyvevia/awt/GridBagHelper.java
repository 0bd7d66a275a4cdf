package com.cyvevia.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * This is a derivative of GridBagConstraints intended to be handy for adding
 * components to containers. It allows adding a container either at construction
 * time or each time using an optional argument. At construction time it also
 * allocates a GridBagLayout in the container that is passed.
 */
public class GridBagHelper extends GridBagConstraints {
	private Container mContainer = null;

	public GridBagHelper() {
		this(null);
	}

	public GridBagHelper(Container c) {
		mContainer = c;
		if (mContainer != null) {
			GridBagLayout gridbag = new GridBagLayout();
			mContainer.setLayout(gridbag);
		}
		// Every helper starts with 5-pixel insets on each side. Fields set between adds carry over
		// to later adds.
		insets = new Insets(5, 5, 5, 5);
	}

	public void addToContainer(Container c, Component c1) {
		// A null container is ignored. The container's layout must be a GridBagLayout, or the cast
		// throws ClassCastException.
		if (c == null)
			return;
		((GridBagLayout) c.getLayout()).setConstraints(c1, this);
		c.add(c1);
	}

	public void addToContainer(Component c1) {
		addToContainer(mContainer, c1);
	}

}
