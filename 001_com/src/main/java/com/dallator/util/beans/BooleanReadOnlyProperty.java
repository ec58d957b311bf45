package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * A boolean value that can be read and observed; implementations fire a change of
 * "booleanValue" when the value changes.
 */
public interface BooleanReadOnlyProperty {

    boolean getBooleanValue();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
