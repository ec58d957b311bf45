/*
 * Represents a general sibling combinator "a ~ b": a preceding selector plus a simple selector for
 * the later sibling. The combinator's specificity and its dynamic, structural and pseudo-element
 * flags are derived by combining the two parts. Setting the preceding selector also sets this
 * selector's locator.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.style.selector.LocatedSelector;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

public class GeneralSiblingSelector extends AbstractSelector implements SiblingSelector, CssSerializable, Serializable {

	private static final long serialVersionUID = 1292704016876205605L;

	private short nodeType;

	/**
	 * Stored as AbstractSelector, so setSelector throws ClassCastException for any Selector not
	 * extending it.
	 */
	private AbstractSelector selector;

	private AbstractSimpleSelector siblingSelector;

	public GeneralSiblingSelector(short nodeType, Selector selector, SimpleSelector siblings) {
		setNodeType(nodeType);
		setSelector(selector);
		setSiblingSelector(siblings);
	}

	@Override
	public short getNodeType() {
		return nodeType;
	}

	@Override
	public short getSelectorType() {
		return SAC_DIRECT_ADJACENT_SELECTOR;
	}

	@Override
	public AbstractSelector getSelector() {
		return selector;
	}

	@Override
	public AbstractSimpleSelector getSiblingSelector() {
		return siblingSelector;
	}

	public void setNodeType(short nodeType) {
		this.nodeType = nodeType;
	}

	public void setSelector(Selector selector) {
		this.selector = (AbstractSelector) selector;
		// The locator follows the preceding selector: it is copied from a LocatedSelector and
		// cleared for null. For any other selector the current locator is left unchanged.
		if (selector instanceof LocatedSelector) {
			setLocator(((LocatedSelector) selector).getLocator());
		} else if (selector == null) {
			setLocator((Locator) null);
		}
	}

	public void setSiblingSelector(SimpleSelector siblingSelector) {
		// Any SimpleSelector not extending AbstractSimpleSelector fails this cast.
		this.siblingSelector = (AbstractSimpleSelector) siblingSelector;
	}

	@Override
	public void appendCssText(StringBuilder builder, CssWriter writer) {
		if (null != selector) {
			selector.appendCssText(builder, writer);
		}
		// The " ~ " separator is always written, so with "h1" and "p" the result is "h1 ~ p".
		builder.append(" ~ ");
		if (null != siblingSelector) {
			siblingSelector.appendCssText(builder, writer);
		}
	}

	@Override
	public SpecificityImpl specificity() {
		// Sums both parts' specificities, e.g. a type selector plus a class condition on the
		// sibling side. Both parts must be non-null here.
		return SpecificityImpl.add((siblingSelector).specificity(), (selector).specificity());
	}

	@Override
	public boolean isCombinator() {
		return true;
	}

	@Override
	public boolean isPseudoElementAncestor() {
		// Looks only at the preceding selector, because a pseudo-element there would sit before
		// the combinator.
		return selector.hasPseudoElement();
	}

	@Override
	public boolean hasDynamicPart() {
		return selector.hasDynamicPart() || siblingSelector.hasDynamicPart();
	}

	@Override
	public boolean hasPseudoElement() {
		return selector.hasPseudoElement() || siblingSelector.hasPseudoElement();
	}

	@Override
	public boolean hasStructuralPart() {
		return selector.hasStructuralPart() || siblingSelector.hasStructuralPart();
	}
}
