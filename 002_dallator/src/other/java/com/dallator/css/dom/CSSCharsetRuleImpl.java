package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSRule;

/**
 * An implementation of the CSSCharset interface. A CSS DOM representation of a
 * <code>@charset</code> rule in the current data.
 *
 * @see org.w3c.dom.css.CSSCharsetRule
 */
public class CSSCharsetRuleImpl extends AbstractCSSRule
		implements CSSCharsetRule, Serializable {

	private static final long serialVersionUID = -8439627704527945718L;

	String encoding = null;

	public CSSCharsetRuleImpl(
			CSSStyleSheetImpl parentStyleSheetImpl,
			CSSRule parentRule,
			String encoding
	) {
		super(parentStyleSheetImpl, parentRule);
		this.encoding = encoding;
	}

	public short getType() {
		return CSSRule.CHARSET_RULE;
	}

	void appendCssText(StringBuffer cssText) {
		// For the encoding UTF-8 this writes @charset "UTF-8"; and the encoding is not escaped.
		cssText
		.append("@charset \"")
		.append(getEncoding())
		.append("\";");
	}

	public void setCssText(String cssText) throws DOMException {
		// The text must parse to a charset rule, otherwise error code 5 is used. Only the encoding
		// is taken over.
		CSSCharsetRuleImpl charsetRule = (CSSCharsetRuleImpl)parseRuleText(
				cssText,
				5
		);
		encoding = charsetRule.encoding;
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
	}

	/**
	 * The encoding information used in this <code>@charset</code> rule.
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * The encoding information used in this <code>@charset</code> rule.
	 */
	public void setEncoding(String encoding) throws DOMException {
		// An event is sent even when the new encoding equals the old one.
		this.encoding = encoding;
		fireEvent(new StyleChangeEvent(this, (short) 22, null));
	}

}
