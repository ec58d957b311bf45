/*
 * Adds event name constants to the inherited UI event, plus a test for the names that identify
 * this event family.
 */
package com.dallator.xml.core.model.dom.events;

public class UIEventImpl extends com.dallator.apache.xerces.dom.events.UIEventImpl {
    public static final String UI_EVENT = "UIEvent";
    public static final String UI_EVENTS = "UIEvents";
    public static final String DOM_FOCUS_IN = "DOMFocusIn";
    public static final String DOM_FOCUS_OUT = "DOMFocusOut";
    public static final String DOM_ACTIVATE = "DOMActivate";

    /**
     * Case-sensitive for the singular name, case-insensitive for the plural.
     */
    public static boolean isEventTypeIdentifier(String eventTypeIdentifier) {
        return UI_EVENT.equals(eventTypeIdentifier) || UI_EVENTS.equalsIgnoreCase(eventTypeIdentifier);
    }

}
