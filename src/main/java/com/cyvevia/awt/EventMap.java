/*
 * Maps mouse gestures to arbitrary values by keying a HashMap on a string of event ID, masked
 * modifiers and click count. The MouseEvent put and get build the same key, treating a click count
 * of 0 as 1, so a stored gesture matches later events with equal modifiers.
 */
package com.cyvevia.awt;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;

public class EventMap extends HashMap
{		
	private static final int kMask = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK |
									 InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK |
									 InputEvent.BUTTON1_DOWN_MASK |
									 InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
	
	/**
	 * Example: MOUSE_CLICKED (500), SHIFT_DOWN_MASK (64), two clicks → "500-64-2"; modifier bits
	 * outside kMask are dropped and don't change the key.
	 */
	private static final String hash( int inID, int inModifiers, int inClickCount )
	{
		return (inID + "-" + (inModifiers & kMask) + "-" + inClickCount);
	}
	
	public Object put( int inID, int inModifiers, int inClickCount, Object obj )
	{
		String h = hash( inID, inModifiers, inClickCount );
		return super.put( h, obj );
	}
	
	public Object putClick( int inModifiers, int inClickCount, Object obj )
	{
		return put( MouseEvent.MOUSE_CLICKED, inModifiers, inClickCount, obj );
	}
	
	public Object put( int inModifiers, Object obj )
	{
		return put( MouseEvent.MOUSE_DRAGGED, inModifiers, 1, obj );
	}
	
	public Object put( MouseEvent evt, Object obj )
	{
		return put( evt.getID(), evt.getModifiersEx(), (0 == evt.getClickCount()) ? 1 : evt.getClickCount(), obj );
	}
	
	public Object get( MouseEvent evt )
	{
		int cc = evt.getClickCount();
		if( 0 == cc )
		{
			cc = 1;
		}
		
		Object h = hash( evt.getID(), evt.getModifiersEx(), cc );
		return super.get( h );
	}
}
