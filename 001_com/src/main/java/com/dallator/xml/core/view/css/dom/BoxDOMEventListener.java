/*
 * Abstract listener that attaches itself to one box view's DOM node, for the event type the
 * subclass names. Each event is processed at most once across listeners by recording it as the DOM
 * tree manager's last processed event. Processing is handed to processBoxEvent, and the view root
 * is validated afterwards.
 */
package com.dallator.xml.core.view.css.dom;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Base class for listeners on events in the DOM document.
 */ 
public abstract class BoxDOMEventListener implements EventListener {
	
	public BoxView boxView;
	public Node node;

	public BoxDOMEventListener(BoxView boxView) {
		this.boxView = boxView;
		this.node = boxView.getNode();
		((EventTarget)node).addEventListener(this.getListeningEventType(), this, false); 
	}
	
	public abstract void processBoxEvent(BoxView boxView, Node node, Event event);

	public abstract String getListeningEventType();	
	
	public void unregister() {
		((EventTarget)node).removeEventListener(this.getListeningEventType(), this, false);
	}		
	
	public void handleEvent(Event event) {
		try {
			ViewRoot root = boxView.getViewRoot();
			// The same event object reaching several listeners, for example while bubbling, is
			// processed only by the first.
			if (root.getDOMViewTreeManager().lastProcessedDOMEvent != event) {				
				try { 
					processBoxEvent((BoxView)boxView.getFirstAnyTwin(), (Node)event.getTarget(), event);
					// The event is marked as processed only after processBoxEvent succeeds. If it
					// throws, the event is only logged, so another listener may still process it.
					root.getDOMViewTreeManager().lastProcessedDOMEvent = event;
				} catch (Exception e) {
					boxView.logException(e);
				} finally {
					// Validation runs even when processing failed.
					root.validate();
				}
			}
		} catch (Throwable e) {
			boxView.logException(e);
		}
	}

}
