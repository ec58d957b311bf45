/*
 * Builds generic DOM events on top of the Xerces-derived EventImpl and recognises the "Event" and
 * "Events" type identifiers. The static init overloads chain down to one four-argument factory,
 * which creates the instance, runs initEvent and then sets target and currentTarget to the same
 * given target, so the event comes back already aimed.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.dom.EventProto;

import org.w3c.dom.events.EventTarget;

public class EventImplExt
extends EventImpl implements EventProto{


	//=============================================================== CONSTANTS

	public static final String EVENT = "Event";
	public static final String EVENTS = "Events";



	//================================================================ METHODS

    public static class EventInit {
        public boolean bubbles = false;
        public boolean cancelable = false;
        public boolean composed = false;
    }

    @HideFromJs
    public static EventImplExt init(String type) {
        return init(type, null);
    }

    @HideFromJs
    public static EventImplExt init(String type, EventTarget target) {
        // The shorter overloads default to bubbling and cancelable, unlike a null EventInit, which
        // yields false for both.
        return init(type, target, true, true);
    }

    @HideFromJs
    public static EventImplExt init(String type, EventTarget target, boolean bubbles, boolean cancelable) {
        EventImplExt eventImplExt = new EventImplExt();
        eventImplExt.initEvent(type, bubbles, cancelable);
        eventImplExt.target = target;
        eventImplExt.currentTarget = target;
        return eventImplExt;
    }

    @HideFromJs
    public static EventImplExt init(String type, EventTarget target, EventInit eventInit) {
        boolean bubbles = false;
        boolean cancelable = false;
        if (eventInit != null) {
            bubbles = eventInit.bubbles;
            cancelable = eventInit.cancelable;
        }
        return init(type, target, bubbles, cancelable);
    }
    public static boolean isEventTypeIdentifier(String type) {
        return EVENT.equalsIgnoreCase(type) || EVENTS.equalsIgnoreCase(type);
    }


}
