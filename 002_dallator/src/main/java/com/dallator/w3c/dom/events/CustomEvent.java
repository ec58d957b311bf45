package com.dallator.w3c.dom.events;

import org.w3c.dom.events.Event;

/**
 * Event carrying an arbitrary script-provided detail value.
 */
public interface CustomEvent extends Event {

    /**
     * Returns the detail, passed to createCustomEvent.
     */
    public Object getDetail();

    /**
     * Sets event's type name to namespace+"."+type (or type when namespace is
     * null), and event's namespace to namespace.
     */
    public void initCustomEventNS(String namespace, String type, boolean bubbles, boolean cancelable, Object detail);

}
