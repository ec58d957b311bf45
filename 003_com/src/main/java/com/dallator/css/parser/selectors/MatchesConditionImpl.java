/*
 * Holds a selector list for a functional pseudo-class and prints it as name(sel1, sel2).
 * Subclasses supply their own name through functionName and may override specificity. The
 * constructor casts to SelectorListImpl, and printing casts each item to ExtendedSelector.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.parser.SelectorListImpl;
import com.dallator.w3c.css.sac.SelectorList;

/**
 * Represents the <code>:-ro-matches()</code> pseudo-class.
 */
public class MatchesConditionImpl extends ExtendedSelector implements ProprietaryCondition {

	protected SelectorListImpl selectors;

	public MatchesConditionImpl(SelectorList selectors) {
		this.selectors = (SelectorListImpl)selectors;
	}

	/**
	 * Returns the specificity of the first alternative.
	 */
	@Override
	public SpecificityImpl getSpecificity() {
		// Only item 0 counts, so the list must hold at least one ExtendedSelector.
		return ((ExtendedSelector)this.selectors.item(0)).getSpecificity();
	}

	protected String functionName() {
		return ":-ro-matches";
	}

	@Override
	void appendTo(StringBuilder buf) {
		buf.append(functionName()).append("(");
		for (int index = 0; index < this.selectors.getLength(); index++) {
			((ExtendedSelector) this.selectors.item(index)).appendTo(buf);
			// The separator goes only between items, so a single item prints as :-ro-matches(a).
			if (index < this.selectors.getLength() - 1) {
				buf.append(", ");
			}
		}
		buf.append(')');
	}

	@Override
	public short getConditionType() {
		return SAC_MATCHES_CONDITION;
	}

}
