/*
 * Collects the text of each string() entry in an inline box's CSS content value and stores them as
 * this holder's names. A single value gives a one-element array. A list gives an array aligned
 * with the list positions, with null wherever an item is not a string() entry. When nothing
 * matches, or the box is not inline, names is null.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSValue;

/**
 * Class used to read the string() values of a box's content
 */
public class ContentStrings extends ScopeNameHolder {

    public ContentStrings(final Box box) {
        names = parseContent(box);
    }

    private String[] parseContent(final Box box) {
        String[] values = null;
        CSSValueImpl cssContent = null;
        // For boxes that are not inline, cssContent stays null and the method returns null.
        if (box.isInline()) {
            cssContent = ((InlineBoxView) box).getCSSContent();
        }
        boolean found = false;
        if (cssContent != null) {
            if (cssContent.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                if (isStringValue(cssContent)) {
                    values = new String[1];
                    values[0] = extractString(cssContent);
                    found = true;
                }
            } else if (cssContent.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                final int len = cssContent.getLength();
                // The array has one slot per list item, so index i here corresponds to item i of
                // the content list.
                values = new String[len];
                for (int i = 0; i < len; i++) {
                    final CSSValueImpl cssValue = (CSSValueImpl) cssContent.item(i);
                    if (isStringValue(cssValue)) {
                        values[i] = extractString(cssValue);
                        found = true;
                    } else {
                        values[i] = null;
                    }
                }
            }
        }
        // A list with no string() item returns null rather than an array holding only nulls.
        return found ? values : null;
    }

    private String extractString(final CSSValueImpl cssValue) {
        // Takes only the first parameter. If there is none, the slot is null even though found is
        // already true.
        final LexicalUnit first = cssValue.getParameter(0);
        return (first != null) ? first.getStringValue() : null;
    }

    private boolean isStringValue(final CSSValueImpl cssValue) {
        // An item counts only when its primitive type code is 32767 and its string value is
        // "string", compared without regard to case.
        if (cssValue.getPrimitiveType() == 32767
                && "string".equalsIgnoreCase(cssValue.getStringValue())) {
            return true;
        }
        return false;
    }

}
