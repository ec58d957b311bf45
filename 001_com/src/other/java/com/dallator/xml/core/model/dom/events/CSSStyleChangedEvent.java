/*
 * UI event announcing a change of computed CSS style, optionally carrying the style from before
 * the change.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import org.w3c.dom.views.AbstractView;

public class CSSStyleChangedEvent extends UIEventImpl {
  public CSSStyleChangedEvent() {
    super();
  }

  public static final String CSS_STYLE_CHANGED_EVENT = "CSSStyleChangedEvent";

  public static final String CSS_STYLE_CHANGED_EVENTS = "CSSStyleChangedEvents";

  private ComputedCSSStyleDeclaration beforeStyle;

  /**
   * Is a type a CSS style changed event?
   */
  public static boolean isEventTypeIdentifier(final String type) {
    // Exact match on the singular name and case-insensitive match on the plural, so
    // "cssstylechangedevents" passes.
    return CSS_STYLE_CHANGED_EVENT.equals(type) || type.equalsIgnoreCase(CSS_STYLE_CHANGED_EVENTS);
  }

  public void setBeforeStyle(ComputedCSSStyleDeclaration style) {
    beforeStyle = style;
  }

  public ComputedCSSStyleDeclaration getBeforeStyle() {
    return beforeStyle;
  }


  public static final String CSS_STYLE_CHANGED = "CSSStyleChanged";

  /**
   * Only initializes the UI event fields. The before-style is set separately with setBeforeStyle
   * and is left as it is here.
   */
  public void initCSSStyleChangedEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg) {
    initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
  }
}
