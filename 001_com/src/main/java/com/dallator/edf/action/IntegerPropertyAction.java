package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IntegerNumberConverter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An XMLAction dealing with Properties of the underlying
 * component or the doument edited.
 * <p>
 * A property action may be assigned a PropertyListener, in order to receive
 * notifications of the change of the property value.
 * A property action may compute or assign a new value for the property.
 * <p>
 * The selected and string states of this action are controlled by
 * various means.
 * <ul>
 * <li>FORMAT: These use a value for comparing to the property and formatting
     as an integer.</li>
 * <li>STRICT: These use a value for comparing to the property.</li>
 * <li>SYNCHRONOUS: These do not use a value.</li>
 * </ul>
 */
public class IntegerPropertyAction extends DefaultXMLAction {


	// CONSTANTS
	
	public static final int NEW_VALUE_CONSTANT = 0;
	
	/**
	 * The new value is read from another bean property, newValuePropertyName.
	 */
	public static final int NEW_VALUE_PROPERTY = 1;
	
	/**
	 * The new value comes from getNewValueFromIterator(), which subclasses override; such actions
	 * are never shown as selected.
	 */
	public static final int NEW_VALUE_ITERATOR = 2;
	
	/**
	 * The new value is parsed from the action command text; strict enabling does not apply to this
	 * type.
	 */
	public static final int NEW_VALUE_ACTION_EVENT = 3;
	
	
	
	public static final int SUFFIX_TYPE_NONE = 0;

	public static final int SUFFIX_TYPE_CONSTANT = 1;

	public static final int SUFFIX_TYPE_PROPERTY = 2;

	/**
	 * The constant comes first, then the property text, e.g. "pt" + "%" gives "pt%".
	 */
	public static final int SUFFIX_TYPE_CONSTANT_AND_PROPERTY = 3;
	


	/**
	 * The name of the property to observe.
	 */
	private String propertyName;

	/**
	 * The bean property this action controls.
	 */
	private BeanProperty property;

	/**
	 * A listener for changes of the controlled property.
	 */
	private PropertyListener propertyListener;

	/**
	 * The default value of this property.
	 */
	private int defaultValue;


	/**
	 * The type of the new value. This may be a static value, the value of a
	 * property, the value of an iterator based on the value of a property, or 
	 * the action command text.
	 */
	private int newValueType = NEW_VALUE_CONSTANT;

	/**
	 * A constant value for this action, if the type of this action is NEW_VALUE_CONSTANT.
	 */
	private int newValueConstant;

	/**
	 * The name of a property, whose value is used for this action, if 
	 * the type of this action is NEW_VALUE_PROPERTY.
	 */
	private String newValuePropertyName;

	/**
	 * The bean property that provides the new value.
	 */
	private BeanProperty newValueProperty;

	/**
	 * A listener for changes of the property providing the new value.
	 */
	private NewValueListener newValueListener;


	/**
	 * A flag that indicates, that this action is enabled only if 
	 * setting it creates a change of the property value.
	 */
	private boolean strictEnabledState;

	/**
	 * A flag that indicates, that this action is enabled with respect to
	 * the property value, i.e. with strict enabling it has a pending change.
	 */
	private boolean enabledByProperty = true;


	/**
	 * A flag to tell, if this Action has a String state derived from the property value.
	 */
	private boolean stringStateEnabled;

	/**
	 * The offset to add to the integer value before converting it to a String.
	 */
	private int stringStateOffset;

	/**
	 * The type of the string state suffix of the String state of this Action.
	 */
	private int stringStateSuffixType = SUFFIX_TYPE_NONE;

	/**
	 * The constant suffix of the String state of this Action.
	 */
	private String stringStateSuffixConstant;

	/**
	 * The name of the property that provides the suffix for the String state of
	 * this Action.
	 */
	private String stringStateSuffixPropertyName;

	/**
	 * The bean property that provides the string state suffix.
	 */
	private BeanProperty stringStateSuffixProperty;

	/**
	 * A listener for changes of the property providing the string state suffix.
	 */
	private SuffixListener suffixListener;


	/**
	 * The string buffer to use rendering the string state.
	 */
	private StringBuffer suffixBuffer;


	/**
	 * Created lazily and shared by formatting and parsing, which both reset offset and suffix
	 * before each use.
	 */
	private IntegerNumberConverter numberConverter;







	/**
	 * Creates an Action with the specified name, initial enabled state
	 * and action command key, accessing the named property of the current
	 * component.
	 * @param name              the name of the Action.
	 * @param enabled           a flag whether the Action is enabled initially.
	 * @param editorKit         an XMLEditorKit for this action.
	 * @param actionCommandKey  the unique command key for this action.
	 * @param order             the action order for the Action.
	 * @param propertyName      the name of the property this action controls
	 * @param defaultValue      the default value of the property that is used, if
	 *                          the property is not present.
	 */
	public IntegerPropertyAction(
		String name,
		boolean enabled,
		XMLEditorKit editorKit,
		String actionCommandKey,
		int order,
		String propertyName,
		int defaultValue) {

		super(name, enabled, editorKit, actionCommandKey, order);

		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
	}




	/**
	 * Creates an Action with the specified name, initial enabled state
	 * and action command key, accessing the named property of the current
	 * component. The new value type is NEW_VALUE_CONSTANT.
	 * @param name              the name of the Action.
	 * @param enabled           a flag whether the Action is enabled initially.
	 * @param editorKit         an XMLEditorKit for this action.
	 * @param actionCommandKey  the unique command key for this action.
	 * @param order             the action order for the Action.
	 * @param propertyName      the name of the property this action controls
	 * @param defaultValue      the default value of the property that is used, if
	 *                          the property is not present.
	 * @param newValueConstant  the constant new value of the property.
	 */
	public IntegerPropertyAction(
		String name,
		boolean enabled,
		XMLEditorKit editorKit,
		String actionCommandKey,
		int order,
		String propertyName,
		int defaultValue,
		int newValueConstant) {

		super(name, enabled, editorKit, actionCommandKey, order);

		this.propertyName = propertyName;
		this.defaultValue = defaultValue;

		setNewValueType(NEW_VALUE_CONSTANT);
		setNewValueConstant(newValueConstant);
	}






	// PROPERTY METHODS

	/**
	 * Returns the actual JComponent this Action is working on.
	 * The default implementation returns the Component of the XMLEditorKit.
	 * Subclasses may implement an other component, e.g. a component panel, 
	 * that is present during the activation phase of this component and contains
	 * this component as only child.
	 */
	protected Object getPropertyObject() {
		return getComponent();
	}



	/**
	 * Returns the name of the property this action sets.
	 */
	public String getPropertyName() {
		return propertyName;
	}
	


	/**
	 * Sets the new value of the property.
	 *
	 * @param newValue value to set the property to.
	 */
	public void setPropertyValue(int newValue) {
		if (property != null) {
			property.setIntegerValue(newValue);
		}
	}

	/**
	 * Returns the current value of the property this action controls.
	 * 
	 */
	public int getPropertyValue() {
		if (property != null) {
			return property.getIntegerValue();
		} else {
			return defaultValue;
		}
	}
	
	
	/**
	 * Returns the default value that is used when this action cannot
	 * retrieve the actual value.
	 */
	public int getDefaultValue() {
		return defaultValue;
	}






	/**
	 * Sets the new value type of the Action. The default type is NEW_VALUE_CONSTANT.
	 * @param value one of NEW_VALUE_CONSTANT, NEW_VALUE_PROPERTY,
	 *              NEW_VALUE_ITERATOR, NEW_VALUE_ACTION_EVENT
	 */
	protected void setNewValueType(int value) {
		// The type decides which listeners init() attaches and release() detaches, so changing it
		// in between would leave them out of step.
		if (isInitialized()) {
			throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
		} else {
			 newValueType = value;
		}
	}

	/**
	 * Returns the type of the new value to set. 
	 * @return one of NEW_VALUE_CONSTANT, NEW_VALUE_PROPERTY,
	 *         NEW_VALUE_ITERATOR, NEW_VALUE_ACTION_EVENT
	 */
	public int getNewValueType() {
		return newValueType;
	}




	/**
	 * Sets the constant new value of the property. This
	 * value only is used, if the <code>newValueType</code> is
	 * NEW_VALUE_CONSTANT.
	 * @param newValueConstant the new value as integer.
	 * @see #setNewValueType
	 */
	protected void setNewValueConstant(int newValueConstant) {
		this.newValueConstant = newValueConstant;
	}

	/**
	 * Returns the constant new value of the property. This
	 * value only is used, if the <code>newValueType</code> is
	 * NEW_VALUE_CONSTANT.
	 * @see #getNewValueType
	 */
	public int getNewValueConstant() {
		return newValueConstant;
	}




	/**
	 * Sets the name of the new value property. This property is only used, if the
	 * new value type is NEW_VALUE_PROPERTY.
	 */
	protected void setNewValuePropertyName(String name) {
		newValuePropertyName = name;
	}

	/**
	 * Returns the name of the new value property. This property is only used, if the
	 * new value type is NEW_VALUE_PROPERTY.
	 */
	protected String getNewValuePropertyName() {
		return newValuePropertyName;
	}

	
	/**
	 * Returns the new Value property object. Default implementation returns the 
	 * component.
	 */
	protected Object getNewValuePropertyObject() {
		return getComponent();
	}

	/**
	 * Called with the value of the new value property before it is used as
	 * new value. Subclasses may use this method to adjust the value.
	 * This default implementation returns the value unchanged.
	 */
	protected int adjustNewValueFromProperty(int badNewValue) {
		return badNewValue;
	}

	/**
	 * Returns the new value this action wants to write into the property.
	 * Default implementation returns the property value.
	 * Subclasses may override this method to supply a new value here. 
	 */
	protected int getNewValueFromIterator() {
		return getPropertyValue();
	}








	/**
	 * Sets the strict enable state of this property action.
	 * Strict enable state actions get enabled, if a new value can be set.
	 * This is true, if the new value differs from the current value.
	 * @param value     the strict state enabling.
	 */
	protected void setStrictEnabledState(boolean value) {
		strictEnabledState = value;
	}

	/**
	 * Returns the strict enable state of this property action.
	 * Strict enable state actions get enabled, if a new value can be set.
	 * This is true, if the new value differs from the current value.
	 */
	public boolean getStrictEnabledState() {
		return strictEnabledState;
	}


	/**
	 * Returns the enabled state of this property action.
	 * In addition to the normal enabled state, a strictly enabled action
	 * is only enabled if it has a pending change of the property value.
	 */
	protected boolean getEnabledState() {
		return enabledByProperty
		    && super.getEnabledState();
	}



	/**
	 * Sets the string state enabling of this property action.
	 * String state actions set their string value when the property changes.
	 * @param value     if true, this action assigns a string value to the component
	 */
	protected void setStringStateEnabled(boolean value) {
		stringStateEnabled = value;
	}

	/**
	 * Returns the string state enabling of this property action.
	 * String state actions set their string value when the property changes.
	 */
	public boolean getStringStateEnabled() {
		return stringStateEnabled;
	}


	/**
	 * Sets the offset to use for the numeric value when converting to a String.
	 * Donot use this arbitrarily, usually well defined offsets exist.
	 */
	public void setStringStateOffset(int offset) {
		stringStateOffset = offset;
	}

	/**
	 * Returns the offset to use for the numeric value when converting to a 
	 * String.
	 * Donot use this arbitrarily, usually well defined offsets exist
	 */
	public int getStringStateOffset() {
		return stringStateOffset;
	}


	/**
	 * Sets the type of the string state suffix of the String state of this Action.
	 * @param stringStateSuffixType one of SUFFIX_TYPE_NONE, SUFFIX_TYPE_CONSTANT, 
	 *                        SUFFIX_TYPE_PROPERTY, SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 * @see #setStringStateSuffixConstant
	 * @see #setStringStateSuffixPropertyName
	 */
	protected void setStringStateSuffixType(int stringStateSuffixType) {
		this.stringStateSuffixType = stringStateSuffixType;
	}

	/**
	 * Returns the type of the string state suffix of the String state of this Action.
	 * @return one of SUFFIX_TYPE_NONE, SUFFIX_TYPE_CONSTANT, 
	 *                        SUFFIX_TYPE_PROPERTY, SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 * @see #getStringStateSuffixStringConstant
	 * @see #getStringStateSuffixPropertyName
	 */
	public int getStringStateSuffixType() {
		return stringStateSuffixType;
	}
	


	/**
	 * Sets the suffix for the String state of this Action. This property is only
	 * used, if the suffix type of this Action is SUFFIX_TYPE_CONSTANT or
	 * SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 * @param stringStateSuffixConstant the suffix for the String state.
	 */
	protected void setStringStateSuffixConstant(String stringStateSuffixConstant) {
		this.stringStateSuffixConstant = stringStateSuffixConstant;
	}

	/**
	 * Returns the suffix for the String state of this Action. This property is only
	 * used, if the suffix type of this Action is SUFFIX_TYPE_CONSTANT or
	 * SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 */
	public String getStringStateSuffixStringConstant() {
		return stringStateSuffixConstant;
	}
	
	
	
	
	/**
	 * Sets the suffix property name for the String state of this Action. This property is only
	 * used, if the suffix type of this Action is SUFFIX_TYPE_PROPERTY or
	 * SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 */
	protected void setStringStateSuffixPropertyName(String stringStateSuffixPropertyName) {
		this.stringStateSuffixPropertyName = stringStateSuffixPropertyName;
	}

	/**
	 * Returns the suffix property name for the String state of this Action. This property only
	 * used, if the suffix type of this Action is SUFFIX_TYPE_PROPERTY or
	 * SUFFIX_TYPE_CONSTANT_AND_PROPERTY.
	 */
	protected String getStringStateSuffixPropertyName() {
		return stringStateSuffixPropertyName;
	}


	/**
	 * Returns the property object for the suffix of the String state. 
	 * Default implementation returns the component.
	 */
	protected Object getStringStateSuffixPropertyObject() {
		return getComponent();
	}

	
	/**
	 * Converts the value of the suffix property to the suffix String.
	 * This default implementation returns <code>toString()</code> of the value.
	 */
	protected String determineSuffix(Object suffixValue) {
		// This is only called with a non-null value; suffixFromProperty() filters out nulls.
		return suffixValue.toString();
	}





	// LIFECYCLE MANAGEMENT

	/**
	 * Invoked, when this Action is added to a new XMLEditorKit. 
	 * Adds property listeners to the properties this action observes.
	 */
	protected void init() {
		super.init();

		// property for state
		property = new BeanProperty(getPropertyObject(), propertyName);
		propertyListener = new PropertyListener();
		property.addPropertyChangeListener(propertyListener);	

		// new value property for state
		if (newValueType == NEW_VALUE_PROPERTY) {
			newValueProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
			newValueListener = new NewValueListener();
			newValueProperty.addPropertyChangeListener(newValueListener);
		}
		
		// string state suffix property
		if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) 
			|| (stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
			
			stringStateSuffixProperty = new BeanProperty(getStringStateSuffixPropertyObject(), stringStateSuffixPropertyName);
			suffixListener = new SuffixListener();
			stringStateSuffixProperty.addPropertyChangeListener(suffixListener);
		}
		
		// Enabling is settled before the selected and string states, since all three read the
		// properties just created.
		if (usesStrictEnabling()) {
			enabledByProperty = hasPendingChange();
		} else {
			enabledByProperty = true;
		}
		setEnabled(getEnabledState());
		refreshSelectedState();
		refreshStringState();
	}


	/**
	 * Invoked, when this Action is removed from an XMLEditorKit. 
	 * Removes property listeners from the properties this action observes.
	 */
	protected void release() {
		// Listeners are removed under the same conditions as in init(), in reverse order, with the
		// main property last.
		if ((stringStateSuffixType == SUFFIX_TYPE_PROPERTY) 
			|| (stringStateSuffixType == SUFFIX_TYPE_CONSTANT_AND_PROPERTY)) {
			
			stringStateSuffixProperty.removePropertyChangeListener(suffixListener);
			suffixListener = null;
			stringStateSuffixProperty = null;
		}

		if (newValueType == NEW_VALUE_PROPERTY) {
			newValueProperty.removePropertyChangeListener(newValueListener);
			newValueListener = null;
			newValueProperty = null;
		}

		property.removePropertyChangeListener(propertyListener);
		propertyListener = null;
		property = null;
		
		// The properties are already null, so a strict action compares against defaultValue here,
		// e.g. constant 2 with default 0 gives a pending change.
		if (usesStrictEnabling()) {
			enabledByProperty = hasPendingChange();
		} else {
			enabledByProperty = true;
		}
		setEnabled(getEnabledState());
		refreshSelectedState();
		refreshStringState();
		
		// The base class is released last so that the states above are computed while this action
		// still belongs to the kit.
		super.release();
	}




	// OPERATIONS

	/**
	 * Perform the Action setting the property to a new value.
	 * The new value is computed by {@link #computeNewValue} using the
	 * new value type of this action.
	 */
	protected void actionPerformedImpl(ActionEvent event) {
		// A null event yields null command text, which the converter turns into its default value:
		// the current property value.
		String commandText = commandText(event);
		int newValue = computeNewValue(commandText);
		setPropertyValue(newValue);
	}
	
	
	
	
	
	



	// STATE MANAGEMENT
	
	
	/**
	 * Refreshes the selected state by looking at the new value and comparing it
	 * with the actual value.
	 */
	void refreshSelectedState() {
		boolean sameValue = computeSelectedState();
		setSelectedState(sameValue);
	}
	
	/**
	 * Returns true, if the property already has the constant or property
	 * based new value.
	 */
	private boolean computeSelectedState() {
		// iterator and action event types are never selected
		switch (newValueType)	{
			case  NEW_VALUE_CONSTANT: {
				if (property != null) {
					return (property.getIntegerValue() == newValueConstant);
				}
				break;
			}
			case NEW_VALUE_PROPERTY: {
				if ((property != null) && (newValueProperty != null)) {
					return (property.getIntegerValue() == adjustNewValueFromProperty(newValueProperty.getIntegerValue()));
				}				
				break;
			}
			case NEW_VALUE_ITERATOR: {
				break;
			}
			case NEW_VALUE_ACTION_EVENT: {
				break;
			}
		}
		return false;	
	}

	
	/**
	 * Determines the string state.
	 */
	void refreshStringState() {
		String sentState = computeStringState();
		setStringState(sentState);
	}
	
	/**
	 * Returns the string that represents the current property value of this
	 * action.
	 */
	private final String computeStringState() {
		if (stringStateEnabled) {
			if (property != null) {
				int intValue = property.getIntegerValue();
				return formatIntValue(intValue);
			}
		}

		return "";
	}
	
	/**
	 * Converts an integer value to a String using the appropriate offset and
	 * suffix.
	 */
	private String formatIntValue(int intValue) {
		ensureConverter();
		// The offset is applied on each call, e.g. value 0 with offset 1 and suffix "." gives
		// "1.".
		numberConverter.setOffset(stringStateOffset);
		numberConverter.setSuffix(buildSuffix());
		return numberConverter.intToString(intValue);			
	}
	
	/**
	 * Builds or retrieves the suffix based on the settings of this property
	 * action.
	 */
	private String buildSuffix() {
		switch (stringStateSuffixType) {
			case SUFFIX_TYPE_NONE:
				break;
					
			case SUFFIX_TYPE_CONSTANT:
				return stringStateSuffixConstant;
				    
			case SUFFIX_TYPE_PROPERTY:
				return suffixFromProperty();
				
			case SUFFIX_TYPE_CONSTANT_AND_PROPERTY: {
				// The buffer is reused and cleared each time to avoid a new allocation on every
				// refresh.
				if (suffixBuffer == null) {
					suffixBuffer = new StringBuffer();
				} else {
					suffixBuffer.setLength(0);
				}		
				if (stringStateSuffixConstant != null) {
					suffixBuffer.append(stringStateSuffixConstant);
				}	
				String suffixPropertyText = suffixFromProperty();
				if (suffixPropertyText != null) {
					suffixBuffer.append(suffixPropertyText);	
				}	
				// If both parts are missing or empty, null is returned instead of an empty suffix.
				if (suffixBuffer.length() > 0){
					return suffixBuffer.toString();	
				}					
			}
		}	
		return null;
	}
	
	/**
	 * Fetches and returns the value of the property in the suffix property
	 * object as a String.
	 */
	private String suffixFromProperty() {
		if (stringStateSuffixProperty != null) {
			Object suffixValue = stringStateSuffixProperty.getPropertyObjectValue(); 
			if (suffixValue != null) {
				return determineSuffix(suffixValue);
			} 
		}
		return null;
	}
	
	
	/**
	 * Returns true, if the action has newValue that differs from the current 
	 * property value. The new value is computed by {@link #computeNewValue}
	 */
	private boolean hasPendingChange() {
		// A null command is passed because enabling does not depend on an event; action event
		// types are excluded by usesStrictEnabling().
		int newValue = computeNewValue(null);
		return (newValue != getPropertyValue());		
	}
	
	/**
	 * Refreshes the enabled state by looking at the new value and comparing it
	 * with the actual value. If the property action does not have strict enabling,
	 * nothing is changed.
	 */
	void refreshEnabledState() {
		if (usesStrictEnabling()) {
			enabledByProperty = hasPendingChange();
			setEnabled(getEnabledState());
		}
	}
	
	
	/**
	 * Returns true, if the enabled state of this action depends on an pending
	 * change in the property value.
	 */
	private final boolean usesStrictEnabling() {
		// An action event value is only known when the event fires, so such actions cannot have a
		// pending change in advance.
		return strictEnabledState
				// there is no pending change for variable actions
				&& (newValueType != NEW_VALUE_ACTION_EVENT);			
	}
	
	
	/**
	 * Computes and returns the new value to set. Does not change the property.
	 * The method may ignore some parameters if the action does not need them.
	 * The method does not check for the validity of the returned value.
	 * @param  actionCommand  the text from the actionEvent that invoked the 
	 *                        action.
	 */
	private int computeNewValue(String actionCommand) {

		// compute new value
		switch (newValueType)	{
			case  NEW_VALUE_CONSTANT: {
				return newValueConstant;
			}

			case NEW_VALUE_PROPERTY: {
				// call template method
				return newValueFromProperty();
			}

			case NEW_VALUE_ITERATOR: {
				// call template method
				return getNewValueFromIterator();
			} 

			case NEW_VALUE_ACTION_EVENT: {
				return parseNewValue(actionCommand);
			}
			
			// An unknown type writes back the current value, so performing the action changes
			// nothing.
			default: {
				return getPropertyValue();
			}
		}

	}

	/**
	 * Returns the new value as int.
	 * Retrieves the value from the newValueProperty and passes it to
	 * {@link #adjustNewValueFromProperty}. If there is no newValueProperty,
	 * the current property value is returned.
	 * @see #setNewValueType
	 * @see #setNewValuePropertyName
	 */
	private int newValueFromProperty() {
		int newValue;
		if (newValueProperty != null) {
			newValue = adjustNewValueFromProperty(newValueProperty.getIntegerValue());
		} else {
			newValue = getPropertyValue();
		}
		return newValue;
		
	}


	/**
	 * Returns the new value as int.
	 * Parses the value from the actionCommand string and returns the value as 
	 * int. Any offset or suffix added to the value is incorporated to create
	 * the real int value. The current property value is passed to the
	 * converter as default value.
	 * @param actionCommand  the String containing the new value.
	 */
	private int parseNewValue(String actionCommand) {
		ensureConverter();
		numberConverter.setOffset(stringStateOffset);
		numberConverter.setSuffix(buildSuffix());
		// An unparseable command falls back to the current value, so the property stays unchanged.
		numberConverter.setDefaultValue(getPropertyValue());
		int newValue = numberConverter.stringToInt(actionCommand);
		return newValue;
	}
	
	private String commandText(ActionEvent event) {
		if (event != null) {
			return event.getActionCommand();	
		} else {
			return null;
		}	
	}

	private final void ensureConverter() {
		if (numberConverter == null) {
			numberConverter = new IntegerNumberConverter();
		}
	}
	
	
	
	
	
	
	
	// INNER CLASSES
	
	
	/**
	 * A listener that listens for change events of the controlled property.
	 * This listener updates selected, string, and enabled states on changes of 
	 * the property
	 */
	class PropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			try {
				// Enabling is refreshed first; each listener catches its own errors so that one
				// failing refresh does not stop event delivery to other listeners.
				refreshEnabledState();
				refreshSelectedState();
				refreshStringState();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}



	/**
	 * A listener that listens for change events of the new value
	 * property. This listener updated the selected and enabled states if the
	 * property changes.
	 */
	class NewValueListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			try {
				refreshEnabledState();
				refreshSelectedState();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}
	
	/**
	 * A listener that listens for changes of the suffix property bean. If there 
	 * is a change a new String state is assigned to this action.
	 */
	class SuffixListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			try {
				refreshStringState();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		
	}

}
