/*
 * Gives the font-style keyword codes as short predicates and a shared CssValueMatcher that decides
 * whether a CSSValue is slanted. isItalicValue hands off to the single static ItalicMatcher
 * instance, which holds no state.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueMatcher;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class FontStyleProperty {

    public static final String FONT_STYLE_NAME = CssProperty.FONT_STYLE.toString();
    public static final short defaultStyle = 6;
    public static final MediaList mediaList = CssValueUtil.visualMedia;

    public static final CssValueMatcher matcher = new ItalicMatcher();

    public static final boolean isNormalStyle(short style) {
        return style == 6;
    }

    public static final boolean isOblique(short style) {
        return style == 259;
    }

    public static final boolean isItalic(short style) {
        return style == 260;
    }

    public static final boolean isItalicValue(CSSValue styleValue) {
        return matcher.matches(styleValue);
    }

    /**
     * Treats oblique as italic: code 259 or 260 on a CSSValueImpl, or the identifier text italic
     * or oblique in any letter case, matches.
     */
    static final class ItalicMatcher implements CssValueMatcher {

        @Override
        public boolean matches(CSSValue value) {
            if (value == null) {
                return false;
            } else {
                // A CSSValueImpl is judged by its numeric code before the generic primitive path,
                // so its identifier text is never read.
                if (value instanceof CSSValueImpl) {
                    short style = ((CSSValueImpl) value).getNumericalStringValue();
                    return style == 259 || style == 260;
                } else if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                    CSSPrimitiveValue pv = (CSSPrimitiveValue) value;
                    if (pv.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                        String ident = pv.getStringValue();
                        return ident != null && (ident.equalsIgnoreCase("italic") || ident.equalsIgnoreCase("oblique"));
                    }
                }
                // Reached for non-primitive values and for primitives that are not identifiers,
                // such as strings or numbers.
                return false;
            }
        }
    }
}
