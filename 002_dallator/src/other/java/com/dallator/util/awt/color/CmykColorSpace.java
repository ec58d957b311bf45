package com.dallator.util.awt.color;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Color space maintaining all RGB colors in a CMYK (cyan, magenta, yellow, black)
 * color model.<br>
 * The CMYK color model is used for printing.
 */
public class CmykColorSpace extends CachingColorSpace {

	/**
	 * Index of the cyan component in this color space.
	 */
	public static final int CYAN = 0;

	/**
	 * Index of the magenta component in this color space.
	 */
	public static final int MAGENTA = 1;

	/**
	 * Index of the yellow component in this color space.
	 */
	public static final int YELLOW = 2;

	/**
	 * Index of the black component in this color space.
	 */
	public static final int BLACK = 3;

	/**
	 * Singleton instance of this color space.
	 */
	public static final CachingColorSpace INSTANCE = new CmykColorSpace();

	private final String[] componentNames = { "cyan", "magenta", "yellow",
			"black" };

	private CmykColorSpace() {
		super(ColorSpace.TYPE_CMYK, 4);
	}

	/**
	 * Creates a <code>Color</code> in the CMYK color space. All component values
	 * are normalized to [0.0, 1.0].
	 * 
	 * @param cyan the cyan component.
	 * @param magenta the magenta component.
	 * @param yellow the yellow component.
	 * @param black the black component.
	 * @return a <code>Color</code> object for the given cmyk values.
	 */
	public static final Color cmykColor(float cyan, float magenta,
			float yellow, float black) {
		// Alpha is fixed at fully opaque.
		return INSTANCE.getCachedColor(new float[] { cyan, magenta, yellow,
				black }, 1);
	}

	// -------------------------------------->
	// Overrides ColorSpace
	// -------------------------------------->
	
	/**
	 * {@inheritDoc}
	 * @param components the CMYK values in the range [0, 1] to be converted into RGB.
	 */
	public float[] toRGB(float[] components) {
		return cmykToRgb(components[CYAN], components[MAGENTA],
				components[YELLOW], components[BLACK]);
	}

	/**
	 * {@inheritDoc}
	 * @param components the sRGB values to be converted into CMYK.
	 */
	public float[] fromRGB(float[] components) {
		// Only the first three values are read.
		return rgbToCmyk(components[0], components[1], components[2]);
	}

	/**
	 * Conversion into CIEXYZ is not implemented; returns an array of zeros.
	 * @param components the CMYK values.
	 */
	public float[] toCIEXYZ(float[] components) {
		return new float[getNumComponents()];
	}

	/**
	 * Conversion from CIEXYZ is not implemented; returns an array of zeros.
	 * @param colorvalue the CIEXYZ values.
	 */
	public float[] fromCIEXYZ(float[] colorvalue) {
		return new float[getNumComponents()];
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the name of the components defined in this color space.
	 * 
	 * @param idx index of the component.
	 */
	public String getName(int idx) {
		return (idx >= 0 && idx < getNumComponents()) ? componentNames[idx]
				: super.getName(idx);
	}

	// -------------------------------------->
	// Converting between RGB- and CMYK-Model
	// -------------------------------------->

	/**
	 * Converts the given CMYK color to RGB.
	 * <p>
	 * This is the inverse function to {@link #rgbToCmyk(float, float, float)}.
	 * 
	 * @param cyan the cyan component in the range [0, 1].
	 * @param magenta the magenta component in the range [0, 1].
	 * @param yellow the yellow component in the range [0, 1].
	 * @param black the black component in the range [0, 1].
	 * @return the converted RGB values.
	 * @see #rgbToCmyk(float, float, float)
	 */
	public static float[] cmykToRgb(float cyan, float magenta, float yellow,
			float black) {
		// Black scales all three channels; cyan 0.2 with black 0.5 gives red 0.5 * 0.8 = 0.4.
		float scale = 1.0f - black;
		return new float[] { scale * (1.0f - cyan), scale * (1.0f - magenta),
				scale * (1.0f - yellow) };
	}

	/**
	 * Converts the given RGB color to CMYK.
	 * <p>
	 * This is the inverse function to {@link #cmykToRgb(float, float, float, float)}.
	 * 
	 * @param r the red component in the range [0, 1].
	 * @param g the green component in the range [0, 1].
	 * @param b the blue component in the range [0, 1].
	 * @return the resulting CMYK values.
	 * @see #cmykToRgb(float, float, float, float)
	 */
	public static float[] rgbToCmyk(float r, float g, float b) {
		// C = 1 - R, M = 1 - G, Y = 1 - B; black is extracted in fillCmyk
		return fillCmyk(null, 1.0f - r, 1.0f - g, 1.0f - b, 0.0f);
	}

	/**
	 * Normalizes the given color components to CMYK in place.
	 * <p>
	 * The first three values are passed unchanged to
	 * {@link #fillCmyk(float[], float, float, float, float)}; a fourth value, if
	 * present, is used as black.
	 * 
	 * @param rgba the color components; at least three values are needed.
	 * @return the resulting CMYK values, or the given array if it has fewer than
	 *         three values.
	 * @see #cmykToRgb(float, float, float, float)
	 */
	public static float[] rgbToCmyk(float[] rgba) {
		// The first three values are used as cyan, magenta and yellow amounts with no 1 - x
		// inversion. With four or more values, the array itself is overwritten with the result.
		// With exactly three, a new array is returned. A null or shorter array comes back
		// unchanged.
		if (rgba != null) {
			int len = rgba.length;
			if (len >= 3) {
				return fillCmyk(rgba, rgba[0], rgba[1], rgba[2],
						len > 3 ? rgba[3] : 0.0f);
			}
		}
		return rgba;
	}

	/**
	 * Fills the given array with the CMYK values for the given cyan, magenta,
	 * yellow and black amounts, moving the common part of cyan, magenta and
	 * yellow into black.
	 * 
	 * @param cmyk the array to be filled with the CMYK values. A new array is
	 *        created if it is <code>null</code> or shorter than 4.
	 * @param cyan the cyan amount in the range [0, 1].
	 * @param magenta the magenta amount in the range [0, 1].
	 * @param yellow the yellow amount in the range [0, 1].
	 * @param black the black component value in the range [0, 1], or <code>0</code>
	 *        if not yet determined.
	 * @return the resulting CMYK values.
	 * @see #cmykToRgb(float, float, float, float)
	 */
	public static float[] fillCmyk(float[] cmyk, float cyan, float magenta, float yellow,
			float black) {
		if (cmyk == null || cmyk.length < 4)
			cmyk = new float[4]; // allocate if missing or too short

		// Handling full coverage here keeps revK from being zero below. For inputs in [0, 1], k
		// reaches 1 only when each component blended with black reaches 1.
		if (cyan * (1.0f - black) + black >= 1.0f && magenta * (1.0f - black) + black >= 1.0f
				&& yellow * (1.0f - black) + black >= 1.0f) {
			// all components are saturated: pure black
			cmyk[0] = 0;
			cmyk[1] = 0;
			cmyk[2] = 0;
			cmyk[3] = 1.0f;
		} else {
			if (black != 0.0f) {
				// Blend the given black into the other components
				float restBlack = 1.0f - black;
				// Computes c + k - c * k; cyan 0.5 with black 0.5 gives 0.75.
				cyan = cyan * restBlack + black;
				magenta = magenta * restBlack + black;
				yellow = yellow * restBlack + black;
			}

			// Remove same parts of C, M and Y and add them to K
			float k = Math.min(Math.min(cyan, magenta), yellow);
			// Reduce both the fractions of the K-part and the C,M,Y-part
			// equally
			float revK = 1.0f - k;
			// Example: rgb 0.2, 0.4, 0.6 arrives as 0.8, 0.6, 0.4, so k=0.4 and revK=0.6. That
			// gives C=0.667, M=0.333, Y=0, K=0.4, and cmykToRgb maps it back to red 0.6 * 0.333 =
			// 0.2.
			cyan = (cyan - k) / revK;
			magenta = (magenta - k) / revK;
			yellow = (yellow - k) / revK;

			cmyk[0] = cyan;
			cmyk[1] = magenta;
			cmyk[2] = yellow;
			// The given black is not stored separately; it is already part of k.
			cmyk[3] = k;
		}
		return cmyk;
	}

}
