/*
 * Base for processors that turn a named shorthand property into other properties through
 * resolveShortHandProperty. The name is set once at construction and shown by toString.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;

abstract class ShortHandProcessor {

    private final String name;

    ShortHandProcessor(final String name) {
        this.name = name;
    }

    final String getName() {
        return name;
    }

    public abstract NonOMProperty[] resolveShortHandProperty(NonOMProperty property);

    @Override
    public String toString() {
        return "[" + getName() + " shorthand processor]";
    }

    /**
     * Copies NonOMProperty objects.
     *
     * @param in
     *            the array to copy
     *
     * @return a copy of passed array
     */
    static NonOMProperty[] copyProperties(final NonOMProperty[] in) {
        // The copy is shallow, so both arrays share the same NonOMProperty objects. A null input
        // throws NullPointerException here.
        final int l = in.length;
        final NonOMProperty[] out = new NonOMProperty[l];
        System.arraycopy(in, 0, out, 0, l);
        return out;
    }
}
