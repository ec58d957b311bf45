/*
 * Acts as an event target that forwards every listener registration, removal and dispatch to one
 * HTML document, so listeners added here are registered on that document.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.xml.core.bom.script.proto.ProtoEventTarget;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class EventTargetImpl implements
ProtoEventTarget, EventTarget {

	private final HTMLDocumentImpl htmlDocument;

	public EventTargetImpl(final HTMLDocumentImpl htmlDocument) {
		this.htmlDocument = htmlDocument;
	}

	/**
	 * Both overload pairs, by capture flag and by options object, pass their arguments through
	 * unchanged.
	 */
	@Override
	public void addEventListener(final String type, final EventListener listener, final boolean useCapture) {
		htmlDocument.addEventListener(type, listener, useCapture);
	}

	@Override
	public void removeEventListener(final String type, final EventListener listener, final boolean useCapture) {
		htmlDocument.removeEventListener(type, listener, useCapture);
	}

	@Override
	public void addEventListener(final String type, final EventListener listener, final ListenerUtil.Options2 options) {
		htmlDocument.addEventListener(type, listener, options);
	}

	@Override
	public void removeEventListener(final String type, final EventListener listener, final ListenerUtil.Options2 options) {
		htmlDocument.removeEventListener(type, listener, options);
	}

	@Override
	public boolean dispatchEvent(final Event event) throws EventException {
		// The document is passed as the dispatch target, so the event is delivered as if
		// dispatched on the document itself.
		return htmlDocument.dispatchEvent(htmlDocument, event);
	}
}
