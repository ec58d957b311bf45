/*
 * Base for shorthands whose items each name their own longhand through indexOf, which subclasses
 * supply.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

abstract class IndexedValueHandler extends ShorthandProperty {

    IndexedValueHandler(CssProperty propertyType) {
        super(propertyType);
    }

    abstract int indexOf(CssValueExt val);

    @Override
    void setInitialValues(ShorthandContext ctx) {
        CssValueExt valuesContainer = ctx.value;

        // A lone value that maps to no longhand is applied to all longhands instead, through
        // UniformProperty.applyToAll.
        if (!valuesContainer.isValueList()) {
            int indexOf = indexOf(valuesContainer);
            if (indexOf < 0 || indexOf >= subProperties.length) {
                UniformProperty.applyToAll(ctx);
                return;
            }
        }

        int numValues = valuesContainer.getItemCount();
        for (int i = 0; i < numValues; i++) {
            CssValueExt val = valuesContainer.getItemAt(i);
            int indexOf = indexOf(val);
            // A later item with the same index overwrites an earlier one. A negative index
            // invalidates the whole value, while an index past the last longhand is skipped.
            if (indexOf >= 0 && indexOf < subProperties.length) {
                ctx.values[indexOf] = ctx.factory.ensureValue(val);
            } else {
                // invalid
                if (indexOf < 0) {
                    ctx.markInvalid();
                    return;
                }
            }
        }
    }
}
