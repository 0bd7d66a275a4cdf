/*
 * Holds a combo box's selected item and notifies list listeners only when the selection really
 * changes; the item list and its mutation are left to subclasses.
 */
package com.cyvevia.awt;

import java.io.Serializable;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

// simplest implementation

public abstract class AbstractComboBoxModel 
	extends AbstractListModel 
	implements MutableComboBoxModel, Serializable  
{

    public void setSelectedItem(Object anItem) 
    {
		if (mSelectedItem != null) {
	    	if (!mSelectedItem.equals(anItem)) {
				mSelectedItem = anItem;
	    		// Indices -1, -1 mark a selection change rather than an element change. Choosing
	    		// null while something is selected also fires, because equals(null) is false.
	    		fireContentsChanged(this, -1, -1);
			}
		} else {
	    	if (anItem != null) {
				mSelectedItem = anItem;
	    		fireContentsChanged(this, -1, -1);
			}
		}
    }

    public Object getSelectedItem() 
    { 
    	return mSelectedItem; 
    }

    Object mSelectedItem = null;
}
