package com.dallator.eong.action;

import com.dallator.edf.XMLAction;
import com.dallator.eong.Editor;
import com.dallator.eong.javascript.JavaScriptManager;
import com.dallator.util.action.ActionToolkit;
import com.dallator.util.action.DefaultAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles notifications for action state changes, batching any change
 * notifications passed to it into a single update message to JavaScript.
 */
public class ActionStateDispatcher
{
    private Editor editor;

    private JavaScriptManager scriptManager = null;

    private boolean enabled = false;

    /**
     * Last value sent to JavaScript per "<actionId>_<propertyName>" key; a pending event is
     * dropped when its new value equals the one recorded here.
     */
    private HashMap<String, ChangeRecord> previousStates = new HashMap<String, ChangeRecord>();

    /**
     * Maps a raw StringState value (a command key, or "[Default]") to the localized text sent
     * instead of it.
     */
    private HashMap<Object, String> stringNames = new HashMap<Object, String>();

    /**
     * Latest event per "<actionId>_<propertyName>" key, waiting for the next batched run;
     * replacing keeps only the newest value per property.
     */
    private HashMap<String, ChangeRecord> pendingStates = new HashMap<String, ChangeRecord>();

    /**
     * Non-null while a run is queued on the event thread; later changes join that batch instead of
     * queueing another.
     */
    private PendingUpdate pendingUpdate = null;

    /**
     * Keeps each action's forwarder so removeAction can detach the same listener instance that was
     * added.
     */
    private LinkedHashMap<Action,PropertyForwarder> listeners = new LinkedHashMap<Action,PropertyForwarder>();

    private static class ChangeRecord
    {
        public PropertyChangeEvent event;
        public String actionId;

        public ChangeRecord(PropertyChangeEvent event, String actionId)
        {
            this.event = event;
            this.actionId = actionId;
        }
    }

    public ActionStateDispatcher(Editor editor)
    {
        this.editor = editor;
        // The "[Default]" string state is always shown as the localized default-value text.
        stringNames.put("[Default]", editor.getLocaleCodeFromString("L_DEFAULT_VALUE_TEXT"));
        scriptManager = editor.getJavaScriptManager();
    }

    public void clearListeners()
    {
        listeners.clear();
    }

    public void dispose()
    {
        pendingUpdate = null;
        clearListeners();
        // Nulling the map makes any later addAction or removeAction on this dispatcher throw, so
        // dispose must be the last call.
        listeners = null;
    }

    public void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void addAction(Action action, String id)
    {
        if (action != null)
        {
            PropertyForwarder pf = new PropertyForwarder(id);
            action.addPropertyChangeListener(pf);
            listeners.put(action, pf);
            if (action instanceof XMLAction)
            {
                // Only XMLActions whose command key is set get a localized title, looked up by the
                // action id in the configured action definitions.
                Object commandKey = action.getValue(Action.ACTION_COMMAND_KEY);
                if (commandKey != null)
                {
                    Object cbCode = editor.getEditorConfiguration().getActionConfig().opt(((XMLAction)action).getId());
                    if (cbCode instanceof JSONObject)
                    {
                        Object titleObject = ((JSONObject)cbCode).opt("title");
                        if (titleObject instanceof String)
                        {
                            stringNames.put(commandKey,
                                editor.getLocaleCodeFromString((String)titleObject));
                        }
                    }
                }
            }
        }
    }

    public void removeAction(Action action)
    {
        // If the action was never added, the remove yields null and nothing is detached.
        action.removePropertyChangeListener(listeners.remove(action));
    }

    /**
     * Queues the current enabled, StringState, SelectedState and name of every action so the UI
     * starts in sync; old and new values are equal on purpose, and only the new value is ever
     * sent.
     */
    public void initActionStates(final HashMap<String, Action> actions)
    {
        try
        {
            for (Iterator iterator = actions.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<String, Action> entry = (Map.Entry<String, Action>)iterator.next();
                String id = entry.getKey();
                Action action = entry.getValue();

                // Fire a fake "enabled" event so the UI gets initialized
                boolean enabled = action.isEnabled();
                PropertyChangeEvent event = new PropertyChangeEvent(action, "enabled", Boolean.valueOf(enabled),
                    Boolean.valueOf(enabled));
                scheduleUpdate(event, id);

                // Fire a fake "StringState" event so the UI gets initialized
                String stringState = DefaultAction.getStringState(action);
                event = new PropertyChangeEvent(action, "StringState", stringState, stringState);
                scheduleUpdate(event, id);

                // Fire a fake "SelectedState" event so the UI gets initialized
                boolean selectedState = DefaultAction.getSelectedState(action);
                event = new PropertyChangeEvent(action, "SelectedState", selectedState ? Boolean.TRUE : Boolean.FALSE,
                    selectedState ? Boolean.TRUE : Boolean.FALSE);
                scheduleUpdate(event, id);

                // Fire a fake "name" event so the UI gets initialized
                String name = ActionToolkit.getName(action);
                event = new PropertyChangeEvent(action, "name", name, name);
                scheduleUpdate(event, id);
            }
        }
        catch (ConcurrentModificationException e)
        {
            if (editor.isStopped())
            {
                // Ignore the exception while the editor is stopped
            }
            else
            {
                // Just log a warning
                editor.getLogger().warning("error initializing action states");
            }
        }
    }

    /**
     * Changes are dropped, not deferred, while the editor is inactive or tracking is disabled. The
     * first change creates the batch and queues it once; changes before it runs are merged into
     * it.
     */
    public void scheduleUpdate(PropertyChangeEvent event, String id)
    {
        if (editor.isActive() && isEnabled())
        {
            if (pendingUpdate == null)
            {
                pendingUpdate = new PendingUpdate();
                pendingUpdate.recordChange(event, id);
                SwingUtilities.invokeLater(pendingUpdate);
            }
            else
            {
                pendingUpdate.recordChange(event, id);
            }
        }
    }

    private class PropertyForwarder implements PropertyChangeListener
    {
        private String actionId;

        public PropertyForwarder(String id)
        {
            actionId = id;
        }

        public void propertyChange(PropertyChangeEvent event)
        {
            scheduleUpdate(event, actionId);
        }
    }

    private class PendingUpdate implements Runnable
    {
        public void recordChange(PropertyChangeEvent event, String id)
        {
            // For example, id "bold" and property "enabled" give key "bold_enabled", so a later
            // "enabled" event for "bold" overwrites the earlier one.
            String key = id + "_" + event.getPropertyName();

            // Always replace any existing record with the latest event
            pendingStates.put(key, new ChangeRecord(event, id));
        }

        public void run()
        {
            // Cleared before sending so changes arriving during the call start a new batch. Also
            // cleared while the editor is inactive, so the next change queues a batch that sends
            // the states kept in pendingStates.
            pendingUpdate = null;
            // Check editor status first
            if (editor.isActive())
            {
                try
                {
                    // Update the GUI with any property changes that haven't been
                    // previously propagated to JavaScript
                    scriptManager.call(editor.getJSObjectName() + ".updateAction", buildUpdate());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Keeps only pending entries whose value is new or differs from the last value sent, e.g.
         * enabled true after true is skipped, true after false is kept.
         */
        private final HashMap<String, ChangeRecord> collectChanges()
        {
            HashMap<String, ChangeRecord> changeset = new HashMap<String, ChangeRecord>();

            // Build the list of changes for this update
            Iterator<Map.Entry<String, ChangeRecord>> entryIter = pendingStates.entrySet().iterator();
            while (entryIter.hasNext())
            {
                Map.Entry<String, ChangeRecord> entry = entryIter.next();
                ChangeRecord previousRecord = previousStates.get(entry.getKey());
                ChangeRecord pending = entry.getValue();
                PropertyChangeEvent event = pending.event;

                if (previousRecord == null || valuesDiffer(previousRecord.event.getNewValue(), event.getNewValue()))
                {
                    // Add a record for this state change since the value is different
                    // or the property hasn't been previously set.
                    ChangeRecord existing = new ChangeRecord(event, pending.actionId);
                    changeset.put(pending.actionId + "_" + event.getPropertyName(), existing);
                }
            }
            return changeset;
        }

        private final boolean valuesDiffer(Object o1, Object o2)
        {
            // Null-safe comparison: two nulls are equal; null against non-null differs.
            return (o1 != o2) && (o1 == null || o2 == null || !o1.equals(o2));
        }

        private final JSONArray buildUpdate()
        {
            // This array will contain an array for every changed property in this
            // update. Each entry consists of the triplet
            // [actionId, propertyName, value].
            JSONArray updates = new JSONArray();
            try
            {
                // A failure part way still falls through to record all pending states as sent, so
                // unsent entries are treated as delivered.
                Collection<ChangeRecord> changeset = collectChanges().values();
                Iterator<ChangeRecord> changesetIter = changeset.iterator();
                while (changesetIter.hasNext())
                {
                    ChangeRecord next = changesetIter.next();
                    String actionId = next.actionId;
                    PropertyChangeEvent change = next.event;
                    String key = change.getPropertyName();
                    Object value = change.getNewValue();

                    if (value != null && key.equals("StringState"))
                    {
                        // Lookup the localized name if the value is the string state
                        String stateString = stringNames.get(value);
                        if (stateString != null)
                        {
                            value = stateString;
                        }
                    }

                    JSONArray triplet = new JSONArray();
                    triplet.put(actionId);
                    triplet.put(key);
                    triplet.put(value);

                    updates.put(triplet);

                    editor.getLogger().finest("ActionProperty modified: [" + actionId + ", " + key + ", " + value
                        + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Make sure we track all property changes from now on so we don't send
            // any of them in future updates
            previousStates.putAll(pendingStates);
            pendingStates.clear();

            return updates;
        }
    }
}
