package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.f;

/**
 * The corresponding class for StyleSheet rules with the @charset statement.
 * @see org.w3c.dom.e.f
 */
public class CSSCharsetRuleImpl extends AbstractCSSRule
	implements f, Serializable {

  /**
   * Fixed serial version for serialization compatibility of this rule class.
   */
  private static final long serialVersionUID = -8439627704527945718L;

  /**
   * Stays null until set by the constructor, setCssText or setEncoding.
   */
  String encoding = null;

  public CSSCharsetRuleImpl(
	  CSSStyleSheetImpl parentStyleSheet,
	  b_2 parentRule,
	  String encoding) {
    super(parentStyleSheet, parentRule);
    this.encoding = encoding;
  }

  /**
   * @return the rule type of a charset rule
   */
  public short getType() {
    // 2 is the CHARSET_RULE constant of the DOM Level 2 CSS rule types.
    return 2;
  }

  /**
   * Build a css string from the object
   * 
   * @param cssText
   *          the <CODE>StringBuffer</CODE> to append the string to.
   */
  void appendCssText(StringBuffer cssText) {
    // Writes the encoding between double quotes with no escaping. A null encoding is written as
    // the text null.
    cssText.append("@charset \"").append(getEncoding()).append("\";");
  }

  /**
   * Parse a new css text string into this rule and notify listeners.
   * 
   * @param cssText
   *          the string to parse.
   * @throws DOMException
   *           if the text cannot be parsed into a rule.
   */
  public void setCssText(String cssText) throws DOMException {
    // The 5 is passed through unchanged to the parser. The cast assumes the text parses into a
    // charset rule; any other rule kind throws ClassCastException.
    CSSCharsetRuleImpl newCharsetRule =
		(CSSCharsetRuleImpl) parseRuleText(cssText, 5);
    // Only the encoding is adopted from the parsed rule. This rule keeps its own identity and its
    // parent links.
    this.encoding = newCharsetRule.encoding;
    // Listeners are notified only after the new encoding is in place, so they observe the updated
    // value.
    this.fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  /**
   * This attribute represents the encoding information used in this rule.
   * @return the current encoding
   */
  public String getEncoding() {
    return this.encoding;
  };

  /**
   * Set a new encoding.
   * 
   * @param encoding
   *          Thew new encoding
   * @throws DOMException
   */
  public void setEncoding(String encoding) throws DOMException {
    // Unlike setCssText, this assignment fires no change event and accepts any value, including
    // null.
    this.encoding = encoding;
  };
}
