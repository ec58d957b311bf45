/*
 * Declares what a styled document supplies to the CSS code: content dimensions for a page number,
 * plus float results from the ex, ch, ic and cap unit getters and getLhNormal, each taking five
 * CSSValueImpl arguments.
 */
package com.dallator.css.exposer;

import com.dallator.css.dom.CSSValueImpl;

public interface CSSStyledDocumentExposer {
    public PageDimensions getPageContentSize(int pageNumber);
    public float getExUnit(CSSValueImpl property, CSSValueImpl cssValue, CSSValueImpl fontSize, CSSValueImpl rootFontSize, CSSValueImpl valueBase);
    public float getChUnit(CSSValueImpl property, CSSValueImpl cssValue, CSSValueImpl fontSize, CSSValueImpl rootFontSize, CSSValueImpl valueBase);
    public float getIcUnit(CSSValueImpl property, CSSValueImpl cssValue, CSSValueImpl fontSize, CSSValueImpl rootFontSize, CSSValueImpl valueBase);
    public float getCapUnit(CSSValueImpl property, CSSValueImpl cssValue, CSSValueImpl fontSize, CSSValueImpl rootFontSize, CSSValueImpl valueBase);
    /**
     * Public like the other members, since every interface method is implicitly public.
     */
    float getLhNormal(CSSValueImpl lineHeight, CSSValueImpl cssValue, CSSValueImpl fontSize, CSSValueImpl rootFontSize, CSSValueImpl valueBase);
}
