/*
 * Binds a Color bean property, read from the component by default, to an editor action. Each
 * trigger computes a new color from a constant, another bean property, an iterator hook, or the
 * text of the action command, and writes it back. Command text is tried as a CSS color, then as
 * hexadecimal RGB, and finally falls back to defaultValue. init and release attach and detach
 * BeanProperty wrappers and listeners, and each change recomputes the enabled, selected and string
 * states. newValueType must be fixed before init, and the string state renders the color through a
 * lazily created CssColorConverter.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.beans.BeanProperty;
import com.dallator.xml.core.util.CssColorConverter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

public class ColorPropertyAction extends DefaultXMLAction {

  /**
   * Strategies for computeNewValue, selected through newValueType.
   */
  public static final int NEW_VALUE_CONSTANT = 0;
  public static final int NEW_VALUE_PROPERTY = 1;
  public static final int NEW_VALUE_ITERATOR = 2;
  public static final int NEW_VALUE_ACTION_EVENT = 3;

  private String propertyName;
  private BeanProperty property;
  private PropertyListener propertyListener;
  private Color defaultValue;

  /**
   * Defaults to the constant strategy, whose value stays null until setNewValueConstant is called.
   */
  private int newValueType = NEW_VALUE_CONSTANT;
  private Color newValueConstant;
  private String newValuePropertyName;
  private BeanProperty newValueProperty;
  private NewValueListener newValueListener;

  /**
   * When set, the action is enabled only if applying it would change the color; the action-event
   * strategy ignores this.
   */
  private boolean strictEnabledState;
  /**
   * Starts true so the superclass alone decides enablement until init evaluates the strict rule.
   */
  private boolean enabledFromProperty = true;
  private boolean stringStateEnabled;

  /**
   * Created on first use by ensureColorConverter and shared by parsing and formatting.
   */
  private CssColorConverter colorConverter;

  public ColorPropertyAction(String name, boolean enabled, XMLEditorKit editorKit, String shortDescription, int requirements, String propertyName, Color defaultValue) {
    super(name, enabled, editorKit, shortDescription, requirements);
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
  }

  protected Object getPropertyObject() {
    return getComponent();
  }

  public String getPropertyName() {
    return propertyName;
  }

  /**
   * No-op before init and after release.
   */
  public void setPropertyValue(Color value) {
    if(property != null) {
      property.setColorValue(value);
    }
  }

  /**
   * Returns defaultValue while no BeanProperty exists.
   */
  public Color getPropertyValue() {
    if(property != null) {
      return property.getColorValue();
    } else {
      return defaultValue;
    }
  }

  public Color getDefaultValue() {
    return this.defaultValue;
  }

  /**
   * Guarded because init and release register and remove the second property only for
   * NEW_VALUE_PROPERTY.
   */
  protected void setNewValueType(int newValueType) {
    if(isInitialized()) {
      throw new RuntimeException("NewValueType can only be changed if the action is not initialized.");
    }

    this.newValueType = newValueType;
  }

  public int getNewValueType() {
    return newValueType;
  }

  protected void setNewValueConstant(Color newValueConstant) {
    this.newValueConstant = newValueConstant;
  }

  public Color getNewValueConstant() {
    return newValueConstant;
  }

  protected void setNewValuePropertyName(String newValuePropertyName) {
    this.newValuePropertyName = newValuePropertyName;
  }

  protected String getNewValuePropertyName() {
    return newValuePropertyName;
  }

  protected Object getNewValuePropertyObject() {
    return getComponent();
  }

  /**
   * Subclass hook for transforming the other property's color before it is applied or compared;
   * identity here.
   */
  protected Color adjustNewValueFromProperty(Color value) {
    return value;
  }

  /**
   * Returns the current color, so a trigger writes it back unchanged, and in strict mode the
   * action stays disabled. Subclasses override this to supply a different next value.
   */
  protected Color getNewValueFromIterator() {
    return getPropertyValue();
  }

  protected void setStrictEnabledState(boolean strictEnabledState) {
    this.strictEnabledState = strictEnabledState;
  }

  public boolean getStrictEnabledState() {
    return strictEnabledState;
  }

  protected boolean getEnabledState() {
    return enabledFromProperty && super.getEnabledState();
  }


  protected void setStringStateEnabled(boolean stringStateEnabled) {
    this.stringStateEnabled = stringStateEnabled;
  }

  public boolean getStringStateEnabled() {
    return stringStateEnabled;
  }

  /**
   * super.init comes first so the component exists. The BeanProperty is created before the strict
   * rule is computed, because getPropertyValue reads it.
   */
  protected void init() {
    super.init();

    property = new BeanProperty(getPropertyObject(), propertyName);
    propertyListener = new PropertyListener();
    property.addPropertyChangeListener(propertyListener);

    if(newValueType == NEW_VALUE_PROPERTY) {
      newValueProperty = new BeanProperty(getNewValuePropertyObject(), newValuePropertyName);
      newValueListener = new NewValueListener();
      newValueProperty.addPropertyChangeListener(newValueListener);
    }

    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
    } else {
      enabledFromProperty = true;
    }

    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();
  }

  /**
   * Reverses init. Once property is nulled, the recomputed selected state is false and the string
   * state is empty. super.release runs last and disables the action.
   */
  protected void release() {
    if(newValueType == NEW_VALUE_PROPERTY) {
      newValueProperty.removePropertyChangeListener(newValueListener);
      newValueListener = null;
      newValueProperty = null;
    }

    property.removePropertyChangeListener(propertyListener);
    propertyListener = null;
    property = null;

    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
    } else {
      enabledFromProperty = true;
    }

    setEnabled(getEnabledState());
    updateSelectedState();
    updateStringState();

    super.release();
  }

  protected void actionPerformedImpl(ActionEvent e) {
    setPropertyValue(computeNewValue(extractActionCommand(e)));
  }

  void updateSelectedState() {
    setSelectedState(computeSelectedState());
  }

  /**
   * Only the constant and property types can be selected. Iterator and action-event types are
   * never selected, and neither is a type whose BeanProperty is missing.
   */
  private boolean computeSelectedState() {
    switch(newValueType) {
      case NEW_VALUE_CONSTANT:
        if(property != null) {
          // Compares by value, so an equal but distinct Color instance counts as selected.
          return Objects.equals(property.getColorValue(), this.newValueConstant);
        }
      break;
      case NEW_VALUE_PROPERTY:
        if(property != null && newValueProperty != null) {
          // Also a value comparison between the two property values.
          return Objects.equals(property.getColorValue(), adjustNewValueFromProperty(this.newValueProperty.getColorValue()));
        }
      break;
      case NEW_VALUE_ITERATOR:
      case NEW_VALUE_ACTION_EVENT:
      default:
      break;
    }

    return false;
  }

  void updateStringState() {
    setStringState(computeStringState());
  }

  /**
   * Empty unless string state is switched on and the action is initialized.
   */
  private final String computeStringState() {
    if(stringStateEnabled && property != null) {
      return colorToString(property.getColorValue());
    }

    return "";
  }

  /**
   * Converts the property value into its string state representation
   * through the CSS color converter.
   * A null or unconvertible color yields an empty string.
   */
  private String colorToString(Color value) {
    if(value != null) {

      ensureColorConverter();
      String representation = colorConverter.toCssString(value);    
      if(representation != null) {
        return representation;        
      }
    
    }
  
    return "";          
  }

  private boolean computeEnabledFromProperty() {
    // Value inequality, so a fresh but equal Color does not count as a change.
    return !Objects.equals(computeNewValue(null), getPropertyValue());
  }

  /**
   * Called by both listeners, and only recomputes when strict mode applies.
   */
  void updateEnabledFromProperty() {
    if(usesPropertyEnabledState()) {
      enabledFromProperty = computeEnabledFromProperty();
      setEnabled(getEnabledState());
    }
  }

  /**
   * EnabledStateStrict only makes sense for action types that do not recieve there
   * new value from an action event.
   * Therefore it gets disabled for NEW_VALUE_ACTION_EVENT.
   */
  private final boolean usesPropertyEnabledState() {
    return strictEnabledState && newValueType != NEW_VALUE_ACTION_EVENT;
  }

  /**
   * An unknown type returns the current color, so the write changes nothing.
   */
  private Color computeNewValue(String actionCommand) {
    switch(newValueType) {
      case NEW_VALUE_CONSTANT:
        return newValueConstant;
      case NEW_VALUE_PROPERTY:
        return computeNewValueFromProperty();
      case NEW_VALUE_ITERATOR:
        return getNewValueFromIterator();
      case NEW_VALUE_ACTION_EVENT:
        return parseColor(actionCommand);
      default:
        return getPropertyValue();
    }
  }

  /**
   * Without the second BeanProperty the current color is returned, making a trigger a no-op.
   */
  private Color computeNewValueFromProperty() {
    if(newValueProperty != null) {
      return adjustNewValueFromProperty(newValueProperty.getColorValue());
    } else {
      return getPropertyValue();
    }
  }

  /**
   * Example: if the converter returns null for "FF0000", parseInt gives 16711680 and new Color
   * yields opaque red. "FFFFFFFF" overflows parseInt and returns defaultValue. A null command that
   * the converter does not parse makes trim throw, and the catch also returns defaultValue.
   */
  private Color parseColor(String value) {
  
    ensureColorConverter();
    Color parsedColor = colorConverter.parseColor(value);          
    
    if(parsedColor != null) {
      return parsedColor;
    } else {
      try {
        int rgb = Integer.parseInt(value.trim(), 16);
        return new Color(rgb);
      } catch(Throwable t) {
        return defaultValue;
      }
    } 
  }

  /**
   * An absent event yields a null command.
   */
  private String extractActionCommand(ActionEvent e) {
    if(e != null) {
      return e.getActionCommand();
    } else {
      return null;
    }
  }

  private final void ensureColorConverter() {
    if(colorConverter == null) {
      colorConverter = new CssColorConverter();
    }
  }

  /**
   * Refreshes all three derived states whenever the target color changes, printing any exception
   * instead of throwing it back to the notifier.
   */
  class PropertyListener implements PropertyChangeListener {

    public PropertyListener() {
    }

    public void propertyChange(PropertyChangeEvent e) {
      try {
        updateEnabledFromProperty();
        updateSelectedState();
        updateStringState();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * The other property affects only the enabled and selected states; the string state depends only
   * on the target color.
   */
  class NewValueListener implements PropertyChangeListener {

    public NewValueListener() {
    }

    public void propertyChange(PropertyChangeEvent e) {
      try {
        updateEnabledFromProperty();
        updateSelectedState();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
