/*
 * Abstract form control that adds parsing for size-like attribute values.
 */
package com.dallator.xml.core.ui.xhtml;

public abstract class SizedFormElement extends BaseFormControl {
    public SizedFormElement(FormElementFormatter element) {
        super(element);
    }

    /**
     * Parses an attribute as an integer of at least minimum, so with minimum 1, "0" gives 1.
     * "auto" (any case) gives -1, and null or non-numeric text gives defaultValue.
     */
    public int parseSize(String attr, int minimum, int defaultValue) {
        if (attr != null) {
            if (attr.equalsIgnoreCase("auto")) {
                return -1;
            }
            try {
                return Math.max(minimum, Integer.parseInt(attr));
            } catch (Exception ex) {
            // using the default value instead
            }
        }
        return defaultValue;
    }
}
