package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
Conjunction is a boolean property that serves as conjunction of arbitrary boolean
property values.

@see       BooleanProperty
*/
public class Conjunction implements BooleanReadOnlyProperty {

    // =========================================================================
    // === STATIC VARIABLES 
    // =========================================================================

    public static final String BOOLEAN_VALUE_PROPERTY_NAME = "booleanValue";

    // =========================================================================
    // === INSTANCE VARIABLES
    // =========================================================================

    /** Property change support */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /** List of Boolean property dependencies */
    private ArrayList properties;
    /** A single property listener */
    private PropertyListener propertyListener;
    /** Property value */
    private boolean booleanValue;

    // =========================================================================
    // === INITIALIZATION 
    // =========================================================================

    /**
    Creates a new <code>Conjunction</code> instance with initial value 
    <code>false</code>.
    */
    public Conjunction() {
    }

    /**
    Creates a new <code>Conjunction</code> instance and adds the given Property. 
    @param   property The property.
    */
    public Conjunction(BooleanReadOnlyProperty property) {
        addProperty(property);
    }

    /**
    Creates a new <code>Conjunction</code> instance and adds the given Properties.
    @param   property1 The property. 
    @param   property2 The property.
    */
    public Conjunction(BooleanReadOnlyProperty property1, BooleanReadOnlyProperty property2) {
        addProperty(property1);
        addProperty(property2);
    }

    /**
    Creates a new <code>Conjunction</code> instance and adds the given Properties.
    @param   property1 The property. 
    @param   property2 The property.
    @param   property3 The property.
    */
    public Conjunction(BooleanReadOnlyProperty property1, BooleanReadOnlyProperty property2,
    BooleanReadOnlyProperty property3) {
        addProperty(property1);
        addProperty(property2);
        addProperty(property3);
    }

    // =========================================================================
    // === PCL METHODS 
    // =========================================================================

    /**
    Adds a PCL to this <code>Conjunction</code>.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
    Adds a PCL to this <code>Conjunction</code> for a specified property.
    @param   name The name of the property.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    /**
    Removes a PCL from this <code>Conjunction</code>.
    @param   listener The <code>PropertyChangeListener</code>.
    */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
    Removes a PCL from this <code>Conjunction</code> for a specified property.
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
    Computes the conjunction of all property values.
    @return  <code>false</code> if there are no properties.
    */
    final boolean computeValue() {
        if (properties != null) {
            int size = properties.size();
            for (int i = 0; i < size; i++) {
                if (!((BooleanReadOnlyProperty) properties.get(i)).getBooleanValue()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
    Sets the boolean value of the property.
    @param   booleanValue The boolean value of the property.
    */
    final void setBooleanValue(boolean booleanValue) {
        if (booleanValue != this.booleanValue) {
            this.booleanValue = booleanValue;
            changeSupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY_NAME, 
            !this.booleanValue, this.booleanValue);
        }
    }

    /**
    Returns the boolean value of the property.
    @return  The boolean value.
    */
    public final boolean getBooleanValue() {
        return booleanValue;
    }

    /**
    Adds a property to the list of properties to compute the value of this property.
    @param   property The property to be added.
    @see     #removeProperty(BooleanReadOnlyProperty)
    @see     #getPropertyCount()
    */
    public final void addProperty(BooleanReadOnlyProperty property) {
        if (property != null) {
            // Create property listener if not available
            if (propertyListener == null) {
                propertyListener = new PropertyListener();
            }
            // Add listener
            property.addPropertyChangeListener(propertyListener);
            // Create list if not available
            if (properties == null) {
                properties = new ArrayList(4);
            }

            // Add property
            properties.add(property);
            // Create and set new value
            setBooleanValue(computeValue());
        }
    }

    /**
    Removes the given property from the list of properties that are used to compute 
    the value of this property.
    @param   property The property.
    @see     #addProperty(BooleanReadOnlyProperty)
    @see     #getPropertyCount()
    */
    public final void removeProperty(BooleanReadOnlyProperty property) {
        if ((property != null) && (properties != null)) {
            // Remove listener
            property.removePropertyChangeListener(propertyListener);
            // Remove property
            properties.remove(property);
            // Clean up if necessary
            if (properties.isEmpty()) {
                properties = null;
                propertyListener = null;
            }
            // Create and set new value
            setBooleanValue(computeValue());
        }
    }

    /**
    Returns the number of property dependencies used for computing the value
    of this property.
    @return  The number of property dependencies.
    @see     #addProperty(BooleanReadOnlyProperty)
    @see     #removeProperty(BooleanReadOnlyProperty)
    */
    public final int getPropertyCount() {
        return (properties != null) ? properties.size() : 0;
    }

    // =========================================================================
    // ===  INNER CLASSES 
    // =========================================================================

    /**
    The single <code>PropertyListener</code> per this Conjunction instance. Whenever
    a property listened for changes its value, the value of this Conjunction instance
    must be recomputed.<p>

    Change events are only fired when the value actually changes; see
    {Conjunction#setBooleanValue(boolean)}.
    */
    final class PropertyListener implements PropertyChangeListener {

        /**
        Invoked when a property changed. Sets the new value of the Conjunction
        instance.
        */
        public void propertyChange(PropertyChangeEvent event) {
            // Note, above mechanism prevents change events without change in
            // property value
            setBooleanValue(computeValue());
        }
    }
}
