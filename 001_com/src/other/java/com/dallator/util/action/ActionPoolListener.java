/*
 * Callbacks fired when a pool adds, replaces or removes an action.
 */
package com.dallator.util.action;

public interface ActionPoolListener
{
    public void actionAdded(ActionPoolEvent event);
    public void actionReplaced(ActionPoolEvent event);
    public void actionRemoved(ActionPoolEvent event);
}
