package com.dallator.util.awt.color;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Color space for managing HSL (hue, saturation, lightness) colors.
 * <p>
 * This class provides a singleton instance {@link #INSTANCE} and utility
 * functions to create colors in the HSL space.<br>
 * Additionally functions to convert between the HSL space and the RGB space are
 * provided.
 */
public class HslColorSpace extends CachingColorSpace {

	/**
	 * Index of the hue component of this color space.
	 */
	public static final int HUE = 0;

	/**
	 * Index of the saturation component of this color space.
	 */
	public static final int SATURATION = 1;

	/**
	 * Index of the lightness component of this color space.
	 */
	public static final int LIGHTNESS = 2;

	/**
	 * The singleton instance of this color space.
	 */
	public static final CachingColorSpace INSTANCE = new HslColorSpace();

	private final String[] componentNames = { "hue", "saturation", "lightness" };

	private HslColorSpace() {
		super(ColorSpace.TYPE_HLS, 3);
	}

	/**
	 * Returns a fully opaque color in the HSL color space with the specified h, s,
	 * and l values in the range (0.0 - 1.0)
	 * 
	 * @param h the hue component of the color
	 * @param s the saturation of the color
	 * @param l the lightness of the color
	 * @return a <code>Color</code> object for the given hsl values
	 */
	public final static Color hslColor(float h, float s, float l) {
		return hslColor(h, s, l, 1.0f);
	}

	/**
	 * Returns a color in the HSL color space with the specified h, s, and l values
	 * in the range (0.0 - 1.0)
	 * 
	 * @param h the hue component of the color
	 * @param s the saturation of the color
	 * @param l the lightness of the color
	 * @param a the alpha value of the color
	 * @return a <code>Color</code> object for the given hsl values
	 */
	public final static Color hslColor(float h, float s, float l, float a) {
		h = h % 1.0f; // wrap hue into [0; 1[
		// Java's % keeps the sign of the dividend, so -0.25 stays -0.25 there and becomes 0.75
		// here; 1.0 wraps to 0. Saturation and lightness are not clamped here, unlike in hslToRgb.
		if (h < 0.0f)
			h += 1.0f;
		return INSTANCE.getCachedColor(new float[] { h, s, l }, a);
	}

	// -------------------------------------->
	// Overrides ColorSpace
	// -------------------------------------->

	/**
	 * Transforms a color value assumed to be in this color space into a value in
	 * the default CS_sRGB color space.
	 * <p>
	 * 
	 * @param components
	 *            an array containing the color value to be converted.
	 * @return the converted value.
	 * @throws ArrayIndexOutOfBoundsException if the array has fewer components than
	 *         this color space.
	 */
	public float[] toRGB(float components[]) {
		// Only the three color components are read; alpha is not part of the array.
		return hslToRgb(components[HUE], components[SATURATION],
				components[LIGHTNESS]);
	}

	/**
	 * Transforms a color value assumed to be in the default CS_sRGB color space into a
	 * value in this color space.
	 * <p>
	 * 
	 * @param rgbvalue an array containing the RGB color to be converted.
	 * @return the converted value.
	 * @throws ArrayIndexOutOfBoundsException if the array length is less than 3.
	 */
	public float[] fromRGB(float rgbvalue[]) {
		return rgbToHsl(rgbvalue[0], rgbvalue[1], rgbvalue[2]);
	}

	/**
	 * Conversion into the CIEXYZ color space is not implemented.
	 * <p>
	 * 
	 * @param components an array containing the color value to be converted.
	 * @return an array of zeros.
	 */
	public float[] toCIEXYZ(float[] components) {
		return new float[getNumComponents()];
	}

	/**
	 * Conversion from the CIEXYZ color space is not implemented.
	 * <p>
	 * 
	 * @param colorvalue an array containing the CIEXYZ color to be converted.
	 * @return an array of zeros.
	 */
	public float[] fromCIEXYZ(float[] colorvalue) {
		return new float[3];
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the component names defined in this color space.
	 * 
	 * @param idx the component's index.
	 */
	public String getName(int idx) {
		return (idx >= 0 && idx < getNumComponents()) ? componentNames[idx]
				: super.getName(idx);
	}

	// -------------------------------------->
	// Converting between RGB- and HSL-Model
	// -------------------------------------->

	/**
	 * Converts an HSL color value to RGB.
	 * Assumes h, s, and l are contained in the set [0, 1] and returns r, g, and b
	 * in the set [0, 1].
	 * 
	 * @param h the hue
	 * @param s the saturation
	 * @param l the lightness
	 * @return the RGB representation
	 */
	public static float[] hslToRgb(float h, float s, float l) {
		// Saturation and lightness are clamped and the hue is wrapped, so any float input gives
		// defined output.
		if (s < 0.0f)
			s = 0.0f;
		if (s > 1.0f)
			s = 1.0f;
		if (l < 0.0f)
			l = 0.0f;
		if (l > 1.0f)
			l = 1.0f;

		h = h % 1.0f; // wrap hue into [0; 1[
		if (h < 0.0f)
			h += 1.0f;

		float r = 0;
		float g = 0;
		float b = 0;

		// Calculate temp2 according to l and s
		float temp2;
		// temp2 is the largest channel value and temp1 the smallest. For example, l=0.25, s=0.5
		// gives 0.375 and 0.125, and l=0.75, s=0.5 gives 0.875 and 0.625.
		if (l < 0.5) {
			temp2 = l * (1 + s);
		} else {
			temp2 = (l + s) - (l * s);
		}

		// Calculate temp1 = 2 * l - temp2
		float temp1 = 2 * l - temp2;

		// Calculate temporary colors: c + 1/3, c, c - 1/3; whereas c is h value
		float tempR = h + 1.0f / 3.0f;
		float tempG = h;
		float tempB = h - 1.0f / 3.0f;

		// Calculate color components
		r = hueToComponent(temp1, temp2, tempR);
		g = hueToComponent(temp1, temp2, tempG);
		b = hueToComponent(temp1, temp2, tempB);

		// Clamp negative values to 0
		if (r < 0.0f) {
			r = 0.0f;
		}
		if (g < 0.0f) {
			g = 0.0f;
		}
		if (b < 0.0f) {
			b = 0.0f;
		}

		return new float[] { r, g, b };

	}

	/**
	 * Maps a shifted hue to one channel. The value rises from temp1 to temp2 over the first sixth,
	 * stays at temp2 until one half, falls back until two thirds, and is temp1 after that. The
	 * wrap covers tempR up to 4/3 and tempB down to -1/3.
	 */
	private static float hueToComponent(float temp1, float temp2, float tempC) {
		if (tempC < 0.0) {
			tempC += 1.0f;
		} else if (tempC > 1.0f) {
			tempC -= 1.0f;
		}
		if (6 * tempC < 1.0f) {
			return (temp1 + ((temp2 - temp1) * tempC * 6.0f));
		}
		if (2 * tempC < 1.0f) {
			return temp2;
		}
		if (3 * tempC < 2.0f) {
			return temp1 + (temp2 - temp1) * ((2.0f / 3.0f) - tempC) * 6.0f;
		}
		return temp1;
	}

	/**
	 * Converts an RGB color value to HSL.
	 * Assumes r, g, and b are contained in the set [0, 1] and returns h, s, and l
	 * in the set [0, 1].
	 * 
	 * @param r the red color value
	 * @param g the green color value
	 * @param b the blue color value
	 * @return the HSL representation
	 */
	public static float[] rgbToHsl(float r, float g, float b) {
		float min = Math.min(r, Math.min(g, b));
		float max = Math.max(r, Math.max(g, b));

		float h = 0.0f;
		// Greys, including black and white, get hue 0 and saturation 0. This case also keeps max -
		// min out of the divisors below. Ties between maxima go to red, then green.
		if (max == min) {
			h = 0.0f;
		} else if (max == r) {
			// Adding 360 before % keeps the red sector non-negative. For r=1, g=0, b=0.5 this
			// gives -30 + 360 = 330, so h is about 0.917.
			h = (360.0f + (60.0f * (g - b) / (max - min))) % 360.0f;
		} else if (max == g) {
			h = 120.0f + (60.0f * (b - r) / (max - min));
		} else if (max == b) {
			h = 240.0f + (60.0f * (r - g) / (max - min));
		}

		// Normalize h to [0; 1]
		h = h / 360.0f;

		// lightness is the normal average of the smallest and the largest value
		float l = (min + max) / 2.0f;

		float s = 0.0f;
		if (max == min) {
			s = 0.0f;
		} else if (l <= 0.5f) {
			s = (max - min) / (max + min);
		} else {
			s = (max - min) / (2.0f - max - min);
		}

		return new float[] { h, s, l };
	}
}
