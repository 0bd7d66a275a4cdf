/*
 * Switches Swing's shared ToolTipManager between showing tooltips at once and holding them back.
 * saveParameters records the current three delays and then applies the mode from mDisplayed;
 * restoreParameters writes the recorded values back. restoreParameters before any saveParameters
 * writes the int default 0 to all three delays. Because the manager is shared, every change
 * affects tooltips throughout the application.
 */
package com.cyvevia.awt;

import java.io.Serializable;

import javax.swing.ToolTipManager;

public class ToolTipManagerActions
        implements Serializable
{
    int mInitialDelay;
    int mDismissDelay;
    int mReshowDelay;
    boolean mDisplayed = false;

    public void saveParameters () {
        mInitialDelay = ToolTipManager.sharedInstance ().getInitialDelay ();
        mDismissDelay = ToolTipManager.sharedInstance ().getDismissDelay ();
        mReshowDelay = ToolTipManager.sharedInstance ().getReshowDelay ();
        this.repaint ();
    }

    public void restoreParameters () {
        ToolTipManager.sharedInstance ().setInitialDelay (mInitialDelay);
        ToolTipManager.sharedInstance ().setDismissDelay (mDismissDelay);
        ToolTipManager.sharedInstance ().setReshowDelay (mReshowDelay);
    }

    public boolean isDisplayed () { return mDisplayed; }

    /**
     * Applies the new mode at once rather than waiting for the next save.
     */
    public void setDisplayed (boolean on) {
        mDisplayed = on;
        this.repaint ();
    }

    protected void repaint () {
        if (isDisplayed ()) {
            // Displayed mode: no delay before showing or reshowing, and a dismiss delay of
            // Integer.MAX_VALUE, so a tooltip stays until the pointer leaves.
            ToolTipManager.sharedInstance ().setInitialDelay (0);
            ToolTipManager.sharedInstance ()
                    .setDismissDelay (java.lang.Integer.MAX_VALUE);
            ToolTipManager.sharedInstance ().setReshowDelay (0);
        }
        else {
            // Hidden mode: Integer.MAX_VALUE initial and reshow delays mean a tooltip practically
            // never appears, and a zero dismiss delay removes any that does.
            ToolTipManager.sharedInstance ()
                    .setInitialDelay (java.lang.Integer.MAX_VALUE);
            ToolTipManager.sharedInstance ().setDismissDelay (0);
            ToolTipManager.sharedInstance ()
                    .setReshowDelay (java.lang.Integer.MAX_VALUE);
        }
    }
}
