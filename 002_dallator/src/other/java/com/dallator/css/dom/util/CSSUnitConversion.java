package com.dallator.css.dom.util;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 *
 * Provides methods to convert unit types of CSS such as:
 * Lengths: 1in = 2.54cm = 25.4mm = 72pt = 6pc = 96px
 * Time: 1s = 1000ms
 * Angle: deg, rad, grad
 * Freq: Hz, kHz
 *
 */
public class CSSUnitConversion {

    /**
     * The resolution assumed by LENGTH_FACTORS; any other value sends a conversion through inches.
     */
    public static final int CSS_DEFAULT_PIXEL_RESOLUTION = 96;

    private static final short INVALID_CATEGORY = -1;
    private static final short LENGTH_CATEGORY = 0;
    private static final short ANGLE_CATEGORY = 1;
    private static final short TIME_CATEGORY = 2;
    private static final short FREQUENCY_CATEGORY = 3;

    private static final short LENGTH_BASE_TYPE = CSSPrimitiveValue.CSS_PX;
    private static final short ANGLE_BASE_TYPE = CSSPrimitiveValue.CSS_DEG;
    private static final short TIME_BASE_TYPE = CSSPrimitiveValue.CSS_MS;
    private static final short FREQUENCY_BASE_TYPE = CSSPrimitiveValue.CSS_HZ;

    /**
     * Indexed by category; each entry is the unit at row and column 0 of that category's factor
     * table.
     */
    private static final short[] CATEGORY_BASE_TYPES = {
        LENGTH_BASE_TYPE,
        ANGLE_BASE_TYPE,
        TIME_BASE_TYPE,
        FREQUENCY_BASE_TYPE
    };

    private static final double PIXELS_PER_INCH = 96.0D;
    private static final double CM_PER_INCH = 2.54D;
    private static final double MM_PER_INCH = 25.4D;
    private static final double ONE = 1.0D;
    private static final double POINTS_PER_INCH = 72.0D;
    private static final double PICAS_PER_INCH = 6.0D;
    private static final double DEGREES_PER_TURN = 360.0D;
    private static final double RADIANS_PER_TURN = 6.283185307179586D;
    private static final double GRADS_PER_TURN = 400.0D;


    /**
     * Factors used to convert length values to another length unit. Indices are:
     * [target unit offset][source unit offset].
     */
    private static final double[][] LENGTH_FACTORS = {
        // px                cm                        mm                        in                        pt                        pc
        {
            1.0, 37.79527559055118, 3.7795275590551185, 96.0, 1.3333333333333333, 16.0
        },
        {
            0.026458333333333334,
            1.0, 0.1, 2.54, 0.035277777777777776, 0.42333333333333334
        },
        {
            0.26458333333333334,
            10.0, 1.0, 25.4, 0.35277777777777775, 4.233333333333333
        },
        {
            0.010416666666666666,
            0.39370078740157477, 0.03937007874015748, 1.0, 0.013888888888888888, 0.16666666666666666
        },
        {
            0.75,
            28.346456692913385, 2.834645669291339, 72.0, 1.0, 12.0
        },
        {
            0.0625,
            2.3622047244094486, 0.2362204724409449, 6.0, 0.08333333333333333, 1.0
        }
    };

    /**
     * Factors used to convert angle values to another angle unit. Indices are:
     * [target unit offset][source unit offset].
     */
    private static final double[][] ANGLE_FACTORS = {
        // deg                rad                        grad
        {
            1.0, 57.29577951308232, 0.9
        },
        {
            0.017453292519943295,
            1.0, 0.015707963267948967
        },
        {
            1.1111111111111112,
            63.66197723675813, 1.0
        }
    };

    /**
     * Factors for two units that differ by a factor of 1000 (ms/s, Hz/kHz). Indices are:
     * [target unit offset][source unit offset].
     */
    private static final double[][] TIME_FACTORS = {
        // ms/Hz    s/kHz
        {
            ONE,
            1000.0D
        },
        {
            ONE / 1000.0D,
            ONE
        }
    };

    /**
     * Frequency reuses TIME_FACTORS because Hz/kHz has the same 1:1000 ratio as ms/s.
     */
    private static final double[][][] FACTORS_BY_CATEGORY = {
        LENGTH_FACTORS,
        ANGLE_FACTORS,
        TIME_FACTORS,
        TIME_FACTORS
    };

    private static short categoryOf(final short type) {
        // Relies on the CSSPrimitiveValue unit constants of each category being consecutive, so
        // that a type minus the base type is a valid table offset.
        if (type >= CSSPrimitiveValue.CSS_PX && type <= CSSPrimitiveValue.CSS_PC) {
            return LENGTH_CATEGORY;
        } else if (type >= CSSPrimitiveValue.CSS_DEG && type <= CSSPrimitiveValue.CSS_GRAD) {
            return ANGLE_CATEGORY;
        } else if (type == CSSPrimitiveValue.CSS_S || type == CSSPrimitiveValue.CSS_MS) {
            return TIME_CATEGORY;
        } else if (type == CSSPrimitiveValue.CSS_HZ || type == CSSPrimitiveValue.CSS_KHZ) {
            return FREQUENCY_CATEGORY;
        } else {
            return INVALID_CATEGORY;
        }
    }

    /**
     * Converts a CSS numeric value between units, using the given pixel resolution for pixel values.
     */
    public static float convertUnit(final float aValue,
                                    final short aFromUnit,
                                    final short aToUnit,
                                    final float aPixelResolution) {
        // Shortcut when conversion isn't needed
        if (aFromUnit == aToUnit) {
            return aValue;
        }

        // If converting from pixels and using a pixel resolution which differs from the default,
        // then convert the "from" unit to inches and then to "to"
        if ((aFromUnit == CSSPrimitiveValue.CSS_PX)
            && (aPixelResolution != CSS_DEFAULT_PIXEL_RESOLUTION && !Float.isNaN(aPixelResolution))) {
            final float valueInInches = convertUnit(aValue / aPixelResolution, CSSPrimitiveValue.CSS_IN, aToUnit);
            return valueInInches;
        }

        // If converting to pixels and using a pixel resolution which differs from the default,
        // then convert 'from' to inches and then to pixels.
        if ((aToUnit == CSSPrimitiveValue.CSS_PX)
            && (aPixelResolution != CSS_DEFAULT_PIXEL_RESOLUTION && !Float.isNaN(aPixelResolution))) {
            // For example, 1in at 150 dpi becomes 150px instead of 96px.
            final float valueInInches = convertUnit(aValue, aFromUnit, CSSPrimitiveValue.CSS_IN);
            return valueInInches * aPixelResolution;
        }

        // Otherwise use the standard conversion.
        return convertUnit(aValue, aFromUnit, aToUnit);
    }

    /**
     * Converts a CSS numeric value between units of the same category; returns NaN if that is not possible.
     */
    public static float convertUnit(final float aValue, final short aFromUnit, final short aToUnit) {

        // Shortcut when conversion isn't needed
        if (aFromUnit == aToUnit) {
            return aValue;
        }

        // Shortcut for a plain number 0, since in all units it is 0.
        if ((aFromUnit == CSSPrimitiveValue.CSS_NUMBER) && (aValue == 0.0)) {
            return 0.0f;
        }

        final short fromCategory = categoryOf(aFromUnit);
        if (fromCategory == categoryOf(aToUnit) && fromCategory != INVALID_CATEGORY) {
            final short baseType = CATEGORY_BASE_TYPES[fromCategory];
            // First index is the target unit and second the source unit. For example, 5s to ms
            // uses TIME_FACTORS[0][1] = 1000, which gives 5000.
            final double factor = FACTORS_BY_CATEGORY[fromCategory][aToUnit - baseType][aFromUnit - baseType];
            // The product is computed in double, so rounding happens once when it is cast to
            // float.
            final float convertedValue = (float) (aValue * factor);

            return convertedValue;
        } else {
            // Mixing categories, such as px to deg, or using units without a category gives NaN
            // instead of throwing.
            return Float.NaN;
        }
    }
}
