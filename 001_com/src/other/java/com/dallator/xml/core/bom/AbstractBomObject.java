/*
 * Gives its subclasses in this package property-change notification. Listeners register for all
 * properties or for one property name, and subclasses report changes through the protected fire
 * methods. Every call forwards to one support object owned by the instance, so listeners and
 * events never cross between instances.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.beans.PropertyChangeSupport;

import java.beans.PropertyChangeListener;

public abstract class AbstractBomObject
{
    /**
     * Created with this object as the event source, so listeners receive the subclass instance
     * rather than the support object.
     */
    private final PropertyChangeSupport propertyChangeSupport
            = new PropertyChangeSupport(this);


    public void addPropertyChangeListener(PropertyChangeListener lis)
    {
        propertyChangeSupport.addPropertyChangeListener(lis);
    }

    /**
     * A listener added under a name is removed only through the named overload with the same name;
     * the unnamed remove targets the unnamed registration.
     */
    public void addPropertyChangeListener(String name,
                                          PropertyChangeListener lis)
    {
        propertyChangeSupport.addPropertyChangeListener(name, lis);
    }

    public void removePropertyChangeListener(PropertyChangeListener lis)
    {
        propertyChangeSupport.removePropertyChangeListener(lis);
    }

    public void removePropertyChangeListener(String name,
                                             PropertyChangeListener lis)
    {
        propertyChangeSupport.removePropertyChangeListener(name, lis);
    }


    /**
     * The typed overloads let subclass setters pass primitive and string values directly. Each
     * forwards its arguments unchanged to the matching support call.
     */
    protected final void firePropertyChangeEvent(final String name,
                                     final Object oldValue, final Object newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(final String name,
                                     final boolean oldValue, final boolean newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(final String name,
                                     final int oldValue, final int newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(final String name,
                                     final float oldValue, final float newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(final String name,
                                     final double oldValue, final double newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(final String name,
                                     final String oldValue, final String newValue)
    {
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }


}
