package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import org.w3c.dom.DOMException;

/**
 * A margin rule inside a page rule.
 */
public interface CSSMarginRule {

  /**
   * The rule type of margin rules.
   */
  public static final short MARGIN_RULE = 106;

  /**
   * Shared static instances seen by every user of the interface; callers must not modify them.
   */
  static final CSSValueImpl VALUE_TOP = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "top")); //$NON-NLS-1$

  static final CSSValueImpl VALUE_MIDDLE = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "middle")); //$NON-NLS-1$

  static final CSSValueImpl VALUE_BOTTOM = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "bottom")); //$NON-NLS-1$

  /**
   * Set the CSS text for the rule
   * 
   * @param cssText The CSS text for the rule.
   * @throws DOMException when the the CSS text is invalid.
   */
  void setCssText(String cssText) throws DOMException;

  /**
   * Retrieve the {@link CSSStyleDeclaration} of this rule.
   * 
   * @return the {@link CSSStyleDeclaration} of this rule.
   */
  CSSStyleDeclarationImpl getStyle();

  /**
   * Retrieve the margin of this object.
   * 
   * @return the margin of this object.
   */
  String getMargin();

  /**
   * Returns a CSS text serialization of this object.
   *
   * @return CSS text serialization of this object.
   */
  String toString();

}
