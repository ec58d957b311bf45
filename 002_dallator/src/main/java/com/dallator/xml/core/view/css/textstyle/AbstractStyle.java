/*
 * Sets one attribute key to one value on an AttributedString, either over the whole string or over
 * a range. Subclasses supply the key and the value. isEnabled gates only the two apply methods, so
 * clear and clearRange write a null value for the key on every call.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

abstract public class AbstractStyle implements StyleApplier {

    abstract protected Object getValue();

    abstract protected AttributedCharacterIterator.Attribute getKey();

    protected boolean isEnabled() {
        return true;
    }

    @Override
	public void apply(AttributedString typestr) {
        // AttributedString throws IllegalArgumentException here when the string has length 0.
        if (isEnabled()) {
            typestr.addAttribute(getKey(), getValue());
        }
    }

    @Override
	public void applyRange(AttributedString typestr,
                           int start,
                           int end) {
        if (isEnabled()) {
            // The range runs from start inclusive to end exclusive. It must lie inside the string
            // with start below end, or AttributedString throws.
            typestr.addAttribute(getKey(), getValue(), start, end);
        }
    }

    @Override
	public void clear(AttributedString typestr) {
        typestr.addAttribute(getKey(), null);
    }

    @Override
	public void clearRange(AttributedString typestr,
                           int start,
                           int end) {
        typestr.addAttribute(getKey(), null, start, end);
    }
}
