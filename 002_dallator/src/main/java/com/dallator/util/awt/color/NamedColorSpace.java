package com.dallator.util.awt.color;

import com.dallator.apache.xerces.util.WeakValueHashMap;

import java.awt.Color;
import java.util.Map;

/**
 * Color space for defined bit maps. Defined color spaces can be "spot colors"
 * (with defined colors and tint values), indexed "palettized" color spaces and
 * others. A defined color space has a name (rather than a type) and can be
 * converted into RGB.<br>
 * <p>
 * The latter is sometime done to determine the results for using it as a "base
 * color space". The created RGB color may be a complex construct for indexed,
 * "Lab" and other base color spaces.<br>
 * The name of this color is significant.
 */
public class NamedColorSpace extends CachingColorSpace {

	/**
	 * Constant that defines this as a custom color space type.
	 */
	public static final int SPOT_TYPE = 2147482647;

	private final String name;
	private final Color color;

	private static final Map tintCache = new WeakValueHashMap();

	/**
	 * A one-component space whose only value is the tint of the given colour.
	 */
	public NamedColorSpace(String name, Color colour) {
		super(SPOT_TYPE, 1);
		this.name = name;
		this.color = colour;
	}

	public static final Color tintedColor(String name, float tint, Color colour) {
		// Spaces are looked up by name only. While a space for a name is held, a different colour
		// passed under that name is ignored.
		NamedColorSpace cs = (NamedColorSpace) tintCache.get(name);
		if (cs == null) {
			cs = new NamedColorSpace(name, colour);
			tintCache.put(name, cs);
		}
		// always fully opaque
		return cs.getCachedColor(new float[] { tint }, 1);
	}

	public String getSpotName() {
		return name;
	}

	public Color getColor() {
		return color;
	}

	// -------------------------------------->
	// Overrides ColorSpace
	// -------------------------------------->

	/**
	 * {@inheritDoc }
	 */
	public String getName(int idx) {
		return idx == 0 ? name : super.getName(idx);
	}

	/**
	 * {@inheritDoc }
	 */
	public float[] toRGB(float[] components) {
		// In the tint colorspace:
		// 0 means no ink, 1 means full ink

		// In RGB
		// 1 means white (no ink), 0 means no color (full ink)

		float tint = components[0];

		// Special case: if you have no ink, this is
		// the same as white
		if (tint <= 0) {
			return new float[] { 1, 1, 1 };
		}

		// getRGBColorComponents(null) returns a new array, so changing it leaves the colour
		// untouched.
		float[] colorComponents = color.getRGBColorComponents(null);
		// A tint of 1 or more returns the base colour unchanged. In between, each channel is
		// blended toward white: channel 0.2 at tint 0.5 gives (0.2 - 1) * 0.5 + 1 = 0.6.
		if (tint < 1) {
			// suppose we have a 0.9 tint
			// the returned values are between 0 and 1, for a tint of 0, they
			// should be 1
			colorComponents[0] = (colorComponents[0] - 1f) * tint + 1f;

			colorComponents[1] = (colorComponents[1] - 1f) * tint + 1f;

			colorComponents[2] = (colorComponents[2] - 1f) * tint + 1f;
		}
		return colorComponents;
	}

	/**
	 * {@inheritDoc }
	 */
	public float[] fromRGB(final float[] components) {
		// weighted sum of the untinted components, capped at 1
		float[] colorComponents = color.getRGBColorComponents(null);
		// untint inverts toRGB per channel, so 0.6 against base 0.2 gives 0.5. The 0.3/0.59/0.11
		// weights merge the three estimates into one tint.
		float value = (0.3f * untint(components[0], colorComponents[0])
				+ 0.59f * untint(components[1], colorComponents[1]) + 0.11f * untint(
				components[2], colorComponents[2]));
		return new float[] { value <= 1 ? value : 1 };
	}

	private static final float untint(float color, float _255Color) {
		// A white base channel carries no tint, so the raw value is used; this also avoids
		// dividing by zero.
		if (_255Color != 1)
			return (color - 1) / (_255Color - 1);
		else
			return color;
	}

	/**
	 * Conversion into CIEXYZ is not implemented; returns an array of zeros.
	 */
	public float[] toCIEXYZ(float[] components) {
		return new float[3];
	}

	/**
	 * Conversion from CIEXYZ is not implemented; returns an array of zeros.
	 */
	public float[] fromCIEXYZ(float[] colorvalue) {
		return new float[3];
	}
}
