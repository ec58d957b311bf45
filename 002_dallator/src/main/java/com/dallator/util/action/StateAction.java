/*
 * An abstract Swing action with typed accessors for the standard action values, two extra state
 * values (a selected Boolean and a string), and derived enabled and selected flags. The accessors
 * delegate to ActionProperties or store directly with putValue, so every change goes through
 * AbstractAction's property-change firing. Enabled and selected can each be driven by a
 * Conjunction of boolean properties. Each add or remove recomputes the flag, and a listener on the
 * Conjunction recomputes it whenever the combined value changes.
 */
package com.dallator.util.action;

import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Conjunction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class StateAction extends AbstractAction {

  // Variables:

  /* <property name="enabled" type="boolean" access="rw">
   */
  public static final String enabledKey = "enabled";

  /* <property name="name" type="String" access="rw">
   */
  public static final String nameKey = "name";

  /* <property name="smallIcon" type="javax.swing.Icon" access="rw">
   */
  public static final String smallIconKey = "smallIcon";

  /* <property name="shortDescription" type="String" access="rw">
   */
  public static final String shortDescriptionKey = "shortDescription";

  /* <property name="longDescription" type="String" access="rw">
   */
  public static final String longDescriptionKey = "longDescription";

  /* <property name="accelerator" type="javax.swing.KeyStroke" access="rw">
   */
  public static final String acceleratorKey = "accelerator";

  /* <property name="actionCommand" type="String" access="rw">
   */
  public static final String actionCommandKey = "actionCommand";

  /* <property name="mnemonic" type="int" access="rw">
   */
  public static final String mnemonicKey = "mnemonic";

  /* <property name="selectedState" type="boolean" access="rw">
   */
  public static final String selectedStateKey = "SelectedState";

  /* @property selectedState
   */
  public static final String selectedStateProperty = "selectedState";

  /* <property name="stringState" type="String" access="rw">
   */
  public static final String stringStateKey = "StringState";

  /* @property stringState
   */
  public static final String stringStateProperty = "stringState";

  /**
   * Created with the first condition and dropped with the last, so null means there are no enabled
   * conditions.
   */
  private Conjunction enabledConditions;

  /**
   * Registered on enabledConditions for exactly as long as that Conjunction exists.
   */
  private EnabledListener enabledListener;

  /**
   * Same lifecycle as enabledConditions, but for the selected flag.
   */
  private Conjunction selectedConditions;

  private SelectedListener selectedListener;

  // Constructors:

  public StateAction() {
    super();
  }

  public StateAction(String name) {
    // AbstractAction stores the name under Action.NAME; the icon variant below also stores
    // SMALL_ICON.
    super(name);
  }

  public StateAction(String name, Icon icon) {
    super(name, icon);
  }

  // Instance Methods:

  public void setName(String name) {
    // Delegates to ActionProperties, which decides the key; getName reads it back the same way.
    ActionProperties.setName(this, name);
  }

  public boolean hasName() {
    return getName() != null;
  }

  public String getName() {
    return ActionProperties.getName(this);
  }

  public void setSelected(boolean selected) {
    // Stored as a Boolean under SelectedState, so hasSelectedState turns true after the first
    // call. Listeners get a change event when the value differs.
    putValue(selectedStateKey, selected);
  }

  /**
   * Report whether this action is stateful.
   */
  public boolean hasSelectedState() {
    return getValue(StateAction.selectedStateKey) instanceof Boolean;
  }

  public boolean isSelected() {
    Object selected = getValue(selectedStateKey);
    if (selected instanceof Boolean) {
      return ((Boolean) selected).booleanValue();
    }
    // A missing or non-Boolean value reads as not selected.
    return false;
  }

  /**
   * Set the action's string.
   */
  public void setStringState(String value) {
    putValue(stringStateKey, value);
  }

  /**
   * Report whether this action is stateful.
   */
  public boolean hasStringState() {
    return getValue(StateAction.stringStateKey) instanceof String;
  }

  /**
   * Get the action's string. Returns null if the action is not stateful.
   */
  public String getStringState() {
    Object stringState = getValue(StateAction.stringStateKey);
    // Only a String counts. Any other stored value reads as null, just as hasStringState reports
    // false.
    if (stringState instanceof String) {
      return (String) stringState;
    }
    return null;
  }

  public void setShortDescription(String value) {
    ActionProperties.setShortDescription(this, value);
  }

  public boolean hasShortDescription() {
    return getShortDescription() != null;
  }

  public String getShortDescription() {
    return ActionProperties.getShortDescription(this);
  }

  public void setLongDescription(String value) {
    ActionProperties.setLongDescription(this, value);
  }

  public boolean hasLongDescription() {
    return getLongDescription() != null;
  }

  public String getLongDescription() {
    return ActionProperties.getLongDescription(this);
  }

  public void setSmallIcon(Icon value) {
    ActionProperties.setSmallIcon(this, value);
  }

  public boolean hasSmallIcon() {
    return getSmallIcon() != null;
  }

  public Icon getSmallIcon() {
    return ActionProperties.getSmallIcon(this);
  }

  public void setActionCommand(String value) {
    ActionProperties.setActionCommand(this, value);
  }

  public void setActionCommandValue(String actionCommand) {
    // Alias for setActionCommand. The other ...Value, ...Present and ...Set methods below likewise
    // only forward.
    setActionCommand(actionCommand);
  }

  public boolean hasActionCommand() {
    return getActionCommand() != null;
  }

  public boolean isActionCommandPresent() {
    return hasActionCommand();
  }

  public String getActionCommand() {
    return ActionProperties.getActionCommand(this);
  }

  public String getActionCommandValue() {
    return getActionCommand();
  }

  public void setAccelerator(KeyStroke value) {
    ActionProperties.setAccelerator(this, value);
  }

  public void setAcceleratorValue(KeyStroke keyStroke) {
    setAccelerator(keyStroke);
  }

  public boolean hasAccelerator() {
    return getAccelerator() != null;
  }

  public boolean isAcceleratorSet() {
    return hasAccelerator();
  }

  public KeyStroke getAccelerator() {
    return ActionProperties.getAccelerator(this);
  }

  public KeyStroke getAcceleratorValue() {
    return getAccelerator();
  }

  public void setMnemonic(int value) {
    ActionProperties.setMnemonic(this, value);
  }

  public void setMnemonicValue(int mnemonic) {
    setMnemonic(mnemonic);
  }

  public boolean hasMnemonic() {
    // Looks at the raw value instead of going through ActionProperties, since getMnemonic returns
    // a plain int and so cannot signal absence.
    return getValue(Action.MNEMONIC_KEY) instanceof Integer;
  }

  public boolean isMnemonicSet() {
    return hasMnemonic();
  }

  public int getMnemonic() {
    return ActionProperties.getMnemonic(this);
  }

  public int getMnemonicValue() {
    return getMnemonic();
  }

  public void addEnabledCondition(BooleanReadOnlyProperty isEnabled) {
    // Null conditions are ignored. The first condition creates the Conjunction and its listener,
    // and the flag is recomputed at once through updateEnabled rather than waiting for a change
    // event.
    if (isEnabled != null) {
      if (enabledConditions == null) {
        enabledConditions = new Conjunction();
        enabledListener = new EnabledListener();
        enabledConditions.addPropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, enabledListener);
      }
      enabledConditions.addProperty(isEnabled);
      updateEnabled();
    }
  }

  public void removeEnabledCondition(BooleanReadOnlyProperty isEnabled) {
    // Only acts when the condition is non-null and conditions exist. Once the last one is gone,
    // the listener is unhooked, the fields are cleared and enabled reverts to true.
    if ((isEnabled != null) && (enabledConditions != null) && (enabledConditions.getPropertyCount() > 0)) {
      enabledConditions.removeProperty(isEnabled);
      if (enabledConditions.getPropertyCount() == 0) {
        enabledConditions.removePropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, enabledListener);
        enabledListener = null;
        enabledConditions = null;
      }
      updateEnabled();
    }
  }

  protected final boolean computeEnabled() {
    // No Conjunction or an empty one means enabled; otherwise the Conjunction's boolean value
    // decides.
    return (enabledConditions == null) || (enabledConditions.getPropertyCount() == 0) ||  enabledConditions.getBooleanValue();
  }

  final void updateEnabled() {
    // AbstractAction.setEnabled fires an enabled change only when the value actually differs.
    setEnabled(computeEnabled());
  }

  public void addSelectedCondition(BooleanReadOnlyProperty isSelected) {
    if (isSelected != null) {
      if (selectedConditions == null) {
        selectedConditions = new Conjunction();
        selectedListener = new SelectedListener();
        selectedConditions.addPropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, selectedListener);
      }
      selectedConditions.addProperty(isSelected);
      updateSelected();
    }
  }

  public void removeSelectedCondition(BooleanReadOnlyProperty isSelected) {
    // Mirrors removeEnabledCondition, except that with no conditions left the selected flag falls
    // back to false.
    if ((isSelected != null) && (selectedConditions != null) && (selectedConditions.getPropertyCount() > 0)) {
      selectedConditions.removeProperty(isSelected);
      if (selectedConditions.getPropertyCount() == 0) {
        selectedConditions.removePropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, selectedListener);
        selectedListener = null;
        selectedConditions = null;
      }
      updateSelected();
    }
  }

  protected final boolean computeSelected() {
    // The reverse default of computeEnabled: without conditions the action is not selected, and
    // with them the Conjunction's value decides.
    return ((selectedConditions != null) && (selectedConditions.getPropertyCount() > 0) &&  selectedConditions.getBooleanValue());
  }

  final void updateSelected() {
    // Writes SelectedState through setSelected, so hasSelectedState becomes true once any selected
    // condition has been added or removed.
    setSelected(computeSelected());
  }

  // Class Methods:

  public static void setSelectedState(Action a, boolean state) {
    if (a != null) {
      // Null actions are ignored. The value goes under the same SelectedState key the instance
      // methods use, so this works for any Action, not only StateAction.
      a.putValue(selectedStateKey, state);
    }
  }

  public static boolean isSelectedState(Action a) {
    // Non-Boolean or missing values read as false.
    Object selected = a.getValue(selectedStateKey);
    if (selected instanceof Boolean) {
      return ((Boolean) selected).booleanValue();
    }
    return false;
  }

  /**
   * Set an action's string state to the specified value.
   */
  public static void setStringStateOf(Action a, String value) {
    if (a != null) {
      a.putValue(stringStateKey, value);
    }
  }

  /**
   * Get an action's string. Returns null if the action is not stateful.
   */
  public static String getStringStateOf(Action a) {
    Object stringState = a.getValue(stringStateKey);
    if (stringState instanceof String) {
      return (String) stringState;
    }
    return null;
  }

  // Nested Classes:

  final class EnabledListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent e) {
      // Recomputes from scratch rather than using the event's new value, so the result always
      // equals computeEnabled.
      updateEnabled();
    }
  }

  final class SelectedListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent e) {
      // Same as EnabledListener, but for the selected flag.
      updateSelected();
    }
  }
}
