/*
 * Base UI event for this package, adding type-identifier names and focus and activation event
 * types.
 */
package com.dallator.xml.core.model.dom.events;

public class UIEventImpl extends com.dallator.apache.xerces.dom.events.UIEventImpl {
  public UIEventImpl() {
    super();
  }

  public static final String UI_EVENT = "UIEvent";
  public static final String UI_EVENTS = "UIEvents";

  /**
   * Is a type a user interface event?
   */
  public static boolean isEventTypeIdentifier(final String type) {
    // "uievents" matches in any case; "uievent" does not, as the singular is compared exactly.
    return UI_EVENT.equals(type) || type.equalsIgnoreCase(UI_EVENTS);
  }

  public static final String DOM_FOCUS_IN = "DOMFocusIn";

  public static final String DOM_FOCUS_OUT = "DOMFocusOut";

  public static final String DOM_ACTIVATE = "DOMActivate";
}
