package com.dallator.xml.core.view.css.dom;

import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public abstract class BoxDOMUIEventListener extends BoxDOMEventListener {

	public BoxDOMUIEventListener(BoxView view) {
		super(view);
	}
	
	/**
	 * Assumes every event of the listened type is a UIEvent; any other event would throw a
	 * ClassCastException here.
	 */
	public void handleEvent(Event event) {
		// only process the event if it is associated with the style document
		AbstractView view = ((UIEvent)event).getView();
		if (view == boxView.getViewRoot().getCSSStyledDocument())
			super.handleEvent(event);
	}	
	

}
