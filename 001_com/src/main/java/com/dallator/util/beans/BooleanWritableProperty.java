package com.dallator.util.beans;

/**
 * A boolean property whose value can also be set.
 */
public interface BooleanWritableProperty extends BooleanReadOnlyProperty {

    void setBooleanValue(boolean booleanValue);
}
