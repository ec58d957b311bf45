package com.dallator.css.dom.support;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;

import java.util.Locale;

/**
 * Static helpers for CSS identifiers, whitespace, locales, box shorthands and number parsing.
 */
public class CssValueUtils {
    
    /**
     * 2^24, the limit up to which every integer is exactly representable as a float.
     */
    public static final int MAX_EXACT_FLOAT_INT = 1<<24;
    
    /**
     * The number of box sides.
     */
    private final static int BOX_SIDE_COUNT = 4;
    
    public static final String RO_PREFIX = "ro-";
    private static final String DASH = "-";

    /**
     * Adds a dash '-' to a <code>RO_PREFIX</code> '<code>ro-</code>' prefix.
     * @param cssIdentifier any ident value
     * @return a changed copy of the input string. If the input is not starting with the <code>RO_PREFIX</code> '<code>ro-</code>' prefix, the value is returned without changes.
     */
    public static String addDashToRoPrefix(String cssIdentifier) {
        // The match ignores case and needs at least one character after the prefix. "ro-foo"
        // becomes "-ro-foo" and "RO-foo" becomes "-RO-foo", but "ro-" alone is returned unchanged.
        if (cssIdentifier != null && cssIdentifier.length()>3 && cssIdentifier.regionMatches(true, 0, RO_PREFIX, 0, RO_PREFIX.length())) {
           return DASH + cssIdentifier;
        }
        return cssIdentifier;
    }
    
    /**
     * Adds a dash '-' to a <code>RO_PREFIX</code> '<code>ro-</code>' prefix. Must have the lowercase 'ro'.
     * @param cssIdentifier any ident value
     * @return a changed copy of the input string. If the input is not starting with the <code>RO_PREFIX</code> '<code>ro-</code>' prefix, the value is returned without changes.
     */
    public static String addDashToRoPrefixStrict(String cssIdentifier) {
        // The match is case-sensitive and has no length check, so "ro-" becomes "-ro-" while
        // "RO-foo" is returned unchanged.
        if (cssIdentifier != null && cssIdentifier.startsWith(RO_PREFIX)) {
           return DASH + cssIdentifier;
        }
        return cssIdentifier;
    }


    /**
     * @param ch a character
     * @return true if <code>ch</code> is a space, LF, CR, vertical tab, TAB or FF character, otherwise false;
     */
    public static final boolean isCssWhitespace(char ch) {
        // Only these six ASCII characters count; other Unicode spaces such as U+00A0 do not.
        return ((ch == 0x20) || (ch == 0x0a) || (ch == 0x0d) || (ch == 0x0b) || (ch == 0x09) || (ch == 0x0c));
    }
    
    
    /**
     * Splits the string into language and country at the first '-', or at the first '_' only when
     * there is no '-'. "en-US" and "en_US" both give language "en" and country "US". Everything
     * after the separator goes to the country. A trailing separator ("en-") makes the whole
     * trimmed string the language. Null input gives null.
     */
    public static Locale parseLocale(String localeAsString) {
        if (localeAsString != null) {
            int separatorIndex = localeAsString.indexOf('-');
            if (separatorIndex == -1) {
                separatorIndex = localeAsString.indexOf('_');
            }
            if (separatorIndex != -1 && (localeAsString.length() > (separatorIndex + 1))) {
                return new Locale(localeAsString.substring(0, separatorIndex).trim(), localeAsString.substring(separatorIndex + 1).trim());
            } else {
                return new Locale(localeAsString.trim());
            }
        }
        return null;
    }

    /**
     * Checks whether a string is null or empty.
     * @param aString
     * @return true, if aString is null or empty, false otherwise
     */
    public static final boolean isNullOrEmpty(CharSequence aString) {
        return (aString == null || aString.length() == 0);
    }

    /**
     * Pads a string to a certain length with a character. If the string to be formatted is null, it will be treated as empty string.
     * If the string is already at least as long as aResultingLength, it is returned unchanged.
     * @param aString
     * @param aResultingLength
     * @param aFillCharacter
     * @param invertAlignment if true, the fill characters are put before the string, otherwise after it
     * @return the formatted string
     */
    public static final String padString(String aString, int aResultingLength, char aFillCharacter, boolean invertAlignment) {
        int paddingIdx;
        aString = toStringOrEmpty(aString);
        // A resulting length at or below the current length, including a negative one, returns the
        // string unchanged.
        int fillLen = aResultingLength - aString.length();
        if (fillLen <= 0) {
            return aString;
        }
        StringBuilder lBuf = new StringBuilder(fillLen+8);
        if(!invertAlignment) lBuf.append(aString);
        for (paddingIdx = 0; paddingIdx < fillLen; paddingIdx++) {
            lBuf.append(aFillCharacter);
        }
        if(invertAlignment) lBuf.append(aString);
        return lBuf.toString();
    }

    /** Returns the passed object serialized contents through <code>{@link Object#toString()}</code>,
     * or an empty string, if <code>anObject</code> is <code>null</code>.
     *
     * @param anObject the object to process.
     * @return the serialized representation, as described.
     */
    public static final String toStringOrEmpty(Object anObject) {
        return (anObject == null) ? "" : anObject.toString();
    }

    /**
     * Returns an array of 4 <code>CssValueExt</code> for the box sides, taken from the items of <code>anArrayValue</code>
     * from <code>startIndex</code> (inclusive) to <code>endIndex</code> (exclusive). One to three items are expanded
     * to four sides as in CSS box shorthands.
     * It returns null if
     * a) the range holds more than 4 or no items
     * b) an item is missing or is not a length, percentage or calc() value
     * @param anArrayValue
     * @param startIndex
     * @param endIndex
     * @return the four side values or null
     */
    public static CssValueExt[] getBoxValuesInRange(CssValueExt anArrayValue, int startIndex, int endIndex) {
        if ((endIndex != -1) && (endIndex - startIndex) > BOX_SIDE_COUNT) return null;
        CssValueExt[] lResult = new CssValueExt[BOX_SIDE_COUNT];
        // Every item in the range must be non-null and a length, percentage or calc() value. A
        // single other item rejects the whole range.
        for (int i = 0; i < endIndex - startIndex; i++) {
            CssValueExt lValue = anArrayValue.getItemAt(i + startIndex);
            if ((lValue != null) && (lValue.isLengthOrPercentage() || lValue.isCalcFunction())) {
                lResult[i] = lValue;
            } else {
                return null;
            }
        }
        // Sides are ordered top, right, bottom, left, and a missing side copies its opposite. "a"
        // gives [a,a,a,a], "a b" gives [a,b,a,b] and "a b c" gives [a,b,c,b]. An empty or reversed
        // range lands in default and returns null.
        switch (endIndex - startIndex) {
            case 1:
                lResult[1] = lResult[0]; // right
                lResult[2] = lResult[0]; // bottom
                lResult[3] = lResult[0]; // left
                break;
            case 2:
                lResult[2] = lResult[0]; // bottom
                lResult[3] = lResult[1]; // left;
                break;
            case 3:
                lResult[3] = lResult[1]; // left;
                break;
            case 4:
                break;
            default:
                return null;
        }
        return lResult;
    }
    
    /**
     * Finds the index of a certain identifier in a values container like an array or a function.
     * This is really a linear algorithm. use caution in hotspot code
     * @param anArrayValue
     * @param anIdentValue
     * @return index of the item list or -1 if nothing was found
     */
    public static int findIdentIndex(CssValueExt anArrayValue, CssKeyword anIdentValue) {
        return findIdentIndex(anArrayValue, anIdentValue, 0);
    }
    
    /**
     * Searches from anOffset onwards and returns the first match; a null container gives -1. Items
     * must not be null, because isIdentValue is called on each one.
     */
    public static int findIdentIndex(CssValueExt anArrayValue, CssKeyword anIdentValue, int anOffset) {
        if (anArrayValue == null) {
            return -1;
        }
        int lSum = anArrayValue.getItemCount();
        for (int i = anOffset; i < lSum; i++) {
            CssValueExt lCurrentValue = anArrayValue.getItemAt(i);
            if (lCurrentValue.isIdentValue(anIdentValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expands the items before a 'round' keyword (or all items) to the four box sides.
     * @return the four side values, or null if there are not one to four such items
     */
    public static CssValueExt[] getBoxValues(CssValueExt anArrayValue) {
        // Unlike getBoxValuesInRange, items are not type-checked here. anArrayValue must not be
        // null: findIdentIndex tolerates null, but the getItemCount call below does not.
        CssValueExt[] lResult = new CssValueExt[BOX_SIDE_COUNT];
        int roundIndex = findIdentIndex(anArrayValue, CssKeyword.ROUND);
        // Only items before the first 'round' count. "a b round c" uses two items and gives
        // [a,b,a,b]; 'round' at index 0 gives a limit of 0 and therefore null.
        int limit = roundIndex != -1 ? roundIndex : anArrayValue.getItemCount();
        switch (limit) {
            case 1:
                lResult[0] = anArrayValue.getItemAt(0);
                lResult[1] = lResult[0];
                lResult[2] = lResult[0];
                lResult[3] = lResult[0];
                break;
            case 2:
                lResult[0] = anArrayValue.getItemAt(0);
                lResult[1] = anArrayValue.getItemAt(1);
                lResult[2] = lResult[0]; // bottom
                lResult[3] = lResult[1]; // left;
                break;
            case 3:
                lResult[0] = anArrayValue.getItemAt(0);
                lResult[1] = anArrayValue.getItemAt(1);
                lResult[2] = anArrayValue.getItemAt(2);
                lResult[3] = lResult[1]; // left;
                break;
            case 4:
                lResult[0] = anArrayValue.getItemAt(0);
                lResult[1] = anArrayValue.getItemAt(1);
                lResult[2] = anArrayValue.getItemAt(2);
                lResult[3] = anArrayValue.getItemAt(3);
                break;
            default:
                return null;
        }
        return lResult;
    }
    
    /**
     * @return "important" if importantFlag is true, otherwise an empty string.
     */
    public static String importantKeyword(boolean importantFlag) {
        return importantFlag ? "important" : "";
    }
    
    
    /**
     * @return true if the given string is "important" (ignoring case).
     */
    public static boolean isImportant(String keyword) {
        return keyword != null && keyword.equalsIgnoreCase("important");
    }
    
    /**
     * @return true if the given CssValueExt is a list consisting only of strings, identifiers, URIs or attr() functions.
     */
    public static boolean isSimpleValueList(CssValueExt aCssValueExt) {
        // An empty list contains no disallowed item, so it returns true.
        if (aCssValueExt == null) return false;
        for (int i = 0; i < aCssValueExt.getItemCount(); i++) {
    		CssValueExt value = aCssValueExt.getItemAt(i);
    		if (! (value.isStringOrIdent() || value.isURI() || value.isFunction(CssFunction.ATTR))) return false;
        }
        return true;
    }

    /**
     * Parses an unsigned number string and applies the sign.
     * @param isToBeNegative true if the result is to be negated
     * @param aString
     * @return the parsed value; values of 2^24 or more are parsed as integers.
     */
    public static float parseFloatValue(boolean isToBeNegative, String aString) throws NumberFormatException {
        float lFloatValue = Float.parseFloat(aString);
        // From 16777216 upwards the value comes from parseIntValue, so the string must then be
        // plain digits. For example, "1e8" or "20000000.5" throw NumberFormatException there.
        if (lFloatValue >= CssValueUtils.MAX_EXACT_FLOAT_INT) {
            /*
             * From 2^24 on floats lose integer precision, so the value is parsed as an integer instead.
             */
            int lIntValue = parseIntValue(isToBeNegative, aString);
            lFloatValue = lIntValue;
        } else if (isToBeNegative) lFloatValue *= -1f;
        return lFloatValue;
    }

    /**
     * Parses an unsigned integer string and applies the sign, clamping values beyond int range
     * instead of overflowing. A string that is not an integer, or that exceeds long range, throws
     * NumberFormatException.
     */
    public static int parseIntValue(boolean isToBeNegative, String aString) {
        int lIntValue;
        try {
            lIntValue = Integer.parseInt(aString);
        } catch (NumberFormatException e) {
            long lLongValue = Long.parseLong(aString);
            // Clamps to the limit on the requested side. "3000000000" gives Integer.MAX_VALUE, or
            // Integer.MIN_VALUE when negative; "2147483648" negated is exactly Integer.MIN_VALUE.
            int lTargetValue = isToBeNegative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            if (lLongValue >= Math.abs((long) lTargetValue)) {
                lLongValue = lTargetValue;
                // The clamped value already carries its final sign, so it must not be negated
                // again below.
                isToBeNegative = false;
            }
            lIntValue = (int) lLongValue;
        }
        if (isToBeNegative) lIntValue *= -1;
        return lIntValue;
    }

} // end class definition
