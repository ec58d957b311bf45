package com.dallator.util.action;

import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanProperty;
import com.dallator.util.beans.IntFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base implementation for an action which allows to specify a bean
 * property that should be controlled by the action.
 * This class provides a number of options to configure the exact behavior
 * of the action which are explained in the documentation for the setters.
 */
public class BeanValueAction extends ConfigurableAction {

	/**
	 * Value types chosen with setValueType; they are consecutive, so FIXED 0, PROPERTY 1, COMPUTED
	 * 2 and MAPPED 3.
	 */
	public static final int VALUE_TYPE_FIXED = 0;
	public static final int VALUE_TYPE_PROPERTY = VALUE_TYPE_FIXED + 1;
	public static final int VALUE_TYPE_COMPUTED = VALUE_TYPE_PROPERTY + 1;
	public static final int VALUE_TYPE_MAPPED = VALUE_TYPE_COMPUTED + 1;

	public static final int SUFFIX_NONE = 0;
	public static final int SUFFIX_TEXT = 1;
	public static final int SUFFIX_PROPERTY = 2;
	public static final int SUFFIX_TEXT_AND_PROPERTY = 3;

	private BeanProperty mainProperty;
	private MainPropertyListener mainListener;

	private int fixedValue;
	private int valueType;

	private int comparisonValue;

	private BeanProperty newValueProperty;
	private NewValuePropertyListener newValueListener;

	private BooleanProperty stateProperty;

	private boolean stringStateEnabled;
	private int formatType;
	private int suffixType;
	private String suffixText;
	private BeanProperty suffixProperty;
	private SuffixPropertyListener suffixListener;
	private StringBuffer suffixBuffer;

	private IntFormat formatter;

	/**
	 * Initializer.
	 */
	public BeanValueAction(String name) {
		super(name);

		valueType = VALUE_TYPE_FIXED;
		suffixType = SUFFIX_NONE;
	}

	/**
	 * Specifies the bean property to which the action is related by the given
	 * object and property name. Please see the general setBeanProperty method
	 * for additional information.
	 */
	protected final void setBeanPropertyByName(Object object, String name) {
		setBeanProperty(new BeanProperty(object, name));
	}

	/**
	 * Specifies the bean property to which the action is related.
	 */
	protected final void setBeanProperty(BeanProperty property) {
		// Setting an equal property does nothing, so listeners are not registered twice.
		if (!SystemUtils.areEqual(property, mainProperty)) {
			if (mainProperty != null) {
				// Secondary listeners are removed while mainProperty is still set, because they
				// were registered only while it was.
				if (suffixListener != null) {
					suffixProperty.removePropertyChangeListener(suffixListener);
					suffixListener = null;
				}
				if (newValueListener != null) {
					newValueProperty.removePropertyChangeListener(newValueListener);
					newValueListener = null;
				}
				mainProperty.removePropertyChangeListener(mainListener);
				mainListener = null;
			}
			mainProperty = property;
			if (mainProperty != null) {
				mainListener = new MainPropertyListener();
				mainProperty.addPropertyChangeListener(mainListener);
				// The new value and suffix properties are watched only while a main property is
				// set; that is why their setters refuse changes once connected.
				if (valueType == VALUE_TYPE_PROPERTY && newValueProperty != null) {
					newValueListener = new NewValuePropertyListener();
					newValueProperty.addPropertyChangeListener(newValueListener);
				}
				if ((suffixType == SUFFIX_PROPERTY || suffixType == SUFFIX_TEXT_AND_PROPERTY) && suffixProperty != null) {
					suffixListener = new SuffixPropertyListener();
					suffixProperty.addPropertyChangeListener(suffixListener);
				}
			}
			// State, selection and string state are recomputed for the new property, or reset when
			// it is null.
			updateStateProperty();
			updateSelected2();
			updateStringState();
		}
	}

	/**
	 * Returns the property to which the action is related.
	 */
	protected final BeanProperty getBeanProperty() {
		return mainProperty;
	}

	/**
	 * Returns the name of the property to which the action is related,
	 * null if no property is specified.
	 */
	protected final String getPropertyName() {
		return (mainProperty != null ? 
																mainProperty.getPropertyName() :
																null);
	}

	/**
	 * Specifies the integer value of the property to which the action is
	 * related to the given integer property value.
	 */
	protected final void setIntValue(int value) {
		if (mainProperty != null) {
			mainProperty.setIntegerValue(value);
		}
	}

	/**
	 * Returns the integer value of the property to which the action is
	 * related or the fixed value if no property is specified.
	 */
	protected final int getIntValue() {
		return (mainProperty != null ?
																	mainProperty.getIntegerValue() :
																	fixedValue);
	}

	/**
	 * Specifies the fixed value to be set on action performance.
	 */
	protected final void setFixedValue(int value) {
		fixedValue = value;
	}

	/**
	 * Returns the fixed value set on action performance.
	 */
	protected final int getFixedValue() {
		return fixedValue;
	}

	/**
	 * Specifies how the action value is computed: VALUE_TYPE_FIXED if the
	 * current fixed value is used; VALUE_TYPE_PROPERTY if the value of
	 * the property specified by setNewValueProperty is used; 
	 * VALUE_TYPE_COMPUTED if the computeIntValue method is called; 
	 * VALUE_TYPE_MAPPED if the command text is mapped to a value by the
	 * formatter. The value type can only be set before the action is
	 * connected to a bean property.
	 */
	protected final void setValueType(int type) {
		// Value type, new value property and suffix settings decide which listeners
		// setBeanProperty registers, so they are fixed while connected.
		if (mainProperty != null) {
			throw new RuntimeException("NewValueType can only be set if the action is not connected to a bean property.");
		}
		valueType = type;
	}

	/**
	 * Returns how the action value is computed.
	 */
	protected final int getValueType() {
		return valueType;
	}

	/**
	 * Specifies a comparison value used to determine whether the action is
	 * selected.
	 */
	protected final void setComparisonValue(int value) {
		comparisonValue = value;
	}

	/**
	 * Returns the current comparison value.
	 */
	protected final int getComparisonValue() {
		return comparisonValue;
	}

	/**
	 * If the value type is VALUE_TYPE_PROPERTY, the value of the specified
	 * property is used as fixed new value. If the property changes, the
	 * value associated with the action also changes.
	 */
	protected final void setNewValueProperty(BeanProperty property) {
		if (mainProperty != null) {
			throw new RuntimeException("NewValueProperty can only be set if the action is not connected to a bean property.");
		}
		newValueProperty = property;
	}

	/**
	 * Returns the property which value is used as fixed new value if the value type 
	 * is VALUE_TYPE_PROPERTY.
	 */
	protected final BeanProperty getNewValueProperty() {
		return newValueProperty;
	}

	/**
	 * Maps the current property value to an action value. By default the
	 * property value is returned as action value.
	 */
	protected int mapValue(int value) {
		return value;
	}

	/**
	 * Computes the value for the controlled bean property when the action
	 * value type is VALUE_TYPE_COMPUTED.
	 */
	protected int computeIntValue() {
		return getIntValue();
	}

	/**
	 * Specifies whether a property for the state of the action should be 
	 * managed. If use is true, a boolean property for the state of the
	 * action is managed and added as an enabled condition.
	 */
	protected final void setStateProperty(boolean use) {
		// Acts only on a real change; a repeated call with the same flag does nothing.
		if (use && stateProperty == null || !use && stateProperty != null) {
			if (stateProperty != null) {
				removeEnabledCondition(stateProperty);
				stateProperty = null;
			}
			else {
				stateProperty = new BooleanProperty();
				// The new condition starts false, so the action stays disabled until
				// updateStateProperty sets its value.
				addEnabledCondition(stateProperty);
				updateStateProperty();
			}
		}
	}

	protected final boolean hasStateProperty() {
		return stateProperty != null;
	}

	/**
	 * Specifies whether the string state of the action is computed from the
	 * value of the controlled bean property if true, or whether an empty
	 * string state should be used if set to false.
	 */
	protected final void setStringStateEnabled(boolean value) {
		stringStateEnabled = value;
	}

	/**
	 * Returns whether the action controlled bean properties is examined for 
	 * its string state.
	 */
	protected final boolean isStringStateEnabled() {
		return stringStateEnabled;
	}

	/**
	 * Sets the offset type used by the formatter.
	 */
	protected final void setFormatType(int value) {
		formatType = value;
	}

	/**
	 * Returns the offset type used by the formatter.
	 */
	protected final int getFormatType() {
		return formatType;
	}

	/**
	 * Specifies the type of the suffix for the string state. Can be one of the
	 * SUFFIX_* constants.
	 */
	protected final void setSuffixType(int value) {
		if (mainProperty != null) {
			throw new RuntimeException("StringStateSuffixType can only be set if the action is not connected to a bean property.");
		}
		suffixType = value;
	}

	/**
	 * Returns the type of the suffix for the string state. Can be one of the
	 * SUFFIX_* constants.
	 */
	protected final int getSuffixTypeValue() {
		return suffixType;
	}

	/**
	 * Sets the suffix for the string state.
	 */
	protected final void setSuffixText(String value) {
		suffixText = value;
	}

	/**
	 * Returns the suffix for the string state.
	 */
	protected final String getSuffixText() {
		return suffixText;
	}

	/**
	 * Sets the suffix property of the string state.
	 */
	protected final void setSuffixProperty(BeanProperty value) {
		if (mainProperty != null) {
			throw new RuntimeException("StringStateSuffixProperty can only be set if the action is not connected to a bean property.");
		}
		suffixProperty = value;
	}

	/**
	 * Returns the suffix property of the string state.
	 */
	protected final BeanProperty getSuffixProperty() {
		return suffixProperty;
	}

	/**
	 * Converts the value of the specified suffix property into a suitable
	 * string representation. The default implementation uses the objects
	 * toString method.
	 */
	protected String formatValue(Object value) {
		return (value != null ? value.toString() : "");
	}

	public void actionPerformed(ActionEvent ev) {
		setIntValue(computeValue(
							extractCommand(ev)));
	}

	final void updateSelected2() {
		setSelected(computeSelected2());
	}

	private final boolean computeSelected2() {
		// Only fixed and property-based actions can be selected; computed and mapped types always
		// give false.
		switch (valueType) {
			case VALUE_TYPE_FIXED : {
				if (mainProperty != null) {
					return mainProperty.getIntegerValue() == comparisonValue;
				}
				break;
			}
			case VALUE_TYPE_PROPERTY : {
				if (mainProperty != null && newValueProperty != null) {
					return mainProperty.getIntegerValue() == mapValue(newValueProperty.getIntegerValue());
				}
				break;
			}
		}
		return false;
	}

	final void updateStringState() {
		setStringState(computeStringState());
	}

	private final String computeStringState() {
		// Off or unbound, the string state is an empty string rather than null.
		if (stringStateEnabled && mainProperty != null) {
			ensureFormatter();

			// The formatter is shared with computeValue, so offset and suffix are set again before
			// each use.
			formatter.setOffset(formatType);
			formatter.setSuffix(computeSuffix());
			return formatter.get(mainProperty.getIntegerValue());
		}
		return "";
	}

	private final String computeSuffix() {
		switch (suffixType) {
			case SUFFIX_TEXT : {
				return suffixText;
			}
			case SUFFIX_PROPERTY : {
				return getSuffixPropertyText();
			}
			case SUFFIX_TEXT_AND_PROPERTY : {

				// The buffer is reused between calls; it builds text, then property text, and an
				// empty result gives null instead of "".
				if (suffixBuffer == null) {
					suffixBuffer = new StringBuffer();
				} else {
					suffixBuffer.setLength(0);
				}
				if (suffixText != null) {
					suffixBuffer.append(suffixText);
				}
				String propertyText = getSuffixPropertyText();
				if (propertyText != null) {
					suffixBuffer.append(propertyText);
				}
				if (suffixBuffer.length() > 0) {
					return suffixBuffer.toString();
				}
				break;
			}
		}
		return null;
	}

	private final String getSuffixPropertyText() {
		if (suffixProperty != null) {
			Object value = suffixProperty.getPropertyObjectValue();
			// A null property value gives null, so formatValue is only called with non-null
			// values.
			if (value != null) {
				return formatValue(value);
			}
		}
		return null;
	}

	final void updateStateProperty() {
		if (stateProperty != null) {
			// The state is true when performing would change the value; for example, a fixed value
			// of 3 while the property holds 3 gives false and disables the action. Mapped actions
			// always count as able to act, since their value depends on the command text.
			stateProperty.setBooleanValue(valueType == VALUE_TYPE_MAPPED ||
																						computeValue(null) != getIntValue());
		}
	}

	private final int computeValue(String command) {
		switch (valueType) {
			case VALUE_TYPE_FIXED : {
				return fixedValue;
			}
			case VALUE_TYPE_PROPERTY : {
				if (newValueProperty != null) {
					return mapValue(
						newValueProperty.getIntegerValue());
				}
				break;
			}
			case VALUE_TYPE_COMPUTED : {
				return computeIntValue();
			}
			case VALUE_TYPE_MAPPED : {

				ensureFormatter();

				formatter.setOffset(formatType);
				formatter.setSuffix(computeSuffix());
				// A command the formatter cannot map falls back to the current property value,
				// depending on how IntFormat uses this default.
				formatter.setDefaultValue(getIntValue());

				// A null command is passed as is, for example from updateStateProperty.
				return formatter.indexOf(command);
			}
		}
		// A property value type without a new value property, or an unknown type, gives the
		// current value, so performing leaves the property unchanged.
		return getIntValue();
	}

	private final String extractCommand(ActionEvent ev) {
		return (ev != null ? ev.getActionCommand() : null);
	}

	private final void ensureFormatter() {
		if (formatter == null) {
			formatter = new IntFormat();
		}
	}

	class MainPropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			// Exceptions are printed and swallowed so one failing update does not break delivery
			// of the property change to other listeners.
			try {
				updateStateProperty();
				updateSelected2();
				updateStringState();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	class NewValuePropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			try {
				updateStateProperty();
				updateSelected2();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	class SuffixPropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			try {
				updateStringState();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
