package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
<code>BooleanProperty</code> serves as a model for a boolean property value.
*/
public class BooleanProperty implements BooleanWritableProperty {

    // =========================================================================
    // === INSTANCE VARIABLES 
    // =========================================================================

    /** Property change support. */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /** Property value. */
    private boolean booleanValue;

    // =========================================================================
    // === INITIALIZATION 
    // =========================================================================

    /**
    Creates a new <code>BooleanProperty</code> instance with the
    default value <code>false</code>.
    */
    public BooleanProperty() {
    }

    /**
    Creates a new <code>BooleanProperty</code> instance with the given boolean value.
    @param booleanValue The boolean value of the property.
    */
    public BooleanProperty(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    // =========================================================================
    // === PCL METHODS 
    // =========================================================================

    /**
    Adds a PCL to this <code>BooleanProperty</code>.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
    Adds a PCL to this <code>BooleanProperty</code> for a specified property.
    @param   name The name of the property.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    /**
    Removes a PCL from this <code>BooleanProperty</code>.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
    Removes a PCL from this <code>BooleanProperty</code> for a specified property.
    @param   name The name of the property.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(name, listener);
    }

    // =========================================================================
    // === VALUE METHODS 
    // =========================================================================

    /**
    Sets the boolean value of the property.
    @param   booleanValue The boolean value of the property.
    */
    public final void setBooleanValue(boolean booleanValue) {
        if (booleanValue != this.booleanValue) {
            this.booleanValue = booleanValue;
            changeSupport.firePropertyChange("booleanValue", !this.booleanValue,
            this.booleanValue);
        }
    }

    /**
    Returns the boolean value of the property.
    @return  The boolean value.
    */
    public final boolean getBooleanValue() {
        return booleanValue;
    }
}
