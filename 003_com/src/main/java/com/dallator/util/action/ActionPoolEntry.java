package com.dallator.util.action;

import com.dallator.util.SystemUtils;

import javax.swing.Action;

/**
 ** This class holds information about a change to an {@link javax.swing.Action}. 
 **/
public class ActionPoolEntry {

    public static final int UNCHANGED = 0;

    public static final int ADDED = 1;

    public static final int REPLACED = 2;

    public static final int REMOVED = 3;

    private final ActionMap actionPool;

    private final String actionId;

    private final Action oldAction;

    private final Action newAction;

    /**
     ** Constructor.
     ** @param actionPool the {@link com.dallator.util.action.ActionMap} in which the corresponding action change has taken place
     ** @param actionId the ID of the action that has been changed
     ** @param oldAction the old action that has been registered, may be <code>null</code>
     ** @param newAction the new action, may be <code>null</code> if an action has been removed
     **/
    public ActionPoolEntry(ActionMap actionPool, String actionId, Action oldAction, Action newAction) {

        // Rejects a null pool or id and entries that describe no change. Both actions null, or
        // equal, would make getChangeType meaningless.
        if (actionPool == null) {
            throw new IllegalArgumentException("ActionPool may not be null.");
        }
        if (actionId == null) {
            throw new IllegalArgumentException("ActionId may not be null.");
        }
        if (oldAction == null && newAction == null) {
            throw new IllegalArgumentException("Old and new action may not be both null.");
        }
        if (SystemUtils.areEqual(oldAction, newAction)) {
            throw new IllegalArgumentException("Old and new action may not be equal.");
        }

        this.actionPool = actionPool;
        this.actionId = actionId;
        this.oldAction = oldAction;
        this.newAction = newAction;

    }

    /**
     ** Returns the {@link com.dallator.util.action.ActionMap} in which the corresponding action change has taken place
     ** @return the {@link com.dallator.util.action.ActionMap}
     **/
    public final ActionMap getActionPool() {
        return this.actionPool;
    }

    /**
     ** Returns the ID of the action that has been changed.
     ** @return the action ID, never <code>null</code>
     **/
    public final String getActionId() {
        return this.actionId;
    }

    /**
     ** Returns the old action that has been registered, may be <code>null</code>.
     ** @return the old action registered, may be <code>null</code>
     **/
    public final Action getOldAction() {
        return this.oldAction;
    }

    /**
     ** Returns the new action, may be <code>null</code> if an action has been removed.
     ** @return the new action registered, may be <code>null</code>
     **/
    public final Action getNewAction() {
        return this.newAction;
    }

    /**
     ** Returns the type of action change.
     ** @return either of {@link #ADDED}, {@link #REMOVED} or {@link #REPLACED}
     **/
    public final int getChangeType() {
        // UNCHANGED is never returned, because the constructor rules out equal actions. Old null
        // means the action was added; new null means it was removed.
        if (this.oldAction == null) {
            return ADDED;
        }
        else if (this.newAction == null) {
            return REMOVED;
        }
        else {
            return REPLACED;
        }
    }

}
