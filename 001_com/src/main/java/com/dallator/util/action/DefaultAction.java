package com.dallator.util.action;

import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Conjunction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The default action class with concepts of enabled and selected state
 * requirements, a selected state property and a string state property.
 * <P>
 * An enabled/selected state requirement is a BooleanReadOnlyProperty whose
 * value affects the enabled/selected state of the action. Every action can
 * have more than one such property; they are combined in a conjunction.
 * <P>
 * When the value of the conjunction changes, the implemented listeners
 * reevaluate the enabled/selected state of the action.
 * <P>
 * The 'StringState' can be used to supplement the selected state with a
 * description text.
 */
public abstract class DefaultAction extends AbstractAction {

    /**
     * Property name of the enabled state of an action.
     */
    public static final String ENABLED_PROPERTY_NAME = "enabled";

    /**
     * Property name of the name of an action.
     */
    public static final String NAME_PROPERTY_NAME = "name";

    /**
     * Property name of the small icon of an action.
     */
    public static final String SMALL_ICON_PROPERTY_NAME = "smallIcon";

    /**
     * Property name of the short description of an action.
     */
    public static final String SHORT_DESCRIPTION_PROPERTY_NAME = "shortDescription";

    /**
     * Property name of the long description of an action.
     */
    public static final String LONG_DESCRIPTION_PROPERTY_NAME = "longDescription";

    /**
     * Property name of the accelerator of an action.
     */
    public static final String ACCELERATOR_PROPERTY_NAME = "accelerator";

    /**
     * Property name of the action command of an action.
     */
    public static final String ACTION_COMMAND_PROPERTY_NAME = "actionCommand";

    /**
     * Property name of the mnemonic of an action.
     */
    public static final String MNEMONIC_PROPERTY_NAME = "mnemonic";

    /**
     * The key under which the selected state of an action is stored.
     */
    public static final String SELECTED_STATE = "SelectedState";

    /**
     * Property name of the selected state of an action.
     */
    public static final String SELECTED_STATE_PROPERTY_NAME = "selectedState";

    /**
     * The key under which the string state of an action is stored.
     */
    public static final String STRING_STATE = "StringState";

    /**
     * Property name of the string state of an action.
     */
    public static final String STRING_STATE_PROPERTY_NAME = "stringState";

    private Conjunction enabledRequirements;
    private EnabledRequirementsListener enabledRequirementsListener;
    private Conjunction selectedRequirements;
    private SelectedRequirementsListener selectedRequirementsListener;

    /**
     * Constructs a new Action without a name.
     */
    public DefaultAction() {
    }

    /**
     * Constructs a new Action with a given name.
     * 
     * @param name The name of the action to construct.
     */
    public DefaultAction(String name) {
        super(name);
    }

    /**
     * Constructs a new Action with a name and icon.
     * 
     * @param name  The name of the action to construct.
     * @param icon An Icon displayed for the action.
     */
    public DefaultAction(String name, Icon icon) {
        super(name, icon);
    }

    /**
     * Sets the name used when creating menu items and buttons using this action.
     *
     * @param name A readable name of the action.
     */
    public void setName(String name) {
        // The name and the other standard keys are stored through ActionToolkit rather than
        // directly through putValue.
        ActionToolkit.setName(this, name);
    }

    /**
     * Returns true if the action has a name.
     *
     * @return true if the action has a name associated with it.
     */
    public boolean hasName() {
        return getName() != null;
    }

    /**
     * Returns the name used when creating menu items using this action.
     *
     * @return The name used for creating menu items and buttons.
     */
    public String getName() {
        return ActionToolkit.getName(this);
    }

    /**
     * Sets the selected state of the action. For example useful when a menu
     * item or a button is bound to a check box or a radio button.
     *
     * @param state The selected state of the action.
     */
    public void setSelectedState(boolean state) {
        // The state is autoboxed to a Boolean, which is what hasSelectedState and getSelectedState
        // test for.
        putValue(SELECTED_STATE, state);
    }

    /**
     * Returns true if the action has a selected state.
     *
     * @return true if the action has a selected state.
     */
    public boolean hasSelectedState() {
        // True only if a Boolean was stored; a missing key or a value of another type counts as no
        // selected state.
        return getValue(SELECTED_STATE) instanceof Boolean;
    }

    /**
     * Returns the selected state of the action.
     *
     * @return The selected state of the action.
     */
    public boolean getSelectedState() {
        Object value = getValue(SELECTED_STATE);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Without a stored Boolean the action reads as not selected.
        return false;
    }

    /**
     * Sets the string state of the action, which is an arbitrary string
     * associated with the action, for example the value that the action
     * represents.
     *
     * @param state An arbitrary string state for the action.
     */
    public void setStringState(String state) {
        putValue(STRING_STATE, state);
    }

    /**
     * Returns true if the action has a string state.
     *
     * @return true, if the action has a string state.
     */
    public boolean hasStringState() {
        // A null string state counts as no string state, because null is not an instance of
        // String.
        return getValue(STRING_STATE) instanceof String;
    }

    /**
     * Returns the string state of the action, which is an arbitrary string
     * associated with the action.
     *
     * @return An arbitrary string state for the action.
     */
    public String getStringState() {
        Object value = getValue(STRING_STATE);
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Sets the short description used for tool tips of toolbar buttons created
     * with this action.
     *
     * @param description A short description text for this action.
     */
    public void setShortDescription(String description) {
        ActionToolkit.setShortDescription(this, description);
    }

    /**
     * Returns true if the action has a short description.
     *
     * @return true, if the action has a short description.
     */
    public boolean hasShortDescription() {
        return getShortDescription() != null;
    }

    /**
     * Returns the short description of the action.
     *
     * @return The short description of the action.
     */
    public String getShortDescription() {
        return ActionToolkit.getShortDescription(this);
    }

    /**
     * Sets the long description of the action.
     *
     * @param description A long description text for this action.
     */
    public void setLongDescription(String description) {
        ActionToolkit.setLongDescription(this, description);
    }

    /**
     * Returns true when the action has a long description.
     *
     * @return true, if the action has a long description.
     */
    public boolean hasLongDescription() {
        return getLongDescription() != null;
    }

    /**
     * Returns the long description of the action.
     *
     * @return The long description of the action.
     */
    public String getLongDescription() {
        return ActionToolkit.getLongDescription(this);
    }

    /**
     * Sets the small icon used for toolbar buttons and menu items of this
     * action.
     *
     * @param smallIcon An icon associated with this action.
     */
    public void setSmallIcon(Icon smallIcon) {
        ActionToolkit.setSmallIcon(this, smallIcon);
    }

    /**
     * Returns true, if the action has a small icon.
     *
     * @return true, if the action has a small icon.
     */
    public boolean hasSmallIcon() {
        return getSmallIcon() != null;
    }

    /**
     * Returns the small icon of the action.
     *
     * @return The small icon of the action.
     */
    public Icon getSmallIcon() {
        return ActionToolkit.getSmallIcon(this);
    }

    /**
     * Sets the action command key of the action, which is used as the name of
     * the action command of menu items using this action.
     *
     * @param commandKey The short name of the action.
     */
    public void setActionCommand(String commandKey) {
        ActionToolkit.setActionCommand(this, commandKey);
    }

    /**
     * Sets the action command key of the action, which is used as the name of
     * the action command of menu items using this action.
     *
     * @param commandKey The short name of the action.
     */
    public void setActionCommandKey(String commandKey) {
        setActionCommand(commandKey);
    }

    /**
     * Returns true if the action has an action command key.
     *
     * @return true, if the action has an action command key.
     */
    public boolean hasActionCommand() {
        return getActionCommand() != null;
    }

    /**
     * Returns true if the action has an action command key.
     *
     * @return true, if the action has an action command key.
     */
    public boolean hasActionCommandKey() {
        return hasActionCommand();
    }

    /**
     * Returns the action command key of the action.
     *
     * @return The short name or action command key.
     */
    public String getActionCommand() {
        return ActionToolkit.getActionCommand(this);
    }

    /**
     * Returns the action command key of the action.
     *
     * @return The short name or action command key.
     */
    public String getActionCommandKey() {
        return getActionCommand();
    }

    /**
     * Sets the accelerator of the action for key board short cuts. This
     * accelerator is used for menu items created with this action.
     *
     * @param accelerator A key board short cut.
     */
    public void setAccelerator(KeyStroke accelerator) {
        ActionToolkit.setAccelerator(this, accelerator);
    }

    /**
     * Sets the accelerator of the action for key board short cuts. This
     * accelerator is used for menu items created with this action.
     *
     * @param acceleratorKey A key board short cut.
     */
    public void setAcceleratorKey(KeyStroke acceleratorKey) {
        setAccelerator(acceleratorKey);
    }

    /**
     * Returns true when the action has an accelerator key.
     *
     * @return true if an accelerator key is associated with this action.
     */
    public boolean hasAccelerator() {
        return getAccelerator() != null;
    }

    /**
     * Returns true when the action has an accelerator key.
     *
     * @return true if an accelerator key is associated with this action.
     */
    public boolean hasAcceleratorKey() {
        return hasAccelerator();
    }

    /**
     * Returns the acceleratorKey associated with this action.
     *
     * @return The key board short cut associated with this action.
     */
    public KeyStroke getAccelerator() {
        return ActionToolkit.getAccelerator(this);
    }

    /**
     * Returns the acceleratorKey associated with this action.
     *
     * @return The key board short cut associated with this action.
     */
    public KeyStroke getAcceleratorKey() {
        return getAccelerator();
    }

    /**
     * Sets the mnemonic of the action for key board short cuts. This mnemonic
     * is used for menu items created with this action.
     *
     * @param mnemonicKey A vk_key key constant.
     */
    public void setMnemonic(int mnemonicKey) {
        ActionToolkit.setMnemonic(this, mnemonicKey);
    }

    /**
     * Sets the mnemonic of the action for key board short cuts. This mnemonic
     * is used for menu items created with this action.
     *
     * @param mnemonicKey A vk_key key constant.
     */
    public void setMnemonicKey(int mnemonicKey) {
        setMnemonic(mnemonicKey);
    }

    /**
     * Returns true when the action has a mnemonic key.
     *
     * @return true if a mnemonic key is associated with this action.
     */
    public boolean hasMnemonic() {
        // This checks the raw "MnemonicKey" value, not the result of getMnemonic, because
        // getMnemonic returns an int and cannot signal absence.
        return getValue("MnemonicKey") instanceof Integer;
    }

    /**
     * Returns true when the action has a mnemonic key.
     *
     * @return true if a mnemonic key is associated with this action.
     */
    public boolean hasMnemonicKey() {
        return hasMnemonic();
    }

    /**
     * Returns the mnemonic associated with this action.
     *
     * @return The key board mnemonic associated with this action.
     */
    public int getMnemonic() {
        return ActionToolkit.getMnemonic(this);
    }

    /**
     * Returns the mnemonic associated with this action.
     *
     * @return The key board mnemonic associated with this action.
     */
    public int getMnemonicKey() {
        return getMnemonic();
    }

    /**
     * Adds a boolean property to the list of enabled state requirements. The
     * action is enabled only if all enabled state requirements are true.
     *
     * @param property A boolean read only property as an enabled state condition for the action.
     */
    public void addEnabledStateRequirement(BooleanReadOnlyProperty property) {
        if (property != null) {
            // The conjunction and its listener are created lazily on the first requirement and
            // dropped again after the last, so an action with no requirements holds no listener.
            if (enabledRequirements == null) {
                enabledRequirements = new Conjunction();
                enabledRequirementsListener = new EnabledRequirementsListener();
                // Only "booleanValue" changes of the conjunction matter here; other property
                // events are ignored.
                enabledRequirements.addPropertyChangeListener("booleanValue", enabledRequirementsListener);
            }
            enabledRequirements.addProperty(property);
            // Enabled state is recomputed right away, since adding a false requirement must
            // disable the action before any change event fires.
            updateEnabledStateFromRequirements();
        }
    }

    /**
     * Removes a boolean property from the list of enabled state requirements.
     *
     * @param property The property that affects the action state.
     */
    public void removeEnabledStateRequirement(BooleanReadOnlyProperty property) {
        // Removing from a missing or empty conjunction does nothing, and the enabled state is left
        // as it is.
        if (property != null && enabledRequirements != null && enabledRequirements.getPropertyCount() > 0) {
            enabledRequirements.removeProperty(property);
            // Once the last requirement is gone, the listener is detached before the conjunction
            // is released, so the dropped conjunction keeps no reference to this action.
            if (enabledRequirements.getPropertyCount() == 0) {
                enabledRequirements.removePropertyChangeListener("booleanValue", enabledRequirementsListener);
                enabledRequirementsListener = null;
                enabledRequirements = null;
            }
            // With no requirements left, getEnabledStateRequirementsEnabled returns true, so the
            // action is enabled again.
            updateEnabledStateFromRequirements();
        }
    }

    /**
     * Returns the current enabled state of the action according to the requirements.
     * This method operates on a Conjunction of the enabled state requirement
     * read only boolean properties.
     * <P>
     * This method returns true if no enabled state requirements exist in this
     * action. If requirements exist it returns the result of the Conjunction.
     * 
     * @return true if the action properties require this action to be enabled.
     */
    protected final boolean getEnabledStateRequirementsEnabled() {
        // No requirements means enabled. This is the opposite default from the selected state,
        // where no requirements means not selected.
        return enabledRequirements == null || enabledRequirements.getPropertyCount() == 0 || enabledRequirements.getBooleanValue();
    }

    /**
     * Updates the current enabled state.
     */
    final void updateEnabledStateFromRequirements() {
        // setEnabled from AbstractAction fires an "enabled" change only when the value really
        // changes.
        setEnabled(getEnabledStateRequirementsEnabled());
    }

    /**
     * Adds a BooleanReadOnlyProperty to the list of selected state requirement. The
     * selected state of the action is only true if all requirements are true.
     *
     * @param property A boolean property as a selected state condition for the action.
     */
    public void addSelectedStateRequirement(BooleanReadOnlyProperty property) {
        if (property != null) {
            // Created lazily like the enabled requirements, and released again after the last
            // selected requirement is removed.
            if (selectedRequirements == null) {
                selectedRequirements = new Conjunction();
                selectedRequirementsListener = new SelectedRequirementsListener();
                selectedRequirements.addPropertyChangeListener("booleanValue", selectedRequirementsListener);
            }
            selectedRequirements.addProperty(property);
            updateSelectedStateFromRequirements();
        }
    }

    /**
     * Removes a BooleanReadOnlyProperty from the list of requirements.
     *
     * @param property The property that affects the action state.
     */
    public void removeSelectedStateRequirement(BooleanReadOnlyProperty property) {
        if (property != null && selectedRequirements != null && selectedRequirements.getPropertyCount() > 0) {
            selectedRequirements.removeProperty(property);
            if (selectedRequirements.getPropertyCount() == 0) {
                selectedRequirements.removePropertyChangeListener("booleanValue", selectedRequirementsListener);
                selectedRequirementsListener = null;
                selectedRequirements = null;
            }
            updateSelectedStateFromRequirements();
        }
    }

    /**
     * Returns the current selected state of the action according to the
     * requirements.
     * <P>
     * This method operates on a Conjunction of the selected state requirement
     * read only boolean properties.
     * <P>
     * This method returns false if no selected state requirements exist in
     * this action. If requirements exist it returns the result of the
     * Conjunction.
     * 
     * @return true if the action properties require this action to be selected.
     */
    protected final boolean getSelectedStateRequirementsEnabled() {
        // No requirements gives false, so removing the last selected requirement deselects the
        // action.
        return (selectedRequirements != null && selectedRequirements.getPropertyCount() > 0 && selectedRequirements.getBooleanValue());
    }

    /**
     * Updates the current selected state.
     */
    final void updateSelectedStateFromRequirements() {
        // This overwrites SELECTED_STATE, which subclasses such as property actions also write;
        // whichever update runs last wins.
        setSelectedState(getSelectedStateRequirementsEnabled());
    }

    /**
     * Convenience method that sets the SELECTED_STATE on a supplied action.
     *
     * @param action An action to set the selected state for.
     * @param state The new selected state of the action.
     */
    public static void setSelectedState(Action action, boolean state) {
        // A null action is ignored here, but getSelectedState and getStringState below will throw
        // on null.
        if (action != null) {
            action.putValue(SELECTED_STATE, state);
        }
    }

    /**
     * Returns the selected state of the supplied action.
     *
     * @param action An action to query the selected state for.
     * @return The current selected state of the action.
     */
    public static boolean getSelectedState(Action action) {
        // A null action throws a NullPointerException here, unlike the null check in the setter.
        Object value = action.getValue(SELECTED_STATE);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

    /**
     * Convenience method that sets the STRING_STATE on a supplied action.
     *
     * @param action An action to set the string state for.
     * @param state An arbitrary string to set as the new state of the action.
     */
    public static void setStringState(Action action, String state) {
        if (action != null) {
            action.putValue(STRING_STATE, state);
        }
    }

    /**
     * Returns the string state of the supplied action.
     *
     * @param action An action to query the string state for.
     * @return The currently associated string state of the action. 
     */
    public static String getStringState(Action action) {
        Object value = action.getValue(STRING_STATE);
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Both listeners ignore the event contents and re-read the whole conjunction, so the order of
     * events does not matter.
     */
    final class EnabledRequirementsListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent event) {
            updateEnabledStateFromRequirements();
        }
    }

    final class SelectedRequirementsListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent event) {
            updateSelectedStateFromRequirements();
        }
    }
}
