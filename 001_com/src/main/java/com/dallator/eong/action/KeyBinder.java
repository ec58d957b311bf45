package com.dallator.eong.action;

import com.dallator.eong.Editor;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.util.action.ActionToolkit;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds an optional keyboard shortcut of an action to a component.
 */
public class KeyBinder
{

    private Editor editor = null;

    private JComponent component = null;

    /**
     * Default binds only while the component has focus; setCondition must be called before bind,
     * because unbind looks in the map for the current condition.
     */
    private int condition = JComponent.WHEN_FOCUSED;

    public KeyBinder(JComponent component, Editor editor)
    {
        this.component = component;
        this.editor = editor;
    }

    /**
     * A configured shortcut overrides the action's own accelerator; with neither, nothing is
     * bound.
     */
    public void bind(String id, Action action)
    {
        // Look up a configured shortcut for this action id
        KeyStroke stroke = EditorUtilities.getShortcut(id, editor);
        if (stroke != null)
        {
            ActionToolkit.setAccelerator(action, stroke);
        }

        KeyStroke accelerator = ActionToolkit.getAccelerator(action);
        if (accelerator != null)
        {
            // Import the action binding into the UI component
            ActionMap actionMap = component.getActionMap();
            InputMap inputMap = component.getInputMap(condition);
            actionMap.put(id, action);
            inputMap.put(accelerator, id);
        }
    }

    public void unbind(String id, Action action)
    {
        // Look up a configured shortcut for this action id
        KeyStroke stroke = EditorUtilities.getShortcut(id, editor);
        // The accelerator is read before it is cleared, so the input map entry added by bind can
        // still be removed.
        KeyStroke accelerator = ActionToolkit.getAccelerator(action);

        if (stroke != null)
        {
            // clear the accelerator of the action
            ActionToolkit.setAccelerator(action, null);
        }

        if (accelerator != null)
        {
            // remove the action binding from the component
            ActionMap actionMap = component.getActionMap();
            InputMap inputMap = component.getInputMap(condition);
            actionMap.remove(id);
            inputMap.remove(accelerator);
        }
    }
    
    public void setCondition(int condition)
    {
        this.condition = condition;
    }
}
