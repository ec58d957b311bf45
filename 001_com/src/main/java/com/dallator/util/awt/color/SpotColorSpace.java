package com.dallator.util.awt.color;

import com.dallator.apache.xerces.util.WeakValueHashMap;

import java.awt.Color;
import java.util.Map;

/**
 * Class implementing a Spot Color Space definition. It uses a special
 * Colorspace Type to detect Objects of this class as well as a "Factory"
 * createSpotColor() method. This one ensures equal colors always map to the
 * same color object, not wasting space.
 */
public class SpotColorSpace extends AbstractColorSpace {

    /**
     * Colorspace type identifying SpotColors.
     */
    public static final int TYPE_SPOTCOLOR = Integer.MAX_VALUE - 1000;

    /**
     * The name of the spot color.
     */
    private final String spotName;

    /**
     * The Color to be used if this spot is not supported by the output device.
     */
    private final Color alternateColor;

    /**
     * Map keeping track of all existing spot colors. Key is the Spot color
     * name (which should be unique anyway), value is an instance of
     * SpotColorSpace. If a requested SpotColor cannot be found, a new instance
     * is created and registered.
     */
    private static final Map spotColorCache = new WeakValueHashMap();

    /**
     * Constructor. Calls the parent constructor with a one-component ColorSpace
     * type with the spotColorName and supplies the given alternateColor.<p/>
     * Right now, no checks are done to ensure that the type is not yet
     * registered.
     * @param spotColorName the name of the spot color. Does NOT check if this
     *   name is a valid Postscript identifier.
     * @param alternateColor the alternate color to to use.
     */
    public SpotColorSpace(String spotColorName, Color alternateColor) {
        // A single tint component. TYPE_SPOTCOLOR lies far above the standard ColorSpace type
        // constants, so getType() tells spot spaces apart. Instances built here directly are not
        // registered in spotColorCache. Their colors never equal cached ones, because color
        // equality compares color-space identity.
        super(TYPE_SPOTCOLOR, 1);
        this.spotName = spotColorName;
        this.alternateColor = alternateColor;
    }

    /**
     * Creates a Spot Color in the SpotColorSpace registered for the given name.
     * Equal colors are shared through the color cache.
     * @param spotColorName the name of the spot color. Does NOT check if this
     *   name is a valid Postscript identifier.
     * @param tint a value in the range 0..1 specifying how much of the spot
     *   color to be used.
     * @param alternateColor the alternate color to to use (needed only once).
     */
    public static final Color createSpotColor(String spotColorName, float tint, Color alternateColor) {
        // Spaces are looked up by name only. The alternate color is used only when the space is
        // first created; later calls with a different alternate still get the first one.
        SpotColorSpace spot = (SpotColorSpace) spotColorCache.get(spotColorName);
        if (spot == null) {
            spot = new SpotColorSpace(spotColorName, alternateColor);
            spotColorCache.put(spotColorName, spot);
        }

        return spot.createColor(new float[] {tint},
                                1.0f);
    }

    /**
     * Returns a String representation of the name of the Spotcolor registered.
     * @return the name.
     */
    public String getSpotColorName() {
        return spotName;
    }

    /**
     * Returns the Color to use for display instead of the real Spot color.
     * @return the alternate Color.
     */
    public Color getAlternateColor() {
        return alternateColor;
    }

    // ColorSpace overrides following:

    /** Currently not implemented - always returns a float[3] initialized with
     *  zeros.
     *  @param values the color values to convert.
     *  @return an empty array with the right size.
     */
    public float[] fromCIEXYZ(float[] values) {
        return new float[3];
    }

    /** Currently not implemented - always returns a float[3] (X, Y, Z)
     *  initialized with zeros.
     *  @param values the color values to convert (has little sense).
     *  @return an empty array with the right size.
     */
    public float[] toCIEXYZ(float[] values) {
        return new float[3];
    }

    /**
     * Returns the name of the color space component: the spot color name for
     * index 0, otherwise the parent's name.
     */
    public String getName(int idx) {
        if (idx == 0) {
            return spotName;
        } else { // Fallback to super's method.
            return super.getName(idx);
        }
    }

    /** Converts the given RGB color values into the spot color space. The tint
     *  is computed as a weighted sum of the per-component tints relative to the
     *  alternate color.
     *  @param rgbValues the values to convert.
     *  @return the converted values.
     */
    public float[] fromRGB(float[] rgbValues) {
        // use the given alternate Color to compute the references values
        float[] altRGBComps = alternateColor.getRGBColorComponents(null);
        // Each channel's tint is its distance from white relative to the alternate's: reference
        // 0.2 and value 0.6 give (0.6-1)/(0.2-1) = 0.5. The weights sum to 1, so equal per-channel
        // tints yield that same tint.
        float vGain = 0.3f * tintComponent(rgbValues[0], altRGBComps[0]) +
                        0.59f * tintComponent(rgbValues[1], altRGBComps[1]) +
                        0.11f * tintComponent(rgbValues[2], altRGBComps[2]);
        // cut off at 1
        return new float[] {(vGain <= 1.0f) ? vGain : 1.0f};
    }

    /**
     * Helping method to compute the component based on the ratio of the color
     * component to the reference component.
     * @param value the value of the actual color component in the normalized
     *  range [0..1)
     * @param reference the value of the reference pixel in the normalized range
     *  [0..1]
     * @return the computed value.
     */
    private final static float tintComponent(float value, float reference) {
        // When the alternate's channel is exactly white the formula would divide by zero, so the
        // value itself is returned instead.
        if (reference != 1.0f) {
            return (value - 1.0f) / (reference - 1.0f);
        } else {
            return  value;
        }
    }

    /** Converts the given values from the spot color space to RGB. Returns
     *  pure white for a tint of zero or less, otherwise the alternate color
     *  with the tint applied.
     *  @param spotColorValues the values to convert.
     *  @return the converted values.
     */
    public float[] toRGB(float[] spotColorValues) {
        float gray = spotColorValues[0];
        if (gray <= 0.0f) {
            // do not even use the RGB value - return pure white now
            return new float[] {1.0f, 1.0f, 1.0f};
        } else {
            // getRGBColorComponents(null) allocates a fresh array, so changing it leaves
            // alternateColor intact. Tints of 1 or more return the alternate unchanged rather than
            // extrapolating.
            float[] rgbValues = alternateColor.getRGBColorComponents(null);
            if (gray < 1.0f) {
                // This is a linear blend from white toward the alternate and the inverse of
                // tintComponent(): alternate 0.2 at tint 0.5 gives (0.2-1)*0.5+1 = 0.6.
                rgbValues[0] = (rgbValues[0] - 1.0f) * gray + 1.0f;
                rgbValues[1] = (rgbValues[1] - 1.0f) * gray + 1.0f;
                rgbValues[2] = (rgbValues[2] - 1.0f) * gray + 1.0f;
            }
            return rgbValues;
        }
    }
}
