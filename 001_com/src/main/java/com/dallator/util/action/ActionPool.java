package com.dallator.util.action;

import com.dallator.util.ListenerList;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A storage place for actions that are identified by unique action IDs.
 *
 * Class ActionPool is implemented as a type of collection (container), that
 * lets the user store and access instances of javax.swing.Action in an easy
 * way. Class ActionPool also offers some convenient methods for accessing
 * actions by their keys or by an index value.
 * <BR>
 *
 */
public final class ActionPool {

    private static final ActionAddedHandler actionAddedHandler =
            new ActionAddedHandler();
    private static final ActionReplacedHandler actionReplacedHandler =
            new ActionReplacedHandler();
    private static final ActionRemovedHandler actionRemovedHandler =
            new ActionRemovedHandler();

    /**
     * The <code>Map</code> where the <code>Action</code>s are stored. Every
     * action is linked to a string that unambiguously identifies the action.
     * The storage order of the actions correlates with order of their IDs in the
     * key set.
     */
    final LinkedHashMap actions = new LinkedHashMap();

    /**
     * The HashMap that stores KeyStrokes and their associated action ids
     */
    final HashMap actionIdsByKeyStroke = new HashMap();

    private ListenerList listenerList;

    /**
     * Constructs an empty action pool.
     */
    public ActionPool() {
    }

    /**
     * Puts the action into the pool in the given slot.
     *
     * @param actionId a string that uniquely identifies the action. It is
     * recommended to use a generic name with general notion. It must not start
     * with leading or trailing spaces.
     * @param action the <code>Action</code> that should be saved.
     * @return If the actionId match an other action previous associated with
     * this pool, the old action will be replaced and this method returns the
     * old value.
     */
    public Action putAction(String actionId, Action action) {
        // A null or empty id, or a null action, is ignored and null is returned.
        Action result = null;

        if (actionId != null && actionId.length() > 0 && action != null) {
            ActionData savedData = null;
            ActionData newData = new ActionData(action, actionId);
            // The replaced entry is released before the new one is initialised, so the old
            // accelerator mapping is dropped before the new action registers its own key.
            savedData = (ActionData) actions.put(actionId, newData);
            if (savedData != null) {
                result = savedData.action;
                savedData.release();
            }
            // initialize new data
            newData.init();
            // Notify listeners
            if (action != result
                    && (listenerList != null && listenerList.hasContent())) {
                if (result == null) {
                    listenerList.fireEvent(new ActionPoolEvent(
                            this, actionId, result, action), actionAddedHandler);
                } else {
                    listenerList.fireEvent(new ActionPoolEvent(
                            this, actionId, result, action), actionReplacedHandler);
                }
            }
        }
        return result;
    }

    /**
     * Remove the action from the pool.
     *
     * @param actionId a string that uniquely identifies the action. It is
     * recommended to use a generic name with general notion. It must not start
     * with leading or trailing spaces.
     * @return the action removed from the pool, or <code>null</code> if no
     * action has been removed.
     */
    public Action removeAction(String actionId) {
        Action action = null;
        if (actionId != null && actionId.length() > 0) {
            ActionData data = (ActionData) actions.remove(actionId);
            if (data != null) {
                action = data.action;
                released(actionId, data);
            }
        }
        return action;
    }

    /**
     * Releases the data of a removed action and notifies the listeners.
     */
    private void released(String actionId, ActionData data) {
        Action action = data.action;
        data.release();
        // Notify Listeners
        if (listenerList != null && listenerList.hasContent()) {
            listenerList.fireEvent(new ActionPoolEvent(
                    this, actionId, action, null), actionRemovedHandler);
        }
    }

    /**
     * Removes all contained actions
     */
    public void clear() {
        // The ids are copied first, so removeAction does not change the map while it is being
        // iterated.
        String[] actionIds = getActionIds();

        for (int i = 0; i < actionIds.length; i++) {
            removeAction(actionIds[i]);
        }
    }

    /**
     * Returns an array of all ActionIds that have been put into the pool for
     * this container.
     *
     * @return a string array with all ids of the <code>Action</code>
     * objects that have been put into the pool.
     */
    public String[] getActionIds() {
        Set keys = actions.keySet();
        return (String[]) (keys.toArray(new String[keys.size()]));
    }

    /**
     * Returns an iterator that can be used to traverse all contained objects.
     */
    public MapIterator iterator() {
        return new ActionPoolIterator();
    }

    /**
     * Returns true if this pool is empty.
     */
    public boolean isEmpty() {
        return actions.isEmpty();
    }

    /**
     * Returns the number of actions available in this pool.
     *
     * @return the size of this pool, which is the number of objects that have
     * been put into the pool and have not been removed.
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Returns the action associated with the given ID from the pool.
     *
     * @param actionId a String that has been used during put operation to
     * uniquely identify an action
     * @return the <code>Action</code> with this ID, or <code>null</code> if
     * no action is associated with the given ID. Returns null if such an action
     * doesn't exist.
     */
    public Action getAction(String actionId) {
        ActionData data = (ActionData) actions.get(actionId);
        return data != null ? data.action : null;
    }

    /**
     * Returns the action that has a KeyStroke bound
     */
    public Action getAction(KeyStroke accelerator) {
        return getAction(getActionId(accelerator));
    }

    /**
     * Returns the actionId with a bound accelerator
     */
    public String getActionId(KeyStroke accelerator) {
        return (String) actionIdsByKeyStroke.get(accelerator);
    }

    /**
     * Returns the action stored at the given index.
     *
     * @return the <code>Action</code> stored at this index or
     * <code>null</code> if no action has been stored.
     * @param positionIndex the index of the action. Must be in the range from
     * 0 - getActionCount.
     */
    public Action getAction(int positionIndex) {
        // Positions follow insertion order, because actions is a LinkedHashMap and a replaced id
        // keeps its original slot.
        Object entryObj = SystemToolkit.getObject(actions.entrySet(), positionIndex);
        return entryObj != null ? ((ActionData) ((Map.Entry) entryObj)
                .getValue()).action : null;

    }

    /**
     * Returns the actionId for the element stored at the given index.
     *
     * @return the String identifying the action at the given index or
     * <code>null</code> if no action has been stored.
     * @param positionIndex the index of the action. Must be in the range from
     * 0 - getActionCount.
     */
    public String getActionId(int positionIndex) {
        Object entryObj = SystemToolkit.getObject(actions.entrySet(), positionIndex);
        return entryObj != null ? (String) ((Map.Entry) entryObj).getKey() : null;
    }

    public void invokeAction(String actionId, Object source) {
        invokeAction(actionId, null, source);
    }

    /**
     * Invoke/perform the command with the given commandId contained in this
     * pool.
     *
     * @param actionId the actionId
     * @param command a String describing the command
     * @param source the object where the action is performed
     */
    public void invokeAction(String actionId, String command, Object source) {
        Action action = getAction(actionId);
        if (action != null) {
            action.actionPerformed(AWTToolkit.createActionEvent(source, command));
        }
    }

    public String getSelectedPropertyName(Action action) {
        return "SelectedState";
    }

    public String getTextPropertyName(Action action) {
        return "StringState";
    }

    public void addActionPoolListener(ActionPoolListener listener) {
        if (listener != null) {
            if (listenerList == null) {
                listenerList = new ListenerList();
            }
            listenerList.add(listener);
        }
    }

    public void removeActionPoolListener(ActionPoolListener listener) {
        if (listenerList != null) {
            listenerList.remove(listener);
        }
    }

    //-----------------------------------------------------
    // Inner classes
    //-----------------------------------------------------
    /**
     * A Iterator class to iterate over a ActionPool.
     */
    final class ActionPoolIterator
            implements MapIterator {

        private final Iterator entryIterator;
        private Map.Entry currentEntry;

        ActionPoolIterator() {
            entryIterator = actions.entrySet().iterator();
        }

        public boolean hasNext() {
            return entryIterator.hasNext();
        }

        public Object next() {
            currentEntry = (Map.Entry) entryIterator.next();
            return currentEntry.getKey();
        }

        public Object getKey() {
            return (currentEntry != null) ? currentEntry.getKey() : null;
        }

        /**
         * This goes through putAction rather than Map.Entry.setValue, so accelerator bookkeeping
         * and listener events stay consistent.
         */
        public Object setValue(Object object) {
            return (currentEntry != null) ? putAction(
                    (String) currentEntry.getKey(), (Action) object) : null;
        }

        public Object getValue() {
            return currentEntry != null ? ((ActionData) currentEntry
                    .getValue()).action : null;
        }

        public void remove() {
            if (currentEntry != null) {
                String actionId = (String) currentEntry.getKey();
                ActionData data = (ActionData) currentEntry.getValue();
                entryIterator.remove();
                currentEntry = null;
                released(actionId, data);
            }
        }
    }

    /**
     * ActionData keeps the actionIdsByKeyStroke index in step with each action's current
     * accelerator by listening to the action.
     */
    final class ActionData
            implements PropertyChangeListener {

        Action action;
        String actionId;
        KeyStroke acceleratorKey;

        public ActionData(Action action, String actionId) {
            this.action = action;
            this.actionId = actionId;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String propName = evt.getPropertyName();
            // A null property name means many properties may have changed, so the accelerator is
            // re-read as well.
            if (propName == null
                    || propName.equalsIgnoreCase("AcceleratorKey")) {
                refreshAccelerator();
            }
        }

        private void refreshAccelerator() {
            setAcceleratorKey(ActionToolkit.getAccelerator(action));
        }

        private void setAcceleratorKey(KeyStroke newKey) {
            // KeyStrokes are compared by reference. A different key replaces the previous mapping,
            // and a null key only removes it.
            if (newKey != acceleratorKey) {
                if (acceleratorKey != null) {
                    actionIdsByKeyStroke.remove(acceleratorKey);
                }
                acceleratorKey = newKey;
                if (acceleratorKey != null) {
                    actionIdsByKeyStroke.put(acceleratorKey, actionId);
                }
            }
        }

        public void init() {
            refreshAccelerator();
            action.addPropertyChangeListener(this);
        }

        /**
         * The listener is removed and the key mapping cleared before the fields are nulled,
         * because setAcceleratorKey still reads actionId.
         */
        public void release() {
            action.removePropertyChangeListener(this);
            setAcceleratorKey(null);
            action = null;
            actionId = null;
        }
    } // end of inner class ActionData

    final static class ActionAddedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object listener, Object event) {
            ((ActionPoolListener) listener).actionAdded((ActionPoolEvent) event);
        }
    }

    final static class ActionReplacedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object listener, Object event) {
            ((ActionPoolListener) listener).actionReplaced((ActionPoolEvent) event);
        }
    }

    final static class ActionRemovedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object listener, Object event) {
            ((ActionPoolListener) listener).actionRemoved((ActionPoolEvent) event);
        }
    }
} // end of class ActionPool
