/*
 * Editor action that links a float bean property on the current component to a button-like action.
 * Clicking writes a value to that property, and the action's selected, enabled and
 * short-description state follow the property. Between beginUpdate and endUpdate it holds
 * BeanProperty wrappers for the target and, depending on the value and text types, for a value
 * source and a text source. Each wrapper has a listener that refreshes state when the bean fires a
 * change. The value type decides where the written value comes from, and the text type decides
 * which suffix the optional formatted description carries.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.FloatFormat;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BeanFloatAction extends EditorAction {
  /**
   * Value-type codes for setValueType; they pick the branch taken in readValue and
   * isValueMatching.
   */
  public static final int VALUE_TYPE_CONSTANT = 0;
  public static final int VALUE_TYPE_PROPERTY = 1;
  public static final int VALUE_TYPE_BEAN_PROPERTY = 2;
  public static final int VALUE_TYPE_STRING = 3;
  /**
   * Text-type codes for setTextType; they pick what buildTextValue appends after the number and
   * whether a text property is watched.
   */
  public static final int TEXT_NONE = 0;
  public static final int TEXT_PREFIX = 1;
  public static final int TEXT_PROPERTY = 2;
  public static final int TEXT_PREFIX_AND_PROPERTY = 3;

  private String propertyName;
  /**
   * Non-null only between beginUpdate and endUpdate; while it is null, the getters fall back to
   * defaultValue or to empty results.
   */
  private BeanProperty targetProperty;
  private FloatTargetListener targetListener;
  private float defaultValue;
  private int valueType = VALUE_TYPE_CONSTANT;
  private float constantValue;
  private String valuePropertyName;
  private BeanProperty valueProperty;
  private FloatValueListener valueListener;
  private boolean conditional;
  /**
   * Result of the value-based enable check, combined with the superclass check in shouldBeEnabled.
   */
  private boolean enabledState = true;
  private boolean showFormatted;
  private float formatOffset;
  private float formatScale = 1.0f;
  private boolean formatGrouping;
  private int textType = TEXT_NONE;
  private String textPrefix;
  private String textPropertyName;
  private BeanProperty textProperty;
  private FloatTextListener textListener;
  /**
   * Reused by buildTextValue so that a combined prefix-and-property text does not allocate a new
   * buffer each time.
   */
  private StringBuffer textBuffer;
  /**
   * Created lazily and shared by formatting and parsing, so each use sets offset, scale, grouping
   * and suffix again before calling it.
   */
  private FloatFormat formatter;

  /**
   * The watched property is named by defaultText, while the propertyName argument goes only to the
   * superclass constructor.
   */
  public BeanFloatAction(String id, boolean initializing, XMLEditorKit editorKit, String propertyName, int imageId, String defaultText, float defaultValue) {
    super(id, initializing, editorKit, propertyName, imageId);
    this.propertyName = defaultText;
    this.defaultValue = defaultValue;
  }

  protected Object getTargetBean() {
    return getComponent2();
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setTargetValue(float value) {
    if (targetProperty != null)
      targetProperty.setFloatValue(value);
  }

  /**
   * Outside an update there is no target property, so this returns defaultValue instead.
   */
  public float getTargetValue() {
    if (targetProperty != null)
      return targetProperty.getFloatValue();
    return defaultValue;
  }

  public float getDefaultValue() {
    return defaultValue;
  }

  protected void setValueType(int newValueType) {
    // beginUpdate and endUpdate register and remove the value listener by checking valueType, so a
    // change between them would leave the two out of step.
    if (isBusy())
      throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
    valueType = newValueType;
  }

  public int getValueType() {
    return valueType;
  }

  protected void setConstantValue(float aConstantValue) {
    constantValue = aConstantValue;
  }

  public float getConstantValue() {
    return constantValue;
  }

  protected void setValuePropertyName(String anObject) {
    valuePropertyName = anObject;
  }

  protected String getValuePropertyName() {
    return valuePropertyName;
  }

  protected Object getValueBean() {
    return getComponent2();
  }

  /**
   * Hook for subclasses to adjust the value read from the value property before it is written; the
   * default returns it unchanged.
   */
  protected float transformValue(float value) {
    return value;
  }

  protected float readTargetValue() {
    return getTargetValue();
  }

  protected void setConditional(boolean flag) {
    conditional = flag;
  }

  public boolean isConditional() {
    return conditional;
  }

  @Override
  protected boolean shouldBeEnabled() {
    return enabledState && super.shouldBeEnabled();
  }

  protected void setShowFormatted(boolean flag) {
    showFormatted = flag;
  }

  public boolean isShowFormatted() {
    return showFormatted;
  }

  public void setFormatOffset(float offset) {
    formatOffset = offset;
  }

  public float getFormatOffset() {
    return formatOffset;
  }

  public void setFormatScale(float scale) {
    formatScale = scale;
  }

  public float getFormatScale() {
    return formatScale;
  }

  public void setFormatGrouping(boolean flag) {
    formatGrouping = flag;
  }

  public boolean isFormatGrouping() {
    return formatGrouping;
  }

  protected void setTextType(int newTextType) {
    textType = newTextType;
  }

  public int getTextType() {
    return textType;
  }

  protected void setTextPrefix(String newTextPrefix) {
    textPrefix = newTextPrefix;
  }

  public String getTextPrefix() {
    return textPrefix;
  }

  protected void setTextPropertyName(String aTextPropertyName) {
    textPropertyName = aTextPropertyName;
  }

  protected String getTextPropertyName() {
    return textPropertyName;
  }

  protected Object getTextBean() {
    return getComponent2();
  }

  protected String formatValue(Object value) {
    return value.toString();
  }

  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    // Wrappers and listeners are built afresh for each update and released in endUpdate in the
    // reverse order.
    targetProperty = new BeanProperty(getTargetBean(), propertyName);
    targetListener = new FloatTargetListener();
    targetProperty.addPropertyChangeListener(targetListener);
    if (valueType == VALUE_TYPE_PROPERTY) {
      valueProperty = new BeanProperty(getValueBean(), valuePropertyName);
      valueListener = new FloatValueListener();
      valueProperty.addPropertyChangeListener(valueListener);
    }
    // Only the two property-based text types need a watched text property; TEXT_PREFIX uses the
    // stored string.
    if (textType == TEXT_PROPERTY || textType == TEXT_PREFIX_AND_PROPERTY) {
      textProperty = new BeanProperty(getTextBean(), textPropertyName);
      textListener = new FloatTextListener();
      textProperty.addPropertyChangeListener(textListener);
    }
    // Enable state is computed only after all properties exist, because the check reads the target
    // and possibly the value property.
    if (isEnabledByCondition()) {
      enabledState = computeEnabledFromValue();
    } else
      enabledState = true;
    setEnabled(shouldBeEnabled());
    updateSelectedState();
    updateText();
  }

  @Override
  protected void endUpdate() {
    if (textType == TEXT_PROPERTY || textType == TEXT_PREFIX_AND_PROPERTY) {
      textProperty.removePropertyChangeListener(textListener);
      textListener = null;
      textProperty = null;
    }
    if (valueType == VALUE_TYPE_PROPERTY) {
      valueProperty.removePropertyChangeListener(valueListener);
      valueListener = null;
      valueProperty = null;
    }
    targetProperty.removePropertyChangeListener(targetListener);
    targetListener = null;
    targetProperty = null;
    // At this point targetProperty is null, so getTargetValue returns defaultValue,
    // isValueMatching returns false and computeText returns an empty string; the action ends up
    // unselected and with no description.
    if (isEnabledByCondition()) {
      enabledState = computeEnabledFromValue();
    } else
      enabledState = true;
    setEnabled(shouldBeEnabled());
    updateSelectedState();
    updateText();
    super.endUpdate();
  }

  @Override
  protected void handleAction(ActionEvent event) {
    // A null event gives a null command, which matters only for VALUE_TYPE_STRING.
    setTargetValue(readValue(getActionCommand(event)));
  }

  void updateSelectedState() {
    setSelected(isValueMatching());
  }

  private boolean isValueMatching() {
    // Only the constant and property value types can make the action selected. The comparison is
    // exact float equality, so 0.5f matches a target of 0.5f but not one of 0.50001f.
    switch (valueType) {
      case VALUE_TYPE_CONSTANT :
        if (targetProperty != null)
          return targetProperty.getFloatValue() == constantValue;
        break;
      case VALUE_TYPE_PROPERTY :
        if ((targetProperty != null) && (valueProperty != null)) {
          return targetProperty.getFloatValue() == valueProperty.getFloatValue();
        }
        break;
    }
    return false;
  }

  void updateText() {
    setShortDescription(computeText());
  }

  private final String computeText() {
    // Formatted text appears only when setShowFormatted is on and a target property exists.
    if (showFormatted && targetProperty != null)
      return formatTargetValue(targetProperty.getFloatValue());
    return "";
  }

  private String formatTargetValue(float value) {
    // Returns what FloatFormat.format produces with the configured offset, scale and grouping flag
    // and with the current text as suffix.
    ensureFormatter();
    formatter.setOffset(formatOffset);
    formatter.setScale(formatScale);
    formatter.setRounding(formatGrouping);
    formatter.setSuffix(buildTextValue());
    return formatter.format(value);
  }

  // Text appended to the formatted value, depending on the text type.
  private String buildTextValue() {
    switch (textType) {
      case TEXT_NONE :
        return null;
      case TEXT_PREFIX :
        return textPrefix;
      case TEXT_PROPERTY :
        return getTextPropertyValue();
      case TEXT_PREFIX_AND_PROPERTY :
        // For example, prefix "ab" and property text "cd" give "abcd"; when both are missing or
        // empty, the result is null rather than an empty string.
        if (textBuffer == null)
          textBuffer = new StringBuffer();
        else
          textBuffer.setLength(0);
        if (textPrefix != null)
          textBuffer.append(textPrefix);
        String valueText = getTextPropertyValue();
        if (valueText != null)
          textBuffer.append(valueText);
        if (textBuffer.length() > 0)
          return textBuffer.toString();
    }
    return null;
  }

  private String getTextPropertyValue() {
    if (textProperty != null) {
      Object value = textProperty.getPropertyObjectValue();
      // A null property value yields null, so no suffix text is added for it.
      if (value != null)
        return formatValue(value);
    }
    return null;
  }

  private String getActionCommand(ActionEvent event) {
    if (event != null)
      return event.getActionCommand();
    return null;
  }

  /**
   * The action is enabled when applying its value would change the target. With a constant of 2.0f
   * and a target at 2.0f it is disabled, since clicking would do nothing.
   */
  private boolean computeEnabledFromValue() {
    return readValue(null) != getTargetValue();
  }

  void refreshEnabled() {
    if (isEnabledByCondition()) {
      enabledState = computeEnabledFromValue();
      setEnabled(shouldBeEnabled());
    }
  }

  private final boolean isEnabledByCondition() {
    // String-typed actions are never enabled by condition, so computeEnabledFromValue never asks
    // readValue to parse a null command.
    return conditional && valueType != VALUE_TYPE_STRING;
  }

  // Value to apply to the target, taken from the source chosen by the value type.
  private float readValue(String commandText) {
    switch (valueType) {
      case VALUE_TYPE_CONSTANT :
        return constantValue;
      case VALUE_TYPE_PROPERTY :
        return readValueFromBean();
      case VALUE_TYPE_BEAN_PROPERTY :
        return readTargetValue();
      case VALUE_TYPE_STRING :
        return parseValue(commandText);
    }
    // An unrecognised value type yields the current target value, so handleAction writes back what
    // is already there.
    return getTargetValue();
  }

  private float readValueFromBean() {
    if (valueProperty != null)
      return transformValue(valueProperty.getFloatValue());
    // Without a value property, as outside an update, the current target value is returned.
    return getTargetValue();
  }

  private float parseValue(String commandText) {
    ensureFormatter();
    formatter.setOffset(formatOffset);
    formatter.setScale(formatScale);
    formatter.setRounding(formatGrouping);
    formatter.setSuffix(buildTextValue());
    // The current target value is given to the formatter as its default before the command text is
    // parsed.
    formatter.setDefaultValue(getTargetValue());
    return formatter.parse(commandText);
  }

  private final void ensureFormatter() {
    if (formatter == null)
      formatter = new FloatFormat();
  }

  class FloatTargetListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      // Exceptions are printed rather than thrown, so they do not escape into the bean that fired
      // the change.
      try {
        refreshEnabled();
        updateSelectedState();
        updateText();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  class FloatValueListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      // Value changes leave the description alone, since it depends only on the target and text
      // properties.
      try {
        refreshEnabled();
        updateSelectedState();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  class FloatTextListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      try {
        updateText();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

}
