package com.dallator.util.action;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action that affects a boolean BeanProperty according to an operation.
 * <P>
 * The selected state of the action is derived from the current value of the
 * bean property and the new value type of the action. Optionally the string
 * state holds the current value of the bean property as text.
 */
public class BooleanPropertyAction extends DefaultAction {

    /**
     * The new value is a given constant value. The action is selected when
     * the property value equals this constant.
     */
    public static final int NEW_VALUE_CONSTANT = 0;

    /**
     * The new value is obtained from a specific property. The action is
     * selected when the current property value equals the value of that
     * property.
     */
    public static final int NEW_VALUE_PROPERTY = 1;

    /**
     * The value of the property is toggled by the iterator of the action.
     */
    public static final int NEW_VALUE_ITERATOR = 2;

    /**
     * The value of this property is coming from the action event.
     */
    public static final int NEW_VALUE_ACTION_EVENT = 3;

    private BeanProperty beanProperty;
    private PropertyListener propertyListener;
    private boolean defaultValue;
    private int newValueType = NEW_VALUE_ITERATOR;
    private boolean newValueConstant;
    private BeanProperty newValueProperty;
    private NewValueListener newValueListener;
    private BooleanProperty enabledStateProperty;
    private boolean stringStateEnabled;

    /**
     * Constructs a new BooleanPropertyAction.
     *
     * @param name The name of the action.
     */
    public BooleanPropertyAction(String name) {
        super(name);
    }

    /**
     * Sets the bean property that the action operates on.
     *
     * @param bean The bean which has the property that the action affects.
     * @param propertyName The name of the property to affect.
     */
    public void setBeanProperty(Object bean, String propertyName) {
        setBeanProperty(new BeanProperty(bean, propertyName));
    }

    /**
     * Sets the bean property that the action operates on.
     *
     * @param beanProperty A bean property reference.
     */
    public void setBeanProperty(BeanProperty beanProperty) {
        // Nothing happens when the same property is set again, so listeners are never registered
        // twice and no update runs needlessly.
        if (!SystemToolkit.objectEquals(beanProperty, this.beanProperty)) {
            if (this.beanProperty != null) {
                // The new value listener is only registered while a bean property is set, so it is
                // detached together with the property listener.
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
                // The new value property is only observed in NEW_VALUE_PROPERTY mode, because only
                // that mode reads it to compute the selected and enabled states.
                if (newValueType == NEW_VALUE_PROPERTY && newValueProperty != null) {
                    newValueListener = new NewValueListener();
                    newValueProperty.addPropertyChangeListener(newValueListener);
                }
            }
            // Enabled state comes first: it and the selected state both read the new property
            // through getPropertyValue, which falls back to the default value when the property is
            // null.
            updateEnabledState();
            updateSelectedState();
            updateStringState();
        }
    }

    /**
     * Returns the bean property that the action actually works on.
     *
     * @return The bean property this action is associated with. 
     */
    public BeanProperty getBeanProperty() {
        return beanProperty;
    }

    /**
     * Returns the property name.
     *
     * @return The property name or null, if no bean property is used.
     */
    public String getPropertyName() {
        if (beanProperty != null) {
            return beanProperty.getPropertyName();
        }
        return null;
    }

    /**
     * Sets the current property value.
     *
     * @param value The property value to set.
     */
    public void setPropertyValue(boolean value) {
        if (beanProperty != null) {
            beanProperty.setBooleanValue(value);
        }
    }

    /**
     * Returns the current value of the property.
     *
     * @return The value of the bean property or the default value if no
     * property is associated with this action. 
     */
    public boolean getPropertyValue() {
        if (beanProperty != null) {
            return beanProperty.getBooleanValue();
        }
        return defaultValue;
    }

    /**
     * Sets the default value to use when no bean property is associated with
     * this action.
     *
     * @param defaultValue The default value to use when no property is assigned.
     */
    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the default value.
     *
     * @return The default value.
     */
    public boolean getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the type of the new value. See NEW_VALUE_* types and available
     * additional options.
     *
     * @param newValueType A new value type from the NEW_VALUE_* types.
     * @throws java.lang.RuntimeException when bean property is not null.
     */
    protected final void setNewValueType(int newValueType) {
        // The type may not change while listeners are attached, because setBeanProperty picks
        // which listeners to register from this value.
        if (beanProperty != null) {
            throw new RuntimeException("NewValueType can only be set if the action is not connected to a bean property.");
        }
        this.newValueType = newValueType;
    }

    /**
     * Returns the type of the new value.
     *
     * @return The new value type.
     */
    protected final int getNewValueType() {
        return newValueType;
    }

    /**
     * Sets the constant that is assigned to the property when the action is
     * performed.
     *
     * @param newValueConstant The constant value.
     */
    protected final void setNewValueConstant(boolean newValueConstant) {
        this.newValueConstant = newValueConstant;
    }

    /**
     * Returns the constant value for the NEW_VALUE_CONSTANT type.
     *
     * @return The constant value.
     */
    protected final boolean getNewValueConstant() {
        return newValueConstant;
    }

    /**
     * Sets the bean property used to set the properties value when performing an action. 
     *
     * @param newValueProperty A bean property reference.
     * @throws java.lang.RuntimeException when bean property is not null.
     */
    protected final void setNewValueProperty(BeanProperty newValueProperty) {
        // Changing this property while connected would leave a listener on the old property that
        // is never removed.
        if (beanProperty != null) {
            throw new RuntimeException("NewValueProperty can only be set if the action is not connected to a bean property.");
        }
        this.newValueProperty = newValueProperty;
    }

    /**
     * Returns the bean property used to obtain the new value. The property
     * can only be set if no bean property is associated on this action.
     *
     * @return A bean property reference.
     */
    protected final BeanProperty getNewValueProperty() {
        return newValueProperty;
    }

    /**
     * This method is used when the new property value is obtained from the new
     * value property. This property may be changed before it is assigned to the
     * bean property.
     *
     * @param newValue The new value from the property.
     * @return The (optionally) changed new value to assign to the bean property.
     */
    protected boolean adjustNewValueFromProperty(boolean newValue) {
        return newValue;
    }

    /**
     * This method is used when the new property value is obtained from the
     * iterator.
     * <P>
     * The default implementation returns the negated current property value.
     *
     * @return The new value to set from the iterator.
     */
    protected boolean getNewValueFromIterator() {
        // Toggles the value, so with enabled state on the action is always enabled in iterator
        // mode, since !v never equals v.
        return !getPropertyValue();
    }

    /**
     * Enables the built in automatic enabled state functionality.
     * <P>
     * When enabled the action disables itself whenever performing it would
     * not change the current property value.
     * <P>
     * The actions uses the enabled state requirement concept to enable and
     * disable the action.
     *
     * @see com.dallator.util.action.DefaultAction#addEnabledStateRequirement(com.dallator.util.beans.BooleanReadOnlyProperty)
     * @param enabled True to automatically enable and disable the action.
     */
    protected final void setEnabledStateEnabled(boolean enabled) {
        // Runs only when the requested state differs from the current one, so repeated calls never
        // add the same requirement twice.
        if ((enabled && enabledStateProperty == null) || (!enabled && enabledStateProperty != null)) {
            if (enabledStateProperty != null) {
                removeEnabledStateRequirement(enabledStateProperty);
                enabledStateProperty = null;
            } else {
                enabledStateProperty = new BooleanProperty();
                addEnabledStateRequirement(enabledStateProperty);
                // The new BooleanProperty starts out with its own default value, so it is set
                // right away from the current property value.
                updateEnabledState();
            }
        }
    }

    /**
     * Returns true if the automatic enabled state is enabled.
     *
     * @return The enabled state of the automatic enabled state for the action.
     */
    protected final boolean getEnabledStateEnabled() {
        return enabledStateProperty != null;
    }

    /**
     * Enables the built in 'StringState' functionality.
     *
     * @param enabled True to keep the 'StringState' property set to the current property value.
     */
    protected final void setStringStateEnabled(boolean enabled) {
        this.stringStateEnabled = enabled;
    }

    /**
     * Returns true, when the automatic string state is enabled.
     *
     * @return True when the string state is enabled.
     */
    protected final boolean getStringStateEnabled() {
        return stringStateEnabled;
    }

    /**
     * Invoked when an action occurs.
     *
     * @param event The action event that invoked the action.
     */
    public void actionPerformed(ActionEvent event) {
        // A null event gives a null command; in NEW_VALUE_ACTION_EVENT mode that yields true,
        // because null does not equal "false".
        setPropertyValue(computeNewValue(eventCommand(event)));
    }

    final void updateSelectedState() {
        setSelectedState(computeSelectedState());
    }

    /**
     * A selected state is only computable for the following constellations:
     * <P>
     * 1) newValueType == NEW_VALUE_PROPERTY and beanProperty != null and newValueProperty != null.
     * <P>
     * 2) newValueType == NEW_VALUE_CONSTANT and beanProperty != null.
     * <P>
     * 3) newValueType == NEW_VALUE_ITERATOR, where it is the current property value.
     *
     * @return The selected state of the action according to the current property value and the new property value.
     */
    private final boolean computeSelectedState() {
        switch (newValueType) {
        case NEW_VALUE_CONSTANT:
            if (beanProperty != null) {
                return beanProperty.getBooleanValue() == newValueConstant;
            }
            break;
        case NEW_VALUE_PROPERTY:
            if (beanProperty != null && newValueProperty != null) {
                return beanProperty.getBooleanValue() == adjustNewValueFromProperty(newValueProperty.getBooleanValue());
            }
            break;
        case NEW_VALUE_ITERATOR:
            // In iterator mode the action reads as selected exactly when the boolean property is
            // true, which fits a check box.
            return getPropertyValue();
        // The action event mode has no fixed target value, so the action never reads as selected.
        case NEW_VALUE_ACTION_EVENT:
            break;
        }
        return false;
    }

    final void updateStringState() {
        setStringState(computeStringState());
    }

    /**
     * The property value as a string, or an empty string if the string state
     * is disabled or no bean property is set.
     *
     * @return The property value as a string.
     */
    private final String computeStringState() {
        if (stringStateEnabled && beanProperty != null) {
            return Boolean.toString(beanProperty.getBooleanValue());
        } else {
            return "";
        }
    }

    // Enabled unless performing the action would leave the property value unchanged.
    final void updateEnabledState() {
        if (enabledStateProperty != null) {
            // Action event mode is always enabled, because its value is only known once an event
            // arrives; other modes compare the would-be value with the current one, for example
            // constant true against current true gives disabled.
            enabledStateProperty.setBooleanValue(newValueType == NEW_VALUE_ACTION_EVENT || computeNewValue(null) != getPropertyValue());
        }
    }

    // Any action command other than "false" (ignoring case) yields true for NEW_VALUE_ACTION_EVENT.
    private final boolean computeNewValue(String actionCommand) {
        switch (newValueType) {
        case NEW_VALUE_CONSTANT:
            return newValueConstant;
        case NEW_VALUE_PROPERTY:
            if (newValueProperty != null) {
                return adjustNewValueFromProperty(newValueProperty.getBooleanValue());
            }
            break;
        case NEW_VALUE_ITERATOR:
            return getNewValueFromIterator();
        case NEW_VALUE_ACTION_EVENT:
            // The comparison ignores case, so "FALSE" and "False" also give false, while "" and
            // "no" give true.
            return !StringToolkit.stringEquals(actionCommand, "false", true);
        }
        // With NEW_VALUE_PROPERTY and no new value property, the current value comes back, so
        // performing the action changes nothing and the enabled state turns false.
        return getPropertyValue();
    }

    private final String eventCommand(ActionEvent event) {
        if (event != null) {
            return event.getActionCommand();
        }
        return null;
    }

    class PropertyListener implements PropertyChangeListener {

        /**
         * Errors are printed and swallowed, so a failing update cannot break delivery to the
         * property's other listeners.
         */
        public void propertyChange(PropertyChangeEvent event) {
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
         * The string state only reflects the bean property, so a new value change does not update
         * it.
         */
        public void propertyChange(PropertyChangeEvent event) {
            try {
                updateEnabledState();
                updateSelectedState();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
