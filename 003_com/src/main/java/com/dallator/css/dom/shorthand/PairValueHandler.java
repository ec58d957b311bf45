/*
 * Fills a two-longhand shorthand. The first item goes to longhand 0 and the second, or the first
 * again when there is only one, goes to longhand 1, so 'a' gives a/a and 'a b' gives a/b. Any
 * further items are ignored.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

class PairValueHandler extends UniformProperty {

    PairValueHandler(CssProperty propertyType) {
        super(propertyType);
    }

    @Override
    void setInitialValues(ShorthandContext ctx) {
        CssValueExt valuesContainer = ctx.value;
        int numValues = valuesContainer.getItemCount();
        ctx.values[0] = ctx.factory.createValue(valuesContainer.getItemAt(0), ctx.longhands[0]);
        ctx.values[1] = ctx.factory.createValue((numValues > 1) ? valuesContainer.getItemAt(1) : valuesContainer.getItemAt(0), ctx.longhands[1]);
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        return serializeLonghands(this, values, false, false);
    }

}
