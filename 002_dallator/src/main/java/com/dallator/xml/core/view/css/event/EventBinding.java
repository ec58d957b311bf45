/*
 * Registers a DOM listener for one event type on a box's node when constructed, and removes it
 * through unbind. Each received event is passed once to handleNodeEvent, and then the view is
 * revalidated.
 */
package com.dallator.xml.core.view.css.event;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Base class for DOM event listeners bound to the node of a box.
 */
public abstract class EventBinding implements EventListener {
    public final ViewRoot viewRoot;
    public BoxView box;
    public Node node;
    private String eventType;
    
    public EventBinding(BoxView b, String eventType) {
        viewRoot = b.getViewRoot();
        box = b;
        node = b.getNode();
        this.eventType = eventType;
        ((EventTarget)node).addEventListener(eventType, this, false);
    }
    
    public abstract void handleNodeEvent(BoxView b, Node n, Event e);
    
    /**
     * The type and capture flag must match the constructor's registration for the listener to be
     * removed.
     */
    public void unbind() {
        ((EventTarget)node).removeEventListener(eventType, this, false);
    }
    
    public void handleEvent(Event e) {
        try {
            // An event that is the same object as the recorded lastEvent is skipped, so it is
            // handled only once even if it reaches several bindings; its target may be a
            // descendant of node.
            if (viewRoot.getDOMViewTreeManager().lastEvent != e) {
                handleNodeEvent((BoxView) box.getFirstAnyTwin(), (Node) e.getTarget(), e);
                viewRoot.getDOMViewTreeManager().lastEvent = e;
                viewRoot.validate();
            }
        } catch (Exception ex) {
             box.logException(ex);
        }
    }

}  // End EventBinding
