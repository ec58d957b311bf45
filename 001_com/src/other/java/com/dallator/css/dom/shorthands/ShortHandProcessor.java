/*
 * Base of all shorthand processors: holds the name of the shorthand a processor handles and
 * declares resolveShortHandProperty, which turns one shorthand property into an array of longhand
 * properties or null.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;

abstract class ShortHandProcessor {
    private final String name;

    ShortHandProcessor(String pName) {
        name = pName;
    }

    final String getName() {
        return name;
    }

    public abstract NonOMProperty[] resolveShortHandProperty(NonOMProperty pProperty);

    public String toString() {
        return "[" + getName() + " shorthand processor]";
    }

    /**
     * A shallow copy, the same property objects in a new array, so callers can replace entries
     * without touching a shared static defaults array.
     */
    static NonOMProperty[] cloneProperties(NonOMProperty[] pProperties) {
        final int length = pProperties.length;
        NonOMProperty[] clone = new NonOMProperty[length];
        System.arraycopy(pProperties, 0, clone, 0, length);
        return clone;
    }
}
