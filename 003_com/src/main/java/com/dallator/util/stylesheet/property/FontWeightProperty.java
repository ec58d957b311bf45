/*
 * Provides font-weight keyword codes as predicates and a shared BoldMatcher that decides whether a
 * CSSValue counts as bold. isBold hands off to the one static matcher, which accepts either the
 * bold identifier or a large enough numeric weight.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CssProperty;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueMatcher;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.stylesheets.MediaList;

public class FontWeightProperty {

    public static final String FONT_WEIGHT_NAME = CssProperty.FONT_WEIGHT.toString();
    public static final short defaultWeight = 6;
    public static final MediaList mediaList = CssValueUtil.visualMedia;

    public static final CssValueMatcher matcher = new BoldMatcher();

    public static final boolean isNormalWeight(short weight) {
        return weight == 6;
    }

    public static final boolean isLighter(short weight) {
        return weight == 263;
    }

    public static final boolean isBolder(short weight) {
        return weight == 264;
    }

    public static final boolean isWeightKeyword(short weight) {
        return weight == 262;
    }

    public static final boolean isBold(CSSValue weightValue) {
        return matcher.matches(weightValue);
    }

    static final class BoldMatcher implements CssValueMatcher {

        @Override
        public boolean matches(CSSValue value) {
            // A null value is switched on as 0, which is not CSS_PRIMITIVE_VALUE, so it reaches
            // the final false without being dereferenced.
            switch (value != null ? value.getCssValueType() : 0) {
                case CSSValue.CSS_PRIMITIVE_VALUE:
                    CSSPrimitiveValue pv = (CSSPrimitiveValue) value;
                    switch (pv.getPrimitiveType()) {
                        case CSSPrimitiveValue.CSS_IDENT:
                            // Only an identifier equal to bold under the StringUtils comparison
                            // matches; bolder and lighter do not.
                            return StringUtils.stringsEqualNonNull(pv.getStringValue(), "bold", true);
                        case CSSPrimitiveValue.CSS_NUMBER:
                            // Numbers strictly above 550 count as bold: 600 does, while 500 and
                            // 550 do not.
                            return pv.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) > 550.0f;
                        default:
                            break;
                    }
                // The inner break leaves only the inner switch and falls into this default, so
                // unmatched primitive types also return false.
                default:
                    break;
            }
            return false;
        }
    }
}
