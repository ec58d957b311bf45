/*
 * Tests float values either as bare short codes or as CSSValue objects read from a declared or
 * computed style. matchesComputedValue asks the ViewCSS for the computed style,
 * matchesDeclaredValue reads the float property from it, and matchesValue turns the value into a
 * numeric code before comparing it with the wanted code.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.MediaList;

import org.w3c.dom.Element;

public class FloatProperty {

    public static final String propertyName = CssProperty.FLOAT.toString();
    public static final short defaultValue = 1;
    public static final MediaList mediaList = CssValueUtil.defaultMedia;

    public static final boolean isFloatLeft(short value) {
        return value == 166;
    }

    public static final boolean isFloatRight(short value) {
        return value == 164;
    }

    public static final boolean isFloatNone(short value) {
        return value == 412;
    }

    /**
     * Accepts the codes of isFloatLeft, isFloatRight and isFloatNone; any other code, including
     * defaultValue 1, gives false.
     */
    public static final boolean isFloating(short value) {
        switch (value) {
            case 164:
            case 166:
            case 412:
                return true;
            default:
                return false;
        }
    }

    public static final boolean matchesValue(CSSValue cssFloatValue, short value) {
        if (cssFloatValue != null) {
            // A CSSValueImpl already carries a numeric code, so no string lookup is needed; other
            // primitive identifiers are mapped by their text through CSSPropertyConstantsUtil.
            if (cssFloatValue instanceof CSSValueImpl) {
                return (((CSSValueImpl) cssFloatValue).getNumericalStringValue() == value);
            } else if (cssFloatValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                CSSPrimitiveValue pfloatValue = (CSSPrimitiveValue) cssFloatValue;
                if (pfloatValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                    String floatString = pfloatValue.getStringValue();
                    return (floatString != null && CSSPropertyConstantsUtil.getCSSNumericalValue(floatString) == value);
                }
            }
        }
        // Null values, primitives that are not identifiers and non-primitive values all reach this
        // line and give false.
        return false;
    }

    public static final boolean matchesDeclaredValue(CSSStyleDeclaration style, short value) {
        if (style != null) {
            CSSValue floatStyleValue = style.getPropertyCSSValue(propertyName);
            if (floatStyleValue != null) {
                return matchesValue(floatStyleValue, value);
            }
        }
        return false;
    }

    public static final boolean matchesComputedValue(Element e, String pe, ViewCSS view, short value) {
        // The view is used without a null check, while a null computed style yields false in
        // matchesDeclaredValue.
        return matchesDeclaredValue(view.getComputedStyle(e, pe), value);
    }
}
