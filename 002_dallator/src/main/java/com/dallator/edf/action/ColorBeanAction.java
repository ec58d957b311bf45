/*
 * Editor action that links a Color bean property on the current component to a button-like action.
 * Clicking writes a color to the property, and the action's selected, enabled and description
 * state follow it. During an update it holds a BeanProperty for the target and, for the property
 * value type, one for a value source; each has a listener that refreshes state on change. The
 * value type picks the color's source: a constant, another property, the target itself, or the
 * action command parsed as text.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.xml.core.util.ColorFormat;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

public class ColorBeanAction extends EditorAction {
  public static final int COLOR_TYPE_CONSTANT = 0;
  public static final int COLOR_TYPE_PROPERTY = 1;
  public static final int COLOR_TYPE_BEAN_PROPERTY = 2;
  public static final int COLOR_TYPE_STRING = 3;

  private String propertyName;
  private BeanProperty targetProperty;
  private ColorTargetListener targetListener;
  private Color defaultColor;
  private int valueType = COLOR_TYPE_CONSTANT;
  private Color constantColor;
  private String valuePropertyName;
  private BeanProperty valueProperty;
  private ColorValueListener valueListener;
  private boolean conditional;
  private boolean enabledState = true;
  private boolean showFormatted;
  private ColorFormat colorFormatter;

  /**
   * The watched property is named by defaultText; the propertyName argument only reaches the
   * superclass constructor.
   */
  public ColorBeanAction(String id, boolean initializing, XMLEditorKit editorKit, String propertyName, int imageId, String defaultText, Color defaultColor) {
    super(id, initializing, editorKit, propertyName, imageId);
    this.propertyName = defaultText;
    this.defaultColor = defaultColor;
  }

  protected Object getTargetBean() {
    return getComponent2();
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setTargetColor(Color value) {
    if (targetProperty != null)
      targetProperty.setColorValue(value);
  }

  /**
   * Outside an update there is no target property, so defaultColor is returned.
   */
  public Color getTargetColor() {
    if (targetProperty != null)
      return targetProperty.getColorValue();
    return defaultColor;
  }

  public Color getDefaultColor() {
    return defaultColor;
  }

  protected void setValueType(int newValueType) {
    // beginUpdate and endUpdate add and remove the value listener by checking valueType, so it
    // must not change between them.
    if (isBusy())
      throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
    valueType = newValueType;
  }

  public int getValueType() {
    return valueType;
  }

  protected void setConstantColor(Color aConstantColor) {
    constantColor = aConstantColor;
  }

  public Color getConstantColor() {
    return constantColor;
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
   * Hook that lets subclasses alter the color read from the value property before it is written;
   * the default returns it as is.
   */
  protected Color transformColor(Color value) {
    return value;
  }

  protected Color readTargetColor() {
    return getTargetColor();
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

  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    targetProperty = new BeanProperty(getTargetBean(), propertyName);
    targetListener = new ColorTargetListener();
    targetProperty.addPropertyChangeListener(targetListener);
    if (valueType == COLOR_TYPE_PROPERTY) {
      valueProperty = new BeanProperty(getValueBean(), valuePropertyName);
      valueListener = new ColorValueListener();
      valueProperty.addPropertyChangeListener(valueListener);
    }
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
    if (valueType == COLOR_TYPE_PROPERTY) {
      valueProperty.removePropertyChangeListener(valueListener);
      valueListener = null;
      valueProperty = null;
    }
    targetProperty.removePropertyChangeListener(targetListener);
    targetListener = null;
    targetProperty = null;
    // With targetProperty now null, the enable check uses defaultColor, isValueMatching returns
    // false and the description becomes empty.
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
    setTargetColor(readColor(getActionCommand(event)));
  }

  void updateSelectedState() {
    setSelected(isValueMatching());
  }

  private boolean isValueMatching() {
    // Only the constant and property value types can select the action; Objects.equals compares
    // colors by value and treats two nulls as equal.
    switch (valueType) {
      case COLOR_TYPE_CONSTANT :
        if (targetProperty != null)
          return Objects.equals(targetProperty.getColorValue(), constantColor);
        break;
      case COLOR_TYPE_PROPERTY :
        if ((targetProperty != null) && (valueProperty != null)) {
          return Objects.equals(targetProperty.getColorValue(), valueProperty.getColorValue());
        }
        break;
    }
    return false;
  }

  void updateText() {
    setShortDescription(computeText());
  }

  private final String computeText() {
    // Text is shown only when setShowFormatted is on and a target property exists; a null color or
    // null formatter output gives an empty string.
    if (showFormatted && targetProperty != null)
      return formatColor(targetProperty.getColorValue());
    return "";
  }

  private String formatColor(Color color) {
    if (color != null) {
      ensureFormatter();
      String text = colorFormatter.format(color);
      if (text != null)
        return text;
    }
    return "";
  }

  private boolean computeEnabledFromValue() {
    // This is a reference comparison, so an equal color from another instance leaves the
    // action enabled.
    return readColor(null) != getTargetColor();
  }

  void refreshEnabled() {
    if (isEnabledByCondition()) {
      enabledState = computeEnabledFromValue();
      setEnabled(shouldBeEnabled());
    }
  }

  private final boolean isEnabledByCondition() {
    // String-typed actions are skipped, so readColor is never asked to parse a null command from
    // here.
    return conditional && valueType != COLOR_TYPE_STRING;
  }

  // Color to apply to the target, taken from the source chosen by the value type.
  private Color readColor(String commandText) {
    switch (valueType) {
      case COLOR_TYPE_CONSTANT :
        return constantColor;
      case COLOR_TYPE_PROPERTY :
        return readValueColor();
      case COLOR_TYPE_BEAN_PROPERTY :
        return readTargetColor();
      case COLOR_TYPE_STRING :
        return parseColor(commandText);
    }
    // Unknown value types return the current target color, so handleAction writes back the same
    // color.
    return getTargetColor();
  }

  private Color readValueColor() {
    if (valueProperty != null)
      return transformColor(valueProperty.getColorValue());
    return getTargetColor();
  }

  // Accepts a known color name or a hexadecimal RGB value.
  private Color parseColor(String commandText) {
    ensureFormatter();
    Color color = colorFormatter.parse(commandText);
    if (color != null)
      return color;
    // The fallback parses the whole trimmed command as base 16, so "ff0000" becomes 0xFF0000, pure
    // red with full alpha. A null command, or text that is not plain hex such as "#ff0000", throws
    // here, the exception is swallowed and defaultColor is returned.
    try {
      return new Color(Integer.parseInt(commandText.trim(), 16));
    } catch (Throwable e) {
    }
    return defaultColor;
  }

  private String getActionCommand(ActionEvent event) {
    if (event != null)
      return event.getActionCommand();
    return null;
  }

  private final void ensureFormatter() {
    if (colorFormatter == null)
      colorFormatter = new ColorFormat();
  }

  class ColorTargetListener implements PropertyChangeListener {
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

  class ColorValueListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      // Value changes affect only the enabled and selected state; the description depends on the
      // target color alone.
      try {
        refreshEnabled();
        updateSelectedState();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

}
