package com.cyvevia.awt;

import com.cyvevia.util.model.ModelPropertyChangeSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An Icon that fills a rectangle with a color and outlines it in black. Color, width and height
 * fire change events through the inherited ModelPropertyChangeSupport only when their value
 * actually changes.
 */
public class ColorIcon extends ModelPropertyChangeSupport
	implements Icon
{
	private Color	mColor;
	private int	mIconWidth;
	private int	mIconHeight;

	public ColorIcon(Color inColor, int inWidth, int inHeight)
	{
		mColor = inColor;
		mIconWidth = inWidth;
		mIconHeight = inHeight;
	}

	public ColorIcon(Color inColor)
	{
		// The default icon is 20 by 20 pixels; the no-argument constructor also makes it black.
		this(inColor, 20, 20);
	}
	
	public ColorIcon()
	{
		this(Color.black);
	}

	public Color	getColor()
	{
		return mColor;
	}

	public void	setColor(Color inColor)
	{
		// Compares in a way that works with null: null to null fires nothing, while null to a
		// color, or a color to null, fires.
		if(mColor == null ? mColor != inColor : !mColor.equals(inColor))
		{
			Color oldValue = mColor;
			mColor = inColor;
			firePropertyChange("color", oldValue, inColor);
		}
	}

	public int getIconWidth()
	{
		return mIconWidth;
	}

	public void	setIconWidth(int inIconWidth)
	{
		if(mIconWidth != inIconWidth)
		{
			int oldValue = mIconWidth;
			mIconWidth = inIconWidth;
			firePropertyChange("iconWidth", Integer.valueOf(oldValue), Integer.valueOf(inIconWidth));
		}
	}

	public int getIconHeight()
	{
		return mIconHeight;
	}

	public void	setIconHeight(int inIconHeight)
	{
		if(mIconHeight != inIconHeight)
		{
			int oldValue = mIconHeight;
			mIconHeight = inIconHeight;
			firePropertyChange("iconHeight", Integer.valueOf(oldValue), Integer.valueOf(inIconHeight));
		}
	}

	public void paintIcon(Component c, Graphics g, int x, int y) 
	{
		// With a null color only the black outline is drawn, so the inside shows through.
		if(getColor() != null) 
		{
			g.setColor(getColor());
			g.fillRect(x, y, getIconWidth(), getIconHeight());
		}

		g.setColor(Color.black);
		// drawRect covers width+1 by height+1 pixels, so one is subtracted to keep the black
		// outline within the reported icon size.
		g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
	}
}
