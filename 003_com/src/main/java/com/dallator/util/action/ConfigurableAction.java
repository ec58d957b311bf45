/*
 * Extends a Swing AbstractAction with typed accessors for its standard values, which are read and
 * written through ActionToolkit helpers or under the key constants declared here. Selected and
 * string state are plain action values stored under SELECTED_STATE_KEY and STRING_STATE_KEY, so
 * any component watching the action's property changes sees them. Enabled and selected state can
 * also be driven by sets of BooleanReadOnlyProperty conditions, each set held in a Conjunction. A
 * listener on the Conjunction's booleanValue property recomputes the state and pushes it through
 * setEnabled or setSelected. Subclasses still supply actionPerformed, and the static helpers apply
 * the same state keys to any Action.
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

/**
 * Extended and configurable action.
 */
public abstract class ConfigurableAction extends AbstractAction {

	/** Property name of the enabled value */
	public static final String ENABLED_KEY = "enabled";

	/** Property name of the name value */
	public static final String NAME_KEY = "name";

	/** Property name of the small icon value */
	public static final String SMALL_ICON_KEY = "smallIcon";

	/** Property name of the short description value */
	public static final String SHORT_DESCRIPTION_KEY = "shortDescription";

	/** Property name of the long description value */
	public static final String LONG_DESCRIPTION_KEY = "longDescription";

	/** Property name of the accelerator key value */
	public static final String ACCELERATOR_KEY = "accelerator";

	/** Property name of the action command value */
	public static final String ACTION_COMMAND_KEY = "actionCommand";

	/** Property name of the mnemonic key value */
	public static final String MNEMONIC_KEY = "mnemonic";

	/** Swing Action property key for the selected state value */
	public static final String SELECTED_STATE_KEY = "SelectedState";

	/** Property of actions with a boolean selected state */
	public static final String SELECTED_STATE_PROPERTY = "selectedState";

	/** Swing Action property key for the string state value */
	public static final String STRING_STATE_KEY = "StringState";

	/** Property of actions with a String state */
	public static final String STRING_STATE_PROPERTY = "stringState";

	/**
	 * The Conjunction and its listener are created together by the first addEnabledCondition and
	 * cleared together when the last condition is removed; while null, computeEnabled yields true.
	 */
	private Conjunction enabledConditions;
	private EnabledListener enabledListener;

	/**
	 * Same lifecycle as the enabled pair, but while null, computeSelected yields false.
	 */
	private Conjunction selectedConditions;
	private SelectedListener selectedListener;

	/**
	 * Initializer.
	 */
	public ConfigurableAction() {
		super();
	}

	/**
	 * Initializer.
	 */
	public ConfigurableAction(String name) {
		super(name);
	}

	/**
	 * Initializer.
	 */
	public ConfigurableAction(String name, Icon icon) {
		super(name, icon);
	}

	public void setActionCommand(String value) {
		ActionToolkit.setActionCommand(this, value);
	}

	public boolean hasActionCommand() {
		return getActionCommand() != null;
	}

	public String getActionCommand() {
		return ActionToolkit.getActionCommand(this);
	}

	/**
	 * Stored as a Boolean under "SelectedState", the same string ActionMap.getSelectedStateKey
	 * returns; putValue notifies the action's property change listeners when the value changes.
	 */
	public void setSelected(boolean value) {
		putValue(SELECTED_STATE_KEY, Boolean.valueOf(value));
	}

	public boolean hasBooleanStringState() {
		return getValue(STRING_STATE_KEY) instanceof Boolean;
	}

	/**
	 * Returns false when no value is stored or the stored value is not a Boolean.
	 */
	public boolean isSelected() {
		Object value = getValue(SELECTED_STATE_KEY);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

	public void setStringState(String value) {
		putValue(STRING_STATE_KEY, value);
	}

	public boolean hasStringState() {
		return getValue(STRING_STATE_KEY) instanceof String;
	}

	/**
	 * Returns null when no value is stored or the stored value is not a String.
	 */
	public String getStringState() {
		Object value = getValue(STRING_STATE_KEY);
		if (value instanceof String) {
			return (String) value;
		}
		return null;
	}

	public void setName(String value) {
		ActionToolkit.setName(this, value);
	}

	public boolean hasName() {
		return getName() != null;
	}

	public String getName() {
		return ActionToolkit.getName(this);
	}

	public void setLongDescription(String value) {
		ActionToolkit.setLongDescription(this, value);
	}

	public boolean hasLongDescription() {
		return getLongDescription() != null;
	}

	public String getLongDescription() {
		return ActionToolkit.getLongDescription(this);
	}

	public void setIcon(Icon value) {
		ActionToolkit.setSmallIcon(this, value);
	}

	public boolean hasIcon() {
		return getIcon() != null;
	}

	public Icon getIcon() {
		return ActionToolkit.getSmallIcon(this);
	}

	public void setShortDescription(String value) {
		ActionToolkit.setShortDescription(this, value);
	}

	/**
	 * The "Description" accessors are aliases of the short description accessors.
	 */
	public void setDescription(String value) {
		setShortDescription(value);
	}

	public boolean hasShortDescription() {
		return getShortDescription() != null;
	}

	public boolean hasDescription() {
		return hasShortDescription();
	}

	public String getShortDescription() {
		return ActionToolkit.getShortDescription(this);
	}

	public String getDescription() {
		return getShortDescription();
	}

	public void setAccelerator(KeyStroke stroke) {
		ActionToolkit.setAccelerator(this, stroke);
	}

	/**
	 * The "Key"-suffixed accelerator and mnemonic methods only delegate to their plain
	 * counterparts.
	 */
	public void setAcceleratorKey(KeyStroke stroke) {
		setAccelerator(stroke);
	}

	public boolean hasAccelerator() {
		return getAccelerator() != null;
	}

	public boolean hasAcceleratorKey() {
		return hasAccelerator();
	}

	public KeyStroke getAccelerator() {
		return ActionToolkit.getAccelerator(this);
	}

	public KeyStroke getAcceleratorKey() {
		return getAccelerator();
	}

	public void setMnemonic(int keyCode) {
		ActionToolkit.setMnemonic(this, keyCode);
	}

	public void setMnemonicKey(int keyCode) {
		setMnemonic(keyCode);
	}

	/**
	 * Tests the raw value's type, because getMnemonic returns a primitive int that has no null to
	 * compare against.
	 */
	public boolean hasMnemonic() {
		return getValue(Action.MNEMONIC_KEY) instanceof Integer;
	}

	public boolean hasMnemonicKey() {
		return hasMnemonic();
	}

	public int getMnemonic() {
		return ActionToolkit.getMnemonic(this);
	}

	public int getMnemonicKey() {
		return getMnemonic();
	}
	
	/**
	 * The listener is registered once, when the Conjunction is created; each later call only adds
	 * the condition. Calling updateEnabled right away applies the new condition without waiting
	 * for a change event.
	 */
	public void addEnabledCondition(BooleanReadOnlyProperty condition) {
		if (condition != null) {
			if (enabledConditions == null) {
				enabledConditions = new Conjunction();
				enabledListener = new EnabledListener();
				enabledConditions.addPropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, enabledListener);
			}
			enabledConditions.addProperty(condition);
			updateEnabled();
		}
	}

	public void removeEnabledCondition(BooleanReadOnlyProperty condition) {
		// Does nothing for a null condition or when no conditions are held. Example: with one
		// false condition the action is disabled; removing it drops the count to 0, so the
		// listener is removed and both fields are cleared, and updateEnabled then enables the
		// action. A later add builds a fresh Conjunction.
		if (condition != null && enabledConditions != null && enabledConditions.getPropertyCount() > 0) {
			enabledConditions.removeProperty(condition);
			if (enabledConditions.getPropertyCount() == 0) {
				enabledConditions.removePropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, enabledListener);
				enabledListener = null;
				enabledConditions = null;
			}
			updateEnabled();
		}
	}
	
	/**
	 * With no conditions the action counts as enabled; otherwise the Conjunction's boolean value
	 * decides.
	 */
	protected final boolean computeEnabled() {
		return enabledConditions == null || enabledConditions.getPropertyCount() == 0 || enabledConditions.getBooleanValue();
	} 
	
	final void updateEnabled() {
		setEnabled(computeEnabled());
	}

	/**
	 * Mirrors addEnabledCondition for the selected state.
	 */
	public void addSelectedCondition(BooleanReadOnlyProperty condition) {
		if (condition != null) {
			if (selectedConditions == null) {
				selectedConditions = new Conjunction();
				selectedListener = new SelectedListener();
				selectedConditions.addPropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, selectedListener);
			}
			selectedConditions.addProperty(condition);
			updateSelected();
		}
	}

	public void removeSelectedCondition(BooleanReadOnlyProperty condition) {
		if (condition != null && selectedConditions != null && selectedConditions.getPropertyCount() > 0) {
			selectedConditions.removeProperty(condition);
			if (selectedConditions.getPropertyCount() == 0) {
				selectedConditions.removePropertyChangeListener(BaseRequirement.BOOLEAN_VALUE_PROPERTY, selectedListener);
				selectedListener = null;
				selectedConditions = null;
			}
			updateSelected();
		}
	}
	
	/**
	 * The reverse default from computeEnabled: with no conditions the action counts as not
	 * selected.
	 */
	protected final boolean computeSelected() {
		return selectedConditions != null && selectedConditions.getPropertyCount() > 0 &&  selectedConditions.getBooleanValue();
	} 
	
	/**
	 * Writes the same key as setSelected, so a value set directly, for example by
	 * BeanValueAction.updateSelected2, is overwritten here, and the last writer wins.
	 */
	final void updateSelected() {
		setSelected(computeSelected());
	}

	/**
	 * Static counterparts that work on any Action through the same keys; both setters skip a null
	 * command.
	 */
	public static void setSelectedState(Action command, boolean value) {
		if (command != null) {
			command.putValue(SELECTED_STATE_KEY, Boolean.valueOf(value));
		}
	}

	/**
	 * Returns false unless a Boolean is stored under the selected state key.
	 */
	public static boolean isSelectedState(Action command) {
		Object value = command.getValue(SELECTED_STATE_KEY);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

	public static void setStringStateOf(Action command, String value) {
		if (command != null) {
			command.putValue(STRING_STATE_KEY, value);
		}
	}

	public static String getStringStateOf(Action command) {
		Object value = command.getValue(STRING_STATE_KEY);
		if (value instanceof String) {
			return (String) value;
		}
		return null;
	}

	/**
	 * Registered only for BaseRequirement.BOOLEAN_VALUE_PROPERTY, so it runs on each change of the
	 * Conjunction's boolean value and re-applies the enabled state.
	 */
	final class EnabledListener implements PropertyChangeListener {
		public void propertyChange (PropertyChangeEvent ev) {
			updateEnabled();
		} 
	}

	/**
	 * Same as EnabledListener, but it re-applies the selected state from the selected conditions.
	 */
	final class SelectedListener implements PropertyChangeListener {
		public void propertyChange (PropertyChangeEvent ev) {
			updateSelected();
		} 
	}
}
