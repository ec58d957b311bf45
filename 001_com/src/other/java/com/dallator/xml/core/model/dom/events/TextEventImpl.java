/*
 * UI event carrying text input as a string, stored before the UI fields are initialized.
 */
package com.dallator.xml.core.model.dom.events;

import org.w3c.dom.events.TextEvent;
import org.w3c.dom.views.AbstractView;

public class TextEventImpl extends UIEventImpl implements TextEvent {
  public TextEventImpl() {
    super();
  }

  public static final String TEXT_EVENT = "TextEvent";
  public static final String TEXT_EVENTS = "TextEvents";

  public static boolean isEventTypeIdentifier(final String type) {
    // "textevents" in any case matches; "TextEvent" must match exactly.
    return TEXT_EVENT.equals(type) || type.equalsIgnoreCase(TEXT_EVENTS);
  }

  private String data;

  public String getData() {
    return data;
  }

  public static final String TEXT_INPUT = "textInput";

  public void initTextEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, String dataArg) {
    data = dataArg;
    // The detail field is always 0 for text events built here.
    super.initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, 0);
  }

  /**
   * Namespace-aware initialization is not supported; it only asserts.
   */
  public void initTextEventNS(String namespaceURI, String type, boolean bubbles, boolean cancelable, AbstractView view, String data) {
    // With assertions disabled this returns without storing anything.
    assert(false);
  }
}
