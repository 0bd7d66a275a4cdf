/*
 * Callbacks for the three ListEvent kinds: changed contents, added intervals and removed
 * intervals.
 */
package com.cyvevia.util.model;

public interface ListListener {
	public void contentsChanged(ListEvent event);
	public void intervalAdded(ListEvent event);
	public void intervalRemoved(ListEvent event);
}
