/*
 * Fills each raster tile that a paint request asks for with a radial blend. Each device pixel
 * centre is carried back into logical space by the inverse transform. Its distance from (mX, mY),
 * divided by mRadius, gives a fraction t that is capped at 1. Red, green, blue and alpha then each
 * move linearly from the point colour at t 0 to the background colour at t 1, in the default ARGB
 * model held in mColorModel.
 */
package com.cyvevia.awt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paint context of SpherePaint: shades from the point color at the center to the background
 * color at the radius and beyond. Device pixels are mapped back to logical coordinates through
 * the inverse of the transform.
 */
public class SphereContext
    implements PaintContext
{
    protected double mX;
    protected double mY;
    protected double mRadius;
    protected AffineTransform mInverse;
    protected Color mPointColor;
    protected Color mBackgroundColor;
    protected ColorModel mColorModel = ColorModel.getRGBdefault();

    public SphereContext (ColorModel inModel, double inX, double inY, double inRadius,
                          AffineTransform inTransform, Color inPointColor, Color inBackgroundColor) {
        mX = inX; mY = inY; mRadius = inRadius;
        mPointColor = inPointColor; mBackgroundColor = inBackgroundColor;
        try {
            mInverse = inTransform.createInverse();
        } catch (NoninvertibleTransformException ex) {
            // A transform that can't be inverted falls back to the identity, so device coordinates
            // are read as logical ones.
            mInverse = new AffineTransform();
        }
    }

    public ColorModel getColorModel () { return mColorModel; }

    public void dispose () { }

    public Raster getRaster (int x, int y, int w, int h) {
        WritableRaster raster = mColorModel.createCompatibleWritableRaster(w, h);
        int[] p = components(mPointColor);
        int[] b = components(mBackgroundColor);
        int[] pixel = new int[4];
        Point2D.Double pt = new Point2D.Double();
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                pt.setLocation(x + i + 0.5, y + j + 0.5);
                mInverse.transform(pt, pt);
                // Example: with radius 10, a pixel 5 units from the centre gives t 0.5, so a
                // component lying between 255 and 0 rounds to 128. A pixel 15 units away caps at t
                // 1 and gets the background colour.
                double t = Math.min(1, pt.distance(mX, mY) / mRadius);
                for (int k = 0; k < 4; k++)
                    pixel[k] = (int)Math.round(p[k] + (b[k] - p[k]) * t);
                raster.setPixel(i, j, pixel);
            }
        return raster;
    }

    private static int[] components (Color inColor) {
        return new int[] { inColor.getRed(), inColor.getGreen(), inColor.getBlue(), inColor.getAlpha() };
    }
}
