/*
 * Holds an at-rule's text exactly as supplied, with no parsing. The text comes in through the
 * constructor or setCssText and goes out unchanged through getCssText and appendCssText, and each
 * setCssText call notifies listeners.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSUnknownRule;

/**
 * The <code>CSSUnknownRule</code> interface represents a at-rule not supported by
 * this user agent.
 */
public class CSSUnknownRuleImpl extends AbstractCSSRule
    implements CSSUnknownRule, Serializable {

    private static final long serialVersionUID = -8298368841471909707L;

    //~--- fields ---------------------------------------------------------------

    String cssText = null;

    public CSSUnknownRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String cssText) {
        super(parentStyleSheet, parentRule);
        this.cssText =cssText;
    }

    @Override
	public short getType() {
        return UNKNOWN_RULE;
    }

    /**
     * @return Returns the cssText.
     */
    @Override
    public String getCssText() {
        return cssText;
    }

    @Override
	void appendCssText(StringBuffer buffer) {
        // A null cssText is written by StringBuffer as the four characters "null".
        buffer.append(cssText);
    }

    /**
     * @param cssText The cssText to set.
     */
    @Override
    public void setCssText(String cssText)
    throws DOMException {
        // The new text is stored as given, with no parse or read-only check, and then the same
        // change event type that CSSStyleSheetImpl.setCssText sends is fired.
        this.cssText = cssText;
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }
}
