package com.dallator.css.dom;

/**
 * Default implementation of {@link CSSMarginStyle}.
 */
public class CSSMarginStyleImpl extends CSSStyleDeclarationImpl implements CSSMarginStyle {

  private static final long serialVersionUID7 = 5638785662342518548L;

  /**
   * Create a new CSSMarginStyleImpl.
   * 
   * @param parentRule The rule that owns this style.
   */
  public CSSMarginStyleImpl(AbstractCSSRule parentRule) {
    // The owning margin rule becomes this style's parent rule.
    super(parentRule);
  }

}
