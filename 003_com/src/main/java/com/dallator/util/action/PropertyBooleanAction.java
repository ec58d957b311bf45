package com.dallator.util.action;

import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 ** Custom Action implementation to easily update a BeanProperty with a boolean
 ** value depending on the Action.<br>
 ** It is also possible to create a Action that toggles a Boolean property.
 **/
@SuppressWarnings("serial")
public class PropertyBooleanAction
        extends ConfigurableAction {

    public static final int VALUE_TYPE_CONSTANT = 0;

    public static final int VALUE_TYPE_PROPERTY = 1;

    public static final int VALUE_TYPE_CURRENT = 2;

    public static final int VALUE_TYPE_COMPUTED = 3;

    private BeanProperty property;

    private MainPropertyListener propertyListener;

    private boolean fixedBoolean;

    private int newValueType = VALUE_TYPE_CURRENT;

    private boolean constantBoolean;

    private BeanProperty newValueProperty;

    private NewValuePropertyListener newValueListener;

    private BooleanProperty stateProperty;

    private boolean showValue;

    public PropertyBooleanAction(String title) {
        super(title);
    }

    /**
     ** Binds the property identified by the passed <code>bean</code> and <code>propertyName</code>.
     ** 
     ** @param bean a <code>Object</code> value
     ** @param propertyName a <code>String</code> value
     ** @see BeanProperty
     **/
    public void bindProperty(Object bean, String propertyName) {
        setProperty(new BeanProperty(bean, propertyName));
    }

    /**
     ** Binds the passed <code>BeanProperty</code> to this action.
     ** 
     ** @param property a <code>BeanProperty</code> value
     **/
    public void setProperty(BeanProperty property) {
        // Does nothing when the same property is bound again. Null unbinds and leaves
        // getPropertyBoolean on fixedBoolean.
        if (!SystemUtils.areEqual(property, this.property)) {
            if (this.property != null) {
                if (this.newValueListener != null) {
                    this.newValueProperty.removePropertyChangeListener(this.newValueListener);
                    this.newValueListener = null;
                }
                this.property.removePropertyChangeListener(this.propertyListener);
                this.propertyListener = null;
            }

            this.property = property;

            if (this.property != null) {
                this.propertyListener = new MainPropertyListener();
                this.property.addPropertyChangeListener(this.propertyListener);

                // The new-value listener is attached only at bind time, so the type and
                // newValueProperty must be set beforehand; their setters throw once bound.
                if (this.newValueType == VALUE_TYPE_PROPERTY && this.newValueProperty != null) {
                    this.newValueListener = new NewValuePropertyListener();
                    this.newValueProperty.addPropertyChangeListener(this.newValueListener);
                }
            }

            // The order matters: the enabled condition is refreshed first, then selection, then
            // text.
            updateStateProperty();
            updateState();
            updateText();
        }
    }

    /**
     ** Returns the currently bound <code>BeanProperty</code>.
     ** 
     ** @return a <code>BeanProperty</code> value
     **/
    public BeanProperty getProperty() {
        return this.property;
    }

    /**
     ** Returns the name of the current <code>BeanProperty</code>.
     ** 
     ** @return a <code>String</code> value
     **/
    public String getPropertyName() {
        return this.property != null ? this.property.getPropertyName() : null;
    }

    /**
     ** Sets the property to the passed <code>value</code>.
     ** 
     ** @param value a <code>boolean</code> value
     **/
    public void setPropertyBoolean(boolean value) {
        if (this.property != null) {
            this.property.setBooleanValue(value);
        }
    }

    /**
     ** Returns the current value of the property.
     ** 
     ** @return a <code>boolean</code> value
     **/
    public boolean getPropertyBoolean() {
        return this.property != null ? this.property.getBooleanValue() : this.fixedBoolean;
    }

    /**
     ** Sets the <code>fixedBoolean</code> to the passed <code>value</code>.
     ** The value is returned as property value if no property has
     ** been bound.
     ** 
     ** @param value a <code>boolean</code> value
     **/
    public void setFixedBoolean(boolean value) {
        this.fixedBoolean = value;
    }

    /**
     ** Returns the <code>fixedBoolean</code>.
     ** 
     ** @return a <code>boolean</code> value
     **/
    public boolean getFixedBoolean() {
        return this.fixedBoolean;
    }

    /**
     ** Sets the type of the value for the new property value if
     ** the property of this action is changed.
     ** <br>If <code>newValueType</code> is {@link #VALUE_TYPE_PROPERTY} then
     ** another property must be bound to {@link #newValueProperty}.
     ** If <code>newValueType</code> is {@link #VALUE_TYPE_COMPUTED} then the
     ** value is computed from the action command.
     ** 
     ** @param newValueType a <code>int</code> value
     **/
    protected final void setNewValueType(int newValueType) {
        // Changing the type after binding would leave the listener set-up out of step with it.
        if (this.property != null) {
            throw new RuntimeException("NewValueType can only be set if the action is not connected to a bean property.");
        }
        this.newValueType = newValueType;
    }

    /**
     ** Returns the type the property value must be set to when the action is
     ** about to be performed.
     ** 
     ** @return a <code>int</code> value
     **/
    protected final int getNewValueType() {
        return this.newValueType;
    }

    /**
     ** Sets the value to the passed <code>value</code> to specifiy the constant
     ** value that is used for a new propertyvalue if
     ** <code>constantValue</code> has been specified as value type.
     ** 
     ** @param constantBoolean a <code>boolean</code> value
     **/
    protected final void setConstantBoolean(boolean constantBoolean) {
        this.constantBoolean = constantBoolean;
    }

    /**
     ** Returns the constant value to be used for the property if
     ** <code>constantValue</code> has been specified as new value type.
     ** 
     ** @return a <code>boolean</code> value
     **/
    protected final boolean getConstantBoolean() {
        return this.constantBoolean;
    }

    /**
     ** Sets the <code>newValueProperty</code> to the passed <code>value</code>.
     ** The <code>newValueProperty</code> must be bound to an BeanProperty if
     ** {@link #newValueType} has been set to {@link #VALUE_TYPE_PROPERTY}.
     ** 
     ** @param newValueProperty a <code>BeanProperty</code> value
     **/
    protected final void setNewValueProperty(BeanProperty newValueProperty) {
        if (this.property != null) {
            throw new RuntimeException("NewValueProperty can only be set if the action is not connected to a bean property.");
        }
        this.newValueProperty = newValueProperty;
    }

    /**
     ** Returns the <code>newValueProperty</code>.
     ** 
     ** @return a <code>BeanProperty</code> value
     **/
    protected final BeanProperty getNewValueProperty() {
        return this.newValueProperty;
    }

    /**
     ** Performs any calculations with the value of a new property bound to
     ** <code>newValueProperty</code> to create a new property value.
     ** Subclasses of <code>PropertyValue</code> can override this method
     ** if the property of that action has other constraints on the value set.
     ** <br>
     ** The default implementation returns the value of the
     ** <code>newValueProperty</code>.
     ** <br>This method is only called if <code>newValueType</code> has been
     ** set to {@link #VALUE_TYPE_PROPERTY}.<br>
     ** @param value a <code>boolean</code> value
     ** @return a <code>boolean</code> value
     **/
    protected boolean adjustNewValue(boolean value) {
        return value;
    }

    /**
     ** Computes the new value of the property if {@link #newValueType} has
     ** been set to {@link #VALUE_TYPE_CURRENT}.<br>
     ** The implementation of this method must not modify the property but return
     ** the computed value of the property.
     ** <br>
     ** The default implementation returns the negated current propertyvalue.
     ** 
     ** @return a <code>boolean</code> value
     **/
    protected boolean getNewValue() {
        // The default for the current type toggles the value.
        return !getPropertyBoolean();
    }

    /**
     ** Indicates if the action should be disabled when the new value of the
     ** action has been reached.
     ** <br>If <code>newValueType</code> has been set to {@link #VALUE_TYPE_COMPUTED} then the value could be always different
     ** from the current value of the property.
     ** 
     ** @param stateEnabled a <code>boolean</code> value
     **/
    protected final void setStateEnabled(boolean stateEnabled) {
        // Acts only on a real change, so repeated calls never add the enabled condition twice.
        if (stateEnabled && this.stateProperty == null || !stateEnabled && this.stateProperty != null) {
            if (this.stateProperty != null) {
                removeEnabledCondition(this.stateProperty);
                this.stateProperty = null;
            }
            else {
                this.stateProperty = new BooleanProperty();
                addEnabledCondition(this.stateProperty);
                updateStateProperty();
            }
        }
    }

    /**
     ** Returns if the action that has a state property bound to that shows
     ** if the action can be performed or not.
     ** 
     ** @return a <code>boolean</code> value
     **/
    protected final boolean hasStateProperty() {
        return this.stateProperty != null;
    }

    /**
     ** Indicates if the text of the action should be modified to show the
     ** bound property value as suffix.
     ** 
     ** @param showValue a <code>boolean</code> value
     **/
    protected final void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    /**
     ** Returns if the text of the action should be dynamically adjusted to the
     ** bound property value.
     ** 
     ** @return a <code>boolean</code> value
     **/
    protected final boolean isShowValue() {
        return this.showValue;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        setPropertyBoolean(computeValue(getActionCommand(e)));
    }

    final void updateState() {
        setSelected(isValueMatched());
    }

    private final boolean isValueMatched() {
        switch (this.newValueType) {
            case VALUE_TYPE_CONSTANT: {
                if (this.property != null) {
                    return this.property.getBooleanValue() == this.constantBoolean;
                }
                break;
            }
            case VALUE_TYPE_PROPERTY: {
                // check if all properties are set
                if (this.property != null && this.newValueProperty != null) {
                    return this.property.getBooleanValue() == this.newValueProperty.getBooleanValue();
                }
                break;
            }
            // For a toggle the selection mirrors the current value; unbound it mirrors
            // fixedBoolean.
            case VALUE_TYPE_CURRENT: {
                return getPropertyBoolean();
            }
            default: {
                // return <false> in that case
                break;
            }
        }

        return false;
    }

    final void updateText() {
        setStringState(buildText());
    }

    private final String buildText() {
        String text = "";

        // Gives an empty string when hidden or unbound, otherwise "true" or "false".
        if (this.showValue && this.property != null) {
            text = Boolean.toString(this.property.getBooleanValue());
        }

        return text;
    }

    final void updateStateProperty() {
        if (this.stateProperty != null) {
            // The computed type stays enabled because its result depends on the command. With the
            // current type's toggle default, the computed value always differs, so the action
            // stays enabled.
            this.stateProperty.setBooleanValue(this.newValueType == VALUE_TYPE_COMPUTED
                    || computeValue(null) != getPropertyBoolean());
        }
    }

    private final boolean computeValue(String action) {
        switch (this.newValueType) {
            case VALUE_TYPE_CONSTANT: {
                return this.constantBoolean;
            }
            case VALUE_TYPE_PROPERTY: {
                // check if all properties are set
                if (this.newValueProperty != null) {
                    // use value of this property
                    return adjustNewValue(this.newValueProperty.getBooleanValue());
                }
                break;
            }
            case VALUE_TYPE_CURRENT: {
                // the default for this is the negated current value of
                // the property
                return getNewValue();
            }
            case VALUE_TYPE_COMPUTED: {
                // Only the command "false", compared ignoring case, gives false. Any other
                // command, including a null one, gives true.
                return !StringUtils.areEqual(action, "false", true);
            }
            default: {
                // use the current value in that case
                break;
            }
        }

        // Reached for an unknown type, or the property type with no newValueProperty; re-sets the
        // current value as a no-op.
        return getPropertyBoolean();
    }

    private final String getActionCommand(ActionEvent e) {
        return e != null ? e.getActionCommand() : null;
    }

    /**
     * Errors are printed so that one failing refresh does not disturb the other listeners.
     */
    class MainPropertyListener
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            try {
                updateStateProperty();
                updateState();
                updateText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class NewValuePropertyListener
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            try {
                updateStateProperty();
                updateState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
