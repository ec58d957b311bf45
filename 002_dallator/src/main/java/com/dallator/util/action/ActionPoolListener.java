package com.dallator.util.action;

/**
 * Receives one callback per change type of an action pool. Each of the three pools hands on its
 * own change type (ActionMap2: ActionPoolChange, ActionPool: ActionPoolEvent, ActionMap:
 * ActionPoolEntry); a listener overrides the callbacks of the pool it listens to.
 */
public interface ActionPoolListener {

    public default void actionReplaced(ActionPoolChange change) {}
    
    public default void actionAdded(ActionPoolChange change) {}
    
    public default void actionRemoved(ActionPoolChange change) {}

    public default void actionReplaced(ActionPoolEvent event) {}

    public default void actionAdded(ActionPoolEvent event) {}

    public default void actionRemoved(ActionPoolEvent event) {}

    public default void actionReplaced(ActionPoolEntry entry) {}

    public default void actionAdded(ActionPoolEntry entry) {}

    public default void actionRemoved(ActionPoolEntry entry) {}
    
}
