/*
 * Holds a rule kept only as raw CSS text, which reports rule type 0 and is written back verbatim.
 * Setting the text replaces it without parsing or any read-only check, then fires a change event
 * of type 1.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.c;

/**
 * Unknown rule implementation
 */
public class CSSUnknownRuleImpl extends AbstractCSSRule implements c,
		Serializable {

	private static final long serialVersionUID = -8298368841471909707L;

	/** Rule text */
	String cssText = null;

	/** Constructor */
	public CSSUnknownRuleImpl(final CSSStyleSheetImpl parentStyleSheet,
			final b_2 parentRule, final String cssText) {
		super(parentStyleSheet, parentRule);
		this.cssText = cssText;
	}

	/**
	 * Get rule type
	 * 
	 * @return Returns short
	 */
	public short getType() {
		return 0;
	}

	/** Get css Text */
	public String getCssText() {
		return this.cssText;
	}

	void appendCssText(StringBuffer sb) {
		// StringBuffer appends a null cssText as the four letters "null".
		sb.append(this.cssText);
	}

	public void setCssText(String cssText) throws DOMException {
		this.cssText = cssText;
		fireEvent(new StyleChangeEvent(this,
				(short) 1, null));
	}
}
