/*
 * Translates the proprietary keyword values between their lowercase text and the short ids
 * declared in ROCSSProperties. Static initialization builds two lookups from the single
 * keywordValuePairs table: a HashMap from text to id and an array indexed by id back to text. A
 * new keyword therefore needs only one row there. makeMap and makeSet are public static helpers
 * that build hash collections from arrays.
 */
package com.dallator.css;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementing ROCSSProperties lets the table below name the ids without qualification. Every
 * member is static.
 */
public class ROCSSPropertiesUtil implements ROCSSProperties {

    public final static String CSS_RO_DEFAULT_STR = "ro-default";

    public final static String CSS_RO_DOCUMENT_STR = "document";

    /**
     * This text is not a row in keywordValuePairs, so getNumericalPropertyValue("rodefault")
     * returns 0. The id 414 maps to "ro-default" instead.
     */
    public final static String RODEFAULT = "rodefault";

    public final static String CSS_RO_NO_UNDERLINE_STR = "ro-no-underline";

    public final static String CSS_RO_NO_LINE_THROUGH_STR = "ro-no-line-through";

    public final static String CSS_RO_NO_OVERLINE_STR = "ro-no-overline";

    public final static String RO_RA8_STR = "ra8";

    public final static String RO_RA7_STR = "ra7";

    public final static String RO_RA6_STR = "ra6";

    public final static String RO_RA5_STR = "ra5";

    public final static String RO_RA4_STR = "ra4";

    public final static String RO_RA3_STR = "ra3";

    public final static String RO_RA2_STR = "ra2";

    public final static String RO_RA1_STR = "ra1";

    public final static String RO_RA0_STR = "ra0";

    public final static String RO_SRA8_STR = "sra8";

    public final static String RO_SRA7_STR = "sra7";

    public final static String RO_SRA6_STR = "sra6";

    public final static String RO_SRA5_STR = "sra5";

    public final static String RO_SRA4_STR = "sra4";

    public final static String RO_SRA3_STR = "sra3";

    public final static String RO_SRA2_STR = "sra2";

    public final static String RO_SRA1_STR = "sra1";

    public final static String RO_SRA0_STR = "sra0";

    public final static String RO_TRIM_STR = "trim";

    public final static String RO_MEDIA_STR = "media";

    public final static String RO_BLEED_STR = "bleed";

    public final static String RO_CROP_STR = "crop";

    public final static String RO_ART_STR = "art";

    /**
     * This is the same text as the standard "none" keyword, and getNumericalPropertyValue("none")
     * returns 442.
     */
    public final static String RO_NONE_STR = "none";

    public static final String RO_REGISTRATION_STR = "registration";

    public final static String RO_COLORBAR_GRADIENT_TINT_STR = "gradient-tint";

    public static final String RO_COLORBAR_PROGRESSIVE_COLOR_STR = "progressive-color";

    public final static String RO_BALANCE_STR = "balance";

    public static final String RO_BALANCE_PROTOTYPE_STR = "balance-prototype";

    public static final String RO_BALANCE_MULTILAYOUT_STR = "balance-multilayout";

    public final static String RO_ALL_STR = "all";

    public final static String RO_PASSDOWN_STYLESHEETS_STR = "stylesheets-only";

    public final static String RO_ELEMENT_STR = "element";

    public final static String RO_CONTENT_STR = "content";

    /**
     * No row uses RO_GLYPH, so it has no id.
     */
    public static final String RO_GLYPH = "glyph";

    /**
     * Each row is {keyword, Short id}. Keywords must be written in lowercase, because lookups
     * lowercase their input before searching the map.
     */
    private static final Object[][] keywordValuePairs = {
        // keyword, corresponding value
        {CSS_RO_DEFAULT_STR, new Short(CSS_RO_DEFAULT)},
        {CSS_RO_DOCUMENT_STR, new Short(CSS_RO_DOCUMENT)},
        {CSS_RO_NO_UNDERLINE_STR, new Short(CSS_RO_NO_UNDERLINE)},
        {CSS_RO_NO_LINE_THROUGH_STR, new Short(CSS_RO_NO_LINE_THROUGH)},
        {CSS_RO_NO_OVERLINE_STR, new Short(CSS_RO_NO_OVERLINE)},
        {RO_RA8_STR, new Short(RO_RA8)},
        {RO_RA7_STR, new Short(RO_RA7)},
        {RO_RA6_STR, new Short(RO_RA6)},
        {RO_RA5_STR, new Short(RO_RA5)},
        {RO_RA4_STR, new Short(RO_RA4)},
        {RO_RA3_STR, new Short(RO_RA3)},
        {RO_RA2_STR, new Short(RO_RA2)},
        {RO_RA1_STR, new Short(RO_RA1)},
        {RO_RA0_STR, new Short(RO_RA0)},
        {RO_SRA8_STR, new Short(RO_SRA8)},
        {RO_SRA7_STR, new Short(RO_SRA7)},
        {RO_SRA6_STR, new Short(RO_SRA6)},
        {RO_SRA5_STR, new Short(RO_SRA5)},
        {RO_SRA4_STR, new Short(RO_SRA4)},
        {RO_SRA3_STR, new Short(RO_SRA3)},
        {RO_SRA2_STR, new Short(RO_SRA2)},
        {RO_SRA1_STR, new Short(RO_SRA1)},
        {RO_SRA0_STR, new Short(RO_SRA0)},
        {RO_TRIM_STR, new Short(RO_TRIM)},
        {RO_MEDIA_STR, new Short(RO_MEDIA)},
        {RO_CROP_STR, new Short(RO_CROP)},
        {RO_BLEED_STR, new Short(RO_BLEED)},
        {RO_ART_STR, new Short(RO_ART)},
        {RO_NONE_STR, new Short(RO_NONE)},
        {RO_REGISTRATION_STR, new Short(RO_REGISTRATION)},
        {RO_COLORBAR_PROGRESSIVE_COLOR_STR, new Short(RO_COLORBAR_PROGRESSIVE_COLOR)},
        {RO_COLORBAR_GRADIENT_TINT_STR, new Short(RO_COLORBAR_GRADIENT_TINT)},
        {RO_BALANCE_STR, new Short(RO_BALANCE)},
        {RO_BALANCE_PROTOTYPE_STR, new Short(RO_BALANCE_PROTOTYPE)},
        {RO_BALANCE_MULTILAYOUT_STR, new Short(RO_BALANCE_MULTILAYOUT)},
        {RO_ALL_STR, new Short(RO_ALL)},
        {RO_ELEMENT_STR, new Short(RO_ELEMENT)},
        {RO_CONTENT_STR, new Short(RO_CONTENT)},
        {RO_PASSDOWN_STYLESHEETS_STR, new Short(RO_PASSDOWN_STYLESHEETS)},
    };

    /**
     * Declared after keywordValuePairs because static fields are initialized in text order. If it
     * moved above that table, makeMap would receive null and throw during class initialization.
     */
    private static final Map keywordToNumericalValue =
        makeMap(keywordValuePairs);

    /**
     * The index is the id and the element is the keyword text. Slots without a keyword stay null,
     * for example 0 to 413 and 452.
     */
    private static final String[] valueToStringTable =
        buildValueToStringTable();

    /**
     * The keyword must not be null, since toLowerCase is called on it. For example, "SRA2" becomes
     * "sra2" and returns 434. An unknown keyword returns 0, which no keyword uses.
     */
    public static short getNumericalPropertyValue(String keyword) {
        Short value = (Short)keywordToNumericalValue.get(
            keyword.toLowerCase());
        return (value == null) ? 0 : value.shortValue();
    }

    /**
     * Returns null for ids outside 1 to 453 and for ids with no keyword. For example, 0 (the
     * unknown-keyword result) gives null, and 420 gives "ra7".
     */
    public static String getStringPropertyValue(short value) {
        // The lower bound keeps 0 and negative shorts out. The upper bound keeps the index inside
        // the 454-slot array.
        if ((value < 1) || (value >= CSS_MAXIMUM_NUMERICAL)) {
            return null;
        }
        return valueToStringTable[value];
    }

    /**
     * For a repeated key the last pair's value wins, because HashMap.put overwrites.
     */
    public static Map makeMap(Object[][] keyValuePairs)
    {
        // Have the map slightly bigger to avoid collisions.
        Map map = new HashMap(keyValuePairs.length + 1);
        for (int i = 0; i < keyValuePairs.length; ++i) {
            map.put(keyValuePairs[i][0], keyValuePairs[i][1]);
        }
        return map;
    }

    /**
     * Pairs keys[i] with values[i]. As in the other overload, a repeated key keeps its last value.
     */
    public static Map makeMap(Object[] keys, Object[] values) {
        int keyCount = Math.max(keys.length, values.length);
        Map map = new HashMap(keyCount + 1);
        for (int i = 0; i < keyCount; ++i) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * Returns a Set that contains the specified elements.
     */
    public static Set makeSet(Object[] elements) {
        // A capacity of length * 1.34 + 1 keeps the set under HashSet's default 0.75 load factor,
        // so adding the elements causes no rehash. For 10 elements: (int) 13.4 + 1 = 14, and 14 *
        // 0.75 = 10.5, which is at least 10.
        Set set = new HashSet((int)(elements.length * 1.34f) + 1);
        for (int i = 0; i < elements.length; ++i) {
            set.add(elements[i]);
        }
        return set;
    }

    /**
     * Builds the Value to String table during class initialization.
     */
    static String[] buildValueToStringTable() {

        // Sized by CSS_MAXIMUM_NUMERICAL (454), so the highest id, 453, lands at the last index.
        // An id of 454 or more would throw ArrayIndexOutOfBoundsException here during class
        // initialization.
        String[] table = new String[CSS_MAXIMUM_NUMERICAL];
        for (int i = 0; i < keywordValuePairs.length; ++i) {
            // The id serves directly as the array index; for example, RO_REGISTRATION goes to slot
            // 453.
            int index = ((Short)keywordValuePairs[i][1]).shortValue();
            // Later pairs overwrite earlier ones at the same id.
            table[index] = (String)keywordValuePairs[i][0];
        }

        return table;
    }

}
