package com.dallator.util.awt.color;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Color space for printing (cyan, magenta, yellow and black).
 * Color name definitions are CYAN, MAGENTA, YELLOW and BLACK.
 */
public class CMYKColorSpace extends AbstractColorSpace {
    /** Index of cyan color component. */
    public static final int CYAN    = 0;
    /** Index of magenta color component. */
    public static final int MAGENTA = 1;
    /** Index of yellow color component. */
    public static final int YELLOW  = 2;
    /** Index of black color component. */
    public static final int BLACK   = 3;

    /** The colorspace to use. No need to create multiple objects. */
    public static final AbstractColorSpace CMYK_COLOR_SPACE =
            new CMYKColorSpace();

    /**
     * The names of the color components.
     */
    private final String componentNames[] = {
        "cyan", "magenta", "yellow", "black"};

    /**
     * Private constructor.
     */
    private CMYKColorSpace() {
        super(ColorSpace.TYPE_CMYK, 4);
    }
    
  /**
   * create a new color in the CMYK colorspace.
   * Please note that each value should be a float in the range 0.0f .. 1.0f;
   * the values are not checked.
   */
  public static final Color createCMYKColor(float cyan, float magenta, float yellow, float black) {

    // Alpha is fixed at 1.0, so every color from here is opaque. The values are stored as given,
    // without passing through normalizeCMYK().
    return CMYK_COLOR_SPACE.createColor(new float[]{cyan, magenta, yellow, black}, 1.0f);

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

    /** Currently not implemented - always returns a float[getNumComponents()]
     *  initialized with zeros.
     *  @param values the color values to convert (has little sense).
     *  @return an empty array with the right size.
     */
    public float[] toCIEXYZ(float[] values) {
        return new float[getNumComponents()];
    }

    /**
     * Returns the names of the color space components. Depending on the
     * index, it returns one of the component names defined by this class.
     */
    public String getName(int idx) {
        if ((idx >= 0) &&
            (idx < getNumComponents())) {
            return componentNames[idx];
        } else { // Fallback method.
            return super.getName(idx);
        }
    }

    /** Converts the given RGB color values into the current color space using
     *  convertRGBToCMYK().
     *  @param rgbValues the values to convert.
     *  @return the converted values.
     */
    public float[] fromRGB(float[] rgbValues) {
        return convertRGBToCMYK(rgbValues[0],
                                rgbValues[1],
                                rgbValues[2]);

    }

    /** Converts the given values from the current color space to RGB. Uses
     *  convertCMYKtoRGB().
     *  @param cmykValues the values to convert.
     *  @return the converted values.
     */
    public float[] toRGB(float[] cmykValues) {
        return convertCMYKtoRGB(cmykValues[0],
                                cmykValues[1],
                                cmykValues[2],
                                cmykValues[3]);
    }

    /** Converts CMYK values to the RGB color space and returns the converted
     *  values. For performance reasons, the method does not test the supplied
     *  parameters, so the caller MUST ensure that values are normalized.
     *  @param c the cyan value.
     *  @param m the magenta value.
     *  @param y the yellow value.
     *  @param tint the black value.
     *  @return a new array of size 3 with the RGB values.
     */
    public static float[] convertCMYKtoRGB(float c, float m, float y, float tint) {
        // Black scales all three channels: c=0.5, m=0, y=0, k=0.5 gives rtint 0.5 and RGB (0.25,
        // 0.5, 0.5).
        float rtint = 1.0f - tint;
        return new float[] {rtint * (1.0f - c),
                            rtint * (1.0f - m),
                            rtint * (1.0f - y)};
    }

    /** Converts RGB values to the CMYK color space and returns the normalized
     *  values. For performance reasons, the method does not test the supplied
     *  parameters, so the caller MUST ensure that values are normalized.
     *  @param r the red value.
     *  @param g the green value.
     *  @param b the blue value.
     *  @return an array of size 4 containing the transformed values
     */
    public static float[] convertRGBToCMYK(float r, float g, float b) {
        // The complements become c, m and y with no black, and normalizeCMYK() then moves the
        // shared part into black. RGB (0.25,0.25,0.25) gives (0,0,0,0.75); RGB (1,0.5,0) gives
        // (0,0.5,1,0).
        return normalizeCMYK(null,
                             1.0f - r,
                             1.0f - g,
                             1.0f - b,
                             0.0f);
    }

    /** Given a float array with at least 3 entries, this method normalizes the
     *  CMYK values found there in place. A missing black value is taken as 0.
     *  Arrays that are <code>null</code> or shorter than 3 entries are returned
     *  unchanged.
     *  @param values the color values to normalize.
     *  @return the normalized array.
     */
    public static float[] normalizeCMYK(float[] values) {
        if ((values != null) &&
            (values.length >= 3)) {
                // A 3-entry array is shorter than 4, so the five-argument overload fills a new
                // float[4]. Only arrays of length 4 or more are overwritten in place, so callers
                // must use the return value.
                return normalizeCMYK(values,
                                     values[0], values[1], values[2],
                                     ((values.length > 3) ? values[3] : 0.0f));
        } else {
            return values;
        }
    }

    /** As normalizeCMYK(float[]) but with the values already split up for faster
     *  usage. If the parameter is <code>null</code> or has less then 4 slots, a
     *  new float[4] is created and returned, otherwise the given array is
     *  overwritten with the normalized CMYK values.
     *  @param values where to store the normalized values.
     *  @param c the cyan value to use for normalization.
     *  @param m the magenta value to use for normalization.
     *  @param y the yellow value to use for normalization.
     *  @param k the black value to use for normalization.
     *  @return values with the corresponding values set.
     */
    public static float[] normalizeCMYK(float[] values,
                                        float c, float m, float y, float k) {
        if ((values == null) ||
            (values.length < 4)) {
            values = new float[4];
        }
        // When every ink plus black reaches 1, the result is pure black: (0.5,0.5,0.5,0.5) gives
        // (0,0,0,1) rather than the folded value. For inputs in 0..1 this also keeps min below 1
        // further down, so the divisor 1-min is never zero.
        if (((c + k) >= 1.0f) && ((m + k) >= 1.0f) && ((y + k) >= 1.0f)) {
            values[0] = values[1] = values[2] = 0.0f;
            values[3] = 1.0f;
        } else {
            // fold the black value into the other components
            if (k != 0.0f) {
                float gray = 1.0f - k;
                // Each ink covers the part not already blackened: c=0.2, k=0.5 becomes 0.2*0.5+0.5
                // = 0.6.
                c = c * gray + k;
                m = m * gray + k;
                y = y * gray + k;
            }
            // move the common part of c, m and y into black
            float min = Math.min(Math.min(c, m), y);
            float max = 1.0f - min;
            // Removing min and rescaling by 1-min keeps c, m and y in 0..1. Input (0.2,0.6,1,0.5)
            // folds to 0.6, 0.8, 1.0, giving min 0.6 and the result (0, 0.5, 1, 0.6).
            values[0] = (c - min) / max;
            values[1] = (m - min) / max;
            values[2] = (y - min) / max;
            values[3] = min;
        }
        return values;
    }
}
