package com.dallator.util.action;

import com.dallator.util.SystemToolkit;

import javax.swing.Action;

/**
 * Default event object that holds an event from ActionPool
 *
 */
public class ActionPoolEvent {

    public static final int TYPE_UNDEFINED = 0;
    /**
     * An event of this type indicates that the an action has been added to the
     * pool. In that case method getOldAction will return 'null'.
     */
    public static final int TYPE_ADDITION = 1;
    /**
     * An event of this type indicates that the action associated with an
     * actionId has been replaced. In that case the old action (replaced action)
     * and the new action are 'not null'.
     */
    public static final int TYPE_REPLACMENT = 2;
    /**
     * An event of this type indicates that the action associated with an
     * actionId has been removed from the pool. In that case method getNewAction
     * will return 'null'.
     */
    public static final int TYPE_REMOVAL = 3;
    private final ActionPool actionPool;
    private final String actionId;
    private final Action oldAction;
    private final Action newAction;

    /**
     * Constructs a new Event. Pool and actionId must not be null, and old and
     * new action must be neither both null nor equal.
     */
    public ActionPoolEvent(ActionPool actionPool, String actionId,
                           Action oldAction, Action newAction) {
        super();
        if (actionPool == null) {
            throw new IllegalArgumentException("ActionPool may not be null.");
        }
        if (actionId == null) {
            throw new IllegalArgumentException("ActionId may not be null.");
        }
        // An event always describes an addition, a replacement or a removal, so at least one of
        // the two actions is present.
        if (oldAction == null && newAction == null) {
            throw new IllegalArgumentException(
                    "Old and new action may not be both null.");
        }
        // Equal actions would describe no change, so no event may be built for them.
        if (SystemToolkit.objectEquals(oldAction, newAction)) {
            throw new IllegalArgumentException(
                    "Old and new action may not be equal.");
        }
        this.actionPool = actionPool;
        this.actionId = actionId;
        this.oldAction = oldAction;
        this.newAction = newAction;
    }

    /**
     * Returns the pool where the event occurred
     *
     * @return the ActionPool where the event occurred
     */
    public final ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Returns the String with the ID that is associated with the old action.
     *
     * @return the String with the ID that is associated with the changed action
     * in the pool.
     */
    public final String getActionId() {
        return actionId;
    }

    /**
     * Returns the action that was associated with the ID before the change
     * occurred.
     *
     * @return the action that was associated with the ID before the change
     * occurred. Will be 'null' with action add events.
     */
    public final Action getOldAction() {
        return oldAction;
    }

    /**
     * Returns the action that will stored the ID after the change has occurred.
     *
     * @return the new action that is associated with this actionId
     */
    public final Action getNewAction() {
        return newAction;
    }

    /**
     * Derives the type of this event from the existance of old and new action.
     * Should be one of ActionPoolEvent.TYPE_ADDITION,
     * ActionPoolEvent.TYPE_REPLACMENT, ActionPoolEvent.TYPE_REMOVAL
     *
     * @return one of ActionPoolEvent.TYPE_ADDITION,
     * ActionPoolEvent.TYPE_REPLACMENT, ActionPoolEvent.TYPE_REMOVAL
     */
    public final int getType() {
        if (oldAction == null) {
            return TYPE_ADDITION;
        }
        if (newAction == null) {
            return TYPE_REMOVAL;
        }
        return TYPE_REPLACMENT;
    }
}
