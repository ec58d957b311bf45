package com.dallator.util.action;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Methods for storing action properties in Swing Actions.
 */
public class ActionProperties {

    /////////////
    // Literal //
    /////////////
	 
    public final static String ENABLED = "enabled";

    public final static String NAME = "name";

    public static final String SMALL_ICON = "smallIcon";

    public static final String SHORT_DESCRIPTION = "shortDescription";

    public static final String LONG_DESCRIPTION = "longDescription";

    public static final String ACCELERATOR = "accelerator";

    public final static String ACTION_COMMAND = "actionCommand";

    public final static String MNEMONIC = "mnemonic";


    ////////////////////////////////
    // Property setters / getters //
    ////////////////////////////////

	/**
	 * Sets the name property of an action.
	 * @see #getName
	 */
	public static void setName(Action action, String name) {
		if (action != null) {
			// A null action is ignored by every setter here, and every getter returns null or 0
			// for it.
			action.putValue(Action.NAME, name);
		}
	}
	
	/**
	 * Gets the name property of an action.
	 * @see #setName
	 */
	public static String getName(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.NAME);
			// A value of another type is treated as unset and gives null.
			if (object instanceof String) {
				return (String)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>small icon</code> property of an action.
	 * @see #getSmallIcon
	 */
	public static void setSmallIcon(Action action, Icon icon) {
		if (action != null) {
			action.putValue(Action.SMALL_ICON, icon);
		}
	}
	
	/**
	 * Gets the <code>small icon</code> property of an action.
	 * @see #setSmallIcon
	 */
	public static Icon getSmallIcon(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.SMALL_ICON);
			if (object instanceof Icon) {
				return (Icon)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>short description</code> property of an action.
	 * @see #getShortDescription
	 */
	public static void setShortDescription(Action action, String description) {
		if (action != null) {
			action.putValue(Action.SHORT_DESCRIPTION, description);
		}
	}
	
	/**
	 * Gets the <code>short description</code> property of an action.
	 * @see #setShortDescription
	 */
	public static String getShortDescription(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.SHORT_DESCRIPTION);
			if (object instanceof String) {
				return (String)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>long description</code> property of an action.
	 * @see #getLongDescription
	 */
	public static void setLongDescription(Action action, String description) {
		if (action != null) {
			action.putValue(Action.LONG_DESCRIPTION, description);
		}
	}
	
	/**
	 * Gets the <code>long description</code> property of an action.
	 * @see #setLongDescription
	 */
	public static String getLongDescription(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.LONG_DESCRIPTION);
			if (object instanceof String) {
				return (String)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>accelerator</code> key stroke property of an action.
	 * @see #getAccelerator
	 */
	public static void setAccelerator(Action action, KeyStroke keyStroke) {
		if (action != null) {
			action.putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
	}
	
	/**
	 * Gets the <code>accelerator</code> key stroke property of an action.
	 * @see #setAccelerator
	 */
	public static KeyStroke getAccelerator(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.ACCELERATOR_KEY);
			if (object instanceof KeyStroke) {
				return (KeyStroke)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>action command</code> property of an action.
	 * @see #getActionCommand
	 */
	public static void setActionCommand(Action action, String actionCommand) {
		if (action != null) {
			action.putValue(Action.ACTION_COMMAND_KEY, actionCommand);
		}
	}
	
	/**
	 * Gets the <code>action command</code> property of an action.
	 * @see #setActionCommand
	 */
	public static String getActionCommand(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.ACTION_COMMAND_KEY);
			if (object instanceof String) {
				return (String)object;
			}
		}
		return null;
	}
	
	/**
	 * Sets the <code>mnemonic</code> key code property of an action.
	 * @see #getMnemonic
	 */
	public static void setMnemonic(Action action, int key) {
		if (action != null) {
			// The key code is stored boxed under MNEMONIC_KEY; getMnemonic reads back only Integer
			// values.
			action.putValue(Action.MNEMONIC_KEY, new Integer(key));
		}
	}
	
	/**
	 * Gets the <code>mnemonic</code> key code property of an action, or 0 if
	 * not set.
	 * @see #setMnemonic
	 */
	public static int getMnemonic(Action action) {
		if (action != null) {
			Object object = action.getValue(Action.MNEMONIC_KEY);
			if (object instanceof Integer) {
				return ((Integer)object).intValue();
			}
		}
		// 0 is returned both for an unset mnemonic and for a value that is not an Integer.
		return 0;
	}
	
	
	////////////////////////
	// Property bindings //
	////////////////////////
	
	/**
	 * Creates a binding between the action property with the given name and
	 * the given button.
	 */
	public static ButtonBinding bindButton(Action action, String name, AbstractButton button) {
		return new ButtonBinding(action, name, button);
	}
	
	/**
	 * Creates a binding between the action property with the given name and
	 * the given text component.
	 */
	public static TextComponentBinding bindTextComponent(Action action, String name, JTextComponent component) {
		return new TextComponentBinding(action, name, component);
	}
	
}
