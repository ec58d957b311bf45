/*
 * Records one change to an entry of an ActionMap2 pool as an immutable value: the constructor
 * checks and stores the pool, the action id and the old and new action, and getChangeType derives
 * the kind of change from which action is null. ActionPoolListener callbacks receive it as their
 * argument.
 */
package com.dallator.util.action;

import com.dallator.util.GeneralUtils;

import javax.swing.Action;

/**
 * Describes the change of an action in an action pool.
 *
 * @see ActionMap2
 */
public class ActionPoolChange {
    
    /////////////
    // Literal //
    /////////////
    public static final int UNCHANGED = 0;
    public static final int ADDED = 1;
    public static final int REPLACED = 2;
    public static final int REMOVED = 3;


    ///////////////
    // Variables //
    ///////////////
    
    private final ActionMap2 pool;
    
    private final String actionId;
    
    /**
     * Null when the action was added.
     */
    private final Action oldAction;
    
    /**
     * Null when the action was removed.
     */
    private final Action newAction;

    
    
    //////////////////
    // Constructors //
    //////////////////
    
    public ActionPoolChange(
        ActionMap2 pool, String actionId, Action oldAction, Action newAction) {
        
        if (pool == null) {
            throw new IllegalArgumentException("ActionPool may not be null.");
        }
        if (actionId == null) {
            throw new IllegalArgumentException("ActionId may not be null.");
        }
        // At least one side must be present, so getChangeType always has a defined answer.
        if (oldAction == null && newAction == null) {
            throw new IllegalArgumentException("Old and new action may not be both null.");
        }
        if (GeneralUtils.isEqual(oldAction, newAction)) {
            throw new IllegalArgumentException("Old and new action may not be equal.");
        }

        this.pool = pool;
        this.actionId = actionId;
        this.oldAction = oldAction;
        this.newAction = newAction;
    }
    
    
    
    ////////////////////
    // Property Get's //
    ////////////////////
    
    public final ActionMap2 getPool() {
        return pool;
    }

    public final String getActionId() {
        return actionId;
    }

    public final Action getOldAction() {
        return oldAction;
    }

    public final Action getNewAction() {
        return newAction;
    }

    /**
     * A null old action means added, a null new one means removed, otherwise replaced; e.g. old
     * null and new A gives ADDED, old A and new B gives REPLACED.
     */
    public final int getChangeType() {
        if (oldAction == null) {
            return ADDED;
        } else if (newAction == null) {
            return REMOVED;
        }
        return REPLACED;
    }
    
}
