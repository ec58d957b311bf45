package com.dallator.xml.core.view.css.dom;

import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * Listener for 'CSSStyleChanged' events in the DOM document.
 */
public class CSSStyleChangedEventListener implements EventListener {
	
	private BoxView boxView;
	private Node node;

	public CSSStyleChangedEventListener(BoxView boxView) {
		this.boxView = boxView;
		this.node = boxView.getNode();
		((EventTarget)node).addEventListener("CSSStyleChanged", this, false); 
	}
	
	public void unregister() {
		((EventTarget)node).removeEventListener("CSSStyleChanged", this, false);
	}		
	 
	/**
	 * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
	 */
	public void handleEvent(Event event) {
		try {
			if (boxView.getViewRoot().getDOMViewTreeManager().lastProcessedDOMEvent == event) {
			  boxView.getViewRoot().getDOMViewTreeManager().lastProcessedDOMEvent = null;
			}
			// only process the event if it targets the element that was changed and the event comes from the style document
			else if (((Node)event.getTarget()) == node && ((UIEvent)event).getView() == boxView.getViewRoot().getCSSStyledDocument()) {
					// A style change on the element itself rebuilds the whole view tree, not just
					// this box.
					boxView.getViewRoot().rebuildViewTree();			  
			}
		} catch (Throwable e) {
			boxView.getViewRoot().logException(e);
		}
	}

}
