/*
 * Gives script-visible objects bound-property support by routing listener registration and change
 * events through one shared BeanChangeSupport. Listeners can be added or removed for every
 * property or for a single property name. Subclasses report changes only through the protected
 * firePropertyChange overloads, which they cannot override. Each overload passes its old and new
 * values straight on, so the typed variant a subclass calls decides how the values reach the
 * support object.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.beans.BeanChangeSupport;

import java.beans.PropertyChangeListener;

public abstract class AbstractBomObject {
    /**
     * Created with this object as the event source, so listeners receive the subclass instance and
     * not the support object; one instance per object holds every registered listener.
     */
    private final BeanChangeSupport propertyChangeSupport = new BeanChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Only subclasses fire, after they have changed the state the event describes; outside code
     * can listen but not fire.
     */
    protected final void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChange(final String propertyName, final boolean oldValue, final boolean newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChange(final String propertyName, final int oldValue, final int newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChange(final String propertyName, final float oldValue, final float newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChange(final String propertyName, final double oldValue, final double newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChange(final String propertyName, final String oldValue, final String newValue) {
        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

}
