package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * Base implementation for Java Beans.
 */

public class BeanObject
  implements JavaBean {

  /**
   * Passing this as the source makes every event fired here report this bean, so subclasses
   * inherit event support without wiring their own.
   */
  private final BeanChangeSupport propertySupport = new BeanChangeSupport(this);

  /**
   * This method adds a property change listener for all properties
   * of a bean object.
   * @param listener The <code>PropertyChangeListener</code> to add.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Listeners added here get events for every property, including those fired by any typed
    // overload below.
    propertySupport.addPropertyChangeListener(listener);
  }

 /**
  * This method adds a property change listener bound to a specific
  * property of a bean object's.
  * @param propertyName The name of the property to bind to;
  * a <a>null</a> name binds to all properties.
  * @param listener The <code>PropertyChangeListener</code> to add.
  */
 public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
   // The same listener may be registered both globally and per name; each registration is removed
   // separately.
   propertySupport.addPropertyChangeListener(propertyName, listener);
 }

  /**
   * This method removes a property change listener from a bean object.
   * @param listener The <code>PropertyChangeListener</code> to remove.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(listener);
  }

  /**
   * This method removes a property change listener bound to a specific
   * property of a bean object's.
   * @param propertyName The name of the property; a <a>null</a> name
   * is treated as for <a>addPropertyChangeListener</a>.
   * @param listener The <code>PropertyChangeListener</code> to remove.
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Reports a bound Object property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property, or null
   * if the old value is unknown or not applicable.
   * @param newValue the new value of the property, or null
   * if the new value is unknown or not applicable.
   */
  protected final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // The typed overloads below are final so subclasses report changes only through this single
    // support object.
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  /**
   * Reports a bound boolean property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  protected final void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    // Boolean values are passed through unchanged, leaving any boxing and equal-value filtering to
    // the support object.
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  /**
   * Reports a bound integer property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  protected final void firePropertyChange(String propertyName, int oldValue, int newValue) {
    // Integer changes share the listeners and the property name space of the object overload.
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

   /**
   * Reports a bound float property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  protected final void firePropertyChange(String propertyName, float oldValue, float newValue) {
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

   /**
   * Reports a bound double property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  protected final void firePropertyChange(String propertyName, double oldValue, double newValue) {
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  /**
   * Reports a bound string property update to listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   *
   * @param propertyName the programmatic name of the property
   * that was changed.
   * @param oldValue the old value of the property, or null
   * if the old value is unknown or not applicable.
   * @param newValue the new value of the property, or null
   * if the new value is unknown or not applicable.
   */
  protected final void firePropertyChange(String propertyName, String oldValue, String newValue) {
    // Strings are null-capable like the object overload, unlike the primitive overloads above.
    propertySupport.firePropertyChange(propertyName, oldValue, newValue);
  }

}
