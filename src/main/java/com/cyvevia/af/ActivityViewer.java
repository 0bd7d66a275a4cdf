/*
 * Lazily created single instance that owns a frame holding an ActivityList in a vertically
 * scrolling pane, placed near the bottom-right of the screen. The frame is built but never shown
 * here, so callers reach the frame and the list through the accessors.
 */
package com.cyvevia.af;

import com.cyvevia.awt.ActivityList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class ActivityViewer
{
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ActivityViewer sharedInstance()
	{
		if (sActivityViewer == null)
			sActivityViewer = new ActivityViewer();
		
		return sActivityViewer;
	}

	private ActivityViewer()
	{
	    // The icon is loaded from "stop.png" relative to this class's package and handed to the
	    // ActivityList.
	    Icon icn = new ImageIcon(getClass().getResource("stop.png"));

		mWindow = new JFrame();
		mWindow.getContentPane().setLayout(new BorderLayout());
		JScrollPane sp = new JScrollPane(
			mActivityList = new ActivityList(icn),
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mWindow.getContentPane().add("Center", sp);
		// The size must be set before positioning, because the location is computed from getWidth
		// and getHeight.
		mWindow.setSize(400,100);
	
		Dimension pc = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Leaves a 10-pixel margin from the right and bottom edges, e.g. a 1280x800 screen gives x
		// = 1280-400-10 = 870 and y = 800-100-10 = 690.
		mWindow.setLocation(
				pc.width - mWindow.getWidth() - 10, 
				pc.height - mWindow.getHeight() - 10);
	}

	ActivityList mActivityList = null;
	
	JFrame mWindow = null;
	public JFrame getWindow() { return mWindow; }
	
	public ActivityList getActivityList() { return mActivityList; }
	
	static ActivityViewer sActivityViewer = null;
}
