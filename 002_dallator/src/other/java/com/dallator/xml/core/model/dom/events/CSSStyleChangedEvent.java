/*
 * UI event that also carries a computed style captured before a CSS style change, along with the
 * name constants used to identify it.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import org.w3c.dom.views.AbstractView;

public class CSSStyleChangedEvent extends UIEventImpl {
    public static final String CSS_STYLE_CHANGED_EVENT = "CSSStyleChangedEvent";
    public static final String CSS_STYLE_CHANGED_EVENTS = "CSSStyleChangedEvents";
    public static final String CSS_STYLE_CHANGED = "CSSStyleChanged";

    private ComputedCSSStyleDeclaration beforeStyle;

    /**
     * Not set by initCSSStyleChangedEvent, so it must be assigned separately, and it keeps its
     * value across re-initialization.
     */
    public void setBeforeStyle(ComputedCSSStyleDeclaration beforeStyle) {
        this.beforeStyle = beforeStyle;
    }

    public ComputedCSSStyleDeclaration getBeforeStyle() {
        return beforeStyle;
    }

    public void initCSSStyleChangedEvent(String eventType, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg) {
        initUIEvent(eventType, canBubbleArg, cancelableArg, viewArg, detailArg);
    }

    /**
     * The singular name must match exactly and the plural name in any letter case; null matches
     * neither.
     */
    public static boolean isEventTypeIdentifier(String eventTypeIdentifier) {
        return CSS_STYLE_CHANGED_EVENT.equals(eventTypeIdentifier) || CSS_STYLE_CHANGED_EVENTS.equalsIgnoreCase(eventTypeIdentifier);
    }
}
