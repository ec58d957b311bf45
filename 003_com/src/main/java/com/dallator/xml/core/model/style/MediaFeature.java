/*
 * Models one CSS media feature, such as width or prefers-color-scheme. It serves both as a
 * condition from a media query and as the concrete value it is tested against, and decides whether
 * a condition is met. A constructor splits off an optional min- or max- prefix and resolves the
 * name through MediaFeatureName. It then hands the text to parseValue, which stores it in one of
 * four typed fields according to the feature's group, validates it and records problems in the
 * malformed flag. matches is then called on the condition with a feature of the same type that
 * holds the value to test: valued conditions compare by range, while valueless ones go to
 * matchesBoolean. The static allowedValues table, filled at class load, limits which keywords each
 * keyword feature accepts.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFeature {

    /**
     * Each constant pairs the CSS name that fromName matches with a default value as CSS text
     * (null for orientation and both aspect ratios) and a numeric flag. Through isRangeable, the
     * flag decides whether a min- or max- prefix is accepted, so grid rejects min-grid even though
     * its value is an integer.
     */
    public enum MediaFeatureName {
        WIDTH("width", "170mm", true)
        , HEIGHT("height", "257mm", true)
        , DEVICE_WIDTH("device-width", "210mm", true)
        , DEVICE_HEIGHT("device-height", "297mm", true)
        , ORIENTATION("orientation", null, false)
        , ASPECT_RATIO("aspect-ratio", null, true)
        , DEVICE_ASPECT_RATIO("device-aspect-ratio", null, true)
        , COLOR("color", "8", true)
        , COLOR_INDEX("color-index", "0", true)
        , COLOR_GAMUT("color-gamut", CssKeyword.SRGB.toString(), false)
        , MONOCHROME("monochrome", "0", true)
        , RESOLUTION("resolution", "300dpi", true)
        , GRID("grid", "0", false)
        , ANY_HOVER("any-hover", CssKeyword.NONE.toString(), false)
        , ANY_POINTER("any-pointer", CssKeyword.NONE.toString(), false)
        , DISPLAY_MODE("display-mode", CssKeyword.FULLSCREEN.toString(), false)
        , DYNAMIC_RANGE("dynamic-range", CssKeyword.STANDARD.toString(), false)
        , ENVIRONMENT_BLENDING("environment-blending", CssKeyword.OPAQUE.toString(), false)
        , FORCED_COLORS("forced-colors", CssKeyword.NONE.toString(), false)
        , HORIZONTAL_VIEWPORT_SEGMENTS("horizontal-viewport-segments", "1", true)
        , HOVER("hover", CssKeyword.NONE.toString(), false)
        , INVERTED_COLORS("inverted-colors", CssKeyword.NONE.toString(), false)
        , NAV_CONTROLS("nav-controls", CssKeyword.NONE.toString(), false)
        , OVERFLOW_BLOCK("overflow-block", CssKeyword.PAGED.toString(), false)
        , OVERFLOW_INLINE("overflow-inline", CssKeyword.NONE.toString(), false)
        , POINTER("pointer", CssKeyword.NONE.toString(), false)
        , PREFERS_COLOR_SCHEME("prefers-color-scheme", CssKeyword.LIGHT.toString(), false)
        , PREFERS_CONSTRAST("prefers-contrast", CssKeyword.NO_PREFERENCE.toString(), false)
        , PREFERS_REDUCED_DATA("prefers-reduced-data", CssKeyword.NO_PREFERENCE.toString(), false)
        , PREFERS_REDUCED_MOTION("prefers-reduced-motion", CssKeyword.REDUCE.toString(), false)
        , PREFERS_REDUCED_TRANSPARENCY("prefers-reduced-transparency", CssKeyword.NO_PREFERENCE.toString(), false)
        , SCAN("scan", CssKeyword.PROGRESSIVE.toString(), false)
        , SCRIPTING("scripting", CssKeyword.NONE.toString(), false)
        , UPDATE("update", CssKeyword.NONE.toString(), false)
        , VERTICAL_VIEWPORT_SEGMENTS("vertical-viewport-segments", "1", true)
        , VIDEO_COLOR_GAMUT("video-color-gamut", CssKeyword.SRGB.toString(), false)
        , VIDEO_DYNAMIC_RANGE("video-dynamic-range", CssKeyword.STANDARD.toString(), false)
        , RO_OUTPUT_FORMAT("-ro-output-format", CssKeyword.UNKNOWN.toString(), false)
        , RO_SCRIPTING("-ro-scripting", CssKeyword.NONE.toString(), false)
        ;

        /**
         * Lower-case CSS name, also returned by toString, so appending a constant to a builder
         * writes text such as device-width.
         */
        private final String name;
        private final String defaultValue;
        private final boolean numeric;

        private MediaFeatureName(String name, String defaultValue, boolean numeric) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.numeric = numeric;
        }

        @Override
        public String toString() {
            return name;
        }

        public boolean isNumeric() {
            return numeric;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Linear, case-insensitive scan over all constants: "Device-Width" resolves to
         * DEVICE_WIDTH, while null or an unknown name yields null, which parseValue then turns
         * into a malformed feature.
         */
        public static MediaFeatureName fromName(String name) {
            if (name != null) {
                for (final MediaFeatureName value : values()) {
                    if (name.equalsIgnoreCase(value.name)) {
                        return value;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Records which prefix the name carried: MIN means the tested value must be at least this one,
     * MAX at most, and NONE equal, or with no value the boolean test.
     */
    private enum RangeType {
        MIN, MAX, NONE
    }

    /**
     * Two digit runs around a slash with optional whitespace; it is used with find, so text around
     * the match is ignored and "16 / 9" is read like "16/9".
     */
    private static final Pattern ratioPattern = Pattern.compile("\\s*(\\d+)\\s*/\\s*(\\d+)\\s*");
    /**
     * Keywords each keyword-valued feature accepts. parseValue marks a keyword outside its set as
     * malformed, and a keyword feature added without an entry here would reject every value.
     */
    private static final EnumMap<MediaFeatureName, EnumSet<CssKeyword>> allowedValues;
    /**
     * Null when the name did not resolve; parseValue then marks the instance malformed and stores
     * no value.
     */
    private final MediaFeatureName feature;
    private final RangeType range;

    /**
     * Set by parsing or validation; matches returns false as soon as either side has it set.
     */
    private boolean malformed = false;
    /**
     * True once non-empty value text was given, even if that text later proved malformed; it
     * selects between value comparison and matchesBoolean.
     */
    private boolean hasValue = false;
    /**
     * At most one of the four value fields is filled, chosen by the feature's group in parseValue;
     * the getters for three of them throw when their field is null.
     */
    private Float aspectRatio;
    private Integer integerValue;
    private CssKeyword keywordValue;
    private CSSValueImpl cssValue;

    /**
     * Lower-cases the name and strips a four-character min- or max- prefix before lookup, so
     * "MAX-Width" gives range MAX and feature WIDTH; a null name throws NullPointerException from
     * toLowerCase.
     */
    public MediaFeature(String name, String value) {
        String featureName = name.toLowerCase();
        if (featureName.startsWith("min-")) {
            range = RangeType.MIN;
            featureName = featureName.substring(4);
        } else if (featureName.startsWith("max-")) {
            range = RangeType.MAX;
            featureName = featureName.substring(4);
        } else {
            range = RangeType.NONE;
        }
        feature = MediaFeatureName.fromName(featureName);
        parseValue(value);
    }

    /**
     * Uses an already resolved feature; the value text still goes through the same parsing and
     * validation as in the string constructor.
     */
    public MediaFeature(MediaFeatureName name, RangeType range, String value) {
        this.feature = name;
        this.range = range;
        parseValue(value);
    }

    public MediaFeature(MediaFeatureName name, String value) {
        this(name, RangeType.NONE, value);
    }

    /**
     * Accepts only the two aspect-ratio features and throws IllegalArgumentException for any
     * other. A ratio of zero or below marks the instance malformed instead of giving it a value.
     */
    public MediaFeature(MediaFeatureName name, RangeType range, float aspectRatio) {
        if (name != MediaFeatureName.ASPECT_RATIO && name != MediaFeatureName.DEVICE_ASPECT_RATIO) {
            throw new IllegalArgumentException("The used constructor is not allowed for type '" + name + "'");
        }
        this.feature = name;
        this.range = range;
        this.aspectRatio = aspectRatio;
        if (getAspectRatio() <= 0) {
            malformed = true;
        } else {
            hasValue = true;
        }
    }

    public MediaFeature(MediaFeatureName name, float aspectRatio) {
        this(name, RangeType.NONE, aspectRatio);
    }

    /**
     * Works in two passes: the first converts the text into the field for the feature's group, and
     * the second, unless conversion already failed, checks the converted value against that
     * feature's allowed range. Null or empty text leaves hasValue false and every value field
     * null.
     */
    protected void parseValue(String value) {
        if (feature == null) {
            malformed = true;
            return;
        }
        // A prefix is valid only on a numeric feature with a value, so "min-orientation", or
        // "min-width" with a null value, is malformed. Parsing carries on regardless. An empty
        // string is not null, so "min-width" with "" passes this check and is only rejected later
        // by matchesBoolean.
        if (!isRangeable() || value == null) {
            if (range != RangeType.NONE) {
                malformed = true;
            }
        }

        if (value != null && value.length() > 0) {
            hasValue = true;

            switch (feature) {
                case WIDTH:
                case HEIGHT:
                case DEVICE_WIDTH:
                case DEVICE_HEIGHT:
                case RESOLUTION:
                    // Length and resolution text is kept as a CSS value; its unit is checked in
                    // the second pass.
                    cssValue = new CSSValueImpl(value);
                    break;
                case ORIENTATION:
                case ANY_HOVER:
                case ANY_POINTER:
                case COLOR_GAMUT:
                case DISPLAY_MODE:
                case DYNAMIC_RANGE:
                case ENVIRONMENT_BLENDING:
                case FORCED_COLORS:
                case HOVER:
                case INVERTED_COLORS:
                case NAV_CONTROLS:
                case OVERFLOW_BLOCK:
                case OVERFLOW_INLINE:
                case POINTER:
                case PREFERS_COLOR_SCHEME:
                case PREFERS_CONSTRAST:
                case PREFERS_REDUCED_DATA:
                case PREFERS_REDUCED_MOTION:
                case PREFERS_REDUCED_TRANSPARENCY:
                case SCAN:
                case SCRIPTING:
                case UPDATE:
                case VIDEO_COLOR_GAMUT:
                case VIDEO_DYNAMIC_RANGE:
                case RO_OUTPUT_FORMAT:
                case RO_SCRIPTING:
                    // A null result is marked malformed in the second pass, as is a keyword not
                    // allowed for this feature.
                    keywordValue = CssKeywords.findKeyword(value, false);
                    break;
                case ASPECT_RATIO:
                case DEVICE_ASPECT_RATIO:
                    // A failed parse returns 0, which the second pass treats as malformed.
                    aspectRatio = parseAspectRatio(value);
                    break;
                case COLOR:
                case COLOR_INDEX:
                case GRID:
                case HORIZONTAL_VIEWPORT_SEGMENTS:
                case MONOCHROME:
                case VERTICAL_VIEWPORT_SEGMENTS:
                    // Integer.parseInt does not trim, so " 8" or "8.0" makes the feature
                    // malformed, while "+8" parses as 8.
                    try {
                        integerValue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        malformed = true;
                    }
                    break;
            }

            // Stop here because the group's field may be null after a failed conversion, and the
            // checks below unbox it.
            if (malformed) {
                return;
            }

            switch (feature) {
                case WIDTH:
                case HEIGHT:
                case DEVICE_WIDTH:
                case DEVICE_HEIGHT:
                    // A length must pass isAbsoluteLength and must not be negative once converted
                    // to px.
                    if (!cssValue.isAbsoluteLength() || cssValue.getFloatValue(CssUnit.PX) < 0.0f) {
                        malformed = true;
                    }
                    break;
                case ASPECT_RATIO:
                case DEVICE_ASPECT_RATIO:
                    if (aspectRatio <= 0.0f) {
                        malformed = true;
                    }
                    break;
                case COLOR:
                case COLOR_INDEX:
                case MONOCHROME:
                case HORIZONTAL_VIEWPORT_SEGMENTS:
                case VERTICAL_VIEWPORT_SEGMENTS:
                    // Zero is allowed, so "color: 0" is valid and only negative numbers fail.
                    if (integerValue < 0) {
                        malformed = true;
                    }
                    break;
                case GRID:
                    // grid takes only 0 or 1, so "grid: 2" is malformed.
                    if (integerValue < 0 || integerValue > 1) {
                        malformed = true;
                    }
                    break;
                case RESOLUTION:
                    // Accepted forms are a resolution of at least 0 dpi, the keyword infinite, or
                    // a bare number that is exactly 0. Anything else, such as "-1dpi" or "5", is
                    // malformed. getFloatValue is only reached when isResolution is true.
                    if (!cssValue.isResolution() || cssValue.getFloatValue(CssUnit.DPI) < 0.0f) {
                        // may be infinite
                        if (!cssValue.isIdentValue(CssKeyword.INFINITE)) {
                            if (!cssValue.isNumber() || cssValue.getRawFloatValue() != 0) {
                                malformed = true;
                            }
                        }
                    }
                    break;
                case ORIENTATION:
                case ANY_HOVER:
                case ANY_POINTER:
                case COLOR_GAMUT:
                case DISPLAY_MODE:
                case DYNAMIC_RANGE:
                case ENVIRONMENT_BLENDING:
                case FORCED_COLORS:
                case HOVER:
                case INVERTED_COLORS:
                case NAV_CONTROLS:
                case OVERFLOW_BLOCK:
                case OVERFLOW_INLINE:
                case POINTER:
                case PREFERS_COLOR_SCHEME:
                case PREFERS_CONSTRAST:
                case PREFERS_REDUCED_DATA:
                case PREFERS_REDUCED_MOTION:
                case PREFERS_REDUCED_TRANSPARENCY:
                case SCAN:
                case SCRIPTING:
                case UPDATE:
                case VIDEO_COLOR_GAMUT:
                case VIDEO_DYNAMIC_RANGE:
                case RO_OUTPUT_FORMAT:
                case RO_SCRIPTING:
                    if (keywordValue == null) {
                        malformed = true;
                    } else {
                        // keys is null only for a keyword feature that has no entry in
                        // allowedValues.
                        final EnumSet<CssKeyword> keys = allowedValues.get(feature);
                        if (keys == null || !keys.contains(keywordValue)) {
                            malformed = true;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns the numerator divided by the denominator, so "16/9" gives about 1.778. No match, or
     * a zero on either side, returns 0 for the caller to reject. Digit runs beyond the int range
     * make Integer.parseInt throw NumberFormatException, which is not caught here and propagates
     * out of the constructor.
     */
    private float parseAspectRatio(String value) {
        Matcher matcher = ratioPattern.matcher(value);
        if (matcher.find()) {
            // Both parts are widened to float, so the division is floating point: "4/3" gives
            // about 1.333 rather than 1.
            final float numerator = Integer.parseInt(matcher.group(1));
            final float denominator = Integer.parseInt(matcher.group(2));
            if (numerator > 0 && denominator > 0) {
                return numerator / denominator;
            }
        }
        return 0;
    }

    /**
     * Called on the condition, with queriedFeature holding the value to test; MIN holds when the
     * tested value is at or above this one, MAX when at or below. For example, min-width 500px
     * against width 600px compares 600 >= 500 and returns true. A malformed side gives false
     * before the type check, and differing feature types throw IllegalArgumentException. The
     * tested feature must carry a value of its group, because the getters used below throw
     * otherwise.
     */
    public boolean matches(MediaFeature queriedFeature) {
        if (malformed || queriedFeature == null || queriedFeature.malformed) {
            return false;
        }

        if (feature != queriedFeature.getFeature()) {
            throw new IllegalArgumentException("Encountered " + queriedFeature.getClass().getSimpleName() + " of type \"" + queriedFeature.getFeature() + "\" but expected type \"" + feature + "\"");
        }

        if (hasValue) {
            // compare values
            switch (feature) {
                case WIDTH:
                case HEIGHT:
                case DEVICE_WIDTH:
                case DEVICE_HEIGHT:
                    // Both sides are converted to px, so values in different absolute units
                    // compare directly; a tested length that is not absolute never matches.
                    CSSValueImpl queriedCssValue = queriedFeature.getCssValue();
                    if (!queriedCssValue.isAbsoluteLength()) {
                        return false;
                    }
                    final float mediaQueryLength = queriedCssValue.getFloatValue(CssUnit.PX);
                    final float featureLength = cssValue.getFloatValue(CssUnit.PX);
                    switch (range) {
                        case MIN:
                            return mediaQueryLength >= featureLength;
                        case MAX:
                            return mediaQueryLength <= featureLength;
                        case NONE:
                            // This is exact float equality, so a plain width condition matches
                            // only a value that converts to the very same px figure.
                            return mediaQueryLength == featureLength;
                        default:
                            return false;
                    }
                case COLOR:
                case COLOR_INDEX:
                case HORIZONTAL_VIEWPORT_SEGMENTS:
                case MONOCHROME:
                case VERTICAL_VIEWPORT_SEGMENTS:
                    // Same range rule on integers: min-color 8 against color 8 holds, while
                    // max-monochrome 0 against monochrome 1 does not.
                    int queriedIntegerValue = queriedFeature.getIntegerValue();
                    switch (range) {
                        case MIN:
                            return queriedIntegerValue >= this.integerValue;
                        case MAX:
                            return queriedIntegerValue <= this.integerValue;
                        case NONE:
                            return queriedIntegerValue == this.integerValue;
                        default:
                            return integerValue == queriedFeature.getIntegerValue();
                    }
                case ASPECT_RATIO:
                case DEVICE_ASPECT_RATIO:
                    float queriedRatio = queriedFeature.getAspectRatio();
                    switch (range) {
                        case MIN:
                            return queriedRatio >= this.aspectRatio;
                        case MAX:
                            return queriedRatio <= this.aspectRatio;
                        case NONE:
                            return queriedRatio == this.aspectRatio;
                        default:
                            return false;
                    }
                case ORIENTATION:
                case ANY_HOVER:
                case ANY_POINTER:
                case DISPLAY_MODE:
                case ENVIRONMENT_BLENDING:
                case FORCED_COLORS:
                case HOVER:
                case INVERTED_COLORS:
                case NAV_CONTROLS:
                case OVERFLOW_BLOCK:
                case OVERFLOW_INLINE:
                case POINTER:
                case PREFERS_COLOR_SCHEME:
                case PREFERS_CONSTRAST:
                case PREFERS_REDUCED_DATA:
                case PREFERS_REDUCED_MOTION:
                case PREFERS_REDUCED_TRANSPARENCY:
                case SCAN:
                case SCRIPTING:
                case UPDATE:
                case VIDEO_DYNAMIC_RANGE:
                case RO_OUTPUT_FORMAT:
                case RO_SCRIPTING:
                    // These keyword features match only on the identical keyword.
                    return getKeywordValue() == queriedFeature.getKeywordValue();
                case DYNAMIC_RANGE:
                    // A tested value of high satisfies a dynamic-range condition of either
                    // standard or high; otherwise the keywords must be equal. video-dynamic-range
                    // sits in the plain-equality group above instead.
                    if (queriedFeature.getKeywordValue() == CssKeyword.HIGH) {
                        return true;
                    } else {
                        return getKeywordValue() == queriedFeature.getKeywordValue();
                    }
                case COLOR_GAMUT:
                case VIDEO_COLOR_GAMUT:
                    // Gamuts are treated as nested: a tested srgb meets only an srgb condition, p3
                    // meets srgb and p3, rec2020 meets all three, and any other tested keyword
                    // fails.
                    switch (queriedFeature.getKeywordValue()) {
                        case SRGB:
                            return keywordValue == CssKeyword.SRGB;
                        case P3:
                            return keywordValue != CssKeyword.REC2020;
                        case REC2020:
                            return true;
                        default:
                            return false;
                    }
                case RESOLUTION:
                    // The tested value is converted to dpi, with infinite becoming positive
                    // infinity; if it is neither, there is nothing to compare and the result is
                    // false. The condition side gets the same treatment, so min-resolution 300dpi
                    // against infinite is true.
                    CSSValueImpl queriedCSSValue = queriedFeature.getCssValue();
                    Float queriedResolution = null;
                    if (queriedCSSValue.isResolution()) {
                        queriedResolution = queriedCSSValue.getFloatValue(CssUnit.DPI);
                    } else if (queriedCSSValue.isIdentValue(CssKeyword.INFINITE)) {
                        queriedResolution = Float.POSITIVE_INFINITY;
                    }

                    if (queriedResolution != null) {
                        float resolution;
                        if (cssValue.isIdentValue(CssKeyword.INFINITE)) {
                            resolution = Float.POSITIVE_INFINITY;
                        } else {
                            resolution = cssValue.getFloatValue(CssUnit.DPI);
                        }

                        switch (range) {
                            case MIN:
                                return queriedResolution >= resolution;
                            case MAX:
                                return queriedResolution <= resolution;
                            case NONE:
                                return queriedResolution.floatValue() == resolution;
                        }
                    }
                    return false;
                case GRID:
                    // grid compares exactly; it never carries a prefix, because its constant is
                    // not numeric.
                    return integerValue == queriedFeature.getIntegerValue();
                default:
                    return false;
            }
        } else {
            return matchesBoolean(queriedFeature);
        }
    }

    // evaluates a feature that was given without a value
    private boolean matchesBoolean(MediaFeature queriedFeature) {
        // A prefixed feature without a value never matches. This covers "min-width" given an empty
        // string, which parsing lets through unmarked.
        if (range != RangeType.NONE) {
            return false;
        }

        // Otherwise the tested value decides, mostly true unless it is the feature's zero, none or
        // no-preference value: color 8 gives true and color 0 gives false.
        switch (feature) {
            case COLOR:
            case COLOR_INDEX:
            case GRID:
            case HORIZONTAL_VIEWPORT_SEGMENTS:
            case MONOCHROME:
            case VERTICAL_VIEWPORT_SEGMENTS:
                return queriedFeature.getIntegerValue() > 0;
            case WIDTH:
            case HEIGHT:
            case DEVICE_WIDTH:
            case DEVICE_HEIGHT:
            case RESOLUTION:
                return !queriedFeature.getCssValue().isZeroDimension();
            case ANY_HOVER:
            case ANY_POINTER:
            case FORCED_COLORS:
            case HOVER:
            case INVERTED_COLORS:
            case NAV_CONTROLS:
            case OVERFLOW_BLOCK:
            case OVERFLOW_INLINE:
            case POINTER:
            case SCRIPTING:
            case UPDATE:
            case RO_SCRIPTING:
                // True unless the tested keyword is none, so hover against hover is true and
                // pointer against none is false.
                return !(queriedFeature.getKeywordValue() == CssKeyword.NONE);
            case ASPECT_RATIO:
            case DEVICE_ASPECT_RATIO:
                // The bare aspect-ratio features, and the keyword features in the next group,
                // match whatever the tested value is.
                return true;
            case ORIENTATION:
            case COLOR_GAMUT:
            case DISPLAY_MODE:
            case PREFERS_COLOR_SCHEME:
            case VIDEO_COLOR_GAMUT:
            case RO_OUTPUT_FORMAT:
                return true;
            case ENVIRONMENT_BLENDING:
            case SCAN:
                // The bare forms of these two features never match.
                return false;
            case PREFERS_CONSTRAST:
            case PREFERS_REDUCED_DATA:
            case PREFERS_REDUCED_MOTION:
            case PREFERS_REDUCED_TRANSPARENCY:
                return queriedFeature.getKeywordValue() != CssKeyword.NO_PREFERENCE;
            case DYNAMIC_RANGE:
            case VIDEO_DYNAMIC_RANGE:
                // Only high counts as true here; standard does not.
                return queriedFeature.getKeywordValue() == CssKeyword.HIGH;
            default:
                // Every current constant is handled above, so only a constant added to the enum
                // but not to this switch reaches this throw.
                throw new UnsupportedOperationException("Boolean context is not implemented type '" + feature + "'");
        }
    }

    public MediaFeatureName getFeature() {
        return feature;
    }

    /**
     * False for an unresolved feature, otherwise the constant's numeric flag; parseValue uses it
     * to decide whether a min- or max- prefix is allowed.
     */
    protected boolean isRangeable() {
        if (feature == null) {
            return false;
        }
        return feature.isNumeric();
    }

    public boolean isMalformed() {
        return malformed;
    }

    /**
     * Unboxes the stored ratio, and throws for features of other groups and for an aspect-ratio
     * feature given no value.
     */
    public float getAspectRatio() {
        if (aspectRatio != null) {
            return aspectRatio;
        }
        throw new RuntimeException("getAspectRatio() not supported by MediaFeature of type " + feature);
    }

    public int getIntegerValue() {
        if (integerValue != null) {
            return integerValue;
        }
        throw new RuntimeException("getIntegerValue() not supported by MediaFeature of type " + feature);
    }

    public CSSValueImpl getCssValue() {
        if (cssValue != null) {
            return cssValue;
        }
        throw new RuntimeException("getCSSValue() not supported by MediaFeature of type " + feature);
    }

    /**
     * Unlike the other getters, returns null instead of throwing when no keyword is stored.
     */
    public CssKeyword getKeywordValue() {
        return keywordValue;
    }

    /**
     * Returns the keyword only for -ro-output-format and throws for every other feature.
     */
    public CssKeyword getOutputFormatsValue() {
        switch (feature) {
            case RO_OUTPUT_FORMAT:
                return keywordValue;
        }
        throw new RuntimeException("getOutputFormatsValue() not supported by MediaFeature of type " + feature);
    }

    /**
     * Writes the prefix, the CSS name and the stored value between braces: color with "8" gives
     * {color:8}, grid with "2" gives {grid:2; malformed!}, and color with no value gives {color;
     * no value}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        switch (range) {
            case MIN:
                sb.append("min-");
                break;
            case MAX:
                sb.append("max-");
                break;
        }
        sb.append(feature);
        // hasValue is set even for a malformed value, so the stored form is still printed; an
        // unresolved feature never gets hasValue, so the switch below never sees a null feature.
        if (hasValue) {
            sb.append(":");
            switch (feature) {
                case WIDTH:
                case HEIGHT:
                case DEVICE_WIDTH:
                case DEVICE_HEIGHT:
                case RESOLUTION:
                    sb.append(getCssValue());
                    break;
                case ORIENTATION:
                case ANY_HOVER:
                case ANY_POINTER:
                case COLOR_GAMUT:
                case DISPLAY_MODE:
                case DYNAMIC_RANGE:
                case ENVIRONMENT_BLENDING:
                case FORCED_COLORS:
                case HOVER:
                case INVERTED_COLORS:
                case NAV_CONTROLS:
                case OVERFLOW_BLOCK:
                case OVERFLOW_INLINE:
                case POINTER:
                case PREFERS_COLOR_SCHEME:
                case PREFERS_CONSTRAST:
                case PREFERS_REDUCED_DATA:
                case PREFERS_REDUCED_MOTION:
                case PREFERS_REDUCED_TRANSPARENCY:
                case SCAN:
                case SCRIPTING:
                case UPDATE:
                case VIDEO_COLOR_GAMUT:
                case VIDEO_DYNAMIC_RANGE:
                case RO_OUTPUT_FORMAT:
                case RO_SCRIPTING:
                    sb.append(keywordValue);
                    break;
                case ASPECT_RATIO:
                case DEVICE_ASPECT_RATIO:
                    sb.append(getAspectRatio());
                    break;
                case COLOR:
                case COLOR_INDEX:
                case GRID:
                case HORIZONTAL_VIEWPORT_SEGMENTS:
                case MONOCHROME:
                case VERTICAL_VIEWPORT_SEGMENTS:
                    sb.append(integerValue);
                    break;
            }
        } else {
            sb.append("; no value");
        }
        if (isMalformed()) sb.append("; malformed!");
        sb.append("}");
        return sb.toString();
    }

    static {
        // Runs at class load, after ratioPattern is set, and adds one entry per keyword feature.
        // Sets built once are shared by the features that accept the same keywords, such as hover
        // and any-hover.
        allowedValues = new EnumMap<>(MediaFeatureName.class);

        allowedValues.put(MediaFeatureName.ORIENTATION, EnumSet.of(CssKeyword.LANDSCAPE, CssKeyword.PORTRAIT));

        final EnumSet<CssKeyword> hoverValues = EnumSet.of(CssKeyword.NONE, CssKeyword.HOVER);
        allowedValues.put(MediaFeatureName.ANY_HOVER, hoverValues);
        allowedValues.put(MediaFeatureName.HOVER, hoverValues);

        final EnumSet<CssKeyword> pointerValues = EnumSet.of(CssKeyword.NONE, CssKeyword.COARSE, CssKeyword.FINE);
        allowedValues.put(MediaFeatureName.ANY_POINTER, pointerValues);
        allowedValues.put(MediaFeatureName.POINTER, pointerValues);

        final EnumSet<CssKeyword> colorGamutValues = EnumSet.of(CssKeyword.SRGB, CssKeyword.P3, CssKeyword.REC2020);
        allowedValues.put(MediaFeatureName.COLOR_GAMUT, colorGamutValues);
        allowedValues.put(MediaFeatureName.VIDEO_COLOR_GAMUT, colorGamutValues);

        allowedValues.put(MediaFeatureName.DISPLAY_MODE, EnumSet.of(CssKeyword.FULLSCREEN, CssKeyword.STANDALONE, CssKeyword.MINIMAL_UI, CssKeyword.BROWSER));

        // Both dynamic-range features accept only standard and high, which is why matches can
        // treat a tested high as covering standard.
        final EnumSet<CssKeyword> dynamicRangeValues = EnumSet.of(CssKeyword.STANDARD, CssKeyword.HIGH);
        allowedValues.put(MediaFeatureName.DYNAMIC_RANGE, dynamicRangeValues);
        allowedValues.put(MediaFeatureName.VIDEO_DYNAMIC_RANGE, dynamicRangeValues);

        allowedValues.put(MediaFeatureName.ENVIRONMENT_BLENDING, EnumSet.of(CssKeyword.OPAQUE, CssKeyword.ADDITIVE, CssKeyword.SUBTRACTIVE));
        allowedValues.put(MediaFeatureName.FORCED_COLORS, EnumSet.of(CssKeyword.NONE, CssKeyword.ACTIVE));
        allowedValues.put(MediaFeatureName.INVERTED_COLORS, EnumSet.of(CssKeyword.NONE, CssKeyword.INVERTED));

        allowedValues.put(MediaFeatureName.NAV_CONTROLS, EnumSet.of(CssKeyword.NONE, CssKeyword.BACK));

        allowedValues.put(MediaFeatureName.OVERFLOW_BLOCK, EnumSet.of(CssKeyword.NONE, CssKeyword.SCROLL, CssKeyword.PAGED));
        allowedValues.put(MediaFeatureName.OVERFLOW_INLINE, EnumSet.of(CssKeyword.NONE, CssKeyword.SCROLL));

        allowedValues.put(MediaFeatureName.PREFERS_COLOR_SCHEME, EnumSet.of(CssKeyword.LIGHT, CssKeyword.DARK));
        allowedValues.put(MediaFeatureName.PREFERS_CONSTRAST, EnumSet.of(CssKeyword.NO_PREFERENCE, CssKeyword.MORE, CssKeyword.LESS, CssKeyword.CUSTOM));

        final EnumSet<CssKeyword> reduceValues = EnumSet.of(CssKeyword.NO_PREFERENCE, CssKeyword.REDUCE);
        allowedValues.put(MediaFeatureName.PREFERS_REDUCED_DATA, reduceValues);
        allowedValues.put(MediaFeatureName.PREFERS_REDUCED_MOTION, reduceValues);
        allowedValues.put(MediaFeatureName.PREFERS_REDUCED_TRANSPARENCY, reduceValues);

        allowedValues.put(MediaFeatureName.SCAN, EnumSet.of(CssKeyword.INTERLACE, CssKeyword.PROGRESSIVE));

        final EnumSet<CssKeyword> scriptingValues = EnumSet.of(CssKeyword.NONE, CssKeyword.INITIAL_ONLY, CssKeyword.ENABLED);
        allowedValues.put(MediaFeatureName.SCRIPTING, scriptingValues);
        allowedValues.put(MediaFeatureName.RO_SCRIPTING, scriptingValues);

        allowedValues.put(MediaFeatureName.UPDATE, EnumSet.of(CssKeyword.NONE, CssKeyword.SLOW, CssKeyword.FAST));
        allowedValues.put(MediaFeatureName.RO_OUTPUT_FORMAT, EnumSet.of(CssKeyword.PDF, CssKeyword.IMAGE, CssKeyword.VIEWER, CssKeyword.UNKNOWN));
    }
}
