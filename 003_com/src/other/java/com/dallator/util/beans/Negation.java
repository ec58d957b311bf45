package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Class implementing negation of boolean properties.
 */

public final class Negation
  implements BooleanReadOnlyProperty {

  public static final String BOOLEAN_VALUE_PROPERTY = "booleanValue";

  private final BeanChangeSupport propertySupport = new BeanChangeSupport(this);

  /**
   * Package-visible, but assigning it directly skips listener rewiring; setProperty keeps the
   * listener in step.
   */
  BooleanReadOnlyProperty property;
  private NegationListener listener;

  /**
   * Starts false, matching computeNegation for an empty negation.
   */
  private boolean value;

  /**
   * Creates an empty negation property.
   * Holds no reference to another property.
   */
  public Negation() {
  }

  /**
   * Creates a negation property with a negated target property that provides
   * its value.
   * @param property The target property
   */
  public Negation(BooleanReadOnlyProperty property) {
    setProperty(property);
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


  final class NegationListener
    implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // The negation is recomputed from the target's current value rather than read from the
      // event.
      updateValue(computeNegation());
    }
  }

  /**
   * Computes the correct value of this negation property by retrieving the
   * bounded property's value.
   * @return boolean value, <b>false</b> if no property is set
   */
  boolean computeNegation() {
    // Without a target the result is false, not the negation of a missing value.
    return (property != null) ? !property.getBooleanValue() : false;
  }

  /**
   * Updates the actual value field.
   * If it has a different value than the boolean value passed, the change
   * will be communicated to the beans property listeners.
   * @param value The new value
   */
  void updateValue(boolean value) {
    if (value != this.value) {
      boolean oldValue = this.value;
      this.value = value;
      propertySupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY, oldValue, this.value);
    }
  }

  /**
   * Gets the boolean property value.
   * @return The property value
   */
  @Override
  public boolean getBooleanValue() {
    return value;
  }

  /**
   * Sets a property that will define the boolean value of this property.
   * The actual value of this property will be the negation of
   * <code>property</code>'s boolean value.
   * @param property The target property
   */
  public void setProperty(BooleanReadOnlyProperty property) {
    if (property != this.property) {
      if (this.property != null) {
        // The old target must be unhooked before switching, or its changes would still update this
        // negation.
        this.property.removePropertyChangeListener(listener);
        if (property == null) {
          // The listener is kept when switching between two targets and dropped only when the new
          // target is null.
          listener = null;
        }
      }
      this.property = property;
      if (this.property != null) {
        if (listener == null) {
          listener = new NegationListener();
        }
        this.property.addPropertyChangeListener(listener);
      }
      // A new target fires an event here only if its negation differs from the current value.
      updateValue(computeNegation());
    }
  }

  /**
   * Gets the property that defines the boolean value of this negation.
   * @return The referred property
   */
  public BooleanReadOnlyProperty getProperty() {
    return property;
  }
}
