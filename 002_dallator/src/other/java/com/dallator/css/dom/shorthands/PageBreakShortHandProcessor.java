/*
 * Expands a page-break shorthand into one longhand property, copied from the shorthand under the
 * first entry of propertyNames. The value comes from the first identifier found in the shorthand's
 * value list.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import org.w3c.dom.css.CSSPrimitiveValue;

public class PageBreakShortHandProcessor extends AbstractShortHandProcessor {

    public static final String[] BEFORE_NAMES = {
            "break-before"
    };

    public static final String[] AFTER_NAMES = {
            "break-after"
    };

    public static final String[] INSIDE_NAMES = {
            "break-inside"
    };

    PageBreakShortHandProcessor(final String name, final String[] propertyNames) {
        super(name, propertyNames);
    }

    @Override
    NonOMProperty[] expandProperty(final NonOMProperty property) {
        assert getName().equals(property.getName());
        NonOMProperty[] properties = null;
        final CSSValueImpl valueImpl = property.getValue();
        int l = valueImpl.getLength();
        // Runs at least once: when getLength() is 0, the value itself is checked as the only item,
        // and otherwise each item is checked in order.
        for (int i = 0; (i < l) || i < 1; i++) {
            final CSSValueImpl val = (l == 0) ? valueImpl    : (CSSValueImpl) valueImpl.item(i);
            final short type = val.getPrimitiveType();
            if (type == CSSPrimitiveValue.CSS_IDENT) {
                // The first identifier decides; the keyword with value 306 is mapped to "page".
                properties = new NonOMProperty[]{(val.getNumericalStringValue() == 306) ? property.copy(propertyNames[0], new CSSValueImpl("page")) : property.copy(propertyNames[0], val)};
                return properties;
            }
        }
        // Reached only when no item is an identifier, so the result is null.
        return properties;
    }
}
