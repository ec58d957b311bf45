/*
 * Keeps the listeners for box additions and removals in one view tree and passes each fired event
 * on to them. Callers register TreeStructureListener objects, then call fireBoxAddedEvent or
 * fireBoxRemovedEvent with the affected BoxView. ListenerList calls the matching static handler
 * for every listener, and the handler casts it and calls boxAdded or boxRemoved.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class TreeStructureManager {

    /**
     * The handlers hold no state, so one pair is shared by every manager instance.
     */
    static private final BoxAddedHandler addedHandler = new BoxAddedHandler();

    static private final BoxRemovedHandler removedHandler = new BoxRemovedHandler();

    private final ViewRoot root;
    /**
     * This is null while no listener is registered. It is created on the first add and dropped
     * when the last listener is removed, so firing an event with no listeners costs only a null
     * check.
     */
    private ListenerList listeners;

    public TreeStructureManager(ViewRoot viewRoot) {
        super();
        this.root = viewRoot;
    }

    // TreeStructureListeners
    public void addTreeStructureListener(TreeStructureListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ListenerList();
            }
            listeners.add(listener);
        }
    }

    public void removeTreeStructureListener(TreeStructureListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                listeners = null;
            }
        }
    }

    // Handle tree structure listeners
    public void fireBoxAddedEvent(BoxView node) {
        if (listeners != null) {
            listeners.fireEvent(node, addedHandler);
        }
    }

    public void fireBoxRemovedEvent(BoxView node) {
        if (listeners != null) {
            listeners.fireEvent(node, removedHandler);
        }
    }

    final static class BoxAddedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object listener, Object node) {
            ((TreeStructureListener) listener).boxAdded((BoxView) node);
        }
    }

    final static class BoxRemovedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object listener, Object node) {
            ((TreeStructureListener) listener).boxRemoved((BoxView) node);
        }
    }

}
