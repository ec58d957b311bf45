package com.dallator.xml.core.view.css.invalidation;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/** 
 * DOM event listener registered on the node of a box; validates the view root
 * after handling an event.
 */
public abstract class BoxEventListener implements EventListener {
	/**
	 * Handles events on the box's node only once per event and validates the view root after each
	 * one handled.
	 */
	public final ViewRoot viewRoot;
	
	public BlockBox box;
	public Node      node;
    private String         eventType;

    public BoxEventListener(BlockBox box, String eventType) {
        this.viewRoot = box.getViewRoot();
    	this.box      = box;
        this.node     = box.getNode();
        this.eventType = eventType;

		((EventTarget)node).addEventListener(eventType, this, false);
    }

    /**
     * Called for each handled event with the first twin of the box, the event
     * target and the event itself.
     *
     * @param box 
     *            the first twin of the registered BlockBox
     * @param node 
     *            the event target
     * @param event 
     *            the dispatched Event
     */
	public abstract void onEvent(BlockBox box, Node node, Event event);

    public void unregister() {
        ((EventTarget)node).removeEventListener(eventType, this, false);
    }

    @Override
    public void handleEvent(Event event) {
        try {
			// Bubbling can reach several listeners with the same event; the shared last handled
			// event makes sure onEvent and validate run only once.
			if (viewRoot.getDOMViewTreeManager().lastEvent != event) {
			    // Handlers always receive the first twin, so split boxes behave as one.
			    onEvent(box.getFirstAnyTwin(), (Node)event.getTarget(), event);
			    viewRoot.getDOMViewTreeManager().lastEvent = event;
	            viewRoot.validate();
			}
		} catch (Exception e) {
		    // Any exception is logged on the box, so dispatch to other listeners goes on.
		    box.logException(e, "Unable to handle box DOM event");
		}
	}
}
