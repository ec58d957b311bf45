package com.dallator.util.action;

import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.FloatFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressWarnings("serial")
public class PropertyValueAction
        extends ConfigurableAction {

    public static final int VALUE_TYPE_CONSTANT = 0;

    public static final int VALUE_TYPE_PROPERTY = 1;

    public static final int VALUE_TYPE_CURRENT = 2;

    public static final int VALUE_TYPE_COMPUTED = 3;

    public static final int SUFFIX_NONE = 0;

    public static final int SUFFIX_TEXT = 1;

    public static final int SUFFIX_PROPERTY = 2;

    public static final int SUFFIX_BOTH = 3;

    private BeanProperty property;

    private MainPropertyListener propertyListener;

    private float fixedValue;

    private int newValueType = VALUE_TYPE_CONSTANT;

    private float constantValue;

    private BeanProperty newValueProperty;

    private NewValuePropertyListener newValueListener;

    private BooleanProperty stateProperty;

    private boolean showValue;

    private float scale;

    private float formatMultiplier = 1f;

    private boolean formatFlag;

    private int stringSuffixType = SUFFIX_NONE;

    private String stringSuffix;

    private BeanProperty stringSuffixProperty;

    private SuffixPropertyListener stringSuffixListener;

    private StringBuffer textBuffer;

    private FloatFormat formatter;

    /**
     ** Creates the action with the passed <code>title</code>.
     **/
    public PropertyValueAction(String title) {
        super(title);
    }

    /**
     ** Binds the property identified by the passed <code>bean</code> and <code>propertyName</code>.
     ** 
     ** @param bean a <code>Object</code> value
     ** @param propertyName a <code>String</code> value
     ** @see BeanProperty
     **/
    protected final void bindProperty(Object bean, String propertyName) {
        setProperty(new BeanProperty(bean, propertyName));
    }

    /**
     ** Binds the passed <code>BeanProperty</code>.
     ** 
     ** @param property a <code>BeanProperty</code> value
     **/
    protected final void setProperty(BeanProperty property) {
        // Does nothing when the same property is bound again, so listeners are never registered
        // twice. Binding null unbinds and leaves the action on fixedValue.
        if (!SystemUtils.areEqual(property, this.property)) {
            if (this.property != null) {
                // Dependent listeners are removed before the main one. They exist only while a
                // main property is bound, so they are attached and detached together with it.
                if (this.stringSuffixListener != null) {
                    this.stringSuffixProperty.removePropertyChangeListener(this.stringSuffixListener);
                    this.stringSuffixListener = null;
                }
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

                // The new-value and suffix listeners are attached only here. The setters for their
                // properties and types throw while a property is bound, so all of them must be
                // configured before binding.
                if (this.newValueType == VALUE_TYPE_PROPERTY && this.newValueProperty != null) {
                    this.newValueListener = new NewValuePropertyListener();
                    this.newValueProperty.addPropertyChangeListener(this.newValueListener);
                }

                if ((this.stringSuffixType == SUFFIX_PROPERTY || this.stringSuffixType == SUFFIX_BOTH) && this.stringSuffixProperty != null) {
                    this.stringSuffixListener = new SuffixPropertyListener();
                    this.stringSuffixProperty.addPropertyChangeListener(this.stringSuffixListener);
                }
            }

            // State property first, then selection, then text, so the enabled condition reflects
            // the new binding before anything else is refreshed.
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
    protected final BeanProperty getProperty() {
        return this.property;
    }

    /**
     ** Returns the name of the current <code>BeanProperty</code>.
     ** 
     ** @return a <code>String</code> value
     **/
    protected final String getPropertyName() {
        return this.property != null ? this.property.getPropertyName() : null;
    }

    /**
     ** Sets the property to the passed <code>value</code>.
     ** 
     ** @param value a <code>float</code> value
     **/
    protected final void setPropertyFloat(float value) {
        if (this.property != null) {
            this.property.setFloatValue(value);
        }
    }

    /**
     ** Returns the current value of the property.
     ** 
     ** @return a <code>float</code> value
     **/
    protected final float getPropertyFloat() {
        // Without a bound property the fixed value stands in, so computeValue and
        // updateStateProperty still work unbound.
        return this.property != null ? this.property.getFloatValue() : this.fixedValue;
    }

    /**
     ** Sets the <code>fixedValue</code> to the passed <code>value</code>.
     ** The value is returned as property value if no property has
     ** been bound.<br>
     ** This method should only be called by implementors of a specialized
     ** <code>PropertyValueAction</code> subclass.
     ** 
     ** @param value a <code>int</code> value
     **/
    protected final void setFixedValue(int value) {
        // The int is widened to float, so only whole numbers can be given as the fallback.
        this.fixedValue = value;
    }

    /**
     ** Returns the <code>fixedValue</code>.
     ** 
     ** @return a <code>float</code> value
     **/
    protected final float getFixedValue() {
        return this.fixedValue;
    }

    /**
     ** Sets the type of the value for the new property value.
     ** <br>If <code>newValueType</code> is {@link #VALUE_TYPE_PROPERTY} then
     ** another property must be bound to {@link #newValueProperty}.
     ** If <code>newValueType</code> is {@link #VALUE_TYPE_COMPUTED} then the
     ** current value is used as default value.
     ** 
     ** @param newValueType a <code>int</code> value
     **/
    protected final void setNewValueType(int newValueType) {
        // The listener set-up in setProperty depends on this type, so changing it after binding
        // would leave listeners that no longer match.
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
     ** @param constantValue a <code>float</code> value
     **/
    protected final void setConstantValue(float constantValue) {
        this.constantValue = constantValue;
    }

    /**
     ** Returns the constant value to be used for the property if
     ** <code>constantValue</code> has been specified as new value type.
     ** 
     ** @return a <code>float</code> value
     **/
    protected final float getConstantValue() {
        return this.constantValue;
    }

    /**
     ** Sets the <code>newValueProperty</code> to the passed <code>value</code>.
     ** The <code>newValueProperty</code> must be bound to an property if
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
     ** @param value a <code>float</code> value
     ** @return a <code>float</code> value
     **/
    protected float adjustNewValue(float value) {
        return value;
    }

    /**
     ** Computes the new value of the property if {@link #newValueType} has
     ** been set to {@link #VALUE_TYPE_CURRENT}.<br>
     ** The implementation of this method must not modify the property but return
     ** the computed value of the property.
     ** <br>
     ** The default implementation returns the current propertyvalue.
     ** 
     ** @return a <code>float</code> value
     **/
    protected float getNewValue() {
        return getPropertyFloat();
    }

    /**
     ** Indicates if the action should be disabled when the new value of the
     ** action has been reached. If <code>newValueType</code> has been set to
     ** {@link #VALUE_TYPE_COMPUTED} then the value could be always different
     ** from the current value of the property.
     ** 
     ** @param stateEnabled a <code>boolean</code> value
     **/
    protected final void setStateEnabled(boolean stateEnabled) {
        // Acts only on a real change: it adds the internal condition when enabling and removes it
        // when disabling, so repeated calls never stack conditions.
        if (stateEnabled && this.stateProperty == null || !stateEnabled && this.stateProperty != null) {
            if (this.stateProperty != null) {
                removeEnabledCondition(this.stateProperty);
                this.stateProperty = null;
            } else {
                // create internal state property
                this.stateProperty = new BooleanProperty();
                addEnabledCondition(this.stateProperty);
                // Seeds the new condition at once so the enabled state is correct before any
                // property event arrives.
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
    protected void setShowValue(boolean showValue) {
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

    /**
     ** Sets the <code>scale</code> member.
     ** The scale member is used to define a value shift if the property
     ** value is displayed by a dynamic text.
     ** 
     ** @param scale a <code>float</code> value
     ** @see #setShowValue
     **/
    protected final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     ** Returns the <code>scale</code> member.
     ** 
     ** @return a <code>float</code> value
     **/
    protected final float getScale() {
        return this.scale;
    }

    /**
     ** Sets the multiplier to the passed value. Be <code>float</code> value is
     ** used to mulitply the property value if it is displayed.
     ** 
     ** @param formatMultiplier a <code>float</code> value
     ** @see #setShowValue
     **/
    protected final void setFormatMultiplier(float formatMultiplier) {
        this.formatMultiplier = formatMultiplier;
    }

    /**
     ** Returns the <code>formatMultiplier</code>.
     ** 
     ** @return a <code>float</code> value
     **/
    protected final float getFormatMultiplier() {
        return this.formatMultiplier;
    }

    /**
     ** Sets the <code>formatFlag</code>.
     ** If this flag is <code>true</code> the displayed value is rounded,
     ** otherwise it is truncated.
     ** 
     ** @param formatFlag a <code>boolean</code> value
     **/
    protected final void setFormatFlag(boolean formatFlag) {
        this.formatFlag = formatFlag;
    }

    /**
     ** Returns <code>formatFlag</code>.
     ** 
     ** @return a <code>boolean</code> value
     ** @see #setFormatFlag
     **/
    protected final boolean isFormatFlag() {
        return this.formatFlag;
    }

    /**
     ** Sets the <code>stringSuffixType</code>.
     ** There are a set of constants that can be used for that flag.
     ** 
     ** @param stringSuffixType an <code>int</code> value
     ** @see #setShowValue
     **/
    protected final void setStringSuffixType(int stringSuffixType) {
        if (this.property != null) {
            throw new RuntimeException("StringStateSuffixType can only be set if the action is not connected to a bean property.");
        }
        this.stringSuffixType = stringSuffixType;
    }

    /**
     ** Gets the <code>stringSuffixType</code> that is used to display the bound
     ** property value if <code>showValue</code> has been set to
     ** <code>true</code>.
     ** 
     ** @return a <code>int</code> value
     **/
    protected final int getStringSuffixType() {
        return this.stringSuffixType;
    }

    /**
     ** Sets the specified <code>stringSuffix</code>. It must be set if
     ** no <code>stringSuffixProperty</code> has been bound and the
     ** <code>stringSuffixType</code> is either {@link #SUFFIX_TEXT} or
     ** {@link #SUFFIX_BOTH}.
     ** 
     ** @param stringSuffix a <code>String</code> value
     ** @see #getStringSuffix
     ** @see #setStringSuffixType
     **/
    protected final void setStringSuffix(String stringSuffix) {
        this.stringSuffix = stringSuffix;
    }

    /**
     ** Returns the specified <code>stringSuffixText</code> that is used if
     ** <code>stringSuffixType</code> is either {@link #SUFFIX_TEXT} or
     ** {@link #SUFFIX_BOTH}.
     ** @return a <code>String</code> value
     ** @see #getStringSuffixType
     **/
    protected final String getStringSuffix() {
        return this.stringSuffix;
    }

    /**
     ** Sets the given <code>stringSuffixProperty</code> that is used if
     ** <code>stringSuffixType</code> is either {@link #SUFFIX_PROPERTY} or
     ** {@link #SUFFIX_BOTH}.
     ** 
     ** @param stringSuffixProperty a <code>BeanProperty</code> value
     ** @see #setStringSuffixType
     **/
    protected final void setStringSuffixProperty(BeanProperty stringSuffixProperty) {
        if (this.property != null) {
            throw new RuntimeException("StringStateSuffixProperty can only be set if the action is not connected to a bean property.");
        }
        this.stringSuffixProperty = stringSuffixProperty;
    }

    /**
     ** Returns the current <code>stringSuffixProperty</code>.
     ** 
     ** @return a <code>BeanProperty</code> value
     ** @see #setStringSuffixProperty
     **/
    protected final BeanProperty getStringSuffixProperty() {
        return this.stringSuffixProperty;
    }

    /**
     ** Gets the text that should display the passed value. It can be
     ** overriden if a specialized textual representation is needed.
     ** <br> 
     ** The default implementation returns the <code>toString()</code> value of
     ** the passed value or an empty <code>String</code> if it is
     ** <code>null</code>.
     ** 
     ** @param value an <code>Object</code> value
     ** @return a <code>String</code> value
     **/
    protected String toText(Object value) {
        return value != null ? value.toString() : "";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null event gives a null command; only the computed type reads the command.
        setPropertyFloat(computeValue(getActionCommand(e)));
    }

    final void updateState() {
        setSelected(isValueMatched());
    }

    /**
     * Constant and property types use exact float equality. Current, computed and unknown types
     * never show as selected.
     */
    private final boolean isValueMatched() {
        switch (this.newValueType) {
            case VALUE_TYPE_CONSTANT: {
                if (this.property != null) {
                    return this.property.getFloatValue() == this.constantValue;
                }
                break;
            }
            case VALUE_TYPE_PROPERTY: {
                // check if all properties are set
                if (this.property != null && this.newValueProperty != null) {
                    return this.property.getFloatValue() == this.newValueProperty.getFloatValue();
                }
                break;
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

        // Gives an empty string, not null, when values are hidden or unbound. The formatter is
        // reconfigured on every call because computeValue shares it.
        if (this.showValue && this.property != null) {
            ensureFormatter();

            // The formatter's offset comes from scale and its scale from formatMultiplier; the
            // names are crossed on purpose to match FloatFormat.
            this.formatter.setOffset(this.scale);
            this.formatter.setScale(this.formatMultiplier);
            this.formatter.setRounding(this.formatFlag);
            this.formatter.setSuffix(buildSuffix());
            text = this.formatter.getName(this.property.getFloatValue());
        }

        return text;
    }

    /**
     * Returns null when there is no suffix. SUFFIX_BOTH joins text then property value, for
     * example "px" and "2" give "px2", and returns null if both are empty.
     */
    private final String buildSuffix() {
        switch (this.stringSuffixType) {
            case SUFFIX_TEXT: {
                return this.stringSuffix;
            }
            case SUFFIX_PROPERTY: {
                return getSuffixValue();
            }
            case SUFFIX_BOTH: {
                // create buffer if necessary
                if (this.textBuffer == null) {
                    // A single buffer is reused across calls; this is not thread-safe and relies
                    // on single-threaded use.
                    this.textBuffer = new StringBuffer();
                } else {
                    this.textBuffer.setLength(0);
                }
                if (this.stringSuffix != null) {
                    this.textBuffer.append(this.stringSuffix);
                }
                String suffix = getSuffixValue();
                if (suffix != null) {
                    this.textBuffer.append(suffix);
                }
                if (this.textBuffer.length() > 0) {
                    return this.textBuffer.toString();
                }
                break;
            }
            default: {
                // do nothing
                break;
            }
        }

        return null;
    }

    private final String getSuffixValue() {
        String suffixValue = null;

        if (this.stringSuffixProperty != null) {
            Object value = this.stringSuffixProperty.getPropertyObjectValue();
            if (value != null) {
                suffixValue = toText(value);
            }
        }

        return suffixValue;
    }

    final void updateStateProperty() {
        if (this.stateProperty != null) {
            // The action stays enabled while applying it would change the value. The computed type
            // is always enabled, because its value depends on the command, which is unknown here
            // (computeValue gets null).
            this.stateProperty.setBooleanValue(this.newValueType == VALUE_TYPE_COMPUTED
                    || computeValue(null) != getPropertyFloat());
        }
    }

    /**
     * An unknown type, or the property type with no newValueProperty, falls back to the current
     * value, making the action a no-op.
     */
    private final float computeValue(String action) {
        switch (this.newValueType) {
            case VALUE_TYPE_CONSTANT: {
                return this.constantValue;
            }
            case VALUE_TYPE_PROPERTY: {
                // check if all properties are set
                if (this.newValueProperty != null) {
                    // use value of this property
                    return adjustNewValue(this.newValueProperty.getFloatValue());
                }
                break;
            }
            case VALUE_TYPE_CURRENT: {
                // the default value for this is always the current value of
                // the property
                return getNewValue();
            }
            case VALUE_TYPE_COMPUTED: {
                // create formatter object
                ensureFormatter();

                // initialize settings formatter
                this.formatter.setOffset(this.scale);
                this.formatter.setScale(this.formatMultiplier);
                this.formatter.setRounding(this.formatFlag);
                this.formatter.setSuffix(buildSuffix());
                // The current value is the default, used when the command gives no parseable
                // value.
                this.formatter.setDefaultValue(getPropertyFloat());
                return this.formatter.getValue(action);
            }
            default: {
                // use the current value in that case
                break;
            }
        }

        return getPropertyFloat();
    }

    private final String getActionCommand(ActionEvent e) {
        return e != null ? e.getActionCommand() : null;
    }

    private final void ensureFormatter() {
        if (this.formatter == null) {
            this.formatter = new FloatFormat();
        }
    }

    /**
     * Errors are printed rather than thrown so a failing refresh cannot break the property's other
     * listeners.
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

    /**
     * The new-value property affects only the enabled state and selection, never the text.
     */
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

    /**
     * A suffix change affects only the text.
     */
    class SuffixPropertyListener
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            try {
                updateText();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
