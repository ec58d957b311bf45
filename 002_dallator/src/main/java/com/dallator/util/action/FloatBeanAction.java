package com.dallator.util.action;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.FloatFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A StateAction which sets a float value to a bean property. The following
 * features of the action can be set in order to allow customization:
 * <ul>
 * <li>a Bean property, including a fallback value if no property is set</li>
 * <li>the type of the value to set to this property: <ul>
 * <li>a fixed value set explicitly,</li>
 * <li>the value of another float property,</li>
 * <li>a computed value,</li>
 * <li>a value parsed from the action command.</li>
 * </ul>
 * </li>
 * <li>whether the current value is shown as string state</li>
 * <li>if a string suffix is used, the type of the suffix: <ul>
 * <li>no string is suffixed,</li>
 * <li>a fixed string is used as suffix,</li>
 * <li>the String value of a property is used,</li>
 * <li>a fixed string as well as the String value of a property are
 * concatenated and used.</li>
 * </ul>
 * </li>
 * </ul> 
 */
public class FloatBeanAction extends StateAction {
    
	///////////////
	// Constants //
	///////////////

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

    
    
    ///////////////
    // Variables //
    ///////////////
    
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
    private float fallbackValue;
    /**
     * The type of the newValue. This can be either VALUE_TYPE_FIXED,
     * VALUE_TYPE_PROPERTY, VALUE_TYPE_COMPUTED or VALUE_TYPE_CUSTOM.
     */
    private int newValueType = VALUE_TYPE_FIXED;
    /**
     * The value to set the bean property to if the new value type is VALUE_TYPE_FIXED.
     */
    private float newValue;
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
    private float formatStyle;
    /**
     * The rounding unit passed to the formatter.
     */
    private float roundingUnit = 1.0f;
    /**
     * The grouping flag passed to the formatter. Default is false.
     */
    private boolean groupingUsed;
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
    private FloatFormat formatter;
    
    
    //////////////////
    // Constructors //
    //////////////////
    
    /**
     * @param name The name of this action.
	 * @see StateAction#StateAction(String)
     */
    public FloatBeanAction(String name) {
        // The constructor binds no property; until bindProperty or setBeanProperty is called,
        // reads return the fallback value and writes are ignored.
        super(name);
    }

    
    
    /////////////////////
    // Property Access //
    /////////////////////
    
    /**
     * Binds the action to the given property of the given bean.
     */
    protected final void bindProperty(Object bean, String propertyName) {
        setBeanProperty(new BeanProperty(bean, propertyName));
    }
    
    /**
     * Sets the BeanProperty this action works on, possibly null. Listeners are registered,
     * and the different settings of this action are updated.
     */
    protected final void setBeanProperty(BeanProperty beanProperty) {
        // An equal property is ignored, so listeners are not registered twice and the state is not
        // recomputed for nothing.
        if (!GeneralUtils.isEqual(beanProperty, this.beanProperty)) {
            // Listeners on the helper properties are removed first; they only exist while a bean
            // property is set.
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
                // VALUE_TYPE_PROPERTY.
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
            updateSelected3();
            updatePropertyValue();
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
     * Sets the float value of the property, if a property is set.
     */
    protected final void setPropertyFloatValue(float value) {
        if (beanProperty != null) {
            beanProperty.setFloatValue(value);
        }
    }
    
    /**
     * Returns the float value of the property, if a property is set; the fallback
     * value will be returned, if no property is set.
     */
    protected final float getPropertyFloatValue() {
        if (beanProperty != null) {
            return beanProperty.getFloatValue();
        }
        return fallbackValue;
    }
    
    /**
     * Sets the fallback value which is returned by getPropertyFloatValue if no
     * property is set.
     */
    protected final void setFallbackValue(int fallbackValue) {
        // The int argument is widened to float, so a fallback with a fraction cannot be set here.
        this.fallbackValue = fallbackValue;
    }
    
    /**
     * Returns the fallback value. This value is only returned by
     * getPropertyFloatValue if no property is set.
     */
    protected final float getFallbackValue() {
        return fallbackValue;
    }
    
    
	
	/**
	 * Sets the type of the value to set to the <code>property</code> property
	 * on a mouse or action event.
	 * Is only settable while the action is not connected to a bean property.
	 * @see #VALUE_TYPE_FIXED
	 * @see #newValue
	 * @see #VALUE_TYPE_PROPERTY
	 * @see #newValueProperty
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
     * @see #VALUE_TYPE_FIXED
     * @see #newValue
     * @see #VALUE_TYPE_PROPERTY
     * @see #newValueProperty
     */
    protected final int getNewValueType() {
        return newValueType;
    }

    /**
	 * Sets the fixed new value assigned to the <code>property</code> property
	 * on a mouse or action event.
	 * @see #newValueType
	 */
    protected final void setNewValue(float newValue) {
        this.newValue = newValue;
    }
    
    /**
     * Returns the fixed new value assigned to the <code>property</code> property
     * on a mouse or action event.
     * @see #newValueType
     */
    protected final float getNewValue() {
        return newValue;
    }

    /**
     * Sets the property whose value is set to the <code>property</code> property
     * on a mouse or action event if the <code>newValueType</code> is
     * <code>VALUE_TYPE_PROPERTY</code>.<br>
     * Is only settable while the action is not connected to a bean property.
     * @see #VALUE_TYPE_PROPERTY
     * @see #newValueType
     */
    protected final void setNewValueProperty(BeanProperty newValueProperty) {
        // Replacing this property while bound would leave the listener on the old one.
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

    
    
    ///////////////////////
    // Action Operations //
    ///////////////////////
    
    /**
     * Converts the value of the new value property before it is set.
     * This method is only relevant if the property type is VALUE_TYPE_PROPERTY.
     * The default implementation returns the value unchanged.
     * @see #newValueType
     * @see #getNewValueType()
     */
    protected float convertValue(float value) {
        return value;
    }

    /**
     * Returns the new value if the property type is VALUE_TYPE_COMPUTED.
     * The default implementation returns the current property value.
     */    
    protected float getBaseValue() {
        return getPropertyFloatValue();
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
                // The new condition is computed at once from the current values.
                updateSelected3();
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
    protected void setSelected3(boolean selected) {
        this.selected = selected;
    }
	
	/**
	 * Returns whether the current value is shown as string state.
	 */
    protected final boolean isSelected3() {
        return selected;
    }

	
	
	/**
	 * Sets the formatting parameter passed to the formatter.
	 * @see #getDecimalPlaces()
	 */
    protected final void setDecimalPlaces(float decimalPlaces) {
        this.formatStyle = decimalPlaces;
    }
	
	/**
	 * Returns the formatting parameter passed to the formatter.
	 */
    protected final float getDecimalPlaces() {
        return formatStyle;
    }

	
	
	/**
	 * Sets the rounding unit passed to the formatter.
	 */
    protected final void setRoundingUnit(float roundingUnit) {
        this.roundingUnit = roundingUnit;
    }
	
	/**
	 * Returns the rounding unit passed to the formatter.
	 */
    protected final float getRoundingUnit() {
        return roundingUnit;
    }

	
	
	/**
	 * Sets the grouping flag passed to the formatter.
	 */
    protected final void setGroupingUsed(boolean roundingUsed) {
        this.groupingUsed = roundingUsed;
    }
	
	/**
     * Returns the grouping flag passed to the formatter.
	 */
    protected final boolean isGroupingUsed() {
        return groupingUsed;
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
        // A null event yields a null command, which reaches the formatter's parse only for
        // VALUE_TYPE_CUSTOM.
        setPropertyFloatValue(computeFloatValue(getActionCommand(e)));
    }
    
    
    

	/**
	 * Updates the selected state from whether the property currently holds
	 * the new value.
	 */
    final void updatePropertyValue() {
        setSelected(isValueCurrent());
    }
	
    /**
     * Returns whether the property currently holds the value this action sets.
     * Always false for computed and custom values.
     */
    private final boolean isValueCurrent() {
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            if (beanProperty != null) {
                // Float values are compared exactly with ==, so the selected state is true only
                // for identical values, and never for NaN.
                return beanProperty.getFloatValue() == newValue;
            }
            break;
        case VALUE_TYPE_PROPERTY:
            if (beanProperty != null && newValueProperty != null) {
                return beanProperty.getFloatValue() == convertValue(newValueProperty.getFloatValue());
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
        // The string state is empty unless selected is set and a property is bound.
        if(selected && beanProperty != null) {
            ensureFormatter();
            // The formatter is shared with parsing, so every setting is reapplied before each use.
            formatter.setOffset(formatStyle);
            formatter.setScale(roundingUnit);
            // The grouping flag is passed to the formatter's setRounding.
            formatter.setRounding(groupingUsed);
            formatter.setSuffix(getSuffixValue());
            return formatter.format(beanProperty.getFloatValue());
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
                // If both parts are null or empty, null is returned instead of an empty string.
                if (suffixBuffer.length() > 0) {
                    return suffixBuffer.toString();
                }
        }
        return null;
    }

    /**
     * Converts the value of the suffix property to a String by
     * toStringValue(Object), or returns null if there is no value.
     */
    private final String getPropertySuffix() {
        if (stringStateSuffixProperty != null) {
            Object value = stringStateSuffixProperty.getPropertyObjectValue();
            if (value != null) {
                // A null property value gives null, not the empty string toStringValue would
                // return.
                return toStringValue(value);
            }
        }
        return null;
    }
 
    
    

	/**
	 * Updates the enabled condition: true for custom values or if the new
	 * value differs from the current value.
	 */
    final void updateSelected3() {
        if (booleanProperty != null) {
            // Custom values are always enabled; otherwise the action is enabled only if it changes
            // the value, compared exactly as floats.
            booleanProperty.setBooleanValue(newValueType == VALUE_TYPE_CUSTOM
            || computeFloatValue(null) != getPropertyFloatValue());
        }
    }
	
    
    
	/**
	 * Returns the value to set to the Bean <tt>property</tt> property on a 
	 * mouse or action event, depending on the type of the new value.
	 * @param value the action command, parsed if custom values are used
	 */
    private final float computeFloatValue(String value) {
        switch (newValueType) {
        case VALUE_TYPE_FIXED:
            return newValue;
        case VALUE_TYPE_PROPERTY:
            // With no new value property set, the switch falls through and the current value is
            // returned.
            if (newValueProperty != null) {
                return convertValue(newValueProperty.getFloatValue());
            }
            break;
        case VALUE_TYPE_COMPUTED:
            return getBaseValue();
        case VALUE_TYPE_CUSTOM:
            ensureFormatter();
            formatter.setOffset(formatStyle);
            formatter.setScale(roundingUnit);
            formatter.setRounding(groupingUsed);
            formatter.setSuffix(getSuffixValue());
            // The current value becomes the formatter's default value.
            formatter.setDefaultValue(getPropertyFloatValue());
            return formatter.parse(value);
        }
        return getPropertyFloatValue();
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
            // other listeners.
            try {
                updateSelected3();
                updatePropertyValue();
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
            try {
                updateSelected3();
                updatePropertyValue();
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
            formatter = new FloatFormat();
        }
    }
    
}
