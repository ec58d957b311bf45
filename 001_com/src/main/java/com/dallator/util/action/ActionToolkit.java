/*
 * Null-tolerant static helpers read and write the standard Swing Action property keys, so callers
 * need no null checks or casts. Each setter does nothing for a null action. Each getter returns
 * null, or 0 for the mnemonic, when the action is null or the stored value has another type. Two
 * overloads build synchronizer objects that pair an action property with a button or a text
 * component.
 */
package com.dallator.util.action;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class ActionToolkit
{
    /**
     * Lower-case property names. No method in this class reads them, since the getters and setters
     * use the Action key constants instead.
     */
    public static final String ENABLED_PROPERTY_NAME = "enabled";
    public static final String NAME_PROPERTY_NAME = "name";
    public static final String SMALL_ICON_PROPERTY_NAME = "smallIcon";
    public static final String SHORT_DESCRIPTION_PROPERTY_NAME = "shortDescription";
    public static final String LONG_DESCRIPTION_PROPERTY_NAME = "longDescription";
    public static final String ACCELERATOR_PROPERTY_NAME = "accelerator";
    public static final String ACTION_COMMAND_PROPERTY_NAME = "actionCommand";
    public static final String MNEMONIC_PROPERTY_NAME = "mnemonic";

    public static void setName(Action action, String name)
    {
        if (action != null)
            action.putValue(Action.NAME, name);
    }

    /**
     * Returns null both when the action is null and when the NAME entry is absent or not a String,
     * so a null result cannot tell these cases apart.
     */
    public static String getName(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.NAME);
            if (value instanceof String)
                return (String) value;
        }
        return null;
    }

    public static void setSmallIcon(Action action, Icon icon)
    {
        if (action != null)
            action.putValue(Action.SMALL_ICON, icon);
    }

    public static Icon getSmallIcon(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.SMALL_ICON);
            if (value instanceof Icon)
                return (Icon)value;
        }
        return null;
    }

    public static void setShortDescription(Action action, String shortDescription)
    {
        if (action != null)
            action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
    }

    public static String getShortDescription(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.SHORT_DESCRIPTION);
            if (value instanceof String)
                return (String)value;
        }
        return null;
    }

    public static void setLongDescription(Action action, String longDescription)
    {
        if (action != null)
            action.putValue(Action.LONG_DESCRIPTION, longDescription);
    }

    public static String getLongDescription(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.LONG_DESCRIPTION);
            if (value instanceof String)
                return (String)value;
        }
        return null;
    }

    public static void setAccelerator(Action action, KeyStroke stroke)
    {
        if (action != null)
            action.putValue(Action.ACCELERATOR_KEY, stroke);
    }

    /**
     * A value that other code stored under the accelerator key as something other than a KeyStroke
     * is reported as null rather than causing a ClassCastException.
     */
    public static KeyStroke getAccelerator(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.ACCELERATOR_KEY);
            if (value instanceof KeyStroke)
                return (KeyStroke)value;
        }
        return null;
    }

    public static void setActionCommand(Action action, String actionCommand)
    {
        if (action != null)
            action.putValue(Action.ACTION_COMMAND_KEY, actionCommand);
    }

    public static String getActionCommand(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.ACTION_COMMAND_KEY);
            if (value instanceof String)
                return (String)value;
        }
        return null;
    }

    public static void setMnemonic(Action action, int mnemonic)
    {
        // Boxing as Integer matches the instanceof check in getMnemonic, so a value set here is
        // read back unchanged.
        if (action != null)
            action.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
    }

    public static int getMnemonic(Action action)
    {
        if (action != null)
        {
            Object value = action.getValue(Action.MNEMONIC_KEY);
            if (value instanceof Integer)
                return ((Integer)value).intValue();
        }
        // Zero stands for no mnemonic here. It is returned for a null action, a missing entry or a
        // non-Integer value, for example a Character stored by other code.
        return 0;
    }

    /**
     * Java picks between the two synchronize overloads by the static type of the third argument: a
     * JToggleButton goes here, a JTextField to the next one. Each call makes a new synchronizer
     * object.
     */
    public static SelectedPropertySynchronizer synchronize(Action action, String propertyName, AbstractButton button)
    {
        return new SelectedPropertySynchronizer(action, propertyName, button);
    }

    public static TextPropertySynchronizer synchronize(Action action, String propertyName, JTextComponent component)
    {
        return new TextPropertySynchronizer(action, propertyName, component);
    }
}
