/*
 * UI event carrying a text string that is set at initialization and read through getData.
 */
package com.dallator.xml.core.model.dom.events;

import org.w3c.dom.events.TextEvent;
import org.w3c.dom.views.AbstractView;

public class TextEventImpl extends UIEventImpl implements TextEvent {
    public static final String TEXT_EVENT = "TextEvent";
    public static final String TEXT_EVENTS = "TextEvents";
    public static final String TEXT_INPUT = "textInput";

    private String data;

    public String getData() {
        return data;
    }

    /**
     * Stores the text before delegating, and always passes a detail of zero to initUIEvent.
     */
    public void initTextEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, String dataArg) {
        this.data = dataArg;
        initUIEvent(eventTypeArg, canBubbleArg, cancelableArg, viewArg, 0);
    }

    /**
     * The singular name must match exactly; the plural name may differ in letter case.
     */
    public static boolean isEventTypeIdentifier(String eventTypeIdentifier) {
        return TEXT_EVENT.equals(eventTypeIdentifier) || TEXT_EVENTS.equalsIgnoreCase(eventTypeIdentifier);
    }

    public void initTextEventNS(String typeArg, String namespaceURIArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, String dataArg) {
    }

}
