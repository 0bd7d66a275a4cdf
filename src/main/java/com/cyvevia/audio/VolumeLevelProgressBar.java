/*
 * Paints a JProgressBar's value as a row, or a column, of equal dials. paintComponent turns the
 * value into a count of filled dials and picks green, yellow or red by how full the bar is. It
 * then walks the dials in an order set by Style and asks getDialBounds where each one lies.
 * getDialBounds splits the component's length into dials and hands leftover pixels to the first
 * ones. Dial count, spacing and style fire property changes when they change.
 */
package com.cyvevia.audio;

import com.cyvevia.awt.GraphicsUtilities;
import com.cyvevia.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * A progress bar drawn as a row of colored dials, used as a volume level meter.
 *
 */
public class VolumeLevelProgressBar extends JProgressBar {
	
    public enum Style {FORWARD, BACKWARD, OUTWARD, INWARD};
    public static final String STYLE = "style";
    public static final String INTERDIAL_DISTANCE = "interdialDistance";
    public static final String DIAL_COUNT = "dialCount";

	/** Creates a new instance */
	public VolumeLevelProgressBar() {
		this(JProgressBar.HORIZONTAL, 0, 100);
	}
	
	/** Creates a new instance */
	public VolumeLevelProgressBar(int min, int max) {
		this(JProgressBar.HORIZONTAL, min, max);
	}

	/** Creates a new instance */
	public VolumeLevelProgressBar(BoundedRangeModel newModel) {
		super(newModel);
	}
	
	/** Creates a new instance */
	public VolumeLevelProgressBar(int orient) {
		this(orient, 0, 100);
	}
	
	/** Creates a new instance */
	public VolumeLevelProgressBar(int orient, int min, int max) {
		super(orient, min, max);
	}

	private static final float kSaturation = 0.7f;
	private static final float kValue = 0.8f;
	private static final Color kColorGood = 
		Color.getHSBColor(120.0f/360.0f, kSaturation, kValue);
	private static final Color kColorBad = 
		Color.getHSBColor(60.0f/360.0f, kSaturation, kValue);
	private static final Color kColorWorst = 
		Color.getHSBColor(0.0f/360.0f, kSaturation, kValue);
	private static final Color kColorNeutral = 
		Color.getHSBColor(0.0f/360.0f, 0.0f, 0.7f);
	/**
	 * Fraction of filled dials: up to 0.6 is good, up to 0.8 is bad, and anything above is worst.
	 */
	private static final double[] kCutoffValues = {0.6, 0.8};
	
	/**
	 * Reports not opaque, so whatever lies behind shows through the gaps between dials.
	 */
	@Override public boolean isOpaque() {
		return false;
	}
	
	private static Color getColorForValue(double inValue)
	{
		if(inValue <= kCutoffValues[0]) return kColorGood;
		if(inValue <= kCutoffValues[1]) return kColorBad;
		return kColorWorst;
	}

	public int	getDialCount()
	{
		return mDialCount;
	}
	
	public void	setDialCount(int inDialCount)
	{
		if(Misc.equals(mDialCount, inDialCount)) return;
		int oldValue = mDialCount;
		mDialCount = inDialCount;
		firePropertyChange(DIAL_COUNT, oldValue, mDialCount);
	}
	
	private int	mDialCount = 20;
	
	public int	getInterdialDistance()
	{
		return mInterdialDistance;
	}
	
	public void	setInterdialDistance(int inInterdialDistance)
	{
		if(Misc.equals(mInterdialDistance, inInterdialDistance)) return;
		int oldValue = mInterdialDistance;
		mInterdialDistance = inInterdialDistance;
		firePropertyChange(INTERDIAL_DISTANCE, oldValue, mInterdialDistance);
	}
	
	private int mInterdialDistance = 2;
	


	public Style 	getStyle()
	{
		return mStyle;
	}

	public void 	setStyle(Style inStyle)
	{
		if (Misc.equals(mStyle, inStyle)) return;

		Style oldValue = mStyle;
		mStyle = inStyle;

		firePropertyChange(STYLE, oldValue, mStyle);
	}

	private Style	mStyle = Style.INWARD;

	/**
	 * Example: length 101, 20 dials, spacing 2 gives (101 - 1 - 38) / 20 = 3 pixels per dial.
	 */
	private int rawDialSize(int inDimension)
	{
		return  (inDimension
				 - 1
				 - (getDialCount() - 1) * getInterdialDistance()
				 ) / getDialCount();	
	}
	
	/**
	 * Pixels left after the dials and gaps are placed; the example above leaves 100 - 60 - 38 = 2.
	 */
	private int rawDialDistance(int inDimension, int inRawDialSize)
	{
		return inDimension
				- 1
				- inRawDialSize * getDialCount()
				- getInterdialDistance() * (getDialCount() - 1);
	}
	
	private int dialOffset(int inDimension, int inDialIndex)
	{
		// With size 3, spacing 2 and 2 leftover pixels, dials 0 to 3 start at 0, 6, 12 and 17.
		int size = rawDialSize(inDimension);
		int delta = rawDialDistance(inDimension, size);

		// the leftover pixels are spread one each over the first dials
		return inDialIndex * (size + getInterdialDistance()) + (inDialIndex < delta ? inDialIndex : delta);
	}

	/**
	 * Dials whose index is below the leftover count get one extra pixel, so in the example dials 0
	 * and 1 are 4 pixels wide and the rest are 3.
	 */
	private int dialSize(int inDimension, int inDialIndex)
	{
		int size = rawDialSize(inDimension);
		int delta = rawDialDistance(inDimension, size);
		
		return inDialIndex < delta ? size + 1 : size;
	}

	private boolean isHorizontal()
	{
		return JProgressBar.HORIZONTAL == getOrientation();
	}

	/**
	 * In a vertical bar the index is mirrored, so dial 0 lies at the bottom. The cross size is two
	 * less than the component so the outline, which draw extends one pixel past the rectangle,
	 * stays inside.
	 */
	protected Rectangle getDialBounds(int inDialIndex)
	{
		boolean isHorizontal = isHorizontal();

		Dimension sz = getSize();

		int x = isHorizontal
		 		 ? dialOffset(sz.width, inDialIndex)
				 : 0;
		
		int y = isHorizontal
		 		 ? 0
				 : dialOffset(sz.height, getDialCount() - 1 - inDialIndex);

		int w = isHorizontal
				 ? dialSize(sz.width, inDialIndex)
				 : sz.width - 2;
		
		int h = isHorizontal
				 ? sz.height - 2
				 : dialSize(sz.height, getDialCount() - 1 - inDialIndex);
		
		return new Rectangle(x, y, w, h);
	}

	@Override protected void paintComponent(Graphics inGraphics)
	{
		// Example: range 0 to 100, value 47, 20 dials gives 9.4 + 0.5, so 9 dials are filled. 9 /
		// 20 = 0.45 picks the good color.
		double val = (double)(getValue()-getMinimum())/(double)(getMaximum()-getMinimum());
		int barsToFill = Math.min(getDialCount(), (int)(getDialCount()*val+0.5));
		Color color = getColorForValue((double)barsToFill/(double)getDialCount());

		Graphics2D g = (Graphics2D)inGraphics;
		
		// Highlight and border share the hue of the chosen color; the neutral pair has zero
		// saturation, so it is gray.
		float[] hsb = GraphicsUtilities.colorToHSBArray(color);
		Color coloredHighlight = Color.getHSBColor(hsb[0], 0.2f, 1.0f);
		Color coloredBorder = Color.getHSBColor(hsb[0], 0.5f, 0.6f);
		Color neutralHighlight = Color.getHSBColor(hsb[0], 0.0f, 0.95f);
		Color neutralBorder = Color.getHSBColor(hsb[0], 0.0f, 0.5f);
		
		// These two styles fill dials in pairs, so an odd count is rounded down, for example 9 to
		// 8.
		if(getStyle() == Style.INWARD || getStyle() == Style.OUTWARD)
			barsToFill = 2*(barsToFill/2);
		
		int i;
		int imult = -1;
		int dialIndex;
		// i is the fill order, and imult alternates +1, -1, starting at +1 when i is 0.
		for(i = 0; i < getDialCount(); i++)
		{
			dialIndex = i;
			imult = imult * -1;

			switch(getStyle())
			{
				case BACKWARD:
					dialIndex = getDialCount()-i-1;
					break;
				case INWARD:
					// With 20 dials, i = 0, 1, 2, 3 maps to dials 0, 19, 1, 18, filling from both
					// ends toward the middle.
					dialIndex = ((getDialCount()+imult*(i-getDialCount()))/2);
					break;
				case OUTWARD:
					// With 20 dials, i = 0, 1, 2, 3 maps to dials 10, 9, 11, 8, filling from the
					// centre outward.
					dialIndex = ((getDialCount()+imult*i)/2);
					break;
			}
			
			Rectangle bounds = getDialBounds(dialIndex);

			// Whether a dial is lit depends on i, not on dialIndex, so the lit dials follow the
			// style's order. The gradient cycles between a quarter and three quarters of the dial
			// height.
			g.setPaint(new GradientPaint(
				bounds.x, bounds.y + bounds.height * 0.25f, i < barsToFill ? coloredHighlight : neutralHighlight,
				bounds.x, bounds.y + bounds.height * 0.75f, i < barsToFill ? color : kColorNeutral, true));
			g.fill(bounds);

			g.setColor(i < barsToFill ? coloredBorder : neutralBorder);
			g.draw(bounds);
		}
	}
}
