/*
 * A style declaration for the block of a margin rule, built only with its owning rule.
 */
package com.dallator.css.dom;

public class CSSMarginStyleImpl extends CSSStyleDeclarationImpl implements CSSMarginStyle {

	private static final long	serialVersionUID	= 5638785662342518548L;

	public CSSMarginStyleImpl(AbstractCSSRule parRule) {
		super(parRule);
	}

}
