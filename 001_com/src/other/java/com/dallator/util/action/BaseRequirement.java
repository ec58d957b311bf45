package com.dallator.util.action;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanReadOnlyProperty;

/**
 * An implementation of a required state that may be used to simplify the
 * definition of BooleanReadOnlyProperty requirements.
 * <BR><BR>
 * Implementation is based on Class BeanObject. Setting property "booleanValue"
 * will fire an Event to it's listeners.
 *
 */
public class BaseRequirement
        extends BeanObject
        implements BooleanReadOnlyProperty {

    public static final String BOOLEAN_VALUE_PROPERTY_NAME = "booleanValue";

    /**
     * The current state
     */
    private boolean booleanValue;

    /**
     * An event fires only when the value actually changes, so listeners such as action
     * enabled-state checks never see redundant events.
     */
    protected final void setBooleanValue(boolean newValue) {
        if (newValue != booleanValue) {
            boolean oldValue = booleanValue;
            booleanValue = newValue;
            firePropertyChange(BOOLEAN_VALUE_PROPERTY_NAME, oldValue,
                    newValue);
        }
    }

    public final boolean getBooleanValue() {
        return booleanValue;
    }
}
