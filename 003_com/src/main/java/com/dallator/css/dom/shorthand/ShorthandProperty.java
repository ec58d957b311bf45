package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties.CssPropertyValidator;

/**
 * Base class for shorthand properties; longhands not set by the subclass get their
 * explicit value or their initial value.
 */
abstract class ShorthandProperty extends ShorthandProcessor {

    /**
     * Positions match context.values and context.longhands: slot i in each refers to the same
     * longhand.
     */
    final CssProperty[] subProperties;

    ShorthandProperty(CssProperty property) {
        this(property, CssPropertyValidator.getShorthandLonghands(property));
    }

    ShorthandProperty(CssProperty property, CssProperty[] subProperties) {
        super(property);
        this.subProperties = subProperties;
    }

    @Override
    public CssProperty[] getLonghands() {
        return subProperties;
    }

    abstract void setInitialValues(ShorthandRegistry.ShorthandContext context);

    /**
     * Final so every subclass gets the same fill step. setInitialValues runs first, and if it
     * marks the context invalid, no slot is filled.
     */
    @Override
    public final void applyValues(ShorthandRegistry.ShorthandContext context) {
        setInitialValues(context);
        if (!context.isInvalid()) {
            // process in reverse order
            for (int i = context.values.length - 1; i >= 0; i--) {
                // only set sub-property if not already explicitly set by sub-class
                if (context.values[i] == null) {
                    CssProperty longhand = subProperties[i];
                    // A slot the subclass left null takes the longhand's explicit value, otherwise
                    // its parsed initial value. If that parse fails, the slot stays null.
                    CssValueExt longhandValue = context.valueFor(longhand);
                    if (longhandValue == null) {
                        longhandValue = context.factory.parseValue(longhand.getInitialValue(), context.longhands[i]);
                    }
                    if (longhandValue != null) {
                        context.values[i] = longhandValue;
                    }
                }
            }
        }
    }
}
