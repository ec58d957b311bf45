/*
 * Base class for browser object model objects. Each instance owns a BeanChangeSupport with itself
 * as the event source. The public listener methods delegate to it, with or without a property
 * filter. Subclasses report changes through the protected firePropertyChange overloads, one for
 * Object and one each for boolean, int, float, double and String.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.beans.BeanChangeSupport;

import java.beans.PropertyChangeListener;

/**
 * Base class for browser object model objects supporting property changes.
 */
public abstract class AbstractBomObject {

  /**
   * Created with this as the source, so the events carry the concrete subclass instance.
   */
  private final BeanChangeSupport propertyChangeSupport = new BeanChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(property, listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(property, listener);
  }

  /**
   * Subclasses call these after assigning the new value, as NavigatorImpl does, so listeners
   * reading the property see the updated state.
   */
  protected final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected final void firePropertyChange(String propertyName, int oldValue, int newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected final void firePropertyChange(String propertyName, float oldValue, float newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected final void firePropertyChange(String propertyName, double oldValue, double newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected final void firePropertyChange(String propertyName, String oldValue, String newValue) {
    propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }
}
