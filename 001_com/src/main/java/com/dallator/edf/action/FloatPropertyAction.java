package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.FloatNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The FloatPropertyAction is an EDA action that sets a certain float property of
 * an arbitrary object when it is fired. The new float property value is
 * determined based upon a 'NewValueType' that is either a constant or obtained
 * from another property of an object.
 */
public class FloatPropertyAction extends DefaultXMLAction {
	/**
	 * The four NEW_VALUE_ types select the branch in computeNewValue; any other value makes an
	 * action keep the current property value.
	 */
	public static final int NEW_VALUE_CONSTANT = 0;

	public static final int NEW_VALUE_PROPERTY = 1;

	public static final int NEW_VALUE_ITERATOR = 2;

	public static final int NEW_VALUE_ACTION_EVENT = 3;

	/**
	 * The suffix types select the branch in computeSuffix; SUFFIX_TYPE_NONE yields no suffix.
	 */
	public static final int SUFFIX_TYPE_NONE = 0;

	public static final int SUFFIX_TYPE_CONSTANT = 1;

	public static final int SUFFIX_TYPE_PROPERTY = 2;

	public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;

	private String propertyName;

	private BeanProperty property;

	private PropertyListener propertyListener;

	private float defaultValue;

	private int newValueType = NEW_VALUE_CONSTANT;

	private float newValueConstant;

	private String newValuePropertyName;

	private BeanProperty newValueProperty;

	private NewValueListener newValueListener;

	private boolean strictEnabledState;

	/**
	 * Result of the strict check; it stays true whenever strict enabling is not in use.
	 */
	private boolean enabledState = true;

	private boolean stringStateEnabled;

	private float stringStateOffset;

	/**
	 * The base starts at 1, whereas the offset starts at 0.
	 */
	private float stringStateBase = 1;

	private boolean stringStateRoundValue;

	private int stringStateSuffixType = SUFFIX_TYPE_NONE;

	private String stringStateSuffixConstant;

	private String stringStateSuffixPropertyName;

	private BeanProperty suffixProperty;

	private SuffixListener suffixListener;

	/**
	 * Reused across calls to build the combined suffix without a new buffer each time.
	 */
	private StringBuffer suffixBuffer;

	private FloatNumberConverter numberConverter;

	/**
	 * Creates a new FloatPropertyAction.
	 * @param name  the name of the action.
	 * @param inMenu  passed on to the superclass.
	 * @param editorKit  the corresponding <code>XMLEditorKit</code>.
	 * @param shortDescription  the short description of the action.
	 * @param defaultIndex  passed on to the superclass.
	 * @param propertyName  the property name of the property that this action
	 *        observes.
	 * @param defaultValue  the default value of the observed property that is used
	 *        while the property is not bound.
	 */
	public FloatPropertyAction(String name, boolean inMenu,
		XMLEditorKit editorKit, String shortDescription, int defaultIndex,
		String propertyName, float defaultValue) {
		super(name, inMenu, editorKit, shortDescription, defaultIndex);

		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the property object. By default, the component of this action
	 * is returned.
	 * @return the observed property object.
	 */
	protected Object getPropertyObject() {
		return getComponent();
	}

	/**
	 * Returns the property name that this action observes.
	 * @return the property name that this action observes.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Sets the float value of the observed property through its
	 * <code>BeanProperty</code>, if the action is initialized.
	 * @param propertyValue  the new float value of the property.
	 */
	public void setPropertyValue(float propertyValue) {
		if (property != null) {
			property.setFloatValue(propertyValue);
		}
	}

	/**
	 * Returns the property float value of the observed property, or the default
	 * value if the property is not bound.
	 * @return the property float value of the observed property.
	 */
	public float getPropertyValue() {
		if (property != null) {
			return property.getFloatValue();
		}

		return defaultValue;
	}

	/**
	 * Returns the default value of the observed property that is used if the
	 * property is null.
	 * @return the default value of the observed property.
	 */
	public float getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the type of operation that determines the new float values that the
	 * observed property shall be set to when this action is fired. The new
	 * float value can either be a constant or determined from another property
	 * of an object. The default new value type is NEW_VALUE_CONSTANT.
	 * <ul>
	 * <li>If newValueType is set to <code>NEW_VALUE_CONSTANT</code>, the new
	 * float value is a constant.</li>
	 * <li>If newValueType is set to <code>NEW_VALUE_PROPERTY</code>, the new
	 * float value is determined from the new value property.</li>
	 * <li>If newValueType is set to <code>NEW_VALUE_ITERATOR</code>, the new
	 * float value is determined by <code>getNewValueFromIterator()</code>.</li>
	 * <li>If newValueType is set to <code>NEW_VALUE_ACTION_EVENT</code>, the
	 * new float value is parsed from the ActionEvent's command string.</li>
	 * </ul>
	 * @param newValueType the new value type.
	 * @throws RuntimeException if the action is already initialized.
	 */
	protected void setNewValueType(int newValueType) {
		// init and release register listeners according to this type, so changing it after init
		// would leave them unbalanced.
		if (isInitialized() == true) {
			throw new RuntimeException(
				"NewValueType can only be changed if the action is not initialized.");
		}

		this.newValueType = newValueType;
	}

	/**
	 * Returns the type of operation that determines the new float values that the
	 * observed property is set to when this action is fired.
	 * @return the new value type.
	 */
	public int getNewValueType() {
		return newValueType;
	}

	/**
	 * Sets the constant float value that this action uses to update the property
	 * value. If newValueType is set to NEW_VALUE_CONSTANT, this value is used
	 * as the actual new property value.
	 * @param newValueConstant the constant float value.
	 */
	protected void setNewValueConstant(float newValueConstant) {
		this.newValueConstant = newValueConstant;
	}

	/**
	 * Returns the constant float value that this action uses to update the
	 * property value.
	 * @return the constant float value.
	 */
	public float getNewValueConstant() {
		return newValueConstant;
	}

	/**
	 * Sets the property name of the property from which the new value of this
	 * action is determined. If newValueType is set to NEW_VALUE_PROPERTY, this
	 * property is used as the new value of this action.
	 * @param newValuePropertyName the new value property name.
	 */
	protected void setNewValuePropertyName(String newValuePropertyName) {
		this.newValuePropertyName = newValuePropertyName;
	}

	/**
	 * Returns the property name of the property from which the new value of this
	 * action is determined.
	 * @return the new value property name.
	 */
	protected String getNewValuePropertyName() {
		return newValuePropertyName;
	}

	/**
	 * Returns the new value property object. By default, the component of this
	 * action is returned.
	 * @return the property object of the new value.
	 */
	protected Object getNewValuePropertyObject() {
		return getComponent();
	}

	/**
	 * Adjusts the given new value derived from the current value of the new value
	 * property and returns the result. Subclasses can override this method to
	 * add additional behavior that adjusts the value.
	 * @param newValue the new value from the new value property.
	 * @return the adjusted new value.
	 */
	protected float adjustNewValueFromProperty(float newValue) {
		return newValue;
	}

	/**
	 * Returns the new value used with <code>NEW_VALUE_ITERATOR</code>. By
	 * default, the current float property value is returned; subclasses can
	 * override this method.
	 * @return the new value for the iterator new value type.
	 */
	protected float getNewValueFromIterator() {
		return getPropertyValue();
	}

	/**
	 * Sets the strict enabled state of the action. If the strict enabled state
	 * is set to true, the action is disabled unless the currently observed
	 * property does not match the new value of this action. This does not apply
	 * to the NEW_VALUE_ACTION_EVENT type. By default, the strict enabled state
	 * is false which means that the action is enabled regardless of the current
	 * property value.
	 * @param strictEnabledState the new strict enabled state.
	 */
	protected void setStrictEnabledState(boolean strictEnabledState) {
		this.strictEnabledState = strictEnabledState;
	}

	/**
	 * Returns the strict enabled state of the action.
	 * @return the strict enabled state of the action.
	 */
	public boolean getStrictEnabledState() {
		return strictEnabledState;
	}

	/**
	 * Returns the enabled state of this action.
	 * @return the enabled state of this action.
	 */
	protected boolean getEnabledState() {
		// Both the strict check and the superclass state must allow the action.
		return enabledState && super.getEnabledState();
	}

	/**
	 * Sets whether or not to determine the state string from the observed
	 * property value or not. By default, no state string is used. If this
	 * option is set to true, the observed property value is transformed into a
	 * string and used as the state string of this action.
	 * @param stringStateEnabled the new string state enabled.
	 */
	protected void setStringStateEnabled(boolean stringStateEnabled) {
		this.stringStateEnabled = stringStateEnabled;
	}

	/**
	 * Returns whether or not the string state of this action is used.
	 * @return the string state enabled of this action.
	 */
	public boolean getStringStateEnabled() {
		return stringStateEnabled;
	}

	/**
	 * Sets the string state offset of the action. The offset is passed to the
	 * number converter that turns the observed property value into the state
	 * string and that parses new values from action command strings.
	 * @param stringStateOffset the new string state offset.
	 */
	public void setStringStateOffset(float stringStateOffset) {
		this.stringStateOffset = stringStateOffset;
	}

	/**
	 * Returns the string state offset of this action. The offset is passed to
	 * the number converter that turns the observed property value into the
	 * state string and that parses new values from action command strings.
	 * @return the string state offset of this action.
	 */
	public float getStringStateOffset() {
		return stringStateOffset;
	}

	/**
	 * Sets the string state base of the action. The base is passed to the
	 * number converter that turns the observed property value into the state
	 * string and that parses new values from action command strings.
	 * @param stringStateBase the new string state base.
	 */
	public void setStringStateBase(float stringStateBase) {
		this.stringStateBase = stringStateBase;
	}

	/**
	 * Returns the string state base of this action. The base is used to
	 * determine the state string of this action from the current property value
	 * and when parsing new values from action command strings.
	 * @return the string state base of this action.
	 */
	public float getStringStateBase() {
		return stringStateBase;
	}

	/**
	 * Sets whether or not to round the state string value of this action to the
	 * next integer value.
	 * @param stringStateRoundValue the new string state round value.
	 */
	public void setStringStateRoundValue(boolean stringStateRoundValue) {
		this.stringStateRoundValue = stringStateRoundValue;
	}

	/**
	 * Returns whether or not the state string value of this action is rounded to
	 * the next integer value.
	 * @return the string state round value of this action.
	 */
	public boolean getStringStateRoundValue() {
		return stringStateRoundValue;
	}

	/**
	 * Sets the type of the string state suffix of this action. The string state
	 * suffix can either be a constant or is determined from the suffix
	 * property of this action.
	 * <ul>
	 * <li>If string state suffix type is set to
	 * <code>SUFFIX_TYPE_CONSTANT</code>, the string suffix is the given
	 * constant.</li>
	 * <li>If string state suffix type is set to
	 * <code>SUFFIX_TYPE_PROPERTY</code>, the string state suffix is
	 * determined from the suffix property.</li>
	 * <li>If string state suffix type is set to
	 * <code>SUFFIX_TYPE_CONSTANT_AND_PROPERTY</code>, the string state
	 * suffix is determined from the given constant and the suffix determined
	 * from the suffix property of this action.</li>
	 * </ul>
	 * @param stringStateSuffixType the new string state suffix type.
	 */
	protected void setStringStateSuffixType(int stringStateSuffixType) {
		this.stringStateSuffixType = stringStateSuffixType;
	}

	/**
	 * Returns the type of the string state suffix of this action. The string
	 * state suffix can either be a constant or is determined from the suffix
	 * property of this action.
	 * @return the string state suffix type.
	 */
	public int getStringStateSuffixType() {
		return stringStateSuffixType;
	}

	/**
	 * Sets the string state suffix constant of this action. The suffix that is
	 * used during display of the state of this action as well as during parsing
	 * numbers that result from the end user's action is derived from this
	 * <code>String</code> and from the property set with
	 * setStringStateSuffixPropertyName().
	 * @param stringStateSuffixConstant the new string state suffix string constant.
	 */
	protected void setStringStateSuffixConstant(
		String stringStateSuffixConstant) {
		this.stringStateSuffixConstant = stringStateSuffixConstant;
	}

	/**
	 * Returns the string state suffix constant of this action. The suffix that is
	 * used during display of the state of this action as well as during parsing
	 * numbers that result from the end user's action is derived from this
	 * <code>String</code> and from the property set with
	 * setStringStateSuffixPropertyName().
	 * @return the stringStateSuffixConstant the string state suffix string constant.
	 */
	public String getStringStateSuffixStringConstant() {
		return stringStateSuffixConstant;
	}

	/**
	 * Sets the string state suffix property name of this action. The suffix that
	 * is used during display of the state of this action as well as during
	 * parsing numbers that result from the end user's action is derived from
	 * this property name and from the string constant set with
	 * setStringStateSuffixConstant().
	 * @param stringStateSuffixPropertyName the new string state suffix property name.
	 */
	protected void setStringStateSuffixPropertyName(
		String stringStateSuffixPropertyName) {
		this.stringStateSuffixPropertyName = stringStateSuffixPropertyName;
	}

	/**
	 * Returns the string state suffix property name of this action. The suffix
	 * that is used during display of the state of this action as well as during
	 * parsing numbers that result from the end user's action is derived from
	 * this property name and from the string constant set with
	 * setStringStateSuffixConstant().
	 * @return the string state suffix property name.
	 */
	protected String getStringStateSuffixPropertyName() {
		return stringStateSuffixPropertyName;
	}

	/**
	 * Returns the suffix property object. By default, the component of this
	 * action is returned.
	 * @return the property object of the suffix.
	 */
	protected Object getStringStateSuffixPropertyObject() {
		return getComponent();
	}

	/**
	 * Determines the suffix string that is appended to the actual numbers string
	 * representation in the state string and is used by the
	 * FloatPropertyAction during parsing numbers that result from a end user's
	 * action. By default, the Object's toString method is called and returned
	 * value is returned.
	 * @param suffixObject the object whose toString call returns the suffix.
	 * @return the suffix to be used in the state string of this action.
	 */
	protected String determineSuffix(Object suffixObject) {
		// Throws NullPointerException on null; suffixFromProperty only passes non-null objects.
		return suffixObject.toString();
	}

	/**
	 * Initializes the FloatPropertyAction.
	 */
	protected void init() {
		super.init();

		// The properties are bound here rather than in the constructor because the property
		// objects, by default the component, are only available once the action is initialized.
		property = new BeanProperty(getPropertyObject(), propertyName);

		propertyListener = new PropertyListener();

		property.addPropertyChangeListener(propertyListener);

		// Listeners are attached only for the types that use them; release removes them under the
		// same conditions.
		if (newValueType == NEW_VALUE_PROPERTY) {
			newValueProperty = new BeanProperty(getNewValuePropertyObject(),
				newValuePropertyName);

			newValueListener = new NewValueListener();

			newValueProperty.addPropertyChangeListener(newValueListener);
		}

		if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) ||
			(stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
			suffixProperty = new BeanProperty(getStringStateSuffixPropertyObject(),
				stringStateSuffixPropertyName);

			suffixListener = new SuffixListener();

			suffixProperty.addPropertyChangeListener(suffixListener);
		}

		if (usesStrictEnabling() == true) {
			enabledState = computeEnabledState();
		}
		else {
			enabledState = true;
		}

		// State values are refreshed only after all listeners are attached so they reflect the
		// bound properties.
		setEnabled(getEnabledState());

		updateSelectedState();
		updateStringState();
	}

	/**
	 * Releases the FloatPropertyAction.
	 */
	protected void release() {
		// Uses the same conditions as init; the suffix and new value types must not change between
		// init and release.
		if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) ||
			(stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
			suffixProperty.removePropertyChangeListener(suffixListener);

			suffixListener = null;
			suffixProperty = null;
		}

		if (newValueType == NEW_VALUE_PROPERTY) {
			newValueProperty.removePropertyChangeListener(newValueListener);

			newValueListener = null;
			newValueProperty = null;
		}

		// With the property unbound, the values recomputed below fall back to defaultValue and
		// empty state strings.
		property.removePropertyChangeListener(propertyListener);

		propertyListener = null;
		property = null;

		if (usesStrictEnabling() == true) {
			enabledState = computeEnabledState();
		}
		else {
			enabledState = true;
		}

		setEnabled(getEnabledState());

		updateSelectedState();
		updateStringState();

		// Called last, after this class has detached its own listeners.
		super.release();
	}

	/**
	 * Sets a new property value in the observed property object based upon the
	 * new value type and the previous values.
	 * @param event   the ActionEvent that has caused this action to be fired.
	 */
	protected void actionPerformedImpl(ActionEvent event) {
		// A null event gives a null command; only NEW_VALUE_ACTION_EVENT reads it.
		setPropertyValue(computeNewValue(getActionCommand(event)));
	}

	/**
	 * Updates the selected state of this action.
	 */
	void updateSelectedState() {
		setSelectedState(computeSelectedState());
	}

	/**
	 * Only the constant and property types can be selected; iterator and action event types always
	 * report false.
	 */
	private boolean computeSelectedState() {
		switch (newValueType) {
			case NEW_VALUE_CONSTANT:
				if (property != null) {
					// Exact float equality: for example 1.5 matches 1.5 but not 1.5000001.
					return property.getFloatValue() == newValueConstant;
				}
				break;
			case NEW_VALUE_PROPERTY:
				if ((property != null) && (newValueProperty != null)) {
					return property.getFloatValue() ==
						adjustNewValueFromProperty(newValueProperty.getFloatValue());
				}
				break;
		}

		return false;
	}

	/**
	 * Updates the state string of this action.
	 */
	void updateStringState() {
		setStringState(computeStringState());
	}

	private final String computeStringState() {
		if ((stringStateEnabled == true) && (property != null)) {
			return formatValue(property.getFloatValue());
		}

		// An empty string is used when string state is off or the property is unbound.
		return "";
	}

	private String formatValue(float value) {
		ensureNumberConverter();

		// The shared converter is fully configured on every call because parseNewValue
		// reconfigures it with the same instance.
		numberConverter.setOffset(stringStateOffset);
		numberConverter.setBase(stringStateBase);
		numberConverter.setRoundValue(stringStateRoundValue);
		numberConverter.setSuffix(computeSuffix());

		return numberConverter.floatToString(value);
	}

	private String computeSuffix() {
		switch (stringStateSuffixType) {
			case SUFFIX_TYPE_CONSTANT:
				return stringStateSuffixConstant;
			case SUFFIX_TYPE_PROPERTY:
				return suffixFromProperty();
			case SUFFIX_TYPE_CONSTANT_AND_PROPERTY:
				// Intentionally falls through to SUFFIX_TYPE_NONE when constant and property are
				// both null or empty, so null is returned. For example, "pt" with no property
				// value gives "pt".
				if (suffixBuffer == null) {
					suffixBuffer = new StringBuffer();
				}
				else {
					suffixBuffer.setLength(0);
				}

				if (stringStateSuffixConstant != null) {
					suffixBuffer.append(stringStateSuffixConstant);
				}

				String suffix = suffixFromProperty();

				if (suffix != null) {
					suffixBuffer.append(suffix);
				}

				if (suffixBuffer.length() > 0) {
					return suffixBuffer.toString();
				}
			case SUFFIX_TYPE_NONE:
		}

		return null;
	}

	private String suffixFromProperty() {
		if (suffixProperty != null) {
			Object suffixObject = suffixProperty.getPropertyObjectValue();

			if (suffixObject != null) {
				return determineSuffix(suffixObject);
			}
		}

		return null;
	}

	private String getActionCommand(ActionEvent event) {
		if (event != null) {
			return event.getActionCommand();
		}

		return null;
	}

	private boolean computeEnabledState() {
		// Enabled only when firing would change the value; for example, a constant of 12 while the
		// property is already 12 disables the action.
		return computeNewValue(null) != getPropertyValue();
	}

	/**
	 * Updates the enabled state of this action.
	 */
	void updateEnabledState() {
		if (usesStrictEnabling() == true) {
			enabledState = computeEnabledState();
			setEnabled(getEnabledState());
		}
	}

	private final boolean usesStrictEnabling() {
		// An event-driven value is unknown until firing, so strict enabling cannot apply to it.
		return strictEnabledState && (newValueType != NEW_VALUE_ACTION_EVENT);
	}

	private float computeNewValue(String eventCommand) {
		switch (newValueType) {
			case NEW_VALUE_CONSTANT:
				return newValueConstant;
			case NEW_VALUE_PROPERTY:
				return getNewValueFromProperty();
			case NEW_VALUE_ITERATOR:
				return getNewValueFromIterator();
			case NEW_VALUE_ACTION_EVENT:
				return parseNewValue(eventCommand);
		}

		// An unknown type returns the current value, so firing leaves the property unchanged.
		return getPropertyValue();
	}

	private float getNewValueFromProperty() {
		if (newValueProperty != null) {
			return adjustNewValueFromProperty(
				newValueProperty.getFloatValue());
		}

		return getPropertyValue();
	}

	private float parseNewValue(String eventCommand) {
		ensureNumberConverter();

		numberConverter.setOffset(stringStateOffset);
		numberConverter.setBase(stringStateBase);
		numberConverter.setRoundValue(stringStateRoundValue);
		numberConverter.setSuffix(computeSuffix());
		// The current value serves as the default when the command cannot be parsed.
		numberConverter.setDefaultValue(getPropertyValue());

		return numberConverter.stringToFloat(eventCommand);
	}

	private final void ensureNumberConverter() {
		if (numberConverter == null) {
			numberConverter = new FloatNumberConverter();
		}
	}

	class PropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			// Listener errors are printed rather than thrown so a failing update cannot break the
			// firing property source.
			try {
				updateEnabledState();
				updateSelectedState();
				updateStringState();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The new value changed, so the strict enabled and selected states may change; the state
	 * string shows the observed property only, so it is not updated.
	 */
	class NewValueListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				updateEnabledState();
				updateSelectedState();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the state string uses the suffix.
	 */
	class SuffixListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				updateStringState();
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
