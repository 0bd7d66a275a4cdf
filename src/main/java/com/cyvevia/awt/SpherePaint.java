package com.cyvevia.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Hands its center, radius and colors to a new SphereContext on every createContext call; mContext
 * keeps the latest one.
 */
public class SpherePaint
    implements Paint
{
    ///////////////////// fields
    protected double mX; // x +center of the sphere in logical coordinates
    protected double mY; // y +center of the sphere in logical coordinates
    protected double mRadius; // +radius in logical pixels
    protected Color mPointColor; // +sphere color
    protected Color mBackgroundColor; // +surrounding area color
    protected int mTransparency; // +transparency
    protected SphereContext mContext = null; // +paint context used to colorize the sphere

    //////////////////// constructor/destructor
    public SpherePaint (double x, double y, Color pointColor, double radius, Color backgroundColor) {
        this();
        this.setParameters ( x, y, radius, pointColor, backgroundColor);
    }

    /**
     * Leaves the colors null, so setParameters must run before this paint is used.
     */
    public SpherePaint () {
        super();
    }

    //////////////////// interface
    public void setParameters (double inX, double inY, double inR, Color inC1, Color inC2) {
        mX = inX; mY = inY; mPointColor = inC1; mRadius = inR; mBackgroundColor = inC2;
        int a1 = mPointColor.getAlpha(); int a2 = mBackgroundColor.getAlpha();
        // Alphas range 0..255, so the AND equals 255 only when both colors are fully opaque; 255 &
        // 128 = 128 gives TRANSLUCENT. Both colors must be non-null.
        mTransparency = ( (a1 & a2) == 255 ) ? Transparency.OPAQUE : Transparency.TRANSLUCENT;
    }

    //////////////////// java.awt.Paint implementation
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                            Rectangle2D userBounds, AffineTransform xform,
                            RenderingHints hints)
    {
        mContext = new SphereContext ( cm, mX, mY, mRadius, xform, mPointColor, mBackgroundColor);
        return mContext;
    }
    public int getTransparency () { return mTransparency; }
}
