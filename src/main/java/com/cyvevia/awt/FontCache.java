/*
 * Caches fonts and font metrics. The static map memoizes FontMetrics per Font for all callers,
 * using the first Graphics or Component seen for that font. Each instance keeps a template font
 * and a list indexed by point size; get returns the stored font or derives one from the template
 * and stores it, and getScaled multiplies the template size first.
 */
package com.cyvevia.awt;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FontCache
implements Serializable
{
	private static Map < Font, FontMetrics > sMetricsCache = new HashMap< Font, FontMetrics> ();
 
	public static FontMetrics getFontMetrics( Graphics inGraphics, Font inFont )
	{
		FontMetrics metrics = null;
		if( null == ( metrics = sMetricsCache.get( inFont ) ) )
		{
			metrics = inGraphics.getFontMetrics( inFont );
			sMetricsCache.put( inFont, metrics );
		}
		return metrics;
	}

	public static FontMetrics getFontMetrics( Component inComponent, Font inFont )
	{
		FontMetrics metrics = null;
		if( null == ( metrics = sMetricsCache.get( inFont ) ) )
		{
			metrics = inComponent.getFontMetrics( inFont );
			sMetricsCache.put( inFont, metrics );
		}
		return metrics;
	}
	
	ArrayList < Font > mCache;
	Font mFont = null;
		
	public FontCache()
	{
		mCache = new ArrayList< Font >();
	}
	
	public FontCache( Font inFont )
	{
		this();
		setTemplateFont( inFont );
	}
	
	public void clear()
	{
		mCache.clear();
	}
	
	public void setTemplateFont( Font inFont )
	{
		clear();
		mFont = inFont;
		put( mFont );
	}
	
	/**
	 * Example: template size 12, scale 1.5 → 18; scale 0.05 → (int) 0.6 = 0, so get returns null.
	 */
	public Font getScaled( double inScale )
	{
		if( null == mFont ) return null;
		return get( (int) ( mFont.getSize() * inScale ) );
	}
	
	public Font get( int inSize )
	{
		if( inSize <= 0 ) return null;
		if( inSize < mCache.size() )
		{
			Font f = mCache.get( inSize );
			if( null != f ) return f;
		}
		if( null == mFont ) return null;
		return put( mFont.deriveFont( (float) inSize ) );
	}
	
	/**
	 * Pads with nulls up to the size, e.g. size 14 on an empty list adds 15 slots, then stores at
	 * index 14, replacing any font there.
	 */
	public Font put( Font inFont )
	{
		if( null == inFont ) return null;
		int size = inFont.getSize();
		mCache.ensureCapacity( size );
		while( mCache.size() <= size )
		{
			mCache.add( null );
		}
		mCache.set( size, inFont );
		return inFont;
	}
	
}
