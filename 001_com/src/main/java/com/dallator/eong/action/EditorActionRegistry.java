/*
 * Keeps the editor's actions in a map keyed by id and ties each one to the editor kit, the
 * component's key bindings and an ActionStateDispatcher that reports action state to JavaScript.
 * init must run first, since it creates both the map and the dispatcher; after dispose nulls them,
 * addAction and removeAction return false and getAction returns null. bindAllActions registers
 * every action the editor kit lists, and startTracking then switches the dispatcher on and pushes
 * the current state of every registered action. performAction looks an id up in the action
 * configuration, optionally attaches a configured Java class, runs the action and restores focus.
 */
package com.dallator.eong.action;

import com.dallator.edf.XMLAction;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.action.ActionToolkit;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.beans.BooleanReadOnlyProperty;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActionRegistry
{
    /**
     * Id-to-action map; it is null before init and after dispose, and the public methods check for
     * that.
     */
    HashMap<String, Action> actions;

    private ActionStateDispatcher actionState;

    private Editor editor;

    private XHTMLEditorKitExt editorKit;

    /**
     * Shared enabled condition added to each action registered after it is set; actions registered
     * earlier do not receive it.
     */
    private BooleanReadOnlyProperty enabledRequirement = null;

    /**
     * Ids that skip enabledRequirement; read only when a requirement has been set.
     */
    private ArrayList<String> requirementExemptIds;

    public EditorActionRegistry(Editor editor, XHTMLEditorKitExt editorKit)
    {
        this.editorKit = editorKit;
        this.editor = editor;
    }

    public void init()
    {
        actions = new HashMap<String, Action>();
        actionState = new ActionStateDispatcher(editor);
    }

    public void dispose()
    {
        // The dispatcher is disposed before the actions are closed, so its pending batch is
        // dropped rather than sent.
        actionState.dispose();
        actionState = null;
        
        // close all JavaScript actions
        Iterator iter = actions.values().iterator();
        while (iter.hasNext())
        {
            Object action = iter.next();
            if (action instanceof XHTMLEditorKitExt.JavaScriptAction)
            {
                ((XHTMLEditorKitExt.JavaScriptAction) action).close();
            }
        }

        actions.clear();
        actions = null;
    }

    public void bindAllActions()
    {
        // Bind and add all the editor kit actions.
        String[] keys = editorKit.getActionIds();
        for (int i = 0; i < keys.length; i++)
        {
            String key = keys[i];
            DefaultAction action = editorKit.getAction(key);
            addAction(key, action);
        }
    }

    public void startTracking()
    {
        actionState.setEnabled(true);
        // Enabling must come first because scheduleUpdate drops events while the dispatcher is
        // disabled, which would lose these initial states.
        actionState.initActionStates(actions);
    }

    public void setEnabledRequirement(BooleanReadOnlyProperty requirement)
    {
        this.enabledRequirement = requirement;
    }

    public void setRequirementExemptIds(ArrayList<String> exemptIds)
    {
        this.requirementExemptIds = exemptIds;
    }

    public boolean addAction(String id, DefaultAction action)
    {
        if (actions == null)
        {
            return false;
        }

        actions.put(id, action);
        if (enabledRequirement != null)
        {
            // Exempt actions don't get the shared enabled requirement
            if (!requirementExemptIds.contains(id))
            {
                action.addEnabledStateRequirement(enabledRequirement);
            }
        }

        if (action instanceof XMLAction)
        {
            // Only XMLAction instances are handed back to the editor kit.
            editorKit.putAction((XMLAction) action);
        }

        actionState.addAction(action, id);

        // Add this action to the component key bindings if needed
        editor.getXMLComponent().getKeyBinder().bind(id, action);

        // Force the current action state to the GUI
        boolean enabled = action.isEnabled();
        // These events carry equal old and new values, yet still produce updates, because the
        // dispatcher keys them by id and property name and compares only against the last value it
        // sent; before startTracking they are dropped.
        PropertyChangeEvent e = new PropertyChangeEvent(action, "enabled", Boolean.valueOf(enabled), Boolean.valueOf(enabled));
        actionState.scheduleUpdate(e, id);

        String stringState = DefaultAction.getStringState(action);
        e = new PropertyChangeEvent(action, "StringState", stringState, stringState);
        actionState.scheduleUpdate(e, id);

        boolean selected = DefaultAction.getSelectedState(action);
        e = new PropertyChangeEvent(action, "SelectedState", Boolean.valueOf(selected), Boolean.valueOf(selected));
        actionState.scheduleUpdate(e, id);

        String name = ActionToolkit.getName(action);
        e = new PropertyChangeEvent(action, "name", name, name);
        actionState.scheduleUpdate(e, id);

        actionState.addAction(action, id);

        return true;
    }

    public boolean removeAction(String id, Action action)
    {
        // An empty map returns false even when the id was never registered.
        if (actions == null || actions.isEmpty())
        {
            return false;
        }

        // remove this action from the component key bindings if needed
        editor.getXMLComponent().getKeyBinder().unbind(id, action);

        // Stop listening for state changes from this action now that it is going to be removed
        actionState.removeAction(action);

        actions.remove(id);

        // report this action as disabled
        boolean enabled = false;
        // A final enabled=false update is queued so the JavaScript side shows the removed action
        // as disabled; it is sent because scheduleUpdate takes the id directly rather than through
        // the action's listener.
        PropertyChangeEvent e = new PropertyChangeEvent(action, "enabled", Boolean.valueOf(enabled), Boolean
            .valueOf(enabled));
        actionState.scheduleUpdate(e, id);

        actionState.removeAction(action);

        return true;
    }

    public void performAction(String id, String jsonObject)
    {
        boolean requestFocus = true;
        String className = "";

        JSONObject definitions = editor.getEditorConfiguration().getActionConfig();
        JSONObject action;
        try
        {
            // A missing id throws JSONException; the catch keeps the defaults, so focus is still
            // requested and the action still runs if registered.
            action = definitions.getJSONObject(id);

            if (action.has("requestFocus"))
            {
                requestFocus = Boolean.parseBoolean(action.getString("requestFocus"));
            }

            // Only the text after the first bar is compared, so "x|noFocus" turns focus off while
            // "x|y|noFocus" leaves it on.
            if (jsonObject != null && jsonObject.indexOf("|") != -1 && jsonObject.substring(jsonObject.indexOf("|") + 1).equals("noFocus"))
            {
                requestFocus = false;
            }

            if (action.has("javaClass"))
            {
                className = action.getString("javaClass");
            }
        }
        catch (JSONException e)
        {
            editor.getLogger().fine("Action: " + id + " was not found in map");
        }

        if (!className.equals(""))
        {
            // Attach an instance of the configured Java class to the action
            AbstractAction xmlaction = (AbstractAction) getAction(id);
            // The class is instantiated once and stored under "javaClass" on the action, so later
            // calls reuse that instance.
            if ((xmlaction != null) && (xmlaction.getValue("javaClass") == null))
            {
                try
                {
                    Action jaction = (Action) Class.forName(className).newInstance();
                    xmlaction.putValue("javaClass", jaction);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        Action action2 = getAction(id);
        // A disabled or unknown action is skipped silently, but the focus request below still
        // happens.
        if (action2 != null && action2.isEnabled())
        {
            action2.actionPerformed(AWTToolkit.createActionEvent(this, jsonObject));
        }

        if (requestFocus)
        {
            // Focus is requested later on the event thread, after the action has run.
            SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    editor.getMainPanel().getFocusTarget().requestFocus();
                }

            });
        }
    }

    private Point caretPoint()
    {
        // Falls back to (10, 10) when there is no component or the caret has no dot position;
        // otherwise the dot position is converted by makeAbsolute.
        Point refPoint = new Point(10, 10);
        if (editor.getXMLComponent() != null)
        {
            Point dotPosition = editor.getXMLComponent().getCaret().getDotPosition();
            if (dotPosition != null)
            {
                refPoint = editor.getXMLComponent().makeAbsolute(dotPosition);
            }
        }
        return refPoint;
    }

    public Action getAction(String id)
    {
        // Returns null instead of failing once the registry is disposed.
        return actions != null ? actions.get(id) : null;
    }
}
