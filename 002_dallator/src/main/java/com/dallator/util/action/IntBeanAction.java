package com.dallator.util.action;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.IntFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>An action which sets an int Bean property.</p>
 * <p>The value set to the property can be one of:<br>
 * * a fixed value<br>
 * * the value of another property<br>
 * * a computed value (by default the existing property value)<br>
 * * a custom value (parsed from the action command by a formatter)</p>
 */

public class IntBeanAction extends StateAction {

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
     * * Use the value computed by the method computeValue() for newValue.<br>
     */
    public final static int VALUE_TYPE_COMPUTED = 2;
    /**
     * Status variable:<br>
     * * Use the value parsed from the action command for newValue.<br>
     */
    public final static int VALUE_TYPE_CUSTOM = 3;
    
    /**
     * Status variable:<br>
     * * Denotes that the action does not show any string state suffix.<br>
     */
    public final static int SUFFIX_TYPE_NONE = 0;
    /**
     * Status variable:<br>
     * * Denotes that the action shows a fixed string as suffix.<br>
     */
    public final static int SUFFIX_TYPE_FIXED = 1;
    /**
     * Status variable:<br>
     * * Denotes that the action shows the string value of a property
     * as suffix.<br>
     */
    public final static int SUFFIX_TYPE_PROPERTY = 2;
    /**
     * Status variable:<br>
     * * Denotes that the action shows both a fixed string
     * plus the string value of a property as suffix.<br>
     */
    public final static int SUFFIX_TYPE_BOTH = 3;
    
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
    private int intValue;
    /**
     * The type of the newValue.
     */
    private int newValueType = VALUE_TYPE_FIXED;
    /**
     * The value to set the bean property to if the new value type is VALUE_TYPE_FIXED.
     */
    private int newValue;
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
     * Whether the current value is shown as string state.
     */
    private boolean selected;
    /**
     * The formatting parameter passed to the formatter.
     */
    private int formatStyle;
    /**
     * The type of the string state suffix, one of the SUFFIX_TYPE_ constants.
     */
    private int stringStateSuffixType = SUFFIX_TYPE_NONE;
    /**
     * A String suffix the state shows, if a suffix is used.
     */
    private String stringStateSuffix;
    /**
     * The property of which the toString representation is used for the
     * string state suffix, if used.
     */
    private BeanProperty stringStateSuffixProperty;
    /**
     * Listener implementation which listens to the stateSuffixProperty bean property
     * and triggers update of the state if a change occurs.
     */
    private SuffixPropertyListener suffixPropertyListener;
    /**
     * Buffer to construct the suffix from the string and the property string
     * values, if both are used.
     */
    private StringBuffer suffixBuffer;
    /**
     * The formatter used to format and parse the value.
     */
    private IntFormat formatter;
    

    /**
     * @param name The name of this action.
	 * @see StateAction#StateAction(String)
     */
    public IntBeanAction(String name) {
        // The constructor binds no property; until bindProperty or setBeanProperty is called,
        // reads return the fallback value and writes are ignored.
        super(name);
    }

    
    
    /**
     * Binds the action to the given property of the given bean.
     */
    protected final void bindProperty(Object bean, String propertyName) {
        setBeanProperty(new BeanProperty(bean, propertyName));
    }
    
    /**
     * Sets the BeanProperty this action works on, possibly null.
     * Listeners are registered, and the different settings of this action are updated.
     */
    protected final void setBeanProperty(BeanProperty beanProperty) {
        // An equal property is ignored, so listeners are not registered twice and the state is not
        // recomputed for nothing.
        if (!GeneralUtils.isEqual(beanProperty, this.beanProperty)) {
            // Listeners on the helper properties are removed before the bound property listener,
            // since they are only ever registered while a bean property is set.
            if (this.beanProperty != null) {
                if (suffixPropertyListener != null) {
                    // The suffix and new value properties cannot change while bound, because their
                    // setters throw, so the listener is removed from the same object it was added
                    // to.
                    stringStateSuffixProperty.removePropertyChangeListener(suffixPropertyListener);
                    suffixPropertyListener = null;
                }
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
                // The new value property is only listened to while bound and while the type is
                // VALUE_TYPE_PROPERTY; otherwise its changes cannot affect the enabled or selected
                // state.
                if (newValueType == VALUE_TYPE_PROPERTY && newValueProperty != null) {
                    newValueListener = new NewValuePropertyListener();
                    newValueProperty.addPropertyChangeListener(newValueListener);
                }
                // Only the two suffix types that read the property need a listener on it.
                if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY || stringStateSuffixType == SUFFIX_TYPE_BOTH)
                    && stringStateSuffixProperty != null) {

                    suffixPropertyListener = new SuffixPropertyListener();
                    stringStateSuffixProperty.addPropertyChangeListener(suffixPropertyListener);
                }
            }
            // The enabled condition, selected state and string state are recomputed in this order
            // for the new property, or for the fallback value when the property is null.
            updateSelected2();
            updateProperty();
            updateStateSuffix();
        }
    }
    
    /**
     * Returns the bean property this action works on, or null if no property is
     * set.
     */
    protected final BeanProperty getBeanProperty() {
        return beanProperty;
    }
    
    /**
     * Returns the property name associated with the property this action works
     * on, or null if no property is set.
     */
    protected final String getPropertyName() {
        if (beanProperty != null) {
            return beanProperty.getPropertyName();
        }
        return null;
    }
    
    /**
     * Sets the int value of the property, if a property is set.
     */
    protected final void setPropertyIntValue(int value) {
        if (beanProperty != null) {
            beanProperty.setIntegerValue(value);
        }
    }
    
    /**
     * Returns the int value of the property, if a property is set; the fallback
     * value will be returned, if no property is set.
     */
    protected final int getPropertyIntValue() {
        if (beanProperty != null) {
            return beanProperty.getIntegerValue();
        }
        return intValue;
    }
    
    /**
     * Sets the fallback value which is returned by getPropertyIntValue if no
     * property is set.
     */
    protected final void setIntValue(int intValue) {
        this.intValue = intValue;
    }
    
    /**
     * Returns the fallback value.
     */
    protected final int getIntValue() {
        return intValue;
    }
    
    
	
	/**
	 * Sets the type of the value to set to the <code>property</code> property
	 * on a mouse or action event. Can only be set while the action is not
	 * connected to a bean property.
	 * @see #VALUE_TYPE_FIXED
	 * @see #VALUE_TYPE_PROPERTY
	 * @see #VALUE_TYPE_COMPUTED
	 * @see #VALUE_TYPE_CUSTOM
	 */
    protected final void setNewValueType(int newValueType) {
        // The type decides which listeners setBeanProperty registers, so changing it while bound
        // would leave listeners that no longer match.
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
     * @see #setNewValueType(int)
     */
    protected final int getNewValueType() {
        return newValueType;
    }

    /**
	 * Sets the fixed new value assigned to the <code>property</code> property
	 * on a mouse or action event.
	 * @see #newValueType
	 */
    protected final void setNewValue(int newValue) {
        this.newValue = newValue;
    }
    
    /**
     * Returns the fixed new value assigned to the <code>property</code> property
     * on a mouse or action event.
     * @see #newValueType
     */
    protected final int getNewValue() {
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
        // A listener may be registered on the old property; replacing it while bound would leave
        // that listener attached and the new one unwatched.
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
     * @see #newValueType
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
     */
    protected int convertValue(int oldValue) {
        return oldValue;
    }

    /**
     * Returns the new value if the new value type is VALUE_TYPE_COMPUTED.
     * The default implementation returns the current property value.
     */    
    protected int computeValue() {
        return getPropertyIntValue();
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
                // The new condition starts from the BooleanProperty default, so it is computed at
                // once from the current values.
                updateSelected2();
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
	 * Sets whether the current value is shown as string state.
	 */
    protected final void setSelected2(boolean selected) {
        this.selected = selected;
    }
	
	/**
	 * Returns whether the current value is shown as string state.
	 */
    protected final boolean isSelected2() {
        return selected;
    }

	
	
	/**
	 * Sets the formatting parameter passed to the formatter.
	 * @see #getFormatStyle()
	 */
    protected final void setFormatStyle(int formatStyle) {
        this.formatStyle = formatStyle;
    }
	
	/**
	 * Returns the formatting parameter passed to the formatter.
	 */
    protected final int getFormatStyle() {
        return formatStyle;
    }

	
	
	/**
	 * Sets the type of the string state suffix. Can only be set while the
	 * action is not connected to a bean property.
     * @see #SUFFIX_TYPE_NONE
     * @see #SUFFIX_TYPE_FIXED
     * @see #SUFFIX_TYPE_PROPERTY
     * @see #SUFFIX_TYPE_BOTH
	 */
    protected final void setStringStateSuffixType(int stringStateSuffixType) {
        // The suffix type decides whether a suffix property listener is registered, so it is fixed
        // while bound.
        if (beanProperty != null) {
            throw new RuntimeException(
                "StringStateSuffixType can only be set if the action is not connected "
                + "to a bean property."); 
        }
        this.stringStateSuffixType = stringStateSuffixType;
    }
	
	/**
	 * Gets the type of the string state suffix.
     * @see #setStringStateSuffixType
	 */
    protected final int getStringStateSuffixType() {
        return stringStateSuffixType;
    }
	
	/**
	 * Sets the StringState suffix, if the type is either SUFFIX_TYPE_FIXED
     * or SUFFIX_TYPE_BOTH
     * @see #setStringStateSuffixType
	 */
    protected final void setStringStateSuffix(String suffix) {
        this.stringStateSuffix = suffix;
    }
	
	/**
	 * Returns the StringState suffix, which is shown if the type is either
     * SUFFIX_TYPE_FIXED or SUFFIX_TYPE_BOTH.
     * @see #setStringStateSuffixType
	 */
    protected final String getStringStateSuffix() {
        return stringStateSuffix;
    }

	
	
	/**
	 * Sets the property which is used as the StringState suffix, and used
     * if the type is either SUFFIX_TYPE_PROPERTY
     * or SUFFIX_TYPE_BOTH. Can only be set while the action is not connected
     * to a bean property.
     * @see #setStringStateSuffixType
	 */
    protected final void setStringStateSuffixProperty(BeanProperty suffixProperty) {
        // Replacing the suffix property while bound would leave the listener on the old one.
        if (beanProperty != null) {
            throw new RuntimeException(
                "StringStateSuffixProperty can only be set if the action is not connected "
                + "to a bean property."); 
        }
        this.stringStateSuffixProperty = suffixProperty;
    }
	
	/**
	 * Returns the property which is used as the StringState suffix, and used
     * if the type is either SUFFIX_TYPE_PROPERTY
     * or SUFFIX_TYPE_BOTH
     * @see #setStringStateSuffixType
	 */
    protected final BeanProperty getStringStateSuffixProperty() {
        return stringStateSuffixProperty;
    }
    
    
    
    /**
     * Returns the StringState of the given object. The default implementation
     * returns the toString value of the object.
     */
    protected String toStringValue(Object value) {
        if (value != null) {
            return value.toString();
        }
        return "";
    }
    
    
    
    /**
     * Sets the property to the new value computed for the action command
     * of the event.
     * @see com.dallator.util.action.StateAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // A null event yields a null command; for VALUE_TYPE_CUSTOM the null is handed to the
        // formatter's parse, with the current value set as its default.
        setPropertyIntValue(computeIntValue(getActionCommand(e)));
    }
    
    
    

	/**
	 * Updates the selected state from whether the property currently holds
	 * the new value.
	 */
    final void updateProperty() {
        setSelected(isValueCurrent());
    }
	
    /**
     * Returns whether the property currently holds the value this action sets.
     * Always false for computed and custom values.
     */
    private final boolean isValueCurrent() {
        // Computed and custom values have no fixed target to compare with, so they fall through to
        // false.
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            if (beanProperty != null) {
                return beanProperty.getIntegerValue() == newValue;
            }
            break;
        case VALUE_TYPE_PROPERTY:
            if (beanProperty != null && newValueProperty != null) {
                return beanProperty.getIntegerValue() == convertValue(newValueProperty.getIntegerValue());
            }
            break;
        }
        return false;
    }
    


    /**
     * Updates the string state.
     */
    final void updateStateSuffix() {
        setStringState(buildStateSuffix());
    }
	
	/**
	 * Returns the formatted current value of the bean property, or an empty
	 * string if it is not shown.
	 */
    private final String buildStateSuffix() {
        // The string state is empty unless selected is set and a property is bound; the fallback
        // value is never shown.
        if(selected && beanProperty != null) {
            ensureFormatter();
            // The formatter is shared with parsing, so every setting is reapplied before each use.
            formatter.setOffset(formatStyle);
            formatter.setSuffix(getSuffixValue());
            return formatter.get(beanProperty.getIntegerValue());
        }
        return "";
    }

    /**
     * Returns the suffix for the current suffix type, or null if there is none.
     */
    private final String getSuffixValue() {
        switch (stringStateSuffixType) {
            case SUFFIX_TYPE_NONE:
                return null;
            case SUFFIX_TYPE_FIXED:
                return stringStateSuffix;
            case SUFFIX_TYPE_PROPERTY:
                return getPropertySuffix();
            case SUFFIX_TYPE_BOTH:
                // The buffer is reused across calls and cleared first, so an earlier suffix cannot
                // leak into this one.
                if (suffixBuffer == null) {
                    suffixBuffer = new StringBuffer();
                } else {
                    suffixBuffer.setLength(0);
                }
                if (stringStateSuffix != null) {
                    suffixBuffer.append(stringStateSuffix);
                }
                String s  = getPropertySuffix();
                if (s != null) {
                    suffixBuffer.append(s);
                }
                // If both parts are null or empty, null is returned instead of an empty string,
                // matching the other suffix types.
                if (suffixBuffer.length() > 0) {
                    return suffixBuffer.toString();
                }
        }
        return null;
    }

    /**
     * Converts the value of the suffix property to a String, or returns null
     * if there is no value.
     */
    private final String getPropertySuffix() {
        if (stringStateSuffixProperty != null) {
            Object value = stringStateSuffixProperty.getPropertyObjectValue();
            // A null property value gives null, not the empty string toStringValue would return.
            if (value != null) {
                return toStringValue(value);
            }
        }
        return null;
    }
 
    
    

	/**
	 * Updates the enabled condition: true for custom values or if the new
	 * value differs from the current value.
	 */
    final void updateSelected2() {
        // Without an enabled condition there is nothing to update.
        if (booleanProperty != null) {
            // Custom values are always enabled, since the command is unknown here;
            // computeIntValue(null) is not reached for them. Otherwise the action is enabled only
            // if performing it changes the value, e.g. fixed 5 against a current 5 disables it.
            booleanProperty.setBooleanValue(newValueType == VALUE_TYPE_CUSTOM
            || computeIntValue(null) != getPropertyIntValue());
        }
    }
	
    
    
	/**
	 * Returns the value to set to the Bean <tt>property</tt> property on a 
	 * mouse or action event, depending on the type of the new value.
	 * @param value the action command, parsed if custom values are used
	 */
    private final int computeIntValue(String value) {
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            return newValue;
        case VALUE_TYPE_PROPERTY:
            // With no new value property set, the switch falls through and the current value is
            // returned, so the action changes nothing.
            if (newValueProperty != null) {
                return convertValue(newValueProperty.getIntegerValue());
            }
            break;
        case VALUE_TYPE_COMPUTED:
            return computeValue();
        case VALUE_TYPE_CUSTOM:
            ensureFormatter();
            formatter.setOffset(formatStyle);
            formatter.setSuffix(getSuffixValue());
            // The current value becomes the formatter's default value.
            formatter.setDefaultValue(getPropertyIntValue());
            return formatter.indexOf(value);
        }
        return getPropertyIntValue();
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
     * state and the string state when the bean property changes.
     */
	class BoundPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
            // Exceptions are printed rather than propagated, so one failing update does not stop
            // other listeners of the property.
            try {
                updateSelected2();
                updateProperty();
                updateStateSuffix();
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
            // The string state shows only the bound value, so a new value change does not update
            // it.
            try {
                updateSelected2();
                updateProperty();
            } catch (Throwable t) {
                t.printStackTrace();
            }
		}
	}

    /**
     * Listener implementation which updates the string state when the suffix
     * property changes.
     */
	class SuffixPropertyListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
            try {
                updateStateSuffix();
            } catch (Throwable t) {
                t.printStackTrace();
            }
		}
	}

    
    
    /**
     * Ensures that the formatter is created if null.
     */
    private final void ensureFormatter() {
        // The formatter is created lazily on first format or parse and then reused.
        if (formatter == null) {
            formatter = new IntFormat();
        }
    }
    
}
