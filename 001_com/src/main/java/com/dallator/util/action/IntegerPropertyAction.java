package com.dallator.util.action;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.IntegerNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;


/**
 * An Action that binds an integer bean property: performing it writes a computed new value to the
 * property, and property changes drive the action's enabled, selected and string states.
 */
public class IntegerPropertyAction extends DefaultAction {

  // Types for NewValueType
  public static final int NEW_VALUE_CONSTANT = 0;
  public static final int NEW_VALUE_PROPERTY = 1;
  public static final int NEW_VALUE_ITERATOR = 2;
  public static final int NEW_VALUE_ACTION_EVENT = 3;

  // Types for StringStateSuffixType
  public static final int SUFFIX_TYPE_NONE = 0;
  public static final int SUFFIX_TYPE_CONSTANT = 1;
  public static final int SUFFIX_TYPE_PROPERTY = 2;
  public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;


  // Property Bean properties
  private BeanProperty beanProperty;
  private PropertyListener propertyListener;
  private int defaultValue;


  // New value
  private int newValueType = NEW_VALUE_CONSTANT;
  private int newValueConstant;

  private BeanProperty newValueProperty;
  private NewValueListener newValueListener;


  // Enabled state
  private com.dallator.util.beans.BooleanProperty enabledStateProperty;


  // String state
  private boolean stringStateEnabled;
  private int stringStateOffset;

  private int stringStateSuffixType = SUFFIX_TYPE_NONE;
  private String stringStateSuffixConstant;

  private BeanProperty stringStateSuffixProperty;
  private SuffixListener suffixListener;
  private StringBuffer suffixBuffer;

  private IntegerNumberConverter numberConverter;


  // Constructors --------------------------------------------------------------------------------

  public IntegerPropertyAction(String name) {
    super(name);
  }




  // Property bean functions ---------------------------------------------------------------------

  /**
   * @param      bean The bean to be used with this action.
   * @param      propertyName The name of the property to be used with this action.
   */
  protected final void setBeanProperty(Object bean, String propertyName) {
    setBeanProperty(new BeanProperty(bean, propertyName));
  }

  /**
   * Set the bean property to be used with this action
   * @param      beanProperty The property to be used with this action, or null.
   */
  protected final void setBeanProperty(BeanProperty beanProperty) {
    // Setting an equal property again is a no-op, so listeners are never registered twice for the
    // same property.
    if (!SystemToolkit.objectEquals(beanProperty, this.beanProperty)) {
      // Listeners on the new-value and suffix properties are only attached while a bean property
      // is set, so they are removed together with the main listener.
      if (this.beanProperty != null) {
        if (suffixListener != null) {
          stringStateSuffixProperty.removePropertyChangeListener(suffixListener);
          suffixListener = null;
        }
        if (newValueListener != null) {
          newValueProperty.removePropertyChangeListener(newValueListener);
          newValueListener = null;
        }
        this.beanProperty.removePropertyChangeListener(propertyListener);
        propertyListener = null;
      }
      this.beanProperty = beanProperty;
      if (this.beanProperty != null) {
        propertyListener = new PropertyListener();
        this.beanProperty.addPropertyChangeListener(propertyListener);
        // The new-value and suffix listeners are created here rather than in their setters; those
        // setters throw once a bean property is set, so the configuration cannot change under live
        // listeners.
        if (newValueType == NEW_VALUE_PROPERTY && newValueProperty != null) {
          newValueListener = new NewValueListener();
          newValueProperty.addPropertyChangeListener(newValueListener);
        }
        if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY || stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY) && stringStateSuffixProperty != null) {
          suffixListener = new SuffixListener();
          stringStateSuffixProperty.addPropertyChangeListener(suffixListener);
        }
      }
      // States are recomputed after both connecting and disconnecting; with no property, selected
      // is false and the string state is empty.
      updateEnabledState();
      updateSelectedState();
      updateStringState();
    }
  }

  /**
   * @return     The bean property to be used with this action, or null.
   */
  protected final BeanProperty getBeanProperty() {
    return beanProperty;
  }

  /**
   * @return     The name of the property to be used with this action, or null.
   */
  protected final String getPropertyName() {
    if (beanProperty != null) {
      return beanProperty.getPropertyName();
    } else return null;
  }

  /**
   * Sets the value of the associated property to the supplied value.
   */
  protected final void setPropertyValue(int value) {
    if (beanProperty != null) {
      beanProperty.setIntegerValue(value);
    }
  }

  /**
   * @return    The value of the associated property.
   */
  protected final int getPropertyValue() {
    // Without a bean property, reads fall back to defaultValue and setPropertyValue() does
    // nothing.
    if (beanProperty != null) {
      return beanProperty.getIntegerValue();
    } else return defaultValue;
  }

  /**
   * Sets the default value to be returned from getPropertyValue() in the case that
   * no bean property is connected.
   */
  protected final void setDefaultValue(int defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * @return   The default value to be returned from getPropertyValue() in the case
   *           that no bean property is connected.
   */
  protected final int getDefaultValue() {
    return defaultValue;
  }



  // New value functions -------------------------------------------------------------------------

  /**
   * A call to this method only has an effect if no bean property has been set (by calling
   * setBeanProperty()). Otherwise an exception is thrown. If used without a bean property,
   * allows to specify how the property value should be computed when the action is performed.
   * <ul>
   *   <li> NEW_VALUE_CONSTANT
   *        The property value will be set to the value specified by calling setNewValueConstant().
   *   <li> NEW_VALUE_PROPERTY
   *        The property value will be set to the value of the property specified by calling
   *        setNewValueProperty(). To allow adjustments of the property value before it is
   *        assigned to the associated property, override adjustNewValueFromProperty().
   *   <li> NEW_VALUE_ITERATOR
   *        The property value will be determined by calling getNewValueFromIterator().
   *        This method needs to be overridden with custom code for this purpose.
   *   <li> NEW_VALUE_ACTION_EVENT
   *        The property value is parsed (using an internal IntegerNumberConverter) from the
   *        action command of the action event. You can adjust the parsing by applying the
   *        string state parameters available for this action.
   * </ul>
   *
   * @param    newValueType One of the NEW_VALUE_ values or a custom value.
   */
  protected final void setNewValueType(int newValueType) {
    // The type decides which listeners setBeanProperty() attaches, so it is fixed once a property
    // is connected.
    if (beanProperty != null) {
      throw new RuntimeException("NewValueType can only be set if the action is not connected to a bean property.");
    }
    this.newValueType = newValueType;
  }

  /**
   * @return   One of the NEW_VALUE_ values or a custom value.
   * @see      setNewValueType(int)
   */
  protected final int getNewValueType() {
    return newValueType;
  }

  /**
   * If the new value type of the action is NEW_VALUE_CONSTANT (see setNewValueType()), the
   * property value will be set to the constant specified with this method.
   */
  protected final void setNewValueConstant(int newValueConstant) {
    this.newValueConstant = newValueConstant;
  }

  /**
   * @return     The constant value which will be set to the associated property if the
   *             action's new value type is NEW_VALUE_CONSTANT (see setNewValueType())
   */
  protected final int getNewValueConstant() {
    return newValueConstant;
  }

  /**
   * A call to this method only has an effect if no bean property has been set (by calling
   * setBeanProperty()). Otherwise an exception is thrown. If used without a bean property,
   * allows to specify the bean property to be the source from which the new value is determined
   * when the action is performed. This bean property must be set if the action's new value type
   * is NEW_VALUE_PROPERTY (see setNewValueType()).
   */
  protected final void setNewValueProperty(BeanProperty newValueProperty) {
    if (beanProperty != null) {
      throw new RuntimeException("NewValueProperty can only be set if the action is not connected to a bean property.");
    }
    this.newValueProperty = newValueProperty;
  }

  /**
   * @return     The property to be used to retrieve the new property value from if the action's
   *             new value type is NEW_VALUE_PROPERTY (see setNewValueType())
   */
  protected final BeanProperty getNewValueProperty() {
    return newValueProperty;
  }

  /**
   * Returns the value to be assigned to the associated property if a property is set as
   * source and the new value type of the action is NEW_VALUE_PROPERTY (see setNewValueType()).
   * The parameter is the value of the property which is specified as source. This method may be
   * overridden by subclasses to adjust the value retrieved from this source before it is assigned
   * to the associated bean property.
   */
  protected int adjustNewValueFromProperty(int value) {
    return value;
  }

  /**
   * Returns the value to be assigned to the associated property if the new value type of the
   * action is NEW_VALUE_ITERATOR (see setNewValueType()). Subclasses may override this
   * method.
   * @return     The subclass implementation should use this calculated value as the new
   *             property value. This default implementation returns the old property value.
   */
  protected int getNewValueFromIterator() {
    return getPropertyValue();
  }



  // Enabled state functions ---------------------------------------------------------------------

  /**
   * If true, the enabled state of this action is derived from whether performing the action
   * would change the value of the property specified with setBeanProperty().
   */
  protected final void setEnabledStateEnabled(boolean enabledStateEnabled) {
    // Acts only on a real change of state, so repeated calls never add or remove the requirement
    // twice.
    if (enabledStateEnabled && enabledStateProperty == null || !enabledStateEnabled && enabledStateProperty != null) {
      if (enabledStateProperty != null) {
        removeEnabledStateRequirement(enabledStateProperty);
        enabledStateProperty = null;
      } else {
        enabledStateProperty = new com.dallator.util.beans.BooleanProperty();
        addEnabledStateRequirement(enabledStateProperty);
        // The fresh requirement is filled in at once rather than waiting for the next property
        // change.
        updateEnabledState();
      }
    }
  }

  /**
   * @return     The enabled state policy of the action, which may be controlled by the
   *             enabled state requirement property if enabled state enabled is true.
   * @see        setEnabledStateEnabled(boolean)
   */
  protected final boolean getEnabledStateEnabled() {
    return enabledStateProperty != null;
  }





  // String state care ---------------------------------------------------------------------------

  /**
   * If true, the string state of this action is managed.
   */
  protected final void setStringStateEnabled(boolean enabled) {
    stringStateEnabled = enabled;
  }

  /**
   * @return     The string state policy of the action, which is always set to the value of
   *             the property specified with setBeanProperty if enabled is true.
   * @see        setStringStateEnabled(boolean)
   */
  protected final boolean getStringStateEnabled() {
    return stringStateEnabled;
  }

  /**
   * Sets the string state's value offset, which the number converter applies when converting
   * between the property value and its string representation.
   */
  protected final void setStringStateOffset(int stringStateOffset) {
    this.stringStateOffset = stringStateOffset;
  }

  /**
   * @return     The integer offset applied to the integer value of the
   *             bean property which is assigned to this action.
   */
  protected final int getStringStateOffset() {
    return stringStateOffset;
  }

  /**
   * A call to this method only has an effect if no bean property has been set (by calling
   * setBeanProperty()). Otherwise an exception is thrown. If used without a bean property,
   * allows to specify an optional suffix that may be attached to the string state. This suffix is
   * assembled from different values.
   * <ul>
   *   <li> SUFFIX_TYPE_NONE
   *        No suffix is attached.
   *   <li> SUFFIX_TYPE_CONSTANT
   *        A constant string is attached. The constant value is controlled by calling
   *        setStringStateSuffixConstant().
   *   <li> SUFFIX_TYPE_PROPERTY
   *        The value of another bean property is attached. The property is specified by calling
   *        setStringStateSuffixProperty(). The value of this property is converted to a suffix
   *        string by a call to determineSuffix(). This method may be overridden to convert the
   *        property value to a sensible string.
   *   <li> SUFFIX_TYPE_CONSTANT_AND_PROPERTY
   *        A suffix is assembled of the constant specified by calling
   *        setStringStateSuffixConstant() and the value of the property specified by calling
   *        setStringStateSuffixProperty(). See SUFFIX_TYPE_PROPERTY for more information.
   * </ul>
   *
   * @param    stringStateSuffixType One of the SUFFIX_TYPE_ values.
   */
  protected final void setStringStateSuffixType(int stringStateSuffixType) {
    if (beanProperty != null) {
      throw new RuntimeException("StringStateSuffixType can only be set if the action is not connected to a bean property.");
    }
    this.stringStateSuffixType = stringStateSuffixType;
  }

  /**
   * @return   One of the SUFFIX_TYPE_ values.
   * @see      setStringStateSuffixType(int)
   */
  protected final int getStringStateSuffixType() {
    return stringStateSuffixType;
  }

  /**
   * This is the string constant to be used as suffix for the string that
   * represents the new value. It is used if the stringStateSuffixType is SUFFIX_TYPE_CONSTANT
   * or SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
   */
  protected final void setStringStateSuffixConstant(String stringStateSuffixConstant) {
    this.stringStateSuffixConstant = stringStateSuffixConstant;
  }

  /**
   * @return     The constant value which is used for the string state suffix.
   *             It is used if the string state suffix type is SUFFIX_TYPE_CONSTANT
   *             or SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
   * @see        setStringStateSuffixConstant(String)
   */
  protected final String getStringStateSuffixStringConstant() {
    return stringStateSuffixConstant;
  }

  /**
   * This property is used to retrieve the suffix for the string that is used to represent
   * the property's value. It is used if the stringStateSuffixType is SUFFIX_TYPE_PROPERTY
   * or SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
   */
  protected final void setStringStateSuffixProperty(BeanProperty stringStateSuffixProperty) {
    if (beanProperty != null) {
      throw new RuntimeException("StringStateSuffixProperty can only be set if the action is not connected to a bean property.");
    }
    this.stringStateSuffixProperty = stringStateSuffixProperty;
  }

  /**
   * @return     The BeanProperty to be used for retrieving the string state suffix. It is used
   *             if the string state suffix type is SUFFIX_TYPE_PROPERTY or
   *             SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
   * @see        setStringStateSuffixProperty(BeanProperty)
   */
  protected final BeanProperty getStringStateSuffixProperty() {
    return stringStateSuffixProperty;
  }

  /**
   * Provides the string that is used for the string state suffix calculated from an internal
   * string state suffix property. This may be overridden by subclasses which want to customize
   * the suffix string. This method is only called if the string state suffix type
   * (see setStringStateSuffixType(int)) is SUFFIX_TYPE_PROPERTY or
   * SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
   *
   * @param      suffixPropertyValue The non-null value of the internal string state suffix property.
   * @return     The string to be used for the string state suffix calculated for the
   *             supplied property value. This default implementation calls toString() on
   *             the supplied value and returns the result.
   * @see        setStringStateSuffixProperty
   */
  protected String determineSuffix(Object suffixPropertyValue) {
    if (suffixPropertyValue != null) {
      return suffixPropertyValue.toString();
    } else return "";
  }





  // ActionListener ------------------------------------------------------------------------------

  /**
   * Sets the associated property to the new value computed for the event's action command.
   * @param     event ActionEvent
   */
  public void actionPerformed(ActionEvent event) {
    // A null event gives a null action command, which only matters for NEW_VALUE_ACTION_EVENT.
    setPropertyValue(computeNewValue(extractActionCommand(event)));
  }




  // Update functions ----------------------------------------------------------------------------

  /**
   * Computes the current selected state of the action from the bean property and the new
   * value settings of the action and sets it on the action.
   */
  final void updateSelectedState() {
    setSelectedState(computeSelectedState());
  }

  /**
   * Only constant and property new values can be compared with the current value; iterator,
   * action-event and custom types are never selected.
   */
  private final boolean computeSelectedState() {
    switch (newValueType) {
      case NEW_VALUE_CONSTANT:{
        if (beanProperty != null) {
          return beanProperty.getIntegerValue() == newValueConstant;
        }
        break;
      }
      case NEW_VALUE_PROPERTY:{
        if (beanProperty != null && newValueProperty != null) {
          return beanProperty.getIntegerValue() == adjustNewValueFromProperty(newValueProperty.getIntegerValue());
        }
        break;
      }
    }
    return false;
  }


  /**
   * Computes the string state of this action from the associated property and sets it on
   * the action. The string state is empty unless the action's string state enabled property
   * is true and a bean property is connected.
   */
  final void updateStringState() {
    setStringState(computeStringState());
  }

  private final String computeStringState() {
    if (stringStateEnabled && beanProperty != null) {
      ensureNumberConverter();
      // Offset and suffix are set on every call because the one converter is shared with
      // computeNewValue() and the settings may have changed.
      numberConverter.setOffset(stringStateOffset);
      numberConverter.setSuffix(computeSuffix());
      return numberConverter.intToString(beanProperty.getIntegerValue());
    } else return "";
  }

  /**
   * Returns the suffix to be used for the string that is used as the string state of this
   * action's property. This value is assembled according to the suffix parameters defined
   * with the action. See setStringStateSuffixType().
   */
  private final String computeSuffix() {
    switch (stringStateSuffixType) {
      case SUFFIX_TYPE_CONSTANT: {
        return stringStateSuffixConstant;
      }
      case SUFFIX_TYPE_PROPERTY: {
        return computePropertySuffix();
      }
      case SUFFIX_TYPE_CONSTANT_AND_PROPERTY: {
        // The buffer is reused across calls; it is cleared first so the previous suffix does not
        // carry over.
        if (suffixBuffer == null) {
          suffixBuffer = new StringBuffer();
        } else {
          suffixBuffer.setLength(0);
        }
        if (stringStateSuffixConstant != null) {
          suffixBuffer.append(stringStateSuffixConstant);
        }
        String propertySuffix = computePropertySuffix();
        if (propertySuffix != null) suffixBuffer.append(propertySuffix);
        // An empty combined suffix is returned as null, like the no-suffix case.
        if (suffixBuffer.length() > 0) {
          return suffixBuffer.toString();
        } else break;
      }
    }
    // SUFFIX_TYPE_NONE and unknown types give a null suffix.
    return null;
  }

  private final String computePropertySuffix() {
    if (stringStateSuffixProperty != null) {
      // A null property value yields no suffix, so determineSuffix() is only called with non-null
      // values.
      Object propertyValue = stringStateSuffixProperty.getPropertyObjectValue();
      if (propertyValue != null) {
        return determineSuffix(propertyValue);
      }
    }
    return null;
  }

  /**
   * Computes the current enabled state of the action from the bean property and the new
   * value settings of the action and stores it in the enabled state property.
   * This is only carried out if the action's enabled state property was previously
   * added as a requirement to the action (see setEnabledStateEnabled(boolean)).
   */
  final void updateEnabledState() {
    if ( enabledStateProperty != null) {
      // An action-event value is only known when the event arrives, so such actions stay enabled;
      // otherwise the action is enabled only if performing it would change the value.
      // computeNewValue(null) here calls adjustNewValueFromProperty() or
      // getNewValueFromIterator(), so overrides must tolerate being called without performing the
      // action.
      enabledStateProperty.setBooleanValue(newValueType == NEW_VALUE_ACTION_EVENT || computeNewValue(null) != getPropertyValue());
    }
  }

  private final int computeNewValue(String actionCommand) {
    switch (newValueType) {
      case NEW_VALUE_CONSTANT:{
        return newValueConstant;
      }
      case NEW_VALUE_PROPERTY:{
        // A missing source property falls through to leaving the value unchanged.
        if (newValueProperty != null) {
          return adjustNewValueFromProperty(newValueProperty.getIntegerValue());
        } else break;
      }
      case NEW_VALUE_ITERATOR:{
        return getNewValueFromIterator();
      }
      case NEW_VALUE_ACTION_EVENT: {
        ensureNumberConverter();
        numberConverter.setOffset(stringStateOffset);
        numberConverter.setSuffix(computeSuffix());
        // An action command the converter cannot parse keeps the current value, since it becomes
        // the converter's default.
        numberConverter.setDefaultValue(getPropertyValue());
        return numberConverter.stringToInt(actionCommand);
      }
    }
    // Custom type values and the missing-source case return the current value, so the action
    // changes nothing.
    return getPropertyValue();
  }

  private final String extractActionCommand(ActionEvent event) {
    if (event != null) {
      return event.getActionCommand();
    } else return null;
  }

  private final void ensureNumberConverter() {
    if (numberConverter == null) {
      numberConverter = new IntegerNumberConverter();
    }
  }




  // Internal class functions --------------------------------------------------------------------

  class PropertyListener implements PropertyChangeListener {
    /**
     * Exceptions are printed rather than thrown so one failing update cannot break the firing
     * bean's other listeners.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      try {
        updateEnabledState();
        updateSelectedState();
        updateStringState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  class NewValueListener implements PropertyChangeListener {
    /**
     * The string state shows the bean property only, so changes of the source property need no
     * string update.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      try {
        updateEnabledState();
        updateSelectedState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  class SuffixListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      try {
        updateStringState();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

}
