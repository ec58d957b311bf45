/*
 * Binds a boolean bean property, read from the component by default, to an editor action. Each
 * trigger computes a new value by one of four strategies (a constant, another bean property,
 * inverting the current value, or parsing the action command) and writes it back. init wraps the
 * property in a BeanProperty and attaches listeners, and release detaches them. Each property
 * change recomputes the enabled, selected and string states. newValueType must be fixed before
 * init, because init and release both branch on it. In strict mode the action disables itself
 * whenever triggering would leave the property unchanged.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.beans.BeanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BooleanPropertyAction extends DefaultXMLAction {

  /**
   * Strategies for computeNewValue, selected through newValueType.
   */
  public static final int NEW_VALUE_CONSTANT = 0;
  public static final int NEW_VALUE_PROPERTY = 1;
  public static final int NEW_VALUE_ITERATOR = 2;
  public static final int NEW_VALUE_ACTION_EVENT = 3;

  private String propertyName;
  private BeanProperty property;
  private PropertyListener propertyListener;
  private boolean defaultValue;

  /**
   * The iterator default inverts the property on each trigger, like a checkbox.
   */
  private int newValueType = NEW_VALUE_ITERATOR;
  private boolean newValueConstant;
  private String newValuePropertyName;
  private BeanProperty newValueProperty;
  private NewValueListener newValueListener;

  /**
   * When set, the action is enabled only if applying it would change the property; the
   * action-event strategy ignores this.
   */
  private boolean strictEnabledState;
  /**
   * Starts true so getEnabledState defers to the superclass until init evaluates the strict rule.
   */
  private boolean enabledFromProperty = true;
  private boolean stringStateEnabled;

  public BooleanPropertyAction(String name, boolean enabled, XMLEditorKit editorKit, String shortDescription, int requirements, String propertyName, boolean defaultValue) {
    super(name, enabled, editorKit, shortDescription, requirements);
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
  }

  protected Object getPropertyObject() {
    return getComponent();
  }

  public String getPropertyName() {
    return propertyName;
  }

  /**
   * No-op before init and after release, since property is null then.
   */
  public void setPropertyValue(boolean value) {
    if(property != null) {
      property.setBooleanValue(value);
    }
  }

  /**
   * Falls back to defaultValue while no BeanProperty exists, so strategies that read the current
   * value still work when uninitialized.
   */
  public boolean getPropertyValue() {
    if(property != null) {
      return property.getBooleanValue();
    } else {
      return defaultValue;
    }
  }

  public boolean getDefaultValue() {
    return this.defaultValue;
  }

  /**
   * Guarded because init registers, and release removes, the second property only for
   * NEW_VALUE_PROPERTY; a change in between would make release branch differently from init.
   */
  protected void setNewValueType(int newValueType) {
    if(isInitialized()) {
      throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
    }

    this.newValueType = newValueType;
  }

  public int getNewValueType() {
    return newValueType;
  }

  protected void setNewValueConstant(boolean newValueConstant) {
    this.newValueConstant = newValueConstant;
  }

  public boolean getNewValueConstant() {
    return newValueConstant;
  }

  protected void setNewValuePropertyName(String newValuePropertyName) {
    this.newValuePropertyName = newValuePropertyName;
  }

  protected String getNewValuePropertyName() {
    return newValuePropertyName;
  }

  protected Object getNewValuePropertyObject() {
    return getComponent();
  }

  /**
   * Subclass hook for transforming the other property's value before it is applied or compared;
   * identity here.
   */
  protected boolean adjustNewValueFromProperty(boolean value) {
    return value;
  }

  /**
   * Inversion: a current value of true yields false, and false yields true.
   */
  protected boolean getNewValueFromIterator() {
    return !getPropertyValue();
  }

  protected void setStrictEnabledState(boolean strictEnabledState) {
    this.strictEnabledState = strictEnabledState;
  }

  public boolean getStrictEnabledState() {
    return strictEnabledState;
  }

  /**
   * Both the strict property rule and the superclass component and caret requirements must hold.
   */
  protected boolean getEnabledState() {
    return enabledFromProperty && super.getEnabledState();
  }


  protected void setStringStateEnabled(boolean stringStateEnabled) {
    this.stringStateEnabled = stringStateEnabled;
  }

  public boolean getStringStateEnabled() {
    return stringStateEnabled;
  }

  /**
   * super.init runs first so the component is available to getPropertyObject. The BeanProperty
   * must exist before enabledFromProperty is computed, or getPropertyValue would only see
   * defaultValue.
   */
  protected void init() {
    super.init();

    property = new BeanProperty(getPropertyObject(), propertyName);
    propertyListener = new PropertyListener();
    property.addPropertyChangeListener(propertyListener);

    if(newValueType == NEW_VALUE_PROPERTY) {
      newValueProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
      newValueListener = new NewValueListener();
      newValueProperty.addPropertyChangeListener(newValueListener);
    }

    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
    } else {
      enabledFromProperty = true;
    }

    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();
  }

  /**
   * Teardown mirrors init in reverse. With property nulled, the recomputed states describe the
   * uninitialized action: constant and property types become unselected and the string state
   * becomes empty. super.release runs last and leaves the action disabled.
   */
  protected void release() {
    if(newValueType == NEW_VALUE_PROPERTY) {
      newValueProperty.removePropertyChangeListener(newValueListener);
      newValueListener = null;
      newValueProperty = null;
    }

    property.removePropertyChangeListener(propertyListener);
    propertyListener = null;
    property = null;

    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
    } else {
      enabledFromProperty = true;
    }

    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();

    super.release();
  }

  protected void actionPerformedImpl(ActionEvent e) {
    setPropertyValue(computeNewValue(extractActionCommand(e)));
  }

  void updateSelectedState() {
    setSelectedState(computeSelectedState());
  }

  /**
   * Constant type is selected when the property equals the constant. Property type is selected
   * when it equals the adjusted other value. Iterator type mirrors the property itself.
   * Action-event type, and any type whose BeanProperty is missing, falls through to false.
   */
  private boolean computeSelectedState() {
    switch(newValueType) {
      case NEW_VALUE_CONSTANT:
        if(property != null) {
          return property.getBooleanValue() == this.newValueConstant;
        }
      break;
      case NEW_VALUE_PROPERTY:
        if(property != null && newValueProperty != null) {
          return property.getBooleanValue() == adjustNewValueFromProperty(this.newValueProperty.getBooleanValue());
        }
      break;
      case NEW_VALUE_ITERATOR:
        return getPropertyValue();
      case NEW_VALUE_ACTION_EVENT:
      default:
      break;
    }

    return false;
  }

  void updateStringState() {
    setStringState(computeStringState());
  }
  
  /**
   * Empty unless string state is switched on and the action is initialized.
   */
  private final String computeStringState() {
    if(stringStateEnabled && property != null) {
      return booleanToString(property.getBooleanValue());  
    }
    
    return "";
  }

  /**
   * Converts the property value into its string state representation,
   * simply through String.valueOf().
   */
  private String booleanToString(boolean value) {
    return String.valueOf(value);
  }

  /**
   * Only reached when strict mode applies, so the null action command is never parsed. Example:
   * with the constant true and the property already true, true != true is false and the action
   * disables. With the iterator strategy, !v always differs from v, so the action stays enabled.
   */
  private boolean computeEnabledFromProperty() {
    return computeNewValue(null) != getPropertyValue();
  }

  /**
   * Called by both listeners; without strict mode enabledFromProperty keeps its earlier value.
   */
  void updateEnabledFromProperty() {
    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
      setEnabled(getEnabledState());
    }
  }

  /**
   * EnabledStateStrict only makes sense for action types that do not recieve there
   * new value from an action event.
   * Therefore it gets disabled for NEW_VALUE_ACTION_EVENT.
   */
  private final boolean usesPropertyEnabledState() {
    return strictEnabledState && newValueType != NEW_VALUE_ACTION_EVENT;
  }

  /**
   * An unknown type returns the current value, so triggering writes the same value back.
   */
  private boolean computeNewValue(String actionCommand) {
    switch(newValueType) {
      case NEW_VALUE_CONSTANT:
        return newValueConstant;
      case NEW_VALUE_PROPERTY:
        return computeNewValueFromProperty();
      case NEW_VALUE_ITERATOR:
        return getNewValueFromIterator();
      case NEW_VALUE_ACTION_EVENT:
        return parseBooleanCommand(actionCommand);
      default:
        return getPropertyValue();
    }
  }

  /**
   * Without the second BeanProperty, for example before init, the current value is returned and a
   * trigger changes nothing.
   */
  private boolean computeNewValueFromProperty() {
    if(newValueProperty != null) {
      return adjustNewValueFromProperty(newValueProperty.getBooleanValue());
    } else {
      return getPropertyValue();
    }
  }

  /**
   * Returns a new value for this action as it was given by the action command
   * of a triggering ActionEvent.
   * We consider as true anything different from "false".
   */
  private boolean parseBooleanCommand(String actionCommand) {
    return !StringToolkit.stringEquals(actionCommand, "false", true);
  }

  /**
   * An absent event yields a null command for parseBooleanCommand.
   */
  private String extractActionCommand(ActionEvent e) {
    if(e != null) {
      return e.getActionCommand();
    } else {
      return null;
    }
  }

  /**
   * Refreshes all three derived states whenever the target property changes. Exceptions are
   * printed instead of being thrown back to the property's change notifier.
   */
  class PropertyListener implements PropertyChangeListener {

    public PropertyListener() {
    }

    public void propertyChange(PropertyChangeEvent e) {
      try {
        updateEnabledFromProperty();
        updateSelectedState();
        updateStringState();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * The other property affects only the enabled and selected states; the string state depends
   * solely on the target property.
   */
  class NewValueListener implements PropertyChangeListener {

    public NewValueListener() {
    }

    public void propertyChange(PropertyChangeEvent e) {
      try {
        updateEnabledFromProperty();
        updateSelectedState();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
