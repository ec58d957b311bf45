package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IntFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This subclass of EditorAction is a base class for all actions that modify a certain value
 * of the target object, and provide information to the user whether the target object uses
 * the toggled value.
 * <br>
 * The supported value types are:
 * <br>
 * - Fixed: The new state must always be the same.
 * <br>
 * - Secondary (e.g. background color for Fill state): The new value is taken from a second
 * property of the target object.
 * <br>
 * - Fallback: The new value is provided by getFallbackValue().
 * <br>
 * - Text: The new value is parsed from the text of the action command.
 * <br>
 * The target object for the get- and set methods is acquired in the beginUpdate method
 * and released in the endUpdate() method.
 *
 */

public class IntegerStateAction extends EditorAction
	{
	/********************************************************************************/

	/**
	 * The target object has a fixed property value.
	 */

	public static final int VALUE_TYPE_FIXED = 0;

	/**
	 * The target object has a second property (e.g. background color), and if this second
	 * value is equal to the int property that we want to change (e.g. fill color), the
	 * action is selected.
	 */

	public static final int VALUE_TYPE_SECONDARY = 1;

	/**
	 * The new value is provided by getFallbackValue(), which derived classes can override.
	 */

	public static final int VALUE_TYPE_FALLBACK = 2;

	/**
	 * The new value is parsed from the text of the action command.
	 */

	public static final int VALUE_TYPE_TEXT = 3;

	/********************************************************************************/

	/** No format information. */

	public static final int TEXT_MODE_NONE = 0;

	/** The text prefix is used as format information. */

	public static final int TEXT_MODE_PREFIX = 1;

	/** The text property supplies the format information. */

	public static final int TEXT_MODE_PROPERTY = 2;

	/** The text prefix and the value of the text property are combined. */

	public static final int TEXT_MODE_COMBINED = 3;

	/********************************************************************************/

	private String valuePropertyName;
	/**
	 * Created in beginUpdate() and cleared in endUpdate(); null outside an update, so every reader
	 * checks it before use.
	 */
	private BeanProperty valueProperty;
	private FullRefreshListener valueListener;
	private int defaultValue;

	/**
	 * Stays FIXED unless a subclass changes it before the action is initialized; setNewValueType()
	 * throws afterwards, because beginUpdate() and endUpdate() must agree on which listeners
	 * exist.
	 */
	private int newValueType = VALUE_TYPE_FIXED;
	private int compareValue;

	private String secondaryPropertyName;
	private BeanProperty secondaryProperty;
	private SecondaryChangeListener secondaryListener;

	private boolean usesEnabledCondition;
	private boolean enabledByValue = true;
	private boolean textEnabled;
	/**
	 * Passed to the formatter as its offset for both formatting and parsing, so the text shown and
	 * the text parsed use the same scale.
	 */
	private int formatIndex;
	private int textMode = TEXT_MODE_NONE;
	private String textPrefix;
	private String textPropertyName;
	private BeanProperty textProperty;
	private TextChangeListener textListener;
	/**
	 * Reused between calls to TEXT_MODE_COMBINED to avoid a new buffer each time; it is emptied
	 * before each use.
	 */
	private StringBuffer textBuffer;
	/**
	 * Created on first use by ensureFormatter() and then kept; its offset and suffix are set again
	 * before every format or parse, since they may have changed.
	 */
	private IntFormat formatter;

	/********************************************************************************/

	/**
	 * Constructs an instances of this class.
	 *
	 * @param id The unique ID for the action.
	 * @param unique The unique flag.
	 * @param owner The owner for the action.
	 * @param name The name of the action.
	 * @param mnemonic The mnemonic key.
	 * @param valuePropertyName The name of the property used to retrieve the int value.
	 * @param defaultValue The value returned by the getCurrentValue() method, if the
	 * property is not available.
	 */

	public IntegerStateAction(String id, boolean unique, XMLEditorKit owner, String name, int mnemonic, String valuePropertyName, int defaultValue)
		{
		super(id, unique, owner, name, mnemonic);
		this.valuePropertyName = valuePropertyName;
		this.defaultValue = defaultValue;
		}

	/**
	 * Constructs an instances of this class with VALUE_TYPE_FIXED.
	 *
	 * @param id The unique ID for the action.
	 * @param unique The unique flag.
	 * @param owner The owner for the action.
	 * @param name The name of the action.
	 * @param mnemonic The mnemonic key.
	 * @param valuePropertyName The name of the property used to retrieve the int value.
	 * @param defaultValue The value returned by the getCurrentValue() method, if the
	 * property is not available.
	 * @param compareValue The value that this action represents. It is valid for VALUE_TYPE_FIXED.
	 */

	public IntegerStateAction(String id, boolean unique, XMLEditorKit owner, String name, int mnemonic, String valuePropertyName, int defaultValue, int compareValue)
		{
		super(id, unique, owner, name, mnemonic);
		this.valuePropertyName = valuePropertyName;
		this.defaultValue = defaultValue;
		// The eight-argument constructor sets the type before any initialization, so the
		// isInitialized() check in setNewValueType() cannot fail here.
		setNewValueType( VALUE_TYPE_FIXED);
		setCompareValue( compareValue);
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
	 * Sets the current int value.
	 */

	public void setCurrentValue(int value)
		{
		// Outside an update there is no property, so the value is dropped without notice.
		if( valueProperty != null)
			valueProperty.setIntegerValue( value);
		}

	/**
	 * Returns the current int value.
	 */

	public int getCurrentValue()
		{
		if( valueProperty != null)
			return valueProperty.getIntegerValue();
		return defaultValue;
		}

	/**
	 * Returns the default value (ie. the value returned by getCurrentValue() if the
	 * property is not available).
	 */

	public int getDefaultValue()
		{
		return defaultValue;
		}

	/**
	 * Defines the type of the new int value.
	 * Can only be set if action is not yet initialized.
	 */

	protected void setNewValueType(int type)
		{
		// Changing the type between beginUpdate() and endUpdate() would make endUpdate() remove
		// listeners that were never added, or leave some installed.
		if( isInitialized())
			throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");

		newValueType = type;
		}

	/**
	 * Returns the type of the new int value.
	 */

	public int getNewValueType()
		{
		return newValueType;
		}

	/**
	 * Controls the compare value (for VALUE_TYPE_FIXED).
	 */

	protected void setCompareValue(int value)
		{
		compareValue = value;
		}

	/**
	 * Returns the value that this action represents. The value only is valid for
	 * VALUE_TYPE_FIXED.
	 */

	public int getCompareValue()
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

	protected int adjustSecondaryValue(int value)
		{
		return value;
		}

	/**
	 * Used for VALUE_TYPE_FALLBACK as opposed to the getCompareValue() method.
	 * Only subject to derived class implementation, the default implementation returns
	 * getCurrentValue().
	 */

	protected int getFallbackValue()
		{
		return getCurrentValue();
		}

	/**
	 * Controls the usage of the enabled condition.
	 * If this flag is set, then the enabled state depends on the old and new value, i.e. only
	 * if a different value is set (e.g. line color is different from current color), the action
	 * is enabled.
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
		// Both the value condition and the base class rules must allow the action; enabledByValue
		// alone never enables it.
		boolean enabled = false;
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

	/**
	 * Controls the offset passed to the formatter when formatting and parsing the text.
	 */

	public void setFormatIndex(int formatIndex)
		{
		this.formatIndex = formatIndex;
		}

	/**
	 * Returns the formatIndex. @See setFormatIndex()
	 */

	public int getFormatIndex()
		{
		return formatIndex;
		}

	/**
	 * Controls the use of format information.
	 */

	protected void setTextMode(int mode)
		{
		textMode = mode;
		}

	/**
	 * Returns the type of the new int value.
	 */

	public int getValueType()
		{
		return newValueType;
		}

	/**
	 * Controls the prefix used as format information.
	 */

	protected void setTextPrefix(String prefix)
		{
		textPrefix = prefix;
		}

	/**
	 * Returns the prefix for the state.
	 */

	public String getTextPrefix()
		{
		return textPrefix;
		}

	/**
	 * Controls the name of the property in the target object that supplies format information.
	 * Used for TEXT_MODE_PROPERTY and TEXT_MODE_COMBINED.
	 */

	protected void setTextPropertyName(String propertyName)
		{
		textPropertyName = propertyName;
		}

	/**
	 * Returns the name of the property in the target object that supplies format information.
	 */

	protected String getTextPropertyName()
		{
		return textPropertyName;
		}

	/**
	 * Returns the object from which the text property is read.
	 */

	protected Object getTextTarget()
		{
		Object bean = getTarget();
		return bean;
		}

	/**
	 * Called by the readTextProperty() method to convert the read property object to a String.
	 * @param propertyObject The object to be converted.
	 * @return The String to be used.
	 */

	protected String valueToString(Object propertyObject)
		{
		return propertyObject.toString();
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
		// The target is read once per update, so a target change is only seen on the next
		// beginUpdate().
		valueProperty = new BeanProperty( getValueTarget(), valuePropertyName);
		// create a single refresh handler...
		valueListener = new FullRefreshListener();
		valueProperty.addPropertyChangeListener( valueListener);
		if( newValueType == VALUE_TYPE_SECONDARY)
			{
			secondaryProperty = new BeanProperty( getSecondaryTarget(), secondaryPropertyName);
			secondaryListener = new SecondaryChangeListener();
			secondaryProperty.addPropertyChangeListener( secondaryListener);
			}
		// Only these two modes read a text property; endUpdate() checks the same condition, so
		// textMode must not change during an update.
		if( textMode == TEXT_MODE_PROPERTY || textMode == TEXT_MODE_COMBINED)
			{
			textProperty = new BeanProperty( getTextTarget(), textPropertyName);
			textListener = new TextChangeListener();
			textProperty.addPropertyChangeListener( textListener);
			}
		// if usesEnabledCondition is set, we set the flag here according to changed value,
		// otherwise we set the flag to true...
		if( isEnableConditionActive())
			enabledByValue = isValueDifferent();
		else
			enabledByValue = true;
		// This runs after all properties exist, because isValueDifferent(), the selected state and
		// the text all read them.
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
		// Listeners are removed in the reverse order of beginUpdate(), before the fields are
		// cleared so each remove still has its property.
		if( textMode == TEXT_MODE_PROPERTY || textMode == TEXT_MODE_COMBINED)
			{
			textProperty.removePropertyChangeListener( textListener);
			textListener = null;
			textProperty = null;
			}
		if( newValueType == VALUE_TYPE_SECONDARY)
			{
			secondaryProperty.removePropertyChangeListener( secondaryListener);
			secondaryListener = null;
			secondaryProperty = null;
			}
		valueProperty.removePropertyChangeListener( valueListener);
		valueListener = null;
		valueProperty = null;
		// if usesEnabledCondition is set, we set the flag here according to changed value,
		// otherwise we set the flag to true...
		if( isEnableConditionActive())
			enabledByValue = isValueDifferent();
		else
			enabledByValue = true;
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
		// For VALUE_TYPE_TEXT the action command is parsed; the other types ignore the command.
		setCurrentValue( computeValue( extractCommand( event)));
		}

	/******************************************************************************/

	/**
	 * Fires an event to reset the selection state of the action.
	 */

	void refreshSelectedState()
		{
		setSelected( computeSelected3());
		}

	/**
	 * Computes the selected state (regardless of enabled state or target availability).
	 */

	private boolean computeSelected3()
		{
		// FALLBACK and TEXT types never show as selected, because neither has a single value to
		// compare against.
		switch( newValueType)
			{
			case VALUE_TYPE_FIXED:
				if( valueProperty != null)
					return valueProperty.getIntegerValue() == compareValue;
				break;
			case VALUE_TYPE_SECONDARY:
				if( valueProperty != null && secondaryProperty != null)
					return valueProperty.getIntegerValue() == adjustSecondaryValue( secondaryProperty.getIntegerValue());
				break;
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
		// Without a running update the string state is empty, not defaultValue.
		if( textEnabled && valueProperty != null)
			return formatValue( valueProperty.getIntegerValue());
		else
			return "";
		}

	/**
	 * Reformats an (unscaled) value provided as an argument.
	 */

	private String formatValue( int value)
		{
		ensureFormatter();
		formatter.setOffset( formatIndex);
		// A null suffix from buildTextCommand() is what TEXT_MODE_NONE passes.
		formatter.setSuffix( buildTextCommand());
		String text = formatter.format( value);
		return text;
	}

	/**
	 * Creates the text with the appropriate prefix if needed.
	 */

	private String buildTextCommand()
		{
		switch( textMode)
			{
			case TEXT_MODE_NONE:
			default:
				return null;

			case TEXT_MODE_PREFIX:
				return textPrefix;

			case TEXT_MODE_PROPERTY:
				return readTextProperty();

			case TEXT_MODE_COMBINED:
				// Example: with prefix "x" and property text "y" the suffix is "xy"; if both are
				// missing the result is null, not an empty string.
				if( textBuffer == null)
					textBuffer = new StringBuffer();
				else
					textBuffer.setLength( 0);
				if( textPrefix != null)
					textBuffer.append( textPrefix);
				String text = readTextProperty();
				if( text != null)
					textBuffer.append( text);
				if( textBuffer.length() > 0)
					return textBuffer.toString();
				else
					return null;
			}
		}

	/**
	 * Reads the textProperty if available and returns its value as a String.
	 */

	private String readTextProperty()
		{
		// textProperty exists only during an update in PROPERTY or COMBINED mode, so other modes
		// always get null here.
		if( textProperty != null)
			{
			Object object = textProperty.getPropertyObjectValue();
			if( object != null)
				return valueToString( object);
			}
		return null;
		}

	/**
	 * Returns whether the new value differs from the current value.
	 */

	private boolean isValueDifferent()
		{
		// A null command is passed, so the enabled check never depends on user text; this is also
		// why TEXT is excluded from the condition.
		int newValue = computeValue( null);
		int oldValue = getCurrentValue();
		return( newValue != oldValue);
		}

	/**
	 * Fires an event to reset the enabled state of the action.
	 */

	void refreshEnabled()
		{
		// When the condition is inactive, enabledByValue keeps the value set in beginUpdate() and
		// the enabled state is left unchanged.
		if( isEnableConditionActive())
			{
			enabledByValue = isValueDifferent();
			setEnabled( shouldBeEnabled());
			}
		}

	/**
	 * This method is used to decide based on the flags and newValueType whether the
	 * enabled condition should be considered.
	 */

	private final boolean isEnableConditionActive()
		{
		// TEXT values come from the user's command, which is not known when the enabled state is
		// computed.
		return usesEnabledCondition && newValueType != VALUE_TYPE_TEXT;
		}

	/**
	 * Computes the value.
	 */

	private int computeValue( String command)
		{
		switch( newValueType)
			{
			case VALUE_TYPE_FIXED:
				return compareValue;
			case VALUE_TYPE_SECONDARY:
				return computeSecondaryValue();
			case VALUE_TYPE_FALLBACK:
				return getFallbackValue();
			case VALUE_TYPE_TEXT:
				return computeValueFromText( command);
			default:
				// An unknown type writes the current value back, so the action changes nothing.
				return getCurrentValue();
			}
		}

	/**
	 * Computes the current value if newValueType ==VALUE_TYPE_SECONDARY.
	 */

	private int computeSecondaryValue()
		{
		// Without a secondary property the current value is returned, which makes
		// isValueDifferent() false.
		if( secondaryProperty != null)
			return adjustSecondaryValue( secondaryProperty.getIntegerValue());
		else
			return getCurrentValue();
		}

	/**
	 * Parses the new value from a string that was entered by the user, using the current
	 * value as the formatter's default value.
	 */

	private int computeValueFromText( String text)
		{
		ensureFormatter();
		formatter.setOffset( formatIndex);
		formatter.setSuffix( buildTextCommand());
		// The current value is the formatter's default value, used by the formatter when parsing.
		formatter.setDefaultValue( getCurrentValue());
		int value = formatter.parse( text);
		return value;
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

	/**
	 * Creates the formatter if it does not exist yet.
	 */

	private final void ensureFormatter()
		{
		if( formatter == null)
			formatter = new IntFormat();
		}

	/********************************************************************************/

	class FullRefreshListener implements PropertyChangeListener
		{
		@Override
		public void propertyChange(PropertyChangeEvent e)
			{
			// Errors are printed, not thrown, so one failing refresh does not break the bean's
			// other listeners.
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
	 * A secondary change does not alter the displayed text, which shows only the value property.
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

	/**
	 * Only the suffix of the text depends on this property.
	 */
	class TextChangeListener implements PropertyChangeListener
		{
		@Override
		public void propertyChange(PropertyChangeEvent e)
			{
			try {
				refreshText();
				}
			catch( Throwable t)
				{t.printStackTrace();}
			}
		}

	/********************************************************************************/
	}
