package com.dallator.util.action;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.FloatNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action that affects a float bean property according to an operation.
 * <P>
 * The action allows configuration of a bean property and the new value that
 * is set when the action is performed. The new value can be a constant, the
 * value of another property, a value from an iterator or the action command
 * of the action event.
 * <P>
 * The selected state of the action is true when the bean property has
 * assumed the new value.
 * <P>
 * The string state holds the current value of the bean property as text,
 * converted with a number converter, optionally followed by a suffix string
 * taken from a constant and/or a suffix property.
 */
public class FloatPropertyAction extends DefaultAction {

    /**
     * The new value of the property is always a provided constant value.
     */
    public static final int NEW_VALUE_CONSTANT = 0;

    /**
     * The new value is obtained from a property.
     */
    public static final int NEW_VALUE_PROPERTY = 1;

    /**
     * The value of the property is determined by an iterator of one or more
     * actions.
     */
    public static final int NEW_VALUE_ITERATOR = 2;

    /**
     * The value of this property is coming from the action event.
     */
    public static final int NEW_VALUE_ACTION_EVENT = 3;

    /**
     * Indicates that no suffix should be used when converting the float
     * value to text.
     */
    public static final int SUFFIX_TYPE_NONE = 0;

    /**
     * Indicates that a suffix string constant should be used when converting
     * the float value to text.
     */
    public static final int SUFFIX_TYPE_CONSTANT = 1;

    /**
     * Indicates that the suffix should be computed from the value of the
     * suffix property.
     */
    public static final int SUFFIX_TYPE_PROPERTY = 2;

    /**
     * Indicates that the suffix is the string constant followed immediately
     * by the suffix computed from the value of the suffix property.
     */
    public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;

    private BeanProperty beanProperty;
    private PropertyListener propertyListener;
    private float defaultValue;
    /**
     * The default mode here is NEW_VALUE_CONSTANT, unlike the boolean action, which defaults to
     * NEW_VALUE_ITERATOR.
     */
    private int newValueType = NEW_VALUE_CONSTANT;
    private float newValueConstant;
    private BeanProperty newValueProperty;
    private NewValueListener newValueListener;
    private BooleanProperty enabledStateProperty;
    private boolean stringStateEnabled;
    private float stringStateOffset;
    /**
     * A base of 1 and an offset of 0 are the neutral values passed to the number converter.
     */
    private float stringStateBase = 1;
    private boolean stringStateRoundValue;
    private int stringStateSuffixType = SUFFIX_TYPE_NONE;
    private String stringStateSuffixConstant;
    private BeanProperty stringStateSuffixProperty;
    private SuffixListener suffixListener;
    /**
     * The buffer is reused by computeSuffix to avoid a new allocation on every string state
     * update. It is not thread safe.
     */
    private StringBuffer suffixBuffer;
    private FloatNumberConverter numberConverter;

    /**
     * Constructs a new FloatPropertyAction instance.
     *
     * @param name The name of the action.
     */
    public FloatPropertyAction(String name) {
        super(name);
    }

    /**
     * Sets the bean property that the action operates on.
     *
     * @param bean The bean which has the property that the action affects.
     * @param propertyName The name of the property to affect.
     */
    protected final void setBeanProperty(Object bean, String propertyName) {
        setBeanProperty(new BeanProperty(bean, propertyName));
    }

    /**
     * Sets the bean property that the action operates on.
     *
     * @param beanProperty A bean property reference.
     */
    protected final void setBeanProperty(BeanProperty beanProperty) {
        // Listeners are only managed when the property really changes, so each of the three
        // listeners is registered at most once.
        if (!SystemToolkit.objectEquals(beanProperty, this.beanProperty)) {
            if (this.beanProperty != null) {
                // The suffix and new value listeners exist only while a bean property is set, so
                // they are removed before the property listener.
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
                if (newValueType == NEW_VALUE_PROPERTY && newValueProperty != null) {
                    newValueListener = new NewValueListener();
                    newValueProperty.addPropertyChangeListener(newValueListener);
                }
                // The suffix property is only observed when the suffix type actually reads it.
                if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY || stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY) && stringStateSuffixProperty != null) {
                    suffixListener = new SuffixListener();
                    stringStateSuffixProperty.addPropertyChangeListener(suffixListener);
                }
            }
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
    protected final BeanProperty getBeanProperty() {
        return beanProperty;
    }

    /**
     * Returns the property name.
     *
     * @return The property name or null, if no bean property is used.
     */
    protected final String getPropertyName() {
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
    protected final void setPropertyValue(float value) {
        if (beanProperty != null) {
            beanProperty.setFloatValue(value);
        }
    }

    /**
     * Returns the current value of the property.
     *
     * @return The value of the bean property or the default value if no
     * property is associated with this action.
     */
    protected final float getPropertyValue() {
        if (beanProperty != null) {
            return beanProperty.getFloatValue();
        }
        return defaultValue;
    }

    /**
     * Sets the default value to use when no bean property is associated with
     * this action.
     *
     * @param defaultValue The default value to use when no property is assigned.
     */
    protected final void setDefaultValue(int defaultValue) {
        // This takes an int although the field is a float, so fractional defaults cannot be set
        // here.
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the default value.
     *
     * @return The default value.
     */
    protected final float getDefaultValue() {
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
    protected final void setNewValueConstant(float newValueConstant) {
        this.newValueConstant = newValueConstant;
    }

    /**
     * Returns the constant value for the NEW_VALUE_CONSTANT type.
     *
     * @return The constant value.
     */
    protected final float getNewValueConstant() {
        return newValueConstant;
    }

    /**
     * Sets the bean property used to set the properties value when performing an action.
     *
     * @param newValueProperty A bean property reference.
     * @throws java.lang.RuntimeException when bean property is not null.
     */
    protected final void setNewValueProperty(BeanProperty newValueProperty) {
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
    protected float adjustNewValueFromProperty(float newValue) {
        return newValue;
    }

    /**
     * This method is used when the new property value is obtained from the
     * iterator.
     * <P>
     * The default implementation returns the current property value.
     *
     * @return The new value to set from the iterator.
     */
    protected float getNewValueFromIterator() {
        // The default returns the current value unchanged, so an iterator action with enabled
        // state turns itself disabled unless a subclass overrides this.
        return getPropertyValue();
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
        if ((enabled && enabledStateProperty == null) || (!enabled && enabledStateProperty != null)) {
            if (enabledStateProperty != null) {
                removeEnabledStateRequirement(enabledStateProperty);
                enabledStateProperty = null;
            } else {
                enabledStateProperty = new BooleanProperty();
                addEnabledStateRequirement(enabledStateProperty);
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
     * @param enabled True to keep the 'StringState' property set to the converted property value.
     */
    protected void setStringStateEnabled(boolean enabled) {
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
     * Sets the offset used by the number converter for the string state.
     *
     * @param offset The offset for the number converter.
     */
    protected final void setStringStateOffset(float offset) {
        this.stringStateOffset = offset;
    }

    /**
     * Returns the offset for the string value.
     *
     * @return The offset value to use for display.
     */
    protected final float getStringStateOffset() {
        return stringStateOffset;
    }

    /**
     * Sets the base used by the number converter for converting between the
     * property value and its string.
     *
     * @param base The base used for converting the value to a string.
     */
    protected final void setStringStateBase(float base) {
        this.stringStateBase = base;
    }

    /**
     * Returns the base, which is used for converting the property value to a
     * string.
     *
     * @return The base for the number converter.
     */
    protected final float getStringStateBase() {
        return stringStateBase;
    }

    /**
     * Sets whether the number converter rounds the value.
     *
     * @param roundValue True to round the value.
     */
    protected final void setStringStateRoundValue(boolean roundValue) {
        this.stringStateRoundValue = roundValue;
    }

    /**
     * Returns true if the number converter rounds the value.
     *
     * @return True if the value is rounded.
     */
    protected final boolean getStringStateRoundValue() {
        return stringStateRoundValue;
    }

    /**
     * Sets the suffix type, one of the SUFFIX_TYPE_* types.
     *
     * @param suffixType The suffix type.
     * @throws java.lang.RuntimeException if called when a bean property is associated
     * with the action.
     */
    protected final void setStringStateSuffixType(int suffixType) {
        // The suffix type decides whether a SuffixListener is attached in setBeanProperty, so it
        // is locked while connected.
        if (beanProperty != null) {
            throw new RuntimeException("StringStateSuffixType can only be set if the action is not connected to a bean property.");
        }
        this.stringStateSuffixType = suffixType;
    }

    /**
     * Returns the suffix type.
     *
     * @return The suffix type.
     */
    protected final int getStringStateSuffixType() {
        return stringStateSuffixType;
    }

    /**
     * Sets the suffix string constant that may be used as a suffix or
     * in front of a property based suffix string.
     *
     * @param suffixConstant The suffix string constant to set.
     */
    protected final void setStringStateSuffixConstant(String suffixConstant) {
        this.stringStateSuffixConstant = suffixConstant;
    }

    /**
     * Returns the suffix string constant.
     *
     * @return The suffix string constant.
     */
    protected final String getStringStateSuffixStringConstant() {
        return stringStateSuffixConstant;
    }

    /**
     * Sets a bean property that resolves a suffix Object for the numeric
     * string representation of the value.
     *
     * @param suffixProperty A property that resolves a suffix.
     * @throws java.lang.RuntimeException if called when a bean property is associated
     * with the action.
     */
    protected final void setStringStateSuffixProperty(BeanProperty suffixProperty) {
        // Changing this while connected would leave a SuffixListener on the previous property.
        if (beanProperty != null) {
            throw new RuntimeException("StringStateSuffixProperty can only be set if the action is not connected to a bean property.");
        }
        this.stringStateSuffixProperty = suffixProperty;
    }

    /**
     * Returns the property to resolve suffix strings from.
     *
     * @return The suffix property.
     */
    protected final BeanProperty getStringStateSuffixProperty() {
        return stringStateSuffixProperty;
    }

    /**
     * Determines the suffix from the value of the suffix property. Can be
     * overridden to implement suffix lookup. The default implementation
     * simply invokes toString on the object if it is not null.
     *
     * @param obj The object returned from a suffix property.
     * @return The toString text for the suffix or an empty string.
     */
    protected String determineSuffix(Object obj) {
        if (obj != null) {
            return obj.toString();
        }
        return "";
    }

    /**
     * Invoked when an action occurs.
     *
     * @param event The action event that invoked the action.
     */
    public void actionPerformed(ActionEvent event) {
        // In NEW_VALUE_ACTION_EVENT mode, the command is parsed by the converter, and a command
        // that cannot be parsed falls back to the current value set as the converter default.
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
     *
     * @return The selected state of the action according to the current property value and the new property value.
     */
    private final boolean computeSelectedState() {
        switch (newValueType) {
        case NEW_VALUE_CONSTANT:
            if (beanProperty != null) {
                // The float values are compared exactly with ==, so a value such as 0.1f + 0.2f
                // can fail to match a constant of 0.3f. A NaN value never matches.
                return beanProperty.getFloatValue() == newValueConstant;
            }
            break;
        case NEW_VALUE_PROPERTY:
            if (beanProperty != null && newValueProperty != null) {
                return beanProperty.getFloatValue() == adjustNewValueFromProperty(newValueProperty.getFloatValue());
            }
            break;
        // Iterator and action event modes have no single target value, so a float action in these
        // modes never reads as selected.
        case NEW_VALUE_ITERATOR:
            break;
        case NEW_VALUE_ACTION_EVENT:
            break;
        }
        return false;
    }

    final void updateStringState() {
        setStringState(computeStringState());
    }

    /**
     * The property value as a string, converted by the number converter with
     * the configured offset, base, rounding and suffix.
     *
     * @return The property value as a string.
     */
    private final String computeStringState() {
        if (stringStateEnabled && beanProperty != null) {
            // The single converter is shared with computeNewValue, so every setting is applied
            // again before each use instead of relying on earlier state.
            ensureNumberConverter();
            numberConverter.setOffset(stringStateOffset);
            numberConverter.setBase(stringStateBase);
            numberConverter.setRoundValue(stringStateRoundValue);
            numberConverter.setSuffix(computeSuffix());
            return numberConverter.floatToString(beanProperty.getFloatValue());
        } else {
            return "";
        }
    }

    private final String computeSuffix() {
        switch (stringStateSuffixType) {
        case SUFFIX_TYPE_NONE:
            break;
        case SUFFIX_TYPE_CONSTANT:
            // This may return null when no constant is set.
            return stringStateSuffixConstant;
        case SUFFIX_TYPE_PROPERTY:
            return computeSuffixFromProperty();
        case SUFFIX_TYPE_CONSTANT_AND_PROPERTY:
            if (suffixBuffer == null) {
                suffixBuffer = new StringBuffer();
            } else {
                suffixBuffer.setLength(0);
            }
            if (stringStateSuffixConstant != null) {
                suffixBuffer.append(stringStateSuffixConstant);
            }
            String suffix = computeSuffixFromProperty();
            if (suffix != null) {
                suffixBuffer.append(suffix);
            }
            // An empty combined suffix is returned as null, the same as SUFFIX_TYPE_NONE, rather
            // than as "".
            if (suffixBuffer.length() > 0) {
                return suffixBuffer.toString();
            }
        }
        return null;
    }

    private final String computeSuffixFromProperty() {
        if (stringStateSuffixProperty != null) {
            Object value = stringStateSuffixProperty.getPropertyObjectValue();
            // A null property value gives a null suffix without calling determineSuffix, so
            // overrides never see null from here.
            if (value != null) {
                return determineSuffix(value);
            }
        }
        return null;
    }

    // Enabled unless performing the action would leave the property value unchanged.
    final void updateEnabledState() {
        if (enabledStateProperty != null) {
            // The float values are compared exactly; a value that differs only by rounding still
            // counts as a change and keeps the action enabled.
            enabledStateProperty.setBooleanValue(newValueType == NEW_VALUE_ACTION_EVENT ||
                                                 computeNewValue(null) != getPropertyValue());
        }
    }

    private final float computeNewValue(String actionCommand) {
        switch (newValueType) {
        case NEW_VALUE_CONSTANT:
            return newValueConstant;
        case NEW_VALUE_PROPERTY:
            if (newValueProperty != null) {
                return adjustNewValueFromProperty(newValueProperty.getFloatValue());
            }
            break;
        case NEW_VALUE_ITERATOR:
            return getNewValueFromIterator();
        case NEW_VALUE_ACTION_EVENT:
            ensureNumberConverter();
            numberConverter.setOffset(stringStateOffset);
            numberConverter.setBase(stringStateBase);
            numberConverter.setRoundValue(stringStateRoundValue);
            numberConverter.setSuffix(computeSuffix());
            // The current value is the parse fallback, so it must be set before stringToFloat on
            // each call.
            numberConverter.setDefaultValue(getPropertyValue());
            // The same offset, base and suffix used for display are applied when parsing, so a
            // command in the shown string form converts back to the property value.
            return numberConverter.stringToFloat(actionCommand);
        }
        return getPropertyValue();
    }

    private final String eventCommand(ActionEvent event) {
        if (event != null) {
            return event.getActionCommand();
        }
        return null;
    }

    private final void ensureNumberConverter() {
        if (numberConverter == null) {
            numberConverter = new FloatNumberConverter();
        }
    }

    class PropertyListener implements PropertyChangeListener {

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

        public void propertyChange(PropertyChangeEvent event) {
            try {
                updateEnabledState();
                updateSelectedState();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    class SuffixListener implements PropertyChangeListener {

        /**
         * Only the string state depends on the suffix, so selected and enabled states are not
         * recomputed here.
         */
        public void propertyChange(PropertyChangeEvent event) {
            try {
                updateStringState();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
