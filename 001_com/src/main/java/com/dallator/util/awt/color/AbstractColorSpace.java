package com.dallator.util.awt.color;

import com.dallator.util.WeakHashSet;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * Common abstract superclass for all delivered ColorSpace implementations.
 */
public abstract class AbstractColorSpace extends ColorSpace {
    /**
     * "Cache" for Color objects created via the createColor() method.
     * This ensures that not tons of Objects pile up when the same color
     * is repeatedly created.
     */
    private static final WeakHashSet colorCache = new WeakHashSet();

    /**
     * Special overridden Color class with properly overridden equals() and
     * hashCode() methods. Needed to make sure the Colors can be shared properly.
     * Also, hashCode()'s are computed once on object creation.
     */
    private static final class ColorSpacedColor extends Color {
        /**
         * The computed hashcode.
         */
        private final int hash;

        /**
         * Constructor, calls the parent constructor with the supplied parameters
         * and adds the computed hashCode to it.
         * @param colorSpace the color space.
         * @param values the color values in float (does not check if those are
         *   normalized).
         * @param alpha the alpha value to apply.
         */
        ColorSpacedColor(ColorSpace colorSpace, float[] values, float alpha) {
            super(colorSpace, values, alpha);
            // Combines the exact component and alpha bits with the color space's own hash. For
            // CMYK (0,0,0,0) at alpha 1.0 the component part is just the bits of 1.0f, 0x3F800000,
            // since every 0.0f contributes zero.
            hash = computeHash(values, alpha) + colorSpace.hashCode();
        }

        /**
         * Check for equality.
         * @param object the object to check.
         * @return true if equals.
         */
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            } else if (object instanceof ColorSpacedColor) {
                ColorSpacedColor tester = (ColorSpacedColor) object;
                // The cheap hash comparison comes first. Alpha is then compared as the 0..255 int
                // from getAlpha(), but the hash already holds the exact float alpha bits. Color
                // spaces must be the same instance. Arrays.equals treats 0.0f and -0.0f as
                // different and NaN as equal to itself.
                return (hash == tester.hash) &&
                       (getColorSpace() == tester.getColorSpace()) &&
                       (getAlpha() == tester.getAlpha()) &&
                       (Arrays.equals(getColorComponents(null),
                                      tester.getColorComponents(null)));
            } else {
                return false;
            }
        }

        /**
         * Returns the computed hashcode.
         * @return the hashcode.
         */
        public int hashCode() {
            return hash;
        }

        /**
         * Simple hashcode generator.
         * @param values the components to compute the hashcode from.
         * @param alpha the alpha value.
         * @return the computed hashcode.
         */
        private final static int computeHash(float[] values, float alpha) {
            int h = Float.floatToIntBits(alpha);
            for (int i = values.length - 1;
                 i >= 0;
                 i--) {
                // Arithmetic shift: component i is shifted right by i bits, so the same value at
                // different positions mostly contributes different bits. Component 0 is used
                // unshifted.
                h ^= Float.floatToIntBits(values[i]) >> i;
            }
            return h;
        }


        /**
         * Returns a descriptive tostring listing all the non-alpha color values.
         * The strings start with "CustomColor[" and are then followed by the
         * first letter of the color space's component names plus an "=" and the
         * computed color component (a floating point number). The whole string is
         * terminated by a "]".
         * @return the string.
         */
        public String toString() {
            ColorSpace cp = getColorSpace();
            float[] values = getColorComponents(null);
            int components = cp.getNumComponents();
            StringBuffer sb = new StringBuffer("CustomColor");
            sb.append('[');
            for (int i = 0; i < components; i++) {
                // Entries have no separator: a CMYK color (0,1,0,0) prints as
                // CustomColor[c=0.0m=1.0y=0.0b=0.0].
                sb.append(cp.getName(i).charAt(0)).
                        append('=').
                        append(values[i]);
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Constructor, just passes through all parameters to the parent constructor.
     * @param afType the color space type to use.
     * @param applComponents the number of color space components.
     */
    AbstractColorSpace(int afType, int applComponents) {
        super(afType, applComponents);
    }

    /** Creates a new Color by passing all parameters to the internal
     *  ColorSpacedColor class. The new color is then registered with the color
     *  cache. If it is already known, the known color is returned, otherwise the
     *  new color object is returned.
     *  @param values the (normalized) color values to use.
     *         The length of the array must match the one of the colorspace.
     *  @param alpha the (normalized) alpha value to use.
     */
    public Color createColor(float[] values, float alpha) {
        // A new object is always built first to serve as the lookup key. Callers must use the
        // returned instance, which may be an earlier equal one.
        ColorSpacedColor newColor = new ColorSpacedColor(this, values, alpha);
        // Returns the already cached equal color (if existing) or the passed one
        return (Color) colorCache.addObject(newColor);
    }
}
