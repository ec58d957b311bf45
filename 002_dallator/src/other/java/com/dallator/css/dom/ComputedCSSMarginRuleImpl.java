/*
 * Represents one detached page-margin rule used in computed styles. Its style is always replaced
 * by a ComputedCSSMarginStyleImpl that points back at the rule. It has no tree links or events,
 * copies the properties of a source rule when constructed from one, and merges more rules and
 * computes them through that style.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.selectors.SpecificityImpl;

import org.w3c.dom.DOMException;

public class ComputedCSSMarginRuleImpl extends CSSMarginRuleImpl implements CSSMarginRule {
	private static final long serialVersionUID = 899273311811390881L;

	public ComputedCSSMarginRuleImpl(String margin) {
		// The superclass gets null arguments, and the style it sets up is replaced straight away
		// by a computed one tied to this rule.
		super(null, null, margin);
		style = new ComputedCSSMarginStyleImpl(this);
	}

	public ComputedCSSMarginRuleImpl(CSSMarginRuleImpl cmr) {
		// addStyle turns the source's properties into NonOMProperty copies.
		this(cmr.margin);
		((ComputedCSSMarginStyleImpl) style).addStyle(cmr.getStyle());
	}

	@Override
	void appendCssText(StringBuffer b) {
		b.append('@').append(margin).append(" { ");
		getComputedStyle().appendCssText(b);
		b.append(" }");
	}

	@Override
	public void setCssText(String cssText) throws DOMException {
		// Parsing with rule type 10 must return a ComputedCSSMarginRuleImpl, or the cast throws.
		// This rule then takes on the parsed margin name and style.
		ComputedCSSMarginRuleImpl mget = (ComputedCSSMarginRuleImpl) parseRule(cssText, 10);
		margin = mget.margin;
		style = mget.style;
	}

	/**
	 * The rule sits outside any rule tree: every link returns null, the CSSOM type is -1, and
	 * fireEvent does nothing.
	 */
	@Override
	public com.dallator.css.dom.AbstractCSSNode getParent() {
		return null;
	}

	@Override
	public com.dallator.css.dom.AbstractCSSNode getFirstChild() {
		return null;
	}

	@Override
	public com.dallator.css.dom.AbstractCSSNode getNextSibling() {
		return null;
	}

	@Override
	public int getCSSOMType() {
		return -1;
	}

	@Override
	public com.dallator.css.dom.AbstractCSSNode getPreviousSibling() {
		return null;
	}

	@Override
	protected void fireEvent(com.dallator.css.dom.events.StyleChangeEvent event) {
	}

	public ComputedCSSStyleDeclaration getComputedStyle() {
		return (ComputedCSSStyleDeclaration) style;
	}

	public void addPropertiesBySpecificity(ComputedCSSMarginRuleImpl m, SpecificityImpl spec) {
		assert getMargin() == m.getMargin()
				|| (getMargin() != null && m.getMargin() != null && getMargin().equalsIgnoreCase(m.getMargin()));
		// Merges with an empty condition, so the other rule's properties compete only on
		// specificity.
		this.getComputedStyle().addStyleFromSpecificity(m.getComputedStyle(), spec, "", null);
	}

	public void makeComputed(ComputedCSSMarginOrDeclarationImpl root) {
		((ComputedCSSStyleDeclaration) style).makeComputed(null, root, null);
	}
}
