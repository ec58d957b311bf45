/*
 * Holds the text carried by a text event on top of UIEventImpl and recognises the "TextEvent" and
 * "TextEvents" type identifiers.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.w3c.dom.events.TextEvent;
import com.dallator.xml.core.javascript.dom.TextEventProto;

import org.w3c.dom.views.AbstractView;

public class TextEventImpl
extends UIEventImpl
implements TextEvent, TextEventProto{


	//================================================================ CONSTANTS

	public static final String TEXT_EVENT = "TextEvent";
	public static final String TEXT_EVENTS = "TextEvents";

	public static final String TEXT_INPUT = "textInput";

    //================================================================== FIELDS

	private String data;


	//================================================================= METHODS

	@Override
	public String getData() {
		return data;
	}

    @Override
    public void initTextEvent(String typeArg, boolean canBubbleArg,
            boolean cancelableArg, AbstractView viewArg, String dataArg) {
        // data is stored before the UI fields, and detail is always passed as 0 because the
        // text-event signature has no detail argument.
        this.data = dataArg;
        this.initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, 0);
    }

    @Override
    public void initTextEventNS(String namespaceURIArg, String typeArg, boolean canBubbleArg,
            boolean cancelableArg, AbstractView viewArg, String dataArg) {

    }

	/**
	 * Matching ignores case, so "textevent" is accepted too; the event name TEXT_INPUT is not an
	 * identifier here, and a null type gives false.
	 */
	public static boolean isEventTypeIdentifier(String type) {
		return TEXT_EVENT.equalsIgnoreCase(type)
		|| TEXT_EVENTS.equalsIgnoreCase(type);
	}

}
