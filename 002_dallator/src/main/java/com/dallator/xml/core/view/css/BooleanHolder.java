/*
 * Holds one boolean, set in the constructor and read through getValue.
 */
package com.dallator.xml.core.view.css;

public class BooleanHolder {
    private boolean value;

    public BooleanHolder( final boolean value ) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
