package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * Basic implementation of a bound Boolean property.
 */

public class BooleanProperty
  implements BooleanWritableProperty {

  /**
   * Events report this property object as their source.
   */
  private final BeanChangeSupport propertySupport = new BeanChangeSupport(this);

  /**
   * Defaults to false, which matches the no-argument constructor.
   */
  private boolean value;

  /**
   * Creates a new boolean property set to false.
   */
  public BooleanProperty() {
  }

  /**
   * Creates a new boolean property set to a passed value.
   * @param value the initial value.
   */
  public BooleanProperty(boolean value) {
    this.value = value;
  }

 /**
  * This method adds a property change listener bound to this property.
  * @param listener The <code>PropertyChangeListener</code> to add.
  */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(listener);
  }

 /**
  * This method adds a property change listener bound to a specific
  * property of this property.
  * @param propertyName The name of the property to bind to;
  * a <a>null</a> name binds to all properties.
  * @param listener The <code>PropertyChangeListener</code> to add.
  */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * This method removes a property change listener from this property.
   * @param listener The <code>PropertyChangeListener</code> to remove.
   */
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(listener);
  }

  /**
   * This method removes a property change listener bound to a specific
   * property of this property.
   * @param propertyName The name of the property; a <a>null</a> name
   * is treated as for <a>addPropertyChangeListener</a>.
   * @param listener The <code>PropertyChangeListener</code> to remove.
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Sets the boolean property value.
   * No event is fired unless the old and new values <b>are</b> different.
   * @param b The new property value
   */
  @Override
  public final void setBooleanValue(boolean b) {
    // Equal values return early, so setting the same value twice fires at most one event.
    if (b != value) {
      boolean oldValue = value;
      value = b;
      // The event name "propertyValue" differs from the "booleanValue" name used by Conjunction,
      // Disjunction and Negation, so listeners bound by name must use this exact one.
      propertySupport.firePropertyChange("propertyValue", oldValue, value);
    }
  }

  /**
   * Gets the boolean property value.
   * @return The property value
   */
  @Override
  public final boolean getBooleanValue() {
    return value;
  }

}
