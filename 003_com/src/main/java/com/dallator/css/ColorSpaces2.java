package com.dallator.css;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains color space and gradient definitions.
 *
 */
public class ColorSpaces2 {

    /**
     * This map holds all available color spaces with their canonical names and their CssFunction enum values.
     * It is possible to query the value by either the canonical name (then the value is case sensitive and must be
     * written exactly like the canonical name) or by a lower cased variant. This map is case sensitive - it does not
     * perform a "smart lookup".
     * 
     */
    public static final Map<String, CssFunction> colorsByName;
    static {
        // Built in a plain HashMap and only then wrapped. The unmodifiable view must not be
        // created before all keys are in place.
        Map<String, CssFunction> temp = new HashMap<String, CssFunction>();
        for (CssFunction colorParam : CssFunction.values()) {
            // The enum's toString is taken as the canonical name. Lookups must match it exactly or
            // match its lower-cased form.
            final String name = colorParam.toString();
            temp.put(name, colorParam);
            final String lowerCase = name.toLowerCase();
            // A name that is already lower case gets a single entry. Otherwise the same constant
            // sits under two keys, e.g. "RGBA" and "rgba".
            if (!lowerCase.equals(name)) {
                // If a lower-cased name equals a key already present, the later constant in
                // declaration order silently replaces the earlier one.
                temp.put(lowerCase, colorParam);
            }
        }
        // Writes through this view throw UnsupportedOperationException.
        colorsByName = Collections.unmodifiableMap(temp);
    }

    /**
     * A set of all color spaces.
     * 
     */
    public static final EnumSet<CssFunction> colorSpaces = EnumSet.of(CssFunction.RGBA, CssFunction.CMYK, CssFunction.GRAY, CssFunction.GREY, CssFunction.HSL, CssFunction.HSLA, CssFunction.RO_SPOT, CssFunction.RO_SEPARATION, CssFunction.RO_CONTEXTCOLOR, CssFunction.HWB, CssFunction.LAB, CssFunction.LCH,
            CssFunction.OKLAB, CssFunction.OKLCH);

    /**
     * A map that holds the number of components of the various color types. This can be queried by the associated
     * CssFunction enum value. The returned Integer corresponds to the number of components that this color space has.
     * For example: The {@link CssFunction#RGBA} color space has four components (R, G, B, and A).
     * 
     */
    public static final Map<CssFunction, Integer> componentCounts;
    static {
        // Only the color spaces listed below have a count. For any other constant, such as a
        // gradient type, get returns null. GRAY and GREY both have 1, and HSL has 3 while HSLA has
        // 4.
        EnumMap<CssFunction, Integer> temp = new EnumMap<CssFunction, Integer>(CssFunction.class);
        temp.put(CssFunction.RGBA, 4);
        temp.put(CssFunction.CMYK, 4);
        temp.put(CssFunction.GRAY, 1);
        temp.put(CssFunction.GREY, 1);
        temp.put(CssFunction.HSL, 3);
        temp.put(CssFunction.HSLA, 4);
        temp.put(CssFunction.RO_SPOT, 3);
        temp.put(CssFunction.RO_SEPARATION, 3);
        temp.put(CssFunction.RO_CONTEXTCOLOR, 1);
        temp.put(CssFunction.HWB, 3);
        temp.put(CssFunction.LAB, 3);
        temp.put(CssFunction.LCH, 3);
        temp.put(CssFunction.OKLAB, 3);
        temp.put(CssFunction.OKLCH, 3);
        componentCounts = Collections.unmodifiableMap(temp);
    }

    /**
     * All gradient types.
     * 
     */
    public static final EnumSet<CssFunction> gradientTypes = EnumSet.of(CssFunction.RO_LINEAR_GRADIENT, CssFunction.RO_RADIAL_GRADIENT, CssFunction.RO_REPEATING_LINEAR_GRADIENT, CssFunction.RO_REPEATING_RADIAL_GRADIENT, CssFunction.LINEAR_GRADIENT, CssFunction.RADIAL_GRADIENT,
            CssFunction.REPEATING_LINEAR_GRADIENT, CssFunction.REPEATING_RADIAL_GRADIENT);

    /**
     * Returns true if the given CssFunction represents a gradient.
     * 
     * @param color a CssFunction enum value that should represent a gradient.
     * @return true if the given CssFunction represents a gradient, else false.
     */
    public static boolean isGradient(CssFunction color) {
        // Null is rejected explicitly rather than left to the set lookup.
        if (color == null) {
            return false;
        } else {
            return (gradientTypes.contains(color));
        }
    }

    /**
     * Parses given string as color space string and returns the corresponding CssFunction enum value if known. If the
     * given string is not a known color space or if it is null, then null will be returned. If case sensitivity is
     * requested (i.e. case sensitive is set to true) then the given string will only be found with the exact same case
     * used in the color space's name. If case sensitive is to false, a lowerCased version of the string will be used to
     * look up the color space.
     * 
     * @param color          the string that holds the color space name to parse. The string must match the color space's
     *                       name, no conversion happens (except in the non-case sensitive scenario). For example: If the
     *                       color space name is "RGBA" (as it is in the CssFunction enum), then the search string must
     *                       also be "RGBA" in case sensitive mode or "rgba" in case insensitive mode.
     * @param caseSensitive  whether the name is looked up without lower casing it first
     * @return the CssFunction enum value that represents the parsed color space name, if known, or null.
     */
    public static CssFunction parseColorSpace(String color, boolean caseSensitive) {
        if (color == null) {
            return null;
        }
        // Lower-cases with the default locale, the same call used when the map keys were built, so
        // both sides are lowered alike.
        if (!caseSensitive) {
            color = color.toLowerCase();
        }
        // Unknown names return null. In case-sensitive mode a mixed-case spelling such as "Rgba"
        // matches neither key and also returns null.
        return colorsByName.get(color);
    }
}
