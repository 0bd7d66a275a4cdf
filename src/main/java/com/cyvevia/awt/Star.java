/*
 * Builds a ten-point star outline, with outer points at even indices and inner points at odd ones,
 * either as the Star polygon itself or by adding it to a given Polygon or GeneralPath. Each point
 * is a unit offset from sDX/sDY scaled by the matching radius, rotated by the angle and moved to
 * the center. The constructors store the radii and fill this polygon once, so later changes to the
 * fields do not move the points.
 */
package com.cyvevia.awt;

import java.awt.Polygon;
import java.awt.geom.GeneralPath;

public class Star
        extends Polygon {
    /**
     * Inner-to-outer radius ratio used by the three-argument constructor; it is the sine of π/10
     * divided by the sine of the given constant.
     */
    public final static double kDefaultSmallToBigRatio = Math
            .sin (2 * Math.PI / 10 / 2) /
            Math
            .sin (2.199114857512855);

    // unit offsets of the ten star vertices, alternating outer and inner points
    private static final double[] sDX = new double[] {
        0,
        Math.cos (1.5 * 2 * Math.PI / 10),
        Math.cos (0.5 * 2 * Math.PI / 10),
        Math.cos (-0.5 * 2 * Math.PI / 10),
        Math.cos (-1.5 * 2 * Math.PI / 10),

        0,
        -Math.cos (-1.5 * 2 * Math.PI / 10),
        -Math.cos (-0.5 * 2 * Math.PI / 10),
        -Math.cos (0.5 * 2 * Math.PI / 10),
        -Math.cos (1.5 * 2 * Math.PI / 10),
    };

    /**
     * Screen y grows downward, so index 0 (0,-1) is the top outer point and index 5 (0,1), which
     * is odd and so uses the inner radius, lies below the center.
     */
    private static final double[] sDY = new double[] {
        -1,
        -Math.sin (1.5 * 2 * Math.PI / 10),
        -Math.sin (0.5 * 2 * Math.PI / 10),
        -Math.sin (-0.5 * 2 * Math.PI / 10),
        -Math.sin (-1.5 * 2 * Math.PI / 10),

        1,
        -Math.sin (-1.5 * 2 * Math.PI / 10),
        -Math.sin (-0.5 * 2 * Math.PI / 10),
        -Math.sin (0.5 * 2 * Math.PI / 10),
        -Math.sin (1.5 * 2 * Math.PI / 10),
    };

    double mRadius;
    double mSmallRadius;

    public Star (int inX, int inY, double inRadius) {
        this (inX, inY, inRadius, kDefaultSmallToBigRatio * inRadius);
    }

    public Star (int inX, int inY, double inRadius, double inSmallRadius) {
        this (inX, inY, inRadius, inSmallRadius, 0);
    }

    public Star (int inX, int inY, double inRadius, double inSmallRadius,
            float inAngle) {
        mRadius = inRadius;
        mSmallRadius = inSmallRadius;
        makePolygon (this, inX, inY, inRadius, inSmallRadius, inAngle);
    }

    /**
     * Both getters truncate toward zero; a radius of 10.9 reports 10.
     */
    public int getRadius () { return (int)mRadius; }

    public int getSmallRadius () { return (int)mSmallRadius; }

    /**
     * Appends ten points to inPoly without clearing it, so a non-empty polygon gets ten more
     * points. Rotation by inAngle radians: x' = x·cos + y·sin, y' = y·cos − x·sin. With angle 0,
     * radius 10 and center (50,50), point 0 becomes (50,40).
     */
    public static Polygon makePolygon (Polygon inPoly, int inX, int inY,
            double inRadius, double inSmallRadius, float inAngle) {
        double cs = Math.cos (inAngle);
        double sn = Math.sin (inAngle);

        for (int i = 0; i < 10; i++) {
            double r = ((i % 2 == 1) ? inSmallRadius : inRadius);
            double x = sDX[i] * r;
            double y = sDY[i] * r;
            // The int cast truncates toward zero, so small stars can lose up to a pixel of
            // symmetry.
            inPoly.addPoint ((int)(x * cs + y * sn + inX),
                    (int)(y * cs - x * sn + inY));
        }
        return inPoly;
    }

    /**
     * Same geometry as the Polygon form but with float precision: it starts a new subpath at point
     * 0 and closes it after point 9.
     */
    public static GeneralPath makePolygon (GeneralPath inPoly, int inX,
            int inY, double inRadius, double inSmallRadius, float inAngle) {
        double cs = Math.cos (inAngle);
        double sn = Math.sin (inAngle);

        for (int i = 0; i < 10; i++) {
            double r = ((i % 2 == 1) ? inSmallRadius : inRadius);
            double x = sDX[i] * r;
            double y = sDY[i] * r;
            if (i == 0) {
                inPoly.moveTo ((float)(x * cs + y * sn + inX),
                        (float)(y * cs - x * sn + inY));
            }
            else {
                inPoly.lineTo ((float)(x * cs + y * sn + inX),
                        (float)(y * cs - x * sn + inY));
            }
        }
        inPoly.closePath ();
        return inPoly;
    }
}
