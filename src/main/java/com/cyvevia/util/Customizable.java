/*
 * Returns a Swing JComponent panel built for the given object.
 */
package com.cyvevia.util;

import javax.swing.JComponent;

public interface Customizable {
	public JComponent getPanel(Object inObject);
}
