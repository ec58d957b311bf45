package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSUnknownRule;

import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * An implementation of a CSS Object Model object conforming to
 * <ul>
 *   <li>Document Object Model (DOM) Level 2 Style Specification, Version 1.0, W3C Recommendation 13 November, 2000
 * </ul>
 *
 */

public class CSSUnknownRuleImpl extends AbstractCSSRule implements CSSUnknownRule, Serializable {

  private static final long SERIAL_VERSION_UID_UNUSED = -8298368841471909707L;

  String cssText = null;

  public CSSUnknownRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule, String cssText) {
    super(parentStyleSheet, parentRule);
    this.cssText = cssText;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public short getType() {
    // Type 0 is UNKNOWN_RULE in DOM Level 2 Style. The text is kept as given and never parsed.
    return 0;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public String getCssText() {
    return cssText;
  }
  
  @Override
  void appendCssText(StringBuilder b) {
    b.append(cssText);
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void setCssText(String cssText) throws DOMException {
    // Stores the new text without parsing it, then notifies listeners.
    this.cssText = cssText;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

}
