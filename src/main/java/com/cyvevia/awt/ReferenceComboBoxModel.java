/*
 * Combo-box model that adds a selected item to a ReferenceListModel and keeps that selection valid
 * as the list changes. Each list-change handler revalidates the selection first, lets the
 * superclass forward the event, and then fires a separate -1..-1 contents change if the selection
 * moved. setSelectedItem compares with Misc.equals and fires only on a real change, while
 * containsItem checks membership by identity.
 */
package com.cyvevia.awt;

import com.cyvevia.util.Misc;
import com.cyvevia.util.model.ReferenceListModel;

import java.io.Serializable;

import javax.swing.ListModel;
import javax.swing.MutableComboBoxModel;

public class ReferenceComboBoxModel
        extends ReferenceListModel
        implements MutableComboBoxModel, Serializable
{
    /**
     * Selection tracked by this model, not by the list; null means nothing is selected.
     */
    Object mSelectedItem = null;

    // implements javax.swing.ComboBoxModel
    public void setSelectedItem (Object anItem) {
        if (!Misc.equals (anItem, mSelectedItem)) {
            mSelectedItem = anItem;
            fireContentsChanged (this, -1, -1);
        }
    }

    public Object getSelectedItem () {
        return mSelectedItem;
    }

    public ReferenceComboBoxModel () {
        super ();
    }

    public ReferenceComboBoxModel (ListModel inItems) {
        super (inItems);
        // The first element becomes the initial selection.
        setSelectedItem (getElementAt (0));
    }

    private boolean containsItem (Object inItem) {
        for (int i = 0; i < getSize (); i++) {
            // Membership uses identity (==), so an equal but distinct object counts as absent and
            // will be replaced by element 0.
            if (inItem == getElementAt (i)) { return true; }
        }

        return false;
    }

    /**
     * Rules: in a non-empty list an absent selection becomes element 0; in an empty list any
     * selection becomes null. It returns true only if it changed mSelectedItem, which it sets
     * directly without firing.
     */
    private boolean updateSelectedItem () {
        Object curSelItem = getSelectedItem ();
        if (getSize () > 0 && !containsItem (curSelItem)) {
            mSelectedItem = getElementAt (0);
            return true;
        }
        else if (getSize () == 0 && curSelItem != null) {
            mSelectedItem = null;
            return true;
        }
        return false;
    }

    protected void handleContentsChanged (Object inSource, int inFirstIndex,
            int inLastIndex) {
        boolean changed = false;
        // A -1..-1 range is the form this model fires for selection-only changes, so such events
        // skip revalidation.
        if (inFirstIndex != -1 || inLastIndex != -1)
            changed = updateSelectedItem ();
        super.handleContentsChanged (inSource, inFirstIndex, inLastIndex);
        if (changed) {
            // Fired after super so listeners see the new contents before the selection change.
            fireContentsChanged (this, -1, -1);
        }
    }

    protected void handleIntervalAdded (Object inSource, int inFirstIndex,
            int inLastIndex) {
        boolean changed = updateSelectedItem ();
        super.handleIntervalAdded (inSource, inFirstIndex, inLastIndex);
        if (changed) {
            fireContentsChanged (this, -1, -1);
        }
    }

    protected void handleIntervalRemoved (Object inSource, int inFirstIndex,
            int inLastIndex) {
        boolean changed = updateSelectedItem ();
        super.handleIntervalRemoved (inSource, inFirstIndex, inLastIndex);
        if (changed) {
            fireContentsChanged (this, -1, -1);
        }
    }

}
