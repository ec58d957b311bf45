package com.dallator.xml.core.view.css.invalidation;

import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.UIEvent;

/** 
 * Box event listener that only handles UI events whose view is the styled
 * document of the box's view root.
 */
public abstract class ViewEventListener extends BoxEventListener {

	public ViewEventListener(BlockBox box, String eventType) {
		super(box, eventType);
	}

	@Override
	public void handleEvent(Event event) {
		// The cast assumes every event this listener is registered for is a UIEvent, or a
		// ClassCastException is raised.
		UIEvent uiKeyEvent = (UIEvent)event;
		// Events raised for another view are ignored, so only this view root's own events run the
		// handler.
		if (uiKeyEvent.getView() == box.getViewRoot().getCSSStyledDocument()) {
			super.handleEvent(event);
		}
	}
}
