/*
 * Splits a border shorthand into its longhands, which come in three equal groups, and joins them
 * back. Each item's border type picks a group and fills every longhand in it. serialize succeeds
 * only when each group holds one common value, and then writes the three groups in order,
 * separated by spaces.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

class BorderShorthand extends ShorthandProperty {

    /**
     * Longhands of the property this instance was built for, so one class can serve several border
     * shorthands.
     */
    private final CssProperty[] longhands;
    
    BorderShorthand() {
        this(CssProperty.BORDER);
    }
    
    BorderShorthand(CssProperty propertyType) {
        super(propertyType);
        longhands = CssPropertyValidator.getShorthandLonghands(propertyType);
    }

    @Override
    public CssProperty[] getLonghands() {
        return longhands;
    }
    
    @Override
    public void setInitialValues(ShorthandContext ctx) {
        // With twelve longhands each group has four members; with three, each item fills a single
        // longhand.
        int groupSize = getLonghands().length / 3;
        CssValueExt valuesContainer = ctx.value;

        for (int i = 0; i < valuesContainer.getItemCount(); i++) {
            CssValueExt val = valuesContainer.getItemAt(i);
            short type = val.getBorderType();
            if (type < 0) {
                // invalid
                ctx.markInvalid();
                return;
            }

            for (int j = 0; j < groupSize; j++) {
                // The group starts at type times group size, so type 1 with group size 4 fills
                // indexes 4 to 7. A type past the last group, or a second item of the same type,
                // marks the value invalid.
                int index = type * groupSize + j;
                if (index >= ctx.values.length || ctx.values[index] != null) {
                    // invalid or duplicate value
                    ctx.markInvalid();
                    return;
                }
                ctx.values[index] = ctx.factory.createValue(val, ctx.longhands[index]);
            }
        }
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        String width = null;
        String style = null;
        String color = null;
        int groupSize = getLonghands().length / 3;
        // A map whose size is not a multiple of three cannot hold complete groups.
        if (values.size() % 3 != 0) {
            // some values not defined, can't serialize
            return null;
        }
        for (int i = 0; i < getLonghands().length; i++) {
            String value = values.get(getLonghands()[i]);
            if (value == null) {
                return null;
            }
            if (i < groupSize) {
                if (width == null) {
                    width = value;
                } else if (!value.equals(width)) {
                    // more than one value: cannot serialize
                    return null;
                }
            } else if (i < groupSize * 2) {
                if (style == null) {
                    style = value;
                } else if (!value.equals(style)) {
                    // more than one value: cannot serialize
                    return null;
                }
            } else if (i < groupSize * 3) {
                if (color == null) {
                    color = value;
                } else if (!value.equals(color)) {
                    // more than one value: cannot serialize
                    return null;
                }
            } else {
                // invalid configuration
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(width);
        sb.append(" ");
        sb.append(style);
        sb.append(" ");
        sb.append(color);
        return sb.toString();
    }

}
