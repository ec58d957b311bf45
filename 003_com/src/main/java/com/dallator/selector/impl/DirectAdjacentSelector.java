package com.dallator.selector.impl;

import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * A direct adjacent selector. (e.g. "h1 + p")
 * <p>
 * A DirectAdjacentSelector is composed of nodeType, selector and siblingSelector.
 */
public class DirectAdjacentSelector extends GeneralSiblingSelector implements SiblingSelector, CssSerializable, Serializable {

	private static final long serialVersionUID = -7328602345833826516L;

	/**
	 * Creates a direct adjacent selector.
	 *
	 * @param nodeType The node type.
	 * @param s The preceding selector.
	 * @param ss The sibling selector.
	 */
	public DirectAdjacentSelector(short nodeType, Selector s, SimpleSelector ss) {
		super(nodeType, s, ss);
	}

	@Override
	public short getSelectorType() {
		return Selector.SAC_DIRECT_ADJACENT_SELECTOR;
	}

	@Override
	public void appendCssText(StringBuilder result, CssWriter writer) {
		if (null != getSelector()) {
			getSelector().appendCssText(result, writer);
		}
		result.append(" + ");
		if (null != getSiblingSelector()) {
			getSiblingSelector().appendCssText(result, writer);
		}
	}
}
