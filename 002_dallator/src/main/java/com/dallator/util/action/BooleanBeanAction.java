package com.dallator.util.action;

import com.dallator.util.StringUtils;
import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>An action which sets a boolean Bean property.</p>
 * <p>The value set to the property can be one of:<br>
 * * a fixed value<br>
 * * the value of another property<br>
 * * a computed value (by default the negated property value)<br>
 * * a custom value (parsed from the action command)</p>
 */

public class BooleanBeanAction extends StateAction {

    /**
     * Status variable:<br>
     * * Use the value set by a static method for newValue.<br>
     */
    public final static int VALUE_TYPE_FIXED = 0;
    /**
     * Status variable:<br>
     * * Use the current value of a property for newValue.<br>
     */
    public final static int VALUE_TYPE_PROPERTY = 1;
    /**
     * Status variable:<br>
     * * Use the value returned by the method getBaseValue() for newValue.<br>
     */
    public final static int VALUE_TYPE_COMPUTED = 2;
    /**
     * Status variable:<br>
     * * Use the value parsed from the action command for newValue.<br>
     */
    public final static int VALUE_TYPE_CUSTOM = 3;
    
    /**
     * The property the bean Action works on.
     */
    private BeanProperty beanProperty;
    /**
     * Listener implementation which listens to the bean property and triggers
     * update of the state if a change occurs.
     */
    private BoundPropertyListener boundPropertyListener;
    /**
     * The fallback value returned if no bean property is set.
     */
    private boolean fallbackValue;
    /**
     * The type of the newValue.
     */
    private int newValueType = VALUE_TYPE_COMPUTED;
    /**
     * The value to set the bean property to if the new value type is VALUE_TYPE_FIXED.
     */
    private boolean newValue;
    /**
     * The property whose value is used if the new value type is VALUE_TYPE_PROPERTY.
     */
    private BeanProperty newValueProperty;
    /**
     * Listener implementation which listens to the newValueProperty bean property
     * and triggers update of the state if a change occurs.
     */
    private NewValuePropertyListener newValueListener;
    /**
     * Enabled condition of the action; true if performing the action changes
     * the value. Only exists while the selection is enabled.
     */
    private BooleanProperty booleanProperty;
    /**
     * If true, this action will show the boolean state as String.
     */
    private boolean textEnabled;
    

    /**
     * @param name The name of this action.
	 * @see StateAction#StateAction(String)
     */
    public BooleanBeanAction(String name) {
        // The default new value type is VALUE_TYPE_COMPUTED, which toggles the property.
        super(name);
    }

    
    
    /**
     * Binds the action to the given property of the given bean.
     */
    public void bindProperty(Object bean, String propertyName) {
        setBeanProperty(new BeanProperty(bean, propertyName));
    }
    
    /**
     * Sets the BeanProperty this action works on, possibly null.
     * Listeners are registered, and the different settings of this action are updated.
     */
    public void setBeanProperty(BeanProperty beanProperty) {
        // An equal property is ignored, so listeners are not registered twice.
        if (!GeneralUtils.isEqual(beanProperty, this.beanProperty)) {
            if (this.beanProperty != null) {
                // The new value property cannot change while bound, because its setter throws, so
                // the listener is removed from the same object it was added to.
                if (newValueListener != null) {
                    newValueProperty.removePropertyChangeListener(newValueListener);
                    newValueListener = null;
                }
                this.beanProperty.removePropertyChangeListener(boundPropertyListener);
                boundPropertyListener = null;
            }
            this.beanProperty = beanProperty;
            if (this.beanProperty != null) {
                boundPropertyListener = new BoundPropertyListener();
                this.beanProperty.addPropertyChangeListener(boundPropertyListener);
                if (newValueType == VALUE_TYPE_PROPERTY && newValueProperty != null) {
                    newValueListener = new NewValuePropertyListener();
                    newValueProperty.addPropertyChangeListener(newValueListener);
                }
            }
            // The enabled condition, selected state and text are recomputed in this order for the
            // new property.
            updateSelected4();
            updatePropertyValue();
            updateText();
        }
    }
    
    /**
     * Returns the bean property this action works on, or null if no property is
     * set.
     */
    public BeanProperty getBeanProperty() {
        return beanProperty;
    }
    
    /**
     * Returns the property name associated with the property this action works
     * on, or null if no property is set.
     */
    public String getPropertyName() {
        if (beanProperty != null) {
            return beanProperty.getPropertyName();
        }
        return null;
    }
    
    /**
     * Sets the boolean value of the property, if a property is set.
     */
    public void setPropertyBooleanValue(boolean value) {
        if (beanProperty != null) {
            beanProperty.setBooleanValue(value);
        }
    }
    
    /**
     * Returns the boolean value of the property, if a property is set; the
     * fallback value will be returned, if no property is set.
     */
    public boolean getPropertyBooleanValue() {
        if (beanProperty != null) {
            return beanProperty.getBooleanValue();
        }
        return fallbackValue;
    }
    
    /**
     * Sets the fallback value which is returned by getPropertyBooleanValue if
     * no property is set.
     */
    public void setFallbackValue(boolean fallbackValue) {
        this.fallbackValue = fallbackValue;
    }
    
    /**
     * Returns the fallback value.
     */
    public boolean getFallbackValue() {
        return fallbackValue;
    }
    
    
	
	/**
	 * Sets the type of the value to set to the <code>property</code> property
	 * on a mouse or action event. Can only be set while the action is not
	 * connected to a bean property.
	 * @see #VALUE_TYPE_PROPERTY
	 * @see #newValueProperty
	 * @see #VALUE_TYPE_FIXED
	 * @see #newValue
	 */
    protected final void setNewValueType(int newValueType) {
        // The type decides which listeners setBeanProperty registers, so it is fixed while bound.
        if (beanProperty != null) {
            throw new RuntimeException(
                "NewValueType can only be set if the action is not connected "
                + "to a bean property."); 
        }
        this.newValueType = newValueType;
    }
    
    /**
     * Returns the type of the value to set to the <code>property</code> property
     * on a mouse or action event.
     * @see #VALUE_TYPE_PROPERTY
     * @see #newValueProperty
     * @see #VALUE_TYPE_FIXED
     * @see #newValue
     */
    protected final int getNewValueType() {
        return newValueType;
    }

    /**
	 * Sets the fixed new value assigned to the <code>property</code> property
	 * on a mouse or action event.
	 * @see #newValueType
	 */
    protected final void setNewValue(boolean newValue) {
        this.newValue = newValue;
    }
    
    /**
     * Returns the fixed new value assigned to the <code>property</code> property
     * on a mouse or action event.
     * @see #newValueType
     */
    protected final boolean getNewValue() {
        return newValue;
    }

    /**
     * Sets the property whose value is set to the <code>property</code> property
     * on a mouse or action event if the <code>newValueType</code> is
     * <code>VALUE_TYPE_PROPERTY</code>. Can only be set while the action is not
     * connected to a bean property.
     * @see #VALUE_TYPE_PROPERTY
     * @see #newValueType
     */
    protected final void setNewValueProperty(BeanProperty newValueProperty) {
        if (beanProperty != null) {
            throw new RuntimeException(
                "NewValueProperty can only be set if the action is not connected "
                + "to a bean property."); 
        }
        this.newValueProperty = newValueProperty;
    }
    
    /**
     * Returns the property whose value is set to the <code>property</code>
     * property on a mouse or action event if the <code>newValueType</code> is
     * <code>VALUE_TYPE_PROPERTY</code>.
     * @see #VALUE_TYPE_PROPERTY
     * @see #newValueProperty
     */
    protected final BeanProperty getNewValueProperty() {
        return newValueProperty;
    }

    /**
     * Converts the value of the new value property before it is set to the
     * Bean <code>property</code> property. The default implementation returns
     * the value unchanged.
     * @param oldValue the value of the new value property
     * @see #newValueType
     * @see #getNewValueType()
     */
    protected boolean convertValue(boolean oldValue) {
        return oldValue;
    }

    /**
     * Returns the new value if the new value type is VALUE_TYPE_COMPUTED.
     * The default implementation returns the negated property value.
     */    
    protected boolean getBaseValue() {
        return !getPropertyBooleanValue();
    }
    

	
    /**
	 * Enables or disables the enabled condition which depends on whether the
	 * action changes the value. The condition property is only created while
	 * enabled.
	 */
    protected final void setSelectionEnabled(boolean selectionEnabled) {
        // Acts only on a real change, so repeated calls neither add the condition twice nor remove
        // a missing one.
        if(selectionEnabled && booleanProperty == null
            || !selectionEnabled && booleanProperty != null) {
            
            if (booleanProperty != null) {
                removeEnabledCondition(booleanProperty);
                booleanProperty = null;
            } else {
                booleanProperty = new BooleanProperty();
                addEnabledCondition(booleanProperty);
                updateSelected4();
            }
        }
    }

    /**
     * Returns whether the enabled condition is currently used.
     */
    protected final boolean isSelectionEnabled() {
        return booleanProperty != null;
    }
    
	/**
	 * Sets whether the boolean state is shown as text.
	 */
    protected final void setTextEnabled(boolean textEnabled) {
        this.textEnabled = textEnabled;
    }
	
	/**
	 * Returns whether the boolean state is shown as text.
	 */
    protected final boolean isTextEnabled() {
        return textEnabled;
    }

    
    
    /**
     * Sets the property to the new value computed for the action command
     * of the event.
     * @see com.dallator.util.action.StateAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // A null event yields a null command, which for VALUE_TYPE_CUSTOM counts as true.
        setPropertyBooleanValue(computeBooleanValue(getActionCommand(e)));
    }
    
    
    

	/**
	 * Updates the selected state from whether the property currently holds
	 * the new value.
	 */
    final void updatePropertyValue() {
        setSelected(isValueCurrent());
    }
	
    /**
     * Returns whether the property currently holds the value this action sets;
     * for computed values, returns the current property value.
     */
    private final boolean isValueCurrent() {
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            if (beanProperty != null) {
                return beanProperty.getBooleanValue() == newValue;
            }
            break;
        case VALUE_TYPE_PROPERTY:
            if (beanProperty != null && newValueProperty != null) {
                return beanProperty.getBooleanValue() == convertValue(newValueProperty.getBooleanValue());
            }
            break;
        case VALUE_TYPE_COMPUTED:
            // For a toggle the selected state mirrors the current value, so a check box shows true
            // while the property is true.
            return getPropertyBooleanValue();
        }

        return false;
    }
    


    /**
     * Updates the string state to the text of the current value.
     */
    final void updateText() {
        setStringState(buildText());
    }
	
	/**
	 * Returns the current value as a string, or an empty string if it is not
	 * shown.
	 */
    private final String buildText() {
        // The text is empty unless enabled and a property is bound; the fallback value is never
        // shown.
        if(textEnabled && beanProperty != null) {
            return Boolean.toString(beanProperty.getBooleanValue());
        }
        return "";
    }

    
    

	/**
	 * Updates the enabled condition: true for custom values or if the new
	 * value differs from the current value.
	 */
    final void updateSelected4() {
        if (booleanProperty != null) {
            // Custom values are always enabled. With the default computed toggle, the value always
            // differs, so the action stays enabled.
            booleanProperty.setBooleanValue(newValueType == VALUE_TYPE_CUSTOM
            || computeBooleanValue(null) != getPropertyBooleanValue());
        }
    }
	
    
    
	/**
	 * Returns the value to set to the Bean <tt>property</tt> property on a 
	 * mouse or action event, depending on the type of the new value.
	 * @param command the action command; for custom values, anything other
	 * than "false" means true
	 */
    private final boolean computeBooleanValue(String command) {
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            return newValue;
        case VALUE_TYPE_PROPERTY:
            if (newValueProperty != null) {
                return convertValue(newValueProperty.getBooleanValue());
            }
            break;
        case VALUE_TYPE_COMPUTED:
            return getBaseValue();
        case VALUE_TYPE_CUSTOM:
            // Anything other than "false", including null, gives true; the last argument to
            // stringsEqual is passed as true.
            return !StringUtils.stringsEqual(command, "false", true);
        }
        return getPropertyBooleanValue();
    }
	
    /**
	 * Returns the action command of the event, or null if not set.
	 */
    private final String getActionCommand(ActionEvent e) {
        if (e != null) {
	        return e.getActionCommand();
        }
        return null;
    }
    
    
    
    /**
     * Listener implementation which updates the enabled condition, the selected
     * state and the text when the bean property changes.
     */
	class BoundPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
            // Exceptions are printed rather than propagated, so one failing update does not stop
            // other listeners.
            try {
                updateSelected4();
                updatePropertyValue();
                updateText();
            } catch (Throwable t) {
                t.printStackTrace();
            }
		}
	}

    /**
     * Listener implementation which updates the enabled condition and the
     * selected state when the newValueProperty changes.
     */
	class NewValuePropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
            try {
                updateSelected4();
                updatePropertyValue();
            } catch (Throwable t) {
                t.printStackTrace();
            }
		}
	}
    
}
