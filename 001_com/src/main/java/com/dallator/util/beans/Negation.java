package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implements a negation of a boolean property.
 */
public final class Negation implements BooleanReadOnlyProperty {

  /**
   * Name of the boolean value property.
   */
  public final static String BOOLEAN_VALUE_PROPERTY_NAME = "booleanValue";

  /**
   * Internal property change manager.
   */
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  /**
   * Reference to the negated boolean property.
   */
  BooleanReadOnlyProperty property;

  /**
   * Current value of the negation.
   */
  private boolean value;

  /**
   * Property listener to observe the negated property.
   */
  private PropertyListener propertyListener;

  /**
   * Constructor method for creating a new <code>Negation</code> object without a property.
   */
  public Negation() {
    // Just construct the property.
  }

  /**
   * Constructor method for creating a new <code>Negation</code> object for the
   * specified property.
   *
   * @param property Boolean property that is observed and negated.
   */
  public Negation(BooleanReadOnlyProperty property) {
    // Going through setProperty registers the listener and computes the initial value, firing a
    // change if it becomes true.
    setProperty(property);
  }

  /**
   * Adds a {@link java.beans.PropertyChangeListener PropertyChangeListener} to the listener list. The
   * listener is registered for all properties.
   *
   * @param listener The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be added.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Adds a {@link java.beans.PropertyChangeListener PropertyChangeListener} for a specific property. The
   * listener will be invoked only when a call on <code>firePropertyChange</code>
   * names that specific property.
   *
   * @param propertyName The name of the property to listen on.
   * @param listener The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be added.
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  /**
   * Removes a {@link java.beans.PropertyChangeListener PropertyChangeListener} from the listener list.
   * This removes a <code>PropertyChangeListener</code> that was registered
   * for all properties.
   *
   * @param listener The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be removed.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Removes a {@link java.beans.PropertyChangeListener PropertyChangeListener} for a specific property.
   *
   * @param propertyName The name of the property that was listened on.
   * @param listener     The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be removed.
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Computes the negated value of the property. If no property is assigned to the
   * negation, i.e., if its <code>property</code> member variable is <code>null</code>,
   * the value is set to <code>false</code>.
   *
   * @return Computed value.
   */
  boolean computeNegatedValue() {
    // With no property attached the negation reads false, not true.
    if (property != null)
      return !property.getBooleanValue();
    else
      return false;
  }

  /**
   * Updates the current value of the negation. If the value has changed,
   * it updates the <code>value</code> member variable and fires an appropriate
   * property change event.
   *
   * @param newValue New value.
   */
  void updateValue(boolean newValue) {
    // The event fires only on an actual change; the old value is always the inverse of the new
    // one.
    if (newValue != value) {
      value = newValue;
      changeSupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY_NAME,
                                       !value,
                                       value);
    }
  }

  /* BooleanReadOnlyProperty interface implementation. */

  public boolean getBooleanValue() {
    return value;
  }

  /**
   * Sets the negated boolean property. This method can be used, for example,
   * to update the negation if its negated property changes.
   *
   * @param newProperty The boolean property to be negated.
   */
  public void setProperty(BooleanReadOnlyProperty newProperty) {
    // Reassigning the same property does nothing, so the listener is never registered twice.
    if (newProperty != property) {
      if (property != null) {
        property.removePropertyChangeListener(propertyListener);

        // If no new property is assigned, we no longer need a
        // valid property listener, too.
        if (newProperty == null)
          propertyListener = null;
      }

      property = newProperty;

      if (property != null) {
        // The existing listener is reused when switching from one property to another.
        if (propertyListener == null)
          propertyListener = new PropertyListener();
        property.addPropertyChangeListener(propertyListener);
      }

      // Recomputed after rewiring so the value matches the new property, or false when it was set
      // to null.
      updateValue(computeNegatedValue());
    }
  }

  /**
   * Returns the boolean read-only property that is negated by this Negation object.
   *
   * @return The negated boolean read-only property.
   */
  public BooleanReadOnlyProperty getProperty() {
    return property;
  }

  /**
   * Helper class that listens for property changes of negated property in order
   * to update this negation object, accordingly.
   */
  final class PropertyListener implements PropertyChangeListener {

    /**
     * Processes {@link java.beans.PropertyChangeEvent PropertyChangeEvent}s and updates
     * the negation.
     *
     * @param event Incoming property change event.
     */
    public void propertyChange(PropertyChangeEvent event) {
      // The event contents are ignored; the value is always re-read from the property, so any
      // property change triggers a recomputation.
      updateValue(computeNegatedValue());
    }
  }
}
