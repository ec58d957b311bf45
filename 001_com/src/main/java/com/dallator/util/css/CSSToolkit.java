package com.dallator.util.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.util.StringToolkit;

import java.io.StringReader;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * A utility class for processing CSS.
 * 
 */

public class CSSToolkit {

    /**
     * Get the unit string for a CSS unit type. Unknown types map to "px".
     */

    public static String getUnitString(short type) {
        // Any type not listed below, strings and angles among them, falls back to "px".
        String unit = "px";
        switch (type) {
        case CSSPrimitiveValue.CSS_NUMBER:
            // A plain number has no unit, so formatting 12 with this type gives "12".
            unit = "";
            break;
        case CSSPrimitiveValue.CSS_CM:
            unit = "cm";
            break;
        case CSSPrimitiveValue.CSS_MM:
            unit = "mm";
            break;
        case CSSPrimitiveValue.CSS_EMS:
            unit = "em";
            break;
        case CSSPrimitiveValue.CSS_EXS:
            unit = "ex";
            break;
        case CSSPrimitiveValue.CSS_PT:
            unit = "pt";
            break;
        case CSSPrimitiveValue.CSS_IN:
            unit = "in";
            break;
        case CSSPrimitiveValue.CSS_PC:
            unit = "pc";
            break;
        case CSSPrimitiveValue.CSS_PX:
            unit = "px";
            break;
        case CSSPrimitiveValue.CSS_PERCENTAGE:
            unit = "%";
            break;
        }
        return unit;
    }

    /**
     * Get the CSS unit type for a unit string. An empty string is a plain
     * number, unknown units map to pixels.
     */

    public static short getUnitShort(String unit) {
        // Passing null throws a NullPointerException here; only the empty string means a plain
        // number.
        if (unit.length() <= 0) {
            return CSSPrimitiveValue.CSS_NUMBER;
        }
        // The percent sign is compared exactly; the letter units below ignore case, so "PT" gives
        // CSS_PT.
        if (unit.equals("%")) {
            return CSSPrimitiveValue.CSS_PERCENTAGE;
        }
        if (unit.equalsIgnoreCase("px")) {
            return CSSPrimitiveValue.CSS_PX;
        }
        if (unit.equalsIgnoreCase("pt")) {
            return CSSPrimitiveValue.CSS_PT;
        }
        if (unit.equalsIgnoreCase("cm")) {
            return CSSPrimitiveValue.CSS_CM;
        }
        if (unit.equalsIgnoreCase("mm")) {
            return CSSPrimitiveValue.CSS_MM;
        }
        if (unit.equalsIgnoreCase("in")) {
            return CSSPrimitiveValue.CSS_IN;
        }
        if (unit.equalsIgnoreCase("em")) {
            return CSSPrimitiveValue.CSS_EMS;
        }
        if (unit.equalsIgnoreCase("ex")) {
            return CSSPrimitiveValue.CSS_EXS;
        }
        if (unit.equalsIgnoreCase("pc")) {
            return CSSPrimitiveValue.CSS_PC;
        }
        // An unknown unit such as "vw" returns CSS_PX, the same fallback getUnitString uses.
        return CSSPrimitiveValue.CSS_PX;
    }

    /**
     * Get a single concatenated string of all loadable destinations in a
     * CSSValue, either the value itself or the items of a value list.
     */

    public static String getConcatenatedLoadableDestination(CSSValueImpl value) {
        String result = "";
        int length = value.getLength();
        // A length of 0 means a single value rather than a list; it adds nothing unless it is
        // itself a loadable destination.
        if (length == 0) {
            if (value.isLoadableDestination()) {
                result = value.getStringValue();
            }
        } else {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                CSSValue subValue = value.item(i);
                
                // List items are joined without a separator, so the items "a.png" and "b.png" give
                // "a.pngb.png".
                if ((subValue instanceof CSSValueImpl) && ((CSSValueImpl) subValue).isLoadableDestination()) {
                    buffer.append(((CSSValueImpl) subValue).getStringValue());
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Create a SAC InputSource from a string, with its length set.
     */

    public static InputSource createInputSource(String input) {
        InputSourceExt inputSource = new InputSourceExt(new StringReader(input));
        // The length is the number of chars, taken from the same string the reader wraps.
        inputSource.setLength(input.length());
        return inputSource;
    }

    /**
     * Evaluates a given CSSValue for a given string value (case sensitive or
     * insensitive). It does so by searching also lists of values.
     * 
     * @param value
     *          the CSSValue to be searched for the occurence of stringValue
     * @param stringValue
     *          the string value to search for
     * @param caseSensitive
     *          flag for specifying if the search shall be case sensitive or
     *          insensitive
     * @return true if the value is found in the given CSSValue, false otherwise
     */

    public static boolean hasStringValue(CSSValue value, String stringValue, boolean caseSensitive) {
        boolean result = false;
        if (value != null) {
            // Value types other than primitive values and value lists, such as inherit, always
            // give false.
            switch (value.getCssValueType()) {
            case CSSValue.CSS_PRIMITIVE_VALUE:
                CSSPrimitiveValue primitiveValue = (CSSPrimitiveValue) value;
                // A numeric primitive, whose getStringValue throws, never matches.
                try {
                    result = StringToolkit.stringEquals(primitiveValue.getStringValue(), stringValue, caseSensitive);
                } catch (RuntimeException e) {
                }
                break;
            case CSSValue.CSS_VALUE_LIST:
                CSSValueList valueList = (CSSValueList) value;
                for (int i = 0; i < valueList.getLength(); i++) {
                    // Nested lists are searched recursively, and the first hit ends the loop.
                    if (hasStringValue(valueList.item(i), stringValue, caseSensitive)) {
                        result = true;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Static CSS-OM media list objects for convenient access.
     */

    // Media type groups

    public static MediaList MEDIA_TYPE_ALL = new MediaListImpl();

    /**
     * Shared, mutable static instances: a change made through one caller is seen by every other
     * caller.
     */
    public static MediaList MEDIA_TYPE_SCREEN = new MediaListImpl("screen, continuous, visual, audio, bitmap, interactive, static");

    public static MediaList MEDIA_TYPE_PRINT = new MediaListImpl("print, paged, visual, bitmap, static");

    // Media feature groups

    public static MediaList MEDIA_GROUPS_ALL = new MediaListImpl();

    public static MediaList MEDIA_GROUPS_VISUAL = new MediaListImpl("visual");

    public static MediaList MEDIA_GROUPS_AURAL = new MediaListImpl("aural");

    public static MediaList MEDIA_GROUPS_VISUAL_INTERACTIVE = new MediaListImpl("visual interactive");

    public static MediaList MEDIA_GROUPS_VISUAL_PAGED = new MediaListImpl("visual paged");

}
