/*
 * Resolves the arguments of a CSS attr() function against a DOM element. parseDeclaration reads
 * the attribute name, an optional type keyword and an optional comma-separated fallback, then
 * builds a typed value from the element's attribute through lookupAttributeValue and
 * createTypedValue. The ValueType enum maps type keywords to the kind of value to build and to the
 * default used when no fallback is given. A value read from the element takes precedence over the
 * fallback or default, ValueFactoryImpl creates every value, and the parse failures the code
 * catches end as a null result.
 */
package com.dallator.css.dom.support;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.CssUnit;
import com.dallator.css.CssKeyword;

import org.w3c.dom.Element;

public class AttributeValueParser {
    /**
     * createTypedValue parses defaultValue when parseDeclaration has no fallback argument;
     * RO_IDENT has none, so without a fallback only an ident taken from the element can be used.
     */
    private enum ValueType {
        RO_IDENT("-ro-ident", (short) 21, null),
        CSS_STRING("string", (short) 19, EMPTY),
        CSS_COLOR("color", (short) 0, CssKeyword.CURRENTCOLOR.toString()),
        CSS_URL("url", (short) 20, "about:invalid"),
        CSS_INTEGER("integer", (short) 0),
        CSS_NUMBER("number", (short) 0),
        /**
         * Its empty name never matches in fromCssName, so CSS_UNIT is chosen only when the type
         * keyword names a unit known to CssUnits.
         */
        CSS_UNIT("", (short) 0),
        CSS_LENGTH("length", (short) 18),
        CSS_ANGLE("angle", (short) 0, "0deg"),
        CSS_TIME("time", (short) 0, "0s"),
        CSS_FREQUENCY("frequency", (short) 0, "0Hz"),
        RO_PERCENTAGE("-ro-percentage", CssUnit.PERCENTAGE.getTypeCode());

        private final String cssName;
        private final String defaultValue;

        private ValueType(String cssName, short typeCode, String defaultValue) {
            this.cssName = cssName;
            this.defaultValue = defaultValue;
        }

        /**
         * Types built through this constructor default to "0", for example CSS_LENGTH and
         * RO_PERCENTAGE.
         */
        private ValueType(String cssName, short typeCode) {
            this(cssName, typeCode, ZERO);
        }

        public String getCssName() {
            return cssName;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Does a linear search by exact, case-sensitive name and returns null for an empty or
         * unknown name, which parseDeclaration then tries as a unit name.
         */
        public static ValueType fromCssName(String cssName) {
            if (cssName.isEmpty()) {
                return null;
            }

            for (ValueType valueType : values()) {
                if (valueType.getCssName().equals(cssName)) {
                    return valueType;
                }
            }
            return null;
        }
    }

    private final ValueFactoryImpl valueFactory;

    private static final String EMPTY = "";
    private static final String ZERO = "0";

    public AttributeValueParser(ValueFactoryImpl valueFactory) {
        this.valueFactory = valueFactory;
    }

    /**
     * Returns null on a syntax error, on an unknown type keyword, or when no usable value is
     * found. With only a name argument the type stays CSS_STRING, so a missing attribute yields
     * the empty-string default.
     */
    public NamedValue parseDeclaration(ComputedValue args, Element element) {
        ComputedValue nameArg = args.getItemAt(0);
        String name = nameArg.isStringOrIdent() ? nameArg.getStringValue() : null;

        if (name == null) {
            return null; // syntax error
        }

        int index = 1;
        ValueType type = ValueType.CSS_STRING;
        CssUnit unit = null;
        if (args.getItemCount() > index) {
            ComputedValue typeArg = args.getItemAt(index);
            if (typeArg.isIdent()) {
                String typeString = typeArg.getStringValue();

                if (typeString.equals("ro-ident") || typeString.equals("ro-percentage")) {
                    typeString = "-" + typeString; // also accept these names without the leading dash
                }

                // An unknown type name is looked up as a unit, so "px" gives CSS_UNIT with that
                // unit; integer, number and -ro-percentage get their own unit here, which
                // createDimensionValue later uses.
                type = ValueType.fromCssName(typeString);
                if (type == null) {
                    unit = CssUnits.unitByName(typeString, false);
                    if (unit != null) {
                        type = ValueType.CSS_UNIT;
                    }
                } else {
                    switch (type) {
                        case CSS_INTEGER:
                            unit = CssUnit.INTEGER;
                            break;
                        case CSS_NUMBER:
                            unit = CssUnit.NUMBER;
                            break;
                        case RO_PERCENTAGE:
                            unit = CssUnit.PERCENTAGE;
                            break;
                        default:
                            break;
                    }
                }

                if (type == null) {
                    return null; // invalid <attr-type> name
                }
                // The index moves past the type only when that item was an ident, so a second item
                // that is not an ident is checked as the comma below.
                index++;
            }
        }

        if (index < args.getItemCount() && args.getItemAt(index).getOperator() != CssValueExt.OperatorType.COMMA) {
            // syntax error, string must be followed by comma
            return null;
        }
        // Skips the comma position in every case; when the arguments end here, the index just
        // passes the end and no fallback is read.
        index++;

        // attrValue may contain the default value (2nd argument)
        ComputedValue attrValue;
        if (index < args.getItemCount()) {
            // use the default value from the 2nd argument
            attrValue = valueFactory.createValue(args.getItemAt(index), CssFunction.ATTR);
        } else {
            // create the default value, either from the given type or use empty string
            attrValue = createTypedValue(type.getDefaultValue(), type, unit, element);
        }

        // The element value is looked up even when a fallback exists, because it takes precedence
        // over it.
        ComputedValue elementValue = lookupAttributeValue(element, name, type, unit);
        if (attrValue != null) {
            if (elementValue == null) {
                return new NamedValue(name, attrValue); // default value can be used
            }
            return new NamedValue(name, elementValue); // override with element value
        }

        // With no usable fallback or default, for example RO_IDENT without a fallback, only an
        // ident from the element is accepted.
        if (elementValue != null && elementValue.isIdent()) {
            return new NamedValue(name, elementValue); // override with element value
        }

        return null;
    }

    /**
     * A DOM element reports a missing attribute as an empty string, so a missing or empty
     * attribute yields null, as does one of only whitespace for non-string types. String
     * attributes keep their whitespace.
     */
    private ComputedValue lookupAttributeValue(Element element, String name, ValueType type, CssUnit unit) {
        if (element != null && !CssValueUtils.isNullOrEmpty((CharSequence) name)) {
            String attributeValue = element.getAttribute(name);

            if (type != ValueType.CSS_STRING) {
                attributeValue = trimWhitespace(attributeValue);
            }

            if (!CssValueUtils.isNullOrEmpty((CharSequence) attributeValue)) {
                return createTypedValue(attributeValue, type, unit, element);
            }
        }
        return null;
    }

    /**
     * Strips CSS whitespace from both ends and returns null when nothing else is left, so "  5px "
     * gives "5px" and "   " gives null. The end loop stops at one character because the first
     * character is already known to be non-whitespace.
     */
    private String trimWhitespace(String str) {
        int i = 0;
        while (i < str.length() && (CssValueUtils.isCssWhitespace(str.charAt(i)))) {
            i++;
        }
        if (i < str.length()) {
            str = str.substring(i);
            i = str.length();
            while (i > 1 && CssValueUtils.isCssWhitespace(str.charAt(i-1))) {
                i--;
            }
            if (i > 0) {
                return str.substring(0, i);
            }
        }
        return null;
    }

    /**
     * Returns null for a null value, for an empty value of a non-string type, for text that
     * doesn't parse as the requested kind, and when the factory throws DOMExceptionImpl. Strings
     * are wrapped without parsing, so an empty string is kept.
     */
    private ComputedValue createTypedValue(String value, ValueType type, CssUnit unit, Element element) {
        if (value == null) {
            return null;
        }
        try {
            String corrected;
            if (type == ValueType.CSS_STRING) {
                return valueFactory.createString(value);
            }

            if (value.length() > 0) {
                switch (type) {
                    case CSS_COLOR:
                        corrected = value.replaceAll("\\\\", "\\\\\\\\");
                        return valueFactory.parseValue(corrected, (CssProperty) null);

                    case CSS_URL:
                        return valueFactory.createUriWithBase(value, element);

                    // A value that Integer.parseInt rejects, such as "2.5", falls through to
                    // createDimensionValue with the integer unit that parseDeclaration set.
                    case CSS_INTEGER:
                        try {
                            return valueFactory.createInteger(Integer.parseInt(value));
                        } catch (Exception ex) {
                            // fall through to the dimension parsing
                        }

                    case CSS_NUMBER:
                    case CSS_UNIT:
                    case RO_PERCENTAGE:
                        return createDimensionValue(value, unit);

                    case RO_IDENT:
                        // A known keyword becomes an ident and any other text a custom ident, so
                        // non-empty text gives an ident value unless the factory throws.
                        CssKeyword keyword = CssKeywords.findKeyword(value, true);
                        if (keyword != null) {
                            return valueFactory.createIdent(keyword);
                        } else {
                            return valueFactory.createCustomIdent(value);
                        }
                    default:
                        // CSS_LENGTH, CSS_ANGLE, CSS_TIME, CSS_FREQUENCY
                        corrected = value.replaceAll("\\\\", "\\\\\\\\");
                        // The parsed value must be of the requested category: "10px" is kept for
                        // CSS_LENGTH, but "45deg" is not, and the method then returns null.
                        ComputedValue val = valueFactory.parseNumeric(corrected);
                        switch (type) {
                            case CSS_LENGTH:
                                if (val.isLength()) {
                                    return val;
                                }
                                break;
                            case CSS_ANGLE:
                                if (val.isAngle()) {
                                    return val;
                                }
                                break;
                            case CSS_TIME:
                                if (val.isTime()) {
                                    return val;
                                }
                                break;
                            case CSS_FREQUENCY:
                                if (val.isFrequency()) {
                                    return val;
                                }
                                break;
                        }
                }

            }
        } catch (DOMExceptionImpl ignored) {
        }
        return null;
    }

    /**
     * Float.parseFloat needs a bare number, so text with a unit such as "12px" fails and gives
     * null, while "12.5" gives a dimension of 12.5 in the given unit.
     */
    private ComputedValue createDimensionValue(String value, CssUnit unit) {
        try {
            return valueFactory.createDimension(Float.parseFloat(value), unit);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Pairs the attribute name with the value that parseDeclaration resolved for it, taken either
     * from the element or from the fallback or default.
     */
    public static class NamedValue {
        private final String name;
        private final ComputedValue value;

        public NamedValue(String name, ComputedValue value) {
            this.name = name;
            this.value = value;
        }

        public ComputedValue getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
