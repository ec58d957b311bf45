package com.dallator.util.awt.color;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Color space describing color components in terms of hue, saturation and
 * lightness (HSL).
 */
public class HSLColorSpace extends AbstractColorSpace {

    public static final int HUE = 0;
    public static final int SATURATION = 1;
    public static final int LIGHTNESS = 2;

    public static final AbstractColorSpace HSL_COLOR_SPACE = new HSLColorSpace();

    /**
     * The names of the color components.
     */
    private final String componentNames[] = {
        "hue", "saturation", "lightness"};

    /**
     * Private constructor. Calls the parent constructor with the appropriate
     * values to create the HSL color space.
     */
    private HSLColorSpace() {
        super(ColorSpace.TYPE_HLS, 3);
    }

    /**
     * Creates an opaque Color in the HSL color space. Equal colors are shared
     * through the color cache.
     * @param hue the hue in the range 0..1; values outside are wrapped.
     * @param saturation the saturation in the range 0..1.
     * @param lightness the lightness in the range 0..1.
     */
    public static final Color createHSLColor(float hue, float saturation, float lightness) {
        return createHSLAColor(hue,
                                saturation,
                                lightness,
                                1.0f);
    }

    /**
     * Creates a Color with alpha in the HSL color space. Equal colors are
     * shared through the color cache.
     * @param hue the hue in the range 0..1; values outside are wrapped.
     * @param saturation the saturation in the range 0..1.
     * @param lightness the lightness in the range 0..1.
     * @param alpha the alpha value.
     */
    public static final Color createHSLAColor(float hue, float saturation, float lightness, float alpha) {
        // set the hue in the range 0..1
        hue=(hue%1.0f);
        // Java's % keeps the sign of the dividend, so -0.25 stays -0.25 and is shifted to 0.75,
        // while 1.0 becomes 0. Wrapping here lets hues 0.25 and 1.25 share one cached color.
        // Saturation and lightness are stored unclamped.
        if (hue<0.0f) hue += 1.0f;
        return HSL_COLOR_SPACE.createColor(new float[] {hue,saturation,lightness},
                                            alpha);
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
     *  convertRGBtoHSL().
     *  @param rgbValues the values to convert.
     *  @return the converted values.
     */
    public float[] fromRGB(float[] rgbValues) {
        return convertRGBtoHSL(rgbValues[0],
                                rgbValues[1],
                                rgbValues[2]);

    }

    /** Converts the given values from the current color space to RGB. Uses
     *  convertHSLtoRGB().
     *  @param values the values to convert.
     *  @return the converted values.
     */
    public float[] toRGB(float[] values) {
        return convertHSLtoRGB(values[0],
                                values[1],
                                values[2]);
    }

    /**
     *  Converts HSL color values to RGB. Saturation and lightness are clamped
     *  to 0..1, the hue is wrapped into 0..1. The returned values are never
     *  negative.
     *
     *  @param hue the hue value to use.
     *  @param saturation the saturation value.
     *  @param lightness the lightness value.
     *  @return array containing the R, G and B values.
     */
    public static float[] convertHSLtoRGB(float hue, float saturation, float lightness) {
        if (saturation<0.0)
          saturation=0.0f;
          if (saturation>1.0f)
            saturation=1.0f;

          if (lightness<0.0f)
            lightness=0.0f;
          if (lightness>1.0f)
            lightness=1.0f;

         hue=(hue%1.0f);
         if (hue<0.0f) hue += 1.0f;

        float m1 = 0.0f;
        float m2 = 0.0f;
        float m3 = 0.0f;

        // m2 is the channel maximum and m1 the minimum. Lightness 0.25 with saturation 1 gives m2
        // = 0.5 and m1 = 0.
        if ( lightness < 0.5 )
            m2 = lightness * (1.0f + saturation);
        else
            m2 = lightness + saturation - ( lightness * saturation );
        m1 = 2.0f * lightness - m2;

        // Red, green and blue sample the hue at offsets +1/3, 0 and -1/3, so m3 lies in [-1/3,
        // 4/3) and a single wrap in hueChannel() suffices. With the values above and hue 0, red is
        // 0.5 and green 0.
        m3 = hue + 1.0f / 3.0f;
        // For clamped inputs m1 is never negative in exact arithmetic. The max keeps float
        // rounding from producing a value below 0.
        float r = Math.max(0.0f, hueChannel( m1,m2,m3 ));

        m3 = hue;
        float g = Math.max(0.0f,  hueChannel(m1, m2, m3));

        m3 = hue - 1.0f / 3.0f;
        float b = Math.max(0.0f,  hueChannel(m1, m2, m3));
        return new float[] {r, g, b};
    }

    /**
     * Internal function used by convertHSLtoRGB to compute one color channel.
     *
     * @param m1 parameter 1.
     * @param m2 parameter 2.
     * @param m3 the hue offset of the channel.
     * @return the color.
     */
    private static float hueChannel(float m1, float m2, float m3) {
        if ( m3 < 0 )
            m3 += 1.0f;
        if ( m3 > 1 )
            m3 -= 1.0f;

        // Piecewise over the hue circle: rising from m1 to m2 on [0,1/6), flat at m2 up to 1/2,
        // falling back to m1 by 2/3, then m1 for the rest. Each test assumes the earlier ones
        // failed, so their order matters.
        if (m3 * 6.0f < 1.0f )
            return (m1 + ((m2 - m1) * m3 * 6.0f));
        if ( m3 * 2.0f < 1.0f )
            return (m2);
        if ( m3 * 3.0f < 2.0f )
            return (m1 + ((m2 - m1) * (2.0f / 3.0f - m3) * 6.0f));

        return (m1);
    }

    /** Converts RGB color values to HSL.
     *
     *  For performance reasons, the method does not test the supplied parameter,
     *  so the caller MUST ensure that all values are normalized.
     *  @param r the RGB red component to convert.
     *  @param g the RGB green component to convert.
     *  @param b the RGB blue component to convert.
     *  @return an array of size 3 containing the HSL values.
     */
    public static float[] convertRGBtoHSL(float r, float g, float b) {
        float min = Math.min(r, Math.min(g, b));    //Min. value of RGB
        float max = Math.max(r, Math.max(g, b));    //Max. value of RGB
        float hue = 0.0f;

        // Gray inputs (max == min) take hue 0 and saturation 0. This keeps the divisors max-min,
        // max+min and 2-max-min from reaching zero. Ties are resolved in the order red, green,
        // blue.
        if ( max == min )
            hue = 0;
        else if ( max == r )
            hue = (360.0f + (60.0f*( g - b ) / (max-min))) % 360.0f;
        else if ( max == g )
            hue = 120.0f + (60.0f*( b - r ) / (max-min));
        else if ( max == b )
            hue = 240.0f + (60.0f*( r - g ) / (max-min));

        hue /= 360.0f;

        float lightness = ( max + min ) / 2.0f;
        float saturation = 0.0f;

        if ( max == min )
            saturation = 0;
        else if ( lightness <= 0.5f )
            saturation = (max-min) / (max+min);
        else
            saturation = (max-min) / (2.0f - max - min);

        return new float[] {hue, saturation, lightness};
    }

}
