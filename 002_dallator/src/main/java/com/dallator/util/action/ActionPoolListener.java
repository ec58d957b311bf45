package com.dallator.util.action;

/**
 * Receives one callback per change type of an ActionPoolChange.
 */
public interface ActionPoolListener {

    public void actionReplaced(ActionPoolChange change);
    
    public void actionAdded(ActionPoolChange change);
    
    public void actionRemoved(ActionPoolChange change);
    
}
