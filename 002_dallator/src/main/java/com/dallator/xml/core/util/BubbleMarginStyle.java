/*
 * Keeps one CSS rule, the one whose "-ro-id" is "bubble-margin", switched on or off in the user
 * agent style sheet according to a set of boolean properties. setUserAgentStyleSheet subscribes to
 * the holder's "styleSheet" changes, and each change reads the holder's current sheet again and
 * points a CssRuleToggler at it through applyFilter. Visibility properties are combined in a
 * Disjunction, and each change of its value is passed to the toggler's setEnabled. No enabling
 * happens until both a toggler and at least one property exist.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ObjectUtils;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.Disjunction;
import com.dallator.util.css.CssRuleToggler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BubbleMarginStyle {

	// constants --------------------------------------------------------------
	
	public static final String BUBBLE_MARGIN_ID = "bubble-margin"; // "-ro-id" of the bubble margin style rule
	
	// fields -----------------------------------------------------------------

	private UserAgentStyleSheet userAgentStyleSheet;
	/**
	 * Only exists while a holder is set, so exactly one holder at a time can trigger
	 * refreshStyleSheet.
	 */
	private StyleSheetChangeListener styleSheetListener;
	private CSSStyleSheetImpl cssStyleSheet;
	private Disjunction visibility;
	private CssRuleToggler styleWriter;

	// interface --------------------------------------------------------------
	
	public void setUserAgentStyleSheet(final UserAgentStyleSheet userAgentStyleSheet) {
		// Setting an equal holder again (by ObjectUtils.isEqual) does nothing, so the listener is
		// never registered twice on one holder.
		if (!ObjectUtils.isEqual(userAgentStyleSheet, this.userAgentStyleSheet)) {
			UserAgentStyleSheet oldUserAgentStyleSheet = this.userAgentStyleSheet;
			this.userAgentStyleSheet = userAgentStyleSheet;
			if (oldUserAgentStyleSheet != null) {
				// The old holder loses the listener before the new holder gets a fresh one, so
				// changes on the old holder stop affecting this object.
				oldUserAgentStyleSheet.removePropertyChangeListener("styleSheet", styleSheetListener);
				styleSheetListener = null;
			}
			if (userAgentStyleSheet != null) {
				styleSheetListener = new StyleSheetChangeListener();
				userAgentStyleSheet.addPropertyChangeListener("styleSheet", styleSheetListener);
			}
			// Also runs when the new holder is null, which sets the tracked sheet to null and
			// resets the toggler.
			refreshStyleSheet();
		}
	}
	
	public UserAgentStyleSheet getUserAgentStyleSheet() {
		return this.userAgentStyleSheet;
	}
	
	// style manipulation -----------------------------------------------------
	
	void refreshStyleSheet() {
		setCssStyleSheet(userAgentStyleSheet != null ? userAgentStyleSheet.getStyleSheet() : null);		
	}
	
	void setCssStyleSheet(final CSSStyleSheetImpl styleSheet) {
		if (!ObjectUtils.isEqual(styleSheet, this.cssStyleSheet)) {
			CSSStyleSheetImpl oldStyleSheet = this.cssStyleSheet;
			this.cssStyleSheet = styleSheet;
			// The toggler is reset for the outgoing sheet before it is applied to a new one; for a
			// null new sheet it stays reset.
			if (oldStyleSheet != null && styleWriter != null) {
				styleWriter.reset();
			}
			if (styleSheet != null) {
				// Created lazily on the first non-null sheet; updateVisibility right after pushes
				// any visibility collected before, because the Disjunction listener could only
				// fire while no toggler existed.
				if (styleWriter == null) {
					styleWriter = new CssRuleToggler();
					updateVisibility();
				}
				styleWriter.applyFilter(styleSheet, "-ro-id", BUBBLE_MARGIN_ID);				
			}
		}
	}
	
	// visibility -------------------------------------------------------------
		
	public void addVisibilityProperty(final BooleanReadOnlyProperty property) {
		if (property != null) {
			// The Disjunction and its listener are created on the first non-null property; null
			// properties are ignored.
			if (visibility == null) {
				visibility = new Disjunction();
				visibility.addPropertyChangeListener(new VisibilityChangeListener());
			}
			visibility.addProperty(property);
		}
	}

	public void removeVisibilityProperty(final BooleanReadOnlyProperty property) {
		// Removing before any add has no effect.
		if (visibility != null) {
			visibility.removeProperty(property);
		}
	}
	
	void updateVisibility() {
		// Without both a toggler and a Disjunction there is nothing to enable, so the call returns
		// silently.
		if (styleWriter != null && visibility != null) {
			styleWriter.setEnabled(visibility.getBooleanValue());
		}
	}

	final class StyleSheetChangeListener implements PropertyChangeListener {
		// implementation of PropertyChangeListener --------------------------------
		
		public void propertyChange(final PropertyChangeEvent evt) {
			refreshStyleSheet();
		}
		
	}
	
	final class VisibilityChangeListener implements PropertyChangeListener {
		// implementation of PropertyChangeListener --------------------------------
		
		public void propertyChange(final PropertyChangeEvent evt) {
			updateVisibility();
		}
		
	}
	
}
