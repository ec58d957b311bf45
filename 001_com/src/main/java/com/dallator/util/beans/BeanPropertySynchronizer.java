package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
A BeanPropertySynchronizer synchronizes two properties of two bean objects either
in the first-to-second direction, the second-to-first direction or in both directions.
BeanProperties may be of arbitrary type.<p>
*/
public final class BeanPropertySynchronizer {

    // =========================================================================
    // === STATIC VARIABLES 
    // =========================================================================

    /** Direction indicator: none */
    public static final int DIRECTION_NONE = 0;
    /** Direction indicator: from first to second */
    public static final int DIRECTION_FIRST_TO_SECOND = 1;
    /** Direction indictor: from second to first */
    public static final int DIRECTION_SECOND_TO_FIRST = 2;
    /** Direction indictor: in both directions */
    public static final int DIRECTION_BOTH = 3;

    // =========================================================================
    // === INSTANCE VARIABLES 
    // =========================================================================

    /** First property */
    private BeanProperty first;
    /** Second property */
    private BeanProperty second;

    /** Current direction */
    private int direction = DIRECTION_NONE;

    /** First-to-second PCL */
    private PropertyListener firstListener;
    /** Second-to-first PCL */
    private PropertyListener secondListener;

    // =========================================================================
    // === INITIALIZATION 
    // =========================================================================

    /** 
    Creates a new BeanPropertySynchronizer instance with the given parameters. No 
    synchronization takes place until the direction is set.
    @param   object1 The first bean object.
    @param   property1 The name of the first property.
    @param   object2 The second bean object.
    @param   property2 The name of the second property.
    @throws  IllegalArgumentException if any of the parameters is <code>null</code>.
    */
    public BeanPropertySynchronizer(Object object1, String property1, 
    Object object2, String property2) 
    {
        this(object1, property1, object2, property2, DIRECTION_NONE);
    }

    /** 
    Creates a new BeanPropertySynchronizer instance with the given parameters and 
    synchronizes the properties according the the direction.
    @param   object1 The first bean object.
    @param   property1 The name of the first property.
    @param   object2 The second bean object.
    @param   property2 The name of the second property.
    @param   direction The initial direction.
    @throws  IllegalArgumentException if any of the first four parameters is 
    <code>null</code>.
    @throws  RuntimeException when it is impossible to add a PCL to one of the bean
    properties.
    */
    public BeanPropertySynchronizer(Object object1, String property1,
    Object object2, String property2, int direction) 
    {
        first = new BeanProperty(object1, property1);
        second = new BeanProperty(object2, property2);
        // Set synchronization direction
        setDirection(direction);
    }

    // =========================================================================
    // === PUBLIC METHODS
    // =========================================================================

    /** 
    Sets the synchronization direction of both properties. Synchronization will 
    take place for each property's value change. 
    @param   direction The direction.
    @throws  RuntimeException when it is impossible to add a PCL to this properties.
    */
    public void setDirection(int direction) {
        if (direction != this.direction) {
            // Remove existing PCLs
            if (firstListener != null) {
                first.removePropertyChangeListener(firstListener);
                firstListener = null;
            }
            if (secondListener != null) {
                second.removePropertyChangeListener(secondListener);
                secondListener = null;
            }
            // If in a new direction add PCLs
            if ((direction == DIRECTION_FIRST_TO_SECOND) 
            || (direction == DIRECTION_BOTH)) {
                firstListener = new PropertyListener(second);
                first.addPropertyChangeListener(firstListener);
            }
            if ((direction == DIRECTION_SECOND_TO_FIRST) 
            || (direction == DIRECTION_BOTH)) {
                secondListener = new PropertyListener(first);
                second.addPropertyChangeListener(secondListener);
            }

            // Set new direction value
            this.direction = direction;
            // Initial synchronization
            if (direction != DIRECTION_NONE) {
                synchronize(direction == DIRECTION_SECOND_TO_FIRST);
            }
       }
    }

    /**
    Release this object. After this method has been invoked, no methods may be called
    on this instance anymore.
    */
    public void release() {
        setDirection(DIRECTION_NONE);
        first = null;
        second = null;
    }

    /**
    Returns the current direction.
    @return  The direction.
    */
    public int getDirection() {
        return direction;
    }

    // =========================================================================
    // === SYNCHRONIZATION
    // =========================================================================

    /**
    Synchronizes the value of one property with the other property. The property
    whose value is copied to the other property is indicated by the parameter.
    @param   secondToFirst If <code>true</code> the value of the first is set to 
    the value of the second, otherwise the second property is set to the value of
    the first. 
    */
    public void synchronize(boolean secondToFirst) {
        if (secondToFirst) {
            if (second.hasReadMethod()) {
                first.setPropertyObjectValue(second.getPropertyObjectValue());
            }
        } else {
            if (first.hasReadMethod()) {
               second.setPropertyObjectValue(first.getPropertyObjectValue());
            }
        }
    }

    // =========================================================================
    // === PROPERTY LISTENER
    // =========================================================================

    /**
    Property listener synchronizes one property with another whenever this property
    changes.
    */
    final static class PropertyListener implements PropertyChangeListener {

        // ======================================================================
        // === INSTANCE VARIABLES 
        // ======================================================================

        /** Target property */
        private final BeanProperty target;

        // ======================================================================
        // === INITIALIZATION 
        // ======================================================================

        /** 
        Creates a new PropertyListener for the given target property.
        @param   target The target property.
        */
        public PropertyListener(BeanProperty target) {
            this.target = target;
        }

        // ======================================================================
        // === LISTENER METHODS 
        // ======================================================================

        /** 
        Updates the target property. Invoked whenever the source property changes. 
        Note that this may result in recursive events if any of the property accessors
        is not synchronized. However, this originates from implemented setters not 
        from this PCL.
        @param   event The PCE.
        */
        public void propertyChange(PropertyChangeEvent event) {
            target.setPropertyObjectValue(event.getNewValue());
        }
    }
}
