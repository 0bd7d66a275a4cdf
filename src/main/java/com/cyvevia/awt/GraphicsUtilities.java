package com.cyvevia.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for AWT painting: layout refresh, banded gradients, color interpolation in RGB
 * and HSB, clip save and restore, and screen bounds.
 */
public class GraphicsUtilities {
	// This method updates the display
	public static void revalidate(Component c, boolean inAskRepaint) {
		// Invalidates c and every ancestor, then validates only the top-level container, so layout
		// is redone along the whole chain. Repaint is requested on the root only.
		while (c.getParent() != null) {
			c.invalidate();
			c = c.getParent();
		}
		c.invalidate();
		c.validate();
		if (inAskRepaint)
			c.repaint();
	}

	public static void fillRectGradient(Graphics inGraphics, Color inFromColor,
			Color inToColor, int inX, int inY, int inWidth,
			int inHeight, int inNDetails) {
		// n is the index of the last color band; bands are numbered 0..n, so there are n+1.
		// Details of 0, or more than n+1, keep n at half the width minus one. Example: width 100
		// with 10 details gives n = 9 and dx about 11.1; with 0 details n = 49.
		int n = inWidth / 2 - 1;
		if (inNDetails != 0 && inNDetails <= n)
			n = inNDetails - 1;
		double dx = (double) inWidth / n;
		float[] c0 = { 0, 0, 0 };
		float[] c1 = { 0, 0, 0 };
		colorToRGBArray(inFromColor, c0);
		colorToRGBArray(inToColor, c1);
		for (int i = 0; i <= n; i++) {
			// f runs from 0 on the first band to 1 on the last, so the last band is exactly
			// inToColor.
			float f = (float) i / n;
			float x = c0[0] + f * (c1[0] - c0[0]), y = c0[1] + f * (c1[1] - c0[1]), b = c0[2]
					+ f * (c1[2] - c0[2]);
			inGraphics.setColor(new Color(x, y, b));
			// Each band is filled from its start to the right edge and later bands paint over
			// earlier ones, so truncating i * dx never leaves an unpainted gap.
			int curX = (int) (i * dx);
			inGraphics
					.fillRect(curX + inX, inY, inWidth - curX, inHeight);
		}
	}

	/**
	 * Uses ten color bands.
	 */
	public static void fillRectGradient(Graphics inGraphics, Color inFromColor,
			Color inToColor, int inX, int inY, int inWidth,
			int inHeight) {
		fillRectGradient(inGraphics, inFromColor, inToColor, inX, inY,
				inWidth, inHeight, 10);
	}

	// ---------------------------- spectral models and ways of transitions
	public static Color interpolateColor(Color fromColor, Color toColor,
			float inFactor) {
		// A factor outside 0..1 returns the endpoint object itself rather than a new Color.
		if (inFactor <= 0)
			return fromColor;
		if (inFactor >= 1)
			return toColor;
		return new Color((int) (fromColor.getRed() + inFactor
				* (toColor.getRed() - fromColor.getRed())),
				(int) (fromColor.getGreen() + inFactor
						* (toColor.getGreen() - fromColor.getGreen())),
				(int) (fromColor.getBlue() + inFactor
						* (toColor.getBlue() - fromColor.getBlue())));
	}

	public static Color interpolateColor(Color fromColor, Color toColor,
			float inFactor, Color inAmbientColor) {
		// The ambient color is added after interpolating. The sum is clamped to 0..255 because
		// Color(int, int, int) throws outside that range. Example: red 200 plus ambient 100
		// becomes 255.
		int r = (int) (fromColor.getRed() + inFactor
				* (toColor.getRed() - fromColor.getRed()) + inAmbientColor
				.getRed()), g = (int) (fromColor.getGreen() + inFactor
				* (toColor.getGreen() - fromColor.getGreen()) + inAmbientColor
				.getGreen()), b = (int) (fromColor.getBlue() + inFactor
				* (toColor.getBlue() - fromColor.getBlue()) + inAmbientColor
				.getBlue());
		if (r < 0)
			r = 0;
		if (g < 0)
			g = 0;
		if (b < 0)
			b = 0;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		return new Color(r, g, b);
	}

	public static Color interpolateColor(Color fromColor, Color toColor,
			float inFactor, Color inMaterialAmbientColor,
			Color inAmbientColor) {
		// The ambient light is scaled by the material's ambient component before adding. Example:
		// ambient 200 with material 128 adds about 100.
		int r = (int) (fromColor.getRed() + inFactor
				* (toColor.getRed() - fromColor.getRed()) + inAmbientColor
				.getRed()
				* inMaterialAmbientColor.getRed() / 255f), g = (int) (fromColor
				.getGreen()
				+ inFactor
				* (toColor.getGreen() - fromColor.getGreen())
				+ inAmbientColor.getGreen()
				* inMaterialAmbientColor.getGreen() / 255f), b = (int) (fromColor
				.getBlue()
				+ inFactor
				* (toColor.getBlue() - fromColor.getBlue())
				+ inAmbientColor.getBlue()
				* inMaterialAmbientColor.getBlue() / 255f);
		if (r < 0)
			r = 0;
		if (g < 0)
			g = 0;
		if (b < 0)
			b = 0;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		return new Color(r, g, b);
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a RGB model
	 */
	public static Color interpolateColorRGB(float inFromRed, float inFromGreen,
			float inFromBlue, float inToRed, float inToGreen,
			float inToBlue, float inFactor) {
		// Components must stay within 0..1, since Color(float, float, float) throws otherwise, so
		// inFactor should also lie in 0..1.
		return new Color(inFromRed + inFactor * (inToRed - inFromRed),
				inFromGreen + inFactor * (inToGreen - inFromGreen),
				inFromBlue + inFactor * (inToBlue - inFromBlue));
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a RGB model
	 */
	public static Color interpolateColorRGB(float[] inFromColor,
			float[] inToColor, float inFactor) {
		return interpolateColorRGB(inFromColor[0], inFromColor[1],
				inFromColor[2], inToColor[0], inToColor[1], inToColor[2],
				inFactor);
	}

	/**
	 * converts the inColor Color to its RGB array representation, storing it
	 * in outColor
	 */
	public static float[] colorToRGBArray(Color inColor, float[] outColor) {
		outColor[0] = (float) (inColor.getRed() / 255.);
		outColor[1] = (float) (inColor.getGreen() / 255.);
		outColor[2] = (float) (inColor.getBlue() / 255.);
		return outColor;
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a HSV model
	 * counter-clock-wise
	 */
	public static Color interpolateColorHSBCCW(float inFromHue,
			float inFromSaturation, float inFromBrightness, float inToHue,
			float inToSaturation, float inToBrightness, float inFactor) {
		// The hue moves straight from inFromHue to inToHue. getHSBColor keeps only the fractional
		// part of the hue.
		float h = inFromHue + inFactor * (inToHue - inFromHue);
		return Color.getHSBColor(h, inFromSaturation + inFactor
				* (inToSaturation - inFromSaturation), inFromBrightness
				+ inFactor * (inToBrightness - inFromBrightness));
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a HSV model
	 * counter-clock-wise
	 */
	public static Color interpolateColorHSBCCW(float[] inFromColor,
			float[] inToColor, float inFactor) {
		return interpolateColorHSBCCW(inFromColor[0], inFromColor[1],
				inFromColor[2], inToColor[0], inToColor[1], inToColor[2],
				inFactor);
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a HSV model
	 * clock-wise
	 */
	public static Color interpolateColorHSBCW(float inFromHue,
			float inFromSaturation, float inFromBrightness, float inToHue,
			float inToSaturation, float inToBrightness, float inFactor) {
		float h;
		// Adding 1 to one hue makes the path go the other way around the hue circle. Example: 0.2
		// to 0.8 at factor 0.5 becomes 1.2 to 0.8, giving 1.0, which is red. Equal hues take a
		// full turn.
		if (inToHue < inFromHue)
			inToHue += 1;
		else
			inFromHue += 1;
		h = inFromHue + inFactor * (inToHue - inFromHue);
		if (h > 1)
			h -= 1;
		return Color.getHSBColor(h, inFromSaturation + inFactor
				* (inToSaturation - inFromSaturation), inFromBrightness
				+ inFactor * (inToBrightness - inFromBrightness));
	}

	/**
	 * Interpolates from color inFromColor to the color inToColor in a HSV model
	 * clock-wise
	 */
	public static Color interpolateColorHSBCW(float[] inFromColor,
			float[] inToColor, float inFactor) {
		return interpolateColorHSBCW(inFromColor[0], inFromColor[1],
				inFromColor[2], inToColor[0], inToColor[1], inToColor[2],
				inFactor);
	}

	/**
	 * converts the inColor Color to its HSV array representation adding it to
	 * out data if out is specified or creating one if it isn't
	 */
	public static float[] colorToHSBArray(Color inColor, float[] outColor) {
		// A null outColor gets a new three-element array. Otherwise its first three values are
		// overwritten.
		if (outColor == null)
			outColor = new float[3];
		Color.RGBtoHSB(inColor.getRed(), inColor.getGreen(), inColor.getBlue(),
				outColor);
		return outColor;
	}

	/**
	 * converts the inColor Color to its HSB array representation creating data
	 * for the result
	 */
	public static float[] colorToHSBArray(Color inColor) {
		return colorToHSBArray(inColor, null);
	}

	/**
	 * converts the inColor Color to its XYB array representation, storing it
	 * in outColor
	 */
	public static float[] colorToXYBArray(Color inColor, float[] outColor) {
		// outColor must be non-null with at least three elements, since the HSB values are written
		// into it. The third element keeps the brightness.
		Color.RGBtoHSB(inColor.getRed(), inColor.getGreen(), inColor.getBlue(),
				outColor);
		double x = outColor[1] * Math.cos(2 * Math.PI * outColor[0]), y = outColor[1]
				* Math.sin(2 * Math.PI * outColor[0]);
		outColor[0] = (float) x;
		outColor[1] = (float) y;
		return outColor;
	}

	/**
	 * builds a Color from its XYB representation in a simple 2d model with
	 * x == S*cos(H), y == S*sin(H), where S is saturation and H is the hue
	 * angle in degrees
	 */
	public static Color getXYBColor(float x, float y, float b) {
		// d is the saturation. The angle stays 0 when x and y are both 0, where acos(x / d) is
		// undefined. acos gives 0..180 degrees, so a negative y mirrors the angle to 180..360.
		float a, d = (float) Math.sqrt(x * x + y * y);
		a = 0;
		if (d != 0) {
			a = (float) (Math.acos(x / d) * 180 / Math.PI);
			if (y < 0)
				a = 360 - a;
		}
		return Color.getHSBColor(a / 360, d, b);
	}

	// -------------------------------------------- clip rectangle manipulation

	/**
	 * sets the new clipping rectangle and returns the old one
	 */
	public static Rectangle saveClipRect(Graphics inGraphics, int inX, int inY,
			int inW, int inH) {
		Rectangle r = inGraphics.getClipBounds();
		// clipRect intersects with the current clip, so the new area never exceeds the old one.
		// Pass the returned rectangle to restoreClipRect afterwards.
		inGraphics.clipRect(inX, inY, inW, inH);
		return r;
	}

	/**
	 * sets the specified clipping rectangle
	 */
	public static void restoreClipRect(Graphics g, Rectangle inRect) {
		// setClip replaces the clip instead of intersecting, so the saved area comes back in full.
		g.setClip(inRect);
	}

	/**
	 * Returns the arrays of Rectangles for all the screens identified by the
	 * host O.S.
	 */
	public static Rectangle[] getScreenRectangles() {
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		ge.getScreenDevices();
		List<Rectangle> rr = new ArrayList<Rectangle>();
		// One rectangle per screen device, in the order the environment reports them, taken from
		// each device's default configuration.
		for (GraphicsDevice gd : GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()) {
			rr.add(gd.getDefaultConfiguration().getBounds());
		}
		return rr.toArray(new Rectangle[rr.size()]);
	}

}
