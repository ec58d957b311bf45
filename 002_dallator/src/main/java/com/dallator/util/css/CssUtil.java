package com.dallator.util.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.util.Strings;
import com.dallator.util.text.CSSSource;
import com.dallator.util.text.CSSSourceLoader;

import java.io.StringReader;
import java.net.URLStreamHandler;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class CssUtil
{
    /** Applies to all output devices */
    public static MediaList allMedia = new MediaListImpl();

    /** Applies to all screen devices */
    public static MediaList screenMedia = new MediaListImpl("screen, continuous, visual, audio, bitmap, interactive, static");

    public static MediaList printMedia = new MediaListImpl("print, paged, visual, bitmap, static");

    public static MediaList emptyMedia = new MediaListImpl();

    public static MediaList visualMedia = new MediaListImpl("visual");

    public static MediaList auralMedia = new MediaListImpl("aural");

    public static MediaList visualInteractiveMedia = new MediaListImpl("visual interactive");

    public static MediaList visualPagedMedia = new MediaListImpl("visual paged");

    /**
     * Convert a CSS unit code to a string unit label.
     * @param unitCode CSSPrimitiveValue.CSS* code
     * @return the string suffix
     */
    public static String unitSuffix(short unitCode)
    {
        String suffix;
        switch (unitCode) {
            case CSSPrimitiveValue.CSS_NUMBER:
                suffix = ""; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_PERCENTAGE:
                suffix = "%"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_EMS:
                suffix = "em"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_EXS:
                suffix = "ex"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_PX:
                suffix = "px"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_CM:
                suffix = "cm"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_MM:
                suffix = "mm"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_IN:
                suffix = "in"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_PT:
                suffix = "pt"; //$NON-NLS-1$
                break;
            case CSSPrimitiveValue.CSS_PC:
                suffix = "pc"; //$NON-NLS-1$
                break;
            // Any unit not listed, including angles and unknown codes, is shown as "px".
            default:
                suffix = "px"; //$NON-NLS-1$
        }
        return suffix;
    }

    /**
     * Return the unit code for a suffix such as 'em', or '%'
     * @param unitSuffix the label to look up
     * @return a CSSPrimitiveValue.CSS* value; CSS_NUMBER for an empty suffix, CSS_PX for an unknown one
     */
    public static short unitCode(String unitSuffix)
    {
        short code;
        // An empty suffix means a plain number. A null suffix throws a NullPointerException. The
        // '%' check is exact, and the others ignore case.
        if (unitSuffix.length() <= 0) {
            code = CSSPrimitiveValue.CSS_NUMBER;
        } else if (unitSuffix.equals("%")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_PERCENTAGE;
        } else if (unitSuffix.equalsIgnoreCase("px")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_PX;
        } else if (unitSuffix.equalsIgnoreCase("pt")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_PT;
        } else if (unitSuffix.equalsIgnoreCase("cm")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_CM;
        } else if (unitSuffix.equalsIgnoreCase("mm")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_MM;
        } else if (unitSuffix.equalsIgnoreCase("in")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_IN;
        } else if (unitSuffix.equalsIgnoreCase("em")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_EMS;
        } else if (unitSuffix.equalsIgnoreCase("ex")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_EXS;
        } else if (unitSuffix.equalsIgnoreCase("pc")) { //$NON-NLS-1$
            code = CSSPrimitiveValue.CSS_PC;
        } else {
            code = CSSPrimitiveValue.CSS_PX;
        }
        return code;
    }

    /**
     * Create an InputSource for a chunk of CSS.
     * @param text the CSS
     * @return the InputSource
     */
    public static InputSource toInputSource(String text)
    {
        InputSourceExt ext = new InputSourceExt(new StringReader(text));
        // The length is the char count of the text, not a byte count.
        ext.setLength(text.length());
        return ext;
    }

    /**
     * Check for a matching CSS value.
     * @param value the CSS to check
     * @param match the string to match
     * @param ignoreCase true or false
     * @return true if the value, or any item of a value list, matches
     */
    public static boolean hasValueMatching(CSSValue value, String match, boolean ignoreCase)
    {
        if (value != null) {
            switch (value.getCssValueType()) {
                case CSSValue.CSS_PRIMITIVE_VALUE:
                    // A primitive is compared by its string value; a numeric primitive, whose
                    // getStringValue throws, never matches.
                    try {
                        return Strings.stringsEqual(((CSSPrimitiveValue) value).getStringValue(), match, ignoreCase);
                    } catch (RuntimeException e) {
                        return false;
                    }
                case CSSValue.CSS_VALUE_LIST:
                    CSSValueList list = (CSSValueList) value;
                    int len = list.getLength();
                    for (int i = 0; i < len; i++) {
                        if (hasValueMatching(list.item(i), match, ignoreCase)) {
                            return true;
                        }
                    }
                    // Any other value type, such as inherit or a custom value, never matches.
                    break;
            }
        }
        return false;
    }

    /**
     * Remove single or double quotes from the start and end of a string. The quotes must be the first and last character of the string
     * with or without whitespace.
     * @param input string piece to unquote
     * @return the unquoted string or ""
     */
    public static String unquote(String input)
    {
        // Only one quote is removed from each end, and the quotes need not match: "'a\"" gives
        // "a". A string that is only a quote gives "".
        String temp = Strings.nullToEmpty(input).trim();
        if (temp.length() < 1) {
            return "";
        }
        char charAt = temp.charAt(0);
        if (charAt == '"' || charAt == '\'') {
            temp = temp.substring(1);
        }
        if (temp.length() > 0) {
            charAt = temp.charAt(temp.length() - 1);
            if (charAt == '"' || charAt == '\'') {
                temp = temp.substring(0, temp.length() - 1);
            }
        }
        return temp.trim();
    }

    /**
     * If the source has a URI but neither a character stream nor a byte stream, load the CSS it refers to
     * and set it on the InputSource as a StringReader. Loading failures are ignored.
     *
     * @param source an InputSource
     * @param encoding the default encoding to load with
     * @param streamHandler the stream handler to load with
     */
    public static void loadCssSource(InputSource source, String encoding, URLStreamHandler streamHandler)
    {
        if (source != null && !Strings.isEmpty(source.getURI())) {
            // Does not replace a stream the caller has already set. Any exception while loading
            // leaves the source as it was.
            if (source.getCharacterStream() == null && source.getByteStream() == null) {
                // create reader and initialize with a guess at the encoding
                try {
                    CSSSourceLoader loader = new CSSSourceLoader();
                    loader.setDefaultEncoding(encoding);
                    loader.setStreamHandler(streamHandler);
                    // CONVERT THE SOURCE FOR THE CSS
                    CSSSource result = loader.loadCss(source);
                    // IF THE CONTENTS WAS PULLED, THEN UPDATE THE INPUTSOURCE
                    if (result != null && !Strings.isEmpty(result.getDocument())) {
                        source.setCharacterStream(new StringReader(result.getDocument()));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Check whether a property has a value in a style.
     * @param style the style declaration to look in
     * @param property the property name
     * @return true if it is defined to be something
     */
    public static boolean hasPropertyValue(CSSStyleDeclarationImpl style, String property)
    {
        boolean hasValue = false;
        if (style != null && !Strings.isEmpty(property)) {
            CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValueSimple(property);
            if (value != null) {
                // An identifier whose numeric string value is 1 is treated as having no value;
                // every other value counts as set.
                if (value.getPrimitiveType() != CSSPrimitiveValue.CSS_IDENT || value.getNumericalStringValue() != 1) {
                    hasValue = true;
                }
            }
        }
        return hasValue;
    }

    /**
     * Extract the string content of a property's value, e.g. font names.
     * @param css - CSS declaration
     * @param property - style to look at
     * @param stringTypes - other type codes that need handling, e.g., {@link CSSPrimitiveValue#CSS_ATTR} or
     * {@link CSSPrimitiveValue#CSS_COUNTER}
     * @return the concatenated string values, or null if there are none
     */
    public static String getPropertyText(CSSStyleDeclarationImpl css, String property, short... stringTypes)
    {
        if (css != null && !Strings.isEmpty(property)) {
            CSSValueImpl value = (CSSValueImpl) css.getPropertyCSSValueSimple(property);
            if (value == null) {
                return null;
            }

            StringBuilder results = null;
            // Joins the items with no separator, so "a" and "b" give "ab". If no item yields text,
            // the value itself is tried as a single primitive.
            for (int i = 0, len = value.getLength(); i < len; i++) {
                CSSValueImpl safeItem = (CSSValueImpl) value.item(i);
                results = appendMatchingValue(safeItem, results, stringTypes);
            }
            if (Strings.isEmpty(results)) {
                results = appendMatchingValue(value, results, stringTypes);
            }
            if (!Strings.isEmpty(results)) {
                return results.toString();
            }
        }
        return null;
    }

    private static StringBuilder appendMatchingValue(CSSValueImpl safeItem, StringBuilder results, short[] stringTypes)
    {
        try {
            short type = safeItem.getPrimitiveType();
            // Exceptions from non-primitive or typed values are swallowed, and the value is then
            // skipped.
            if ((type == CSSPrimitiveValue.CSS_IDENT && safeItem.getNumericalStringValue() != 1)
                    || type == CSSPrimitiveValue.CSS_STRING || containsType(stringTypes, type)) {
                String text = safeItem.getStringValue();
                if (!Strings.isEmpty(text)) {
                    if (results == null) {
                        results = new StringBuilder();
                    }
                    results.append(text);
                }
            }
        } catch (Exception e) {}
        return results;
    }

    /**
     * Return true if the list of type codes contains thisType.
     * @param stringTypes the type codes to search, may be null
     * @param thisType the type code to look for
     * @return true if thisType is in the list
     */
    private static boolean containsType(short[] stringTypes, short thisType)
    {
        if (stringTypes != null && stringTypes.length > 0) {
            for (int i = 0; i < stringTypes.length; i++) {
                if (stringTypes[i] == thisType) {
                    return true;
                }
            }
        }
        return false;
    }
}
