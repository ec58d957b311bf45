/*
 * Declares a UI event that carries a data string, with initializers for type, bubbling,
 * cancelability, view and data, optionally namespaced.
 */
package com.dallator.w3c.dom.events;

import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public interface TextEvent extends UIEvent {

    public String getData();

    public void initTextEvent(String type, boolean bubbles, boolean cancelable, AbstractView view, String data);

    public void initTextEventNS(String namespace, String type, boolean bubbles, boolean cancelable, AbstractView view, String data);

}
