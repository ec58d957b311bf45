package com.dallator.xml.core.model.dom.events;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.declarations.CascadedStyle;

import org.w3c.dom.views.AbstractView;

/**
 * Ability to get the before changed CascadedStyle (or, from a style engine that computes
 * declarations, the before changed ComputedCSSStyleDeclaration) from a StyleChangedEvent.
 */
public class CSSStyleChangedEvent
extends UIEventImpl {


	//=============================================================== CONSTANTS

	public static final String CSS_STYLE_CHANGED_EVENT = "CSSStyleChangedEvent";

	public static final String CSS_STYLE_CHANGED_EVENTS = "CSSStyleChangedEvents";

	public static final String CSS_STYLE_CHANGED = "CSSStyleChanged";


	//================================================================== FIELDS

	/**
	 * The style before processing changes.
	 */
	private CascadedStyle beforeStyle;

	/**
	 * The computed style before processing changes, for the style engines that compute
	 * declarations (StyleResolver) and the listeners that compare them.
	 */
	private ComputedCSSStyleDeclaration beforeComputedStyle;


	//================================================================= METHODS

	/**
	 * Set the style before changes happened.
	 *
	 * @param beforeStyle
	 *            The style before changes.
	 */
	public void setBeforeStyle(CascadedStyle beforeStyle) {
		// Stored as given; null is accepted and is returned by getBeforeStyle.
		this.beforeStyle = beforeStyle;
	}

	/**
	 * Get the style before processing changes.
	 *
	 * @return The style before process changes.
	 */
	public CascadedStyle getBeforeStyle() {
		return beforeStyle;
	}

	/**
	 * Set the computed style before changes happened.
	 */
	public void setBeforeComputedStyle(ComputedCSSStyleDeclaration beforeComputedStyle) {
		this.beforeComputedStyle = beforeComputedStyle;
	}

	/**
	 * Get the computed style before processing changes.
	 */
	public ComputedCSSStyleDeclaration getBeforeComputedStyle() {
		return beforeComputedStyle;
	}

    /**
     * Only forwards to initUIEvent. The before style is left as it was, so a reused event keeps
     * its old style unless setBeforeStyle is called again.
     */
    public void initCSSStyleChangedEvent(String type, boolean bubbles,
            boolean cancelable, AbstractView view,
            int detail){
        initUIEvent(type, bubbles, cancelable, view, detail);
    }


	/**
	 * Returns whether the given event type is a known identifier for the
	 * CSSStyleChangedEvent event type.
	 *
	 * @param type
	 *            A event type identifier to check.
	 * @return <code>true</code> if the given identifier represents the
	 *         CSSStyleChangedEvent event type.
	 */
	public static boolean isEventTypeIdentifier(String type) {
		// Matching ignores case and accepts the singular and plural interface names.
		// CSS_STYLE_CHANGED is not accepted here. A null type gives false.
		return CSS_STYLE_CHANGED_EVENT.equalsIgnoreCase(type)
		|| CSS_STYLE_CHANGED_EVENTS.equalsIgnoreCase(type);
	}

}
