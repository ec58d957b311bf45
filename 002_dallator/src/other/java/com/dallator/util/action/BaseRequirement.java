/*
 * A boolean bean property that subclasses set and anyone can read, firing a booleanValue change
 * only when the value really changes.
 */
package com.dallator.util.action;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanReadOnlyProperty;

public class BaseRequirement extends BeanObject implements BooleanReadOnlyProperty {

  // Variables:

  /* <property name="booleanValue" type="boolean" access="r">
   */
  public static final String booleanValueProperty = "booleanValue";

  private boolean value;

  protected final void setBooleanValue(boolean newValue) {
    // Equal values return early, so repeated sets send no events.
    if (newValue != value) {
      boolean old = value;
      value = newValue;
      firePropertyChange(booleanValueProperty, old, newValue);
    }
  }

  @Override
  public final boolean getBooleanValue() {
    return value;
  }

}
