package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Class implementing a disjunction of boolean properties.
 * Holds an arbitrary number of <code>BooleanReadOnlyProperty</code> properties
 * and allows accessing their (uncorrelated) OR value.
 * Changes to the values of all properties are returned by the OR value of this
 * property.
 */

public class Disjunction
  implements BooleanReadOnlyProperty {

  public static final String BOOLEAN_VALUE_PROPERTY = "booleanValue";

  private final BeanChangeSupport propertySupport = new BeanChangeSupport(this);

  /**
   * Null while no property is held, which anyTrue reports as false.
   */
  private ArrayList properties;
  /**
   * One shared listener serves every held property, so any child change triggers a full
   * re-evaluation.
   */
  private DisjunctionListener listener;
  private boolean value;

  /**
   * Creates an empty property.
   * Holds no properties.
   * Users should use <code>addProperty()</code> to add actual properties.
   */
  public Disjunction() {
  }

  /**
   * Creates a disjunction property using one property.
   * Holds one property.
   * @param property1 The first property
   */
  public Disjunction(BooleanReadOnlyProperty property1) {
    addProperty(property1);
  }

  /**
   * Creates a disjunction property using two properties.
   * Holds two properties.
   * @param property1 The first property
   * @param property2 The second property
   */
  public Disjunction(BooleanReadOnlyProperty property1, BooleanReadOnlyProperty property2) {
    addProperty(property1);
    addProperty(property2);
  }

  /**
   * Creates a disjunction property using three properties.
   * Holds three properties.
   * @param property1 The first property
   * @param property2 The second property
   * @param property3 The third property
   */
  public Disjunction(BooleanReadOnlyProperty property1, BooleanReadOnlyProperty property2, BooleanReadOnlyProperty property3) {
    addProperty(property1);
    addProperty(property2);
    addProperty(property3);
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

  final class DisjunctionListener
    implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // The event contents are ignored; the OR is recomputed from every child's current value.
      updateValue(anyTrue());
    }
  }

  /**
   * Indicates whether any properties has true value.
   * This runs a sequential test of all elements.
   * @return boolean value, <b>false</b> if no properties are held
   */
  final boolean anyTrue() {
    if (properties != null) {
      int count = properties.size();
      for (int i = 0; i < count; i++) {
        // Stops at the first true child, so later children are not read.
        if (((BooleanReadOnlyProperty)properties.get(i)).getBooleanValue()) {
          return true;
        }
      }
    }
    // Reached both for an empty disjunction and when every child is false.
    return false;
  }

  /**
   * Updates the actual value field.
   * If it has a different value than the boolean value passed, the change
   * will be communicated to the beans property listeners.
   * @param value The new value
   */
  final void updateValue(boolean value) {
    // Only a real change of the combined value fires, so child changes that leave the OR unchanged
    // stay silent.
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
  public final boolean getBooleanValue() {
    return value;
  }

  /**
   * Adds an property to this disjunction.
   * <p>Note: If <code>property</code> is already part of this disjunction,
   * it is added again.
   * @param property The property to add to this disjunction
   */
  public final void addProperty(BooleanReadOnlyProperty property) {
    if (property != null) {
      if (listener == null) {
        listener = new DisjunctionListener();
      }
      // The listener is attached once per add, so a property added twice is also listened to
      // twice.
      property.addPropertyChangeListener(listener);
      if (properties == null) {
        properties = new ArrayList(4);
      }
      properties.add(property);
      // Recomputed after every add, so the value is current even before any child fires an event.
      updateValue(anyTrue());
    }
  }

  /**
   * Removes an property from this disjunction.
   * Removes the first occurrence of the specified property.
   * @param property The property to remove from this disjunction
   */
  public final void removeProperty(BooleanReadOnlyProperty property) {
    if ((property != null) && (properties != null)) {
      // Removes one listener registration, matching one occurrence of a duplicated property.
      property.removePropertyChangeListener(listener);
      // With duplicates only the first occurrence goes; the rest keep contributing to the OR.
      properties.remove(property);
      if (properties.isEmpty()) {
        // Dropping the list returns the value to false; a later add creates a new listener.
        properties = null;
        listener = null;
      }
      updateValue(anyTrue());
    }
  }

  /**
   * Returns the number of properties attached to this disjunction.
   * @return The number of properties attached to this disjunction
   */
  public final int getPropertyCount() {
    return (properties != null) ? properties.size() : 0;
  }
}
