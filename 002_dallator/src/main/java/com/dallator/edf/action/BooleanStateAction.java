package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.BeanProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This subclass of EditorAction is a base class for all actions that modify a certain value
 * of the target object, and provide information to the user whether the target object uses
 * the toggled value.
 * <p>
 * The supported value types are:
 * <ul><li>Fixed: Either always true or always false.</li>
 * <li>Secondary (e.g. background color for Fill state): The new value is taken from a second
 * property of the target object.</li>
 * <li>Fallback: The new value is the opposite of the current value (toggle).</li>
 * <li>Text: The new value is false only if the action command text is "false".</li></ul>
 * <p>
 * The target object for the get- and set methods is acquired in the beginUpdate method
 * and released in the endUpdate() method.
 *
 */

public class BooleanStateAction extends EditorAction
	{
	/********************************************************************************/

	public static final int VALUE_TYPE_FIXED = 0;
	public static final int VALUE_TYPE_SECONDARY = 1;
	public static final int VALUE_TYPE_FALLBACK = 2;
	public static final int VALUE_TYPE_TEXT = 3;

	/********************************************************************************/

	private String valuePropertyName;
	private BeanProperty valueProperty;
	private FullRefreshListener fullRefreshListener;
	private boolean defaultValue;

	/**
	 * Unlike IntegerStateAction, the default type here is FALLBACK, which toggles the current
	 * value.
	 */
	private int newValueType = VALUE_TYPE_FALLBACK;
	private boolean compareValue;

	private String secondaryPropertyName;
	private BeanProperty secondaryProperty;
	private SecondaryChangeListener secondaryListener;

	private boolean usesEnabledCondition;
	private boolean enabledByValue = true;
	private boolean textEnabled;

	/********************************************************************************/

	/**
	 * Constructs an instances of this class.
	 *
	 * @param id The unique ID for the action.
	 * @param unique The unique flag.
	 * @param owner The owner for the action.
	 * @param name The name of the action.
	 * @param mnemonic The mnemonic key.
	 * @param valuePropertyName The name of the property used to retrieve the boolean value.
	 * @param defaultValue The value returned by the isCurrentValue() method, if the
	 * property is not available.
	 */

	public BooleanStateAction(String id, boolean unique, XMLEditorKit owner, String name, int mnemonic, String valuePropertyName, boolean defaultValue)
		{
		super(id, unique, owner, name, mnemonic);
		this.valuePropertyName = valuePropertyName;
		this.defaultValue = defaultValue;
		}

	/**
	 * Returns the object that is used as target object in beginUpdate().
	 */

	protected Object getValueTarget()
		{
		Object bean = getTarget();
		return bean;
		}

	/**
	 * Returns the name of the value property.
	 */

	public String getValuePropertyName()
		{
		return valuePropertyName;
		}

	/**
	 * Sets the current boolean value.
	 */

	public void setCurrentValue(boolean value)
		{
		if( valueProperty != null)
			valueProperty.setBooleanValue( value);
		}

	/**
	 * Returns the current boolean value.
	 */

	public boolean isCurrentValue()
		{
		if( valueProperty != null)
			return valueProperty.getBooleanValue();
		return defaultValue;
		}

	/**
	 * Returns the default value (ie. the value returned by isCurrentValue() if the
	 * property is not available).
	 */

	public boolean isDefaultValue()
		{
		return defaultValue;
		}

	/**
	 * Defines the type of the new boolean value.
	 * Can only be set if action is not yet initialized.
	 */

	protected void setNewValueType(int type)
		{
		// beginUpdate() and endUpdate() must agree on whether the secondary listener exists, so
		// the type is fixed once initialized.
		if( isInitialized())
			throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");

		newValueType = type;
		}

	/**
	 * Returns the type of the new boolean value.
	 */

	public int getNewValueType()
		{
		return newValueType;
		}

	/**
	 * Controls the compare value (for VALUE_TYPE_FIXED).
	 */

	protected void setCompareValue(boolean value)
		{
		compareValue = value;
		}

	/**
	 * Returns the compare value.
	 */

	public boolean isCompareValue()
		{
		return compareValue;
		}

	/**
	 * Controls the name of the property in the target object that is compared with the
	 * current value.
	 * Must only be called for VALUE_TYPE_SECONDARY
	 */

	protected void setSecondaryPropertyName(String propertyName)
		{
		secondaryPropertyName = propertyName;
		}

	/**
	 * Returns the name of the property in the target object that is compared with the
	 * current value.
	 */

	protected String getSecondaryPropertyName()
		{
		return secondaryPropertyName;
		}

	/**
	 * Returns the object on which the comparison target property is checked.
	 */

	protected Object getSecondaryTarget()
		{
		Object bean = getTarget();
		return bean;
		}

	/**
	 * Called by the computeSecondaryValue() method to allow derived classes to correctly
	 * evaluate state. The default implementation returns the raw value.
	 */

	protected boolean adjustValue(boolean value)
		{
		return value;
		}

	/**
	 * Used for VALUE_TYPE_FALLBACK as opposed to the isCompareValue() method.
	 * Only subject to derived class implementation, the default implementation returns
	 * the negation of isCurrentValue().
	 */

	protected boolean isNotCurrentValue()
		{
		// Called at action time, so with no update running it negates defaultValue.
		return !isCurrentValue();
		}

	/**
	 * Controls the usage of the enabled condition.
	 * If this flag is set, then the enabled state depends on the old and new value, i.e. only
	 * if a different value is set, the action is enabled.
	 */

	protected void setUsesEnabledCondition(boolean usesCondition)
		{
		usesEnabledCondition = usesCondition;
		}

	/**
	 * Returns the usage of the enabled condition. @See setUsesEnabledCondition()
	 */

	public boolean isUsesEnabledCondition()
		{
		return usesEnabledCondition;
		}

	/**
	 * Computes the enabled state of the action.
	 */

	@Override
	protected boolean shouldBeEnabled()
		{
		boolean enabled = false;
		// Both the value condition and the base class rules must allow the action.
		if( enabledByValue)
			enabled = super.shouldBeEnabled();
		return enabled;
		}

	/**
	 * Controls the usage of a string state, normally containing the current value.
	 */

	protected void setTextEnabled(boolean useState)
		{
		textEnabled = useState;
		}

	/**
	 * Returns the usage of a string state. @See setTextEnabled()
	 */

	public boolean isTextEnabled()
		{
		return textEnabled;
		}

	/********************************************************************************/

	/**
	 * Acquires the property objects from the target and installs property
	 * change listeners for them.
	 */

	@Override
	protected void beginUpdate()
		{
		super.beginUpdate();
		valueProperty = new BeanProperty( getValueTarget(), valuePropertyName);
		// create a single refresh handler...
		fullRefreshListener = new FullRefreshListener();
		valueProperty.addPropertyChangeListener( fullRefreshListener);
		if( newValueType == VALUE_TYPE_SECONDARY)
			{
			secondaryProperty = new BeanProperty( getSecondaryTarget(), secondaryPropertyName);
			secondaryListener = new SecondaryChangeListener();
			secondaryProperty.addPropertyChangeListener( secondaryListener);
			}
		// if usesEnabledCondition is set, we set the flag here according to changed value,
		// otherwise we set the flag to true...
		if( isEnableConditionActive())
			enabledByValue = isValueChanged();
		else
			enabledByValue = true;
		// Runs after the properties exist, since isValueChanged() and the refreshes read them.
		setEnabled( shouldBeEnabled());
		refreshSelectedState();
		refreshText();
		}

	/**
	 * Disconnects the property change listeners and clears the fields
	 * for the property objects.
	 */

	@Override
	protected void endUpdate()
		{
		// Uses the same test as beginUpdate(), so the secondary property is non-null here.
		if( newValueType == VALUE_TYPE_SECONDARY)
			{
			secondaryProperty.removePropertyChangeListener( secondaryListener);
			secondaryListener = null;
			secondaryProperty = null;
			}
		valueProperty.removePropertyChangeListener( fullRefreshListener);
		fullRefreshListener = null;
		valueProperty = null;
		// if usesEnabledCondition is set, we set the flag here according to changed value,
		// otherwise we set the flag to true...
		if( isEnableConditionActive())
			enabledByValue = isValueChanged();
		else
			enabledByValue = true;
		// Properties are cleared by now, so isValueChanged() compares against defaultValue; for
		// FALLBACK this is always true.
		setEnabled( shouldBeEnabled());
		refreshSelectedState();
		refreshText();
		// The base class is left last, mirroring beginUpdate() where it is entered first.
		super.endUpdate();
		}

	/**
	 * Implementation of EditorAction.performAction().
	 */

	@Override
	protected void performAction(ActionEvent event)
		{
		setCurrentValue( computeValue( extractCommand( event)));
		}

	/******************************************************************************/

	/**
	 * Fires an event to reset the selection state of the action.
	 */

	void refreshSelectedState()
		{
		setSelected( computeSelected2());
		}

	/**
	 * Computes the selected state (regardless of enabled state or target availability).
	 */

	private boolean computeSelected2()
		{
		switch( newValueType)
			{
			case VALUE_TYPE_FIXED:
				if( valueProperty != null)
					return valueProperty.getBooleanValue() == compareValue;
				break;
			case VALUE_TYPE_SECONDARY:
				if( valueProperty != null && secondaryProperty != null)
					return valueProperty.getBooleanValue() == secondaryProperty.getBooleanValue();
				break;
			case VALUE_TYPE_FALLBACK:
				// Unlike the int version, FALLBACK shows selected whenever the current value is
				// true, and without an update that means defaultValue.
				return isCurrentValue();
			default:
				break;
			}
		return false;
		}

	/****************************************************/

	/**
	 * Update the string state of this action to show the current modified value.
	 */

	void refreshText()
		{
		setStringState( computeText());
		}

	/**
	 * Computes the string state.
	 */

	private final String computeText()
		{
		if( textEnabled && valueProperty != null)
			return formatValue( valueProperty.getBooleanValue());
		else
			return "";
		}

	/**
	 * Converts the value to its string form.
	 */

	private String formatValue( boolean value)
		{
		return Boolean.toString( value);
	}

	/**
	 * Returns whether the new value differs from the current value.
	 */

	private boolean isValueChanged()
		{
		// A null command here yields true for VALUE_TYPE_TEXT, but that type is excluded from the
		// enabled condition.
		boolean newValue = computeValue( null);
		boolean oldValue = isCurrentValue();
		return( newValue != oldValue);
		}

	/**
	 * Fires an event to reset the enabled state of the action.
	 */

	void refreshEnabled()
		{
		if( isEnableConditionActive())
			{
			enabledByValue = isValueChanged();
			setEnabled( shouldBeEnabled());
			}
		}

	/**
	 * This method is used to decide based on the flags and newValueType whether the
	 * enabled condition should be considered.
	 */

	private final boolean isEnableConditionActive()
		{
		return usesEnabledCondition && newValueType != VALUE_TYPE_TEXT;
		}

	/**
	 * Computes the value.
	 */

	private boolean computeValue( String command)
		{
		switch( newValueType)
			{
			case VALUE_TYPE_FIXED:
				return compareValue;
			case VALUE_TYPE_SECONDARY:
				return computeSecondaryValue();
			case VALUE_TYPE_FALLBACK:
				return isNotCurrentValue();
			case VALUE_TYPE_TEXT:
				return computeValueFromText( command);
			default:
				// An unknown type writes back the current value, so nothing changes.
				return isCurrentValue();
			}
		}

	/**
	 * Computes the current value if newValueType ==VALUE_TYPE_SECONDARY.
	 */

	private boolean computeSecondaryValue()
		{
		if( secondaryProperty != null)
			return adjustValue( secondaryProperty.getBooleanValue());
		else
			return isCurrentValue();
		}

	/**
	 * Returns false if the text entered by the user equals "false", otherwise true.
	 */

	private boolean computeValueFromText( String text)
		{
		// Only "false" yields false; null, an empty string and any other text yield true. The
		// third argument is passed to StringUtils.stringsEqual unchanged.
		return !StringUtils.stringsEqual( text, "false", true);
		}

	/**
	 * Returns the String component of the action event.
	 */

	private String extractCommand(ActionEvent event)
		{
		if( event != null)
			return event.getActionCommand();
		else
			return null;
		}

	/********************************************************************************/

	class FullRefreshListener implements PropertyChangeListener
		{
		@Override
		public void propertyChange(PropertyChangeEvent e)
			{
			// Errors are printed, not thrown, so other listeners of the bean still run.
			try {
				refreshEnabled();
				refreshSelectedState();
				refreshText();
				}
			catch( Throwable t)
				{t.printStackTrace();}
			}
		}

	/**
	 * The text shows only the value property, so a secondary change does not refresh it.
	 */
	class SecondaryChangeListener implements PropertyChangeListener
		{
		@Override
		public void propertyChange(PropertyChangeEvent e)
			{
			try {
				refreshEnabled();
				refreshSelectedState();
				}
			catch( Throwable t)
				{t.printStackTrace();}
			}
		}

	/********************************************************************************/
	}
