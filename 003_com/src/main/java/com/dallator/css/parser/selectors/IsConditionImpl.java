/*
 * Represents :is() by reusing the list storage and printing of MatchesConditionImpl, with its own
 * condition code and function name. Its specificity rule also differs from that class.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;

/**
 * Represents the <code>:is()</code> pseudo-class.
 */
public class IsConditionImpl extends MatchesConditionImpl {

	public IsConditionImpl(SelectorList selectors) {
		super(selectors);
	}

	@Override
	public short getConditionType() {
		return SAC_IS_CONDITION;
	}

	@Override
	protected String functionName() {
		return ":is";
	}

	/**
	 * Returns the greatest specificity among the alternative selectors.
	 */
	@Override
	public SpecificityImpl getSpecificity() {
		// Starting from SPECIFICITY_NULL means an empty list, or a list without ExtendedSelector
		// items, yields that value. Only a strictly greater specificity replaces the current one,
		// so ties keep the earlier alternative.
		SpecificityImpl specificity = SpecificityImpl.SPECIFICITY_NULL;
		for (int index = 0; index < this.selectors.getLength(); index++) {
			Selector selector = this.selectors.item(index);
			if (selector instanceof ExtendedSelector) {
				SpecificityImpl localSpecificity = ((ExtendedSelector) selector).getSpecificity();
				if (localSpecificity.compareTo(specificity) > 0) {
					specificity = localSpecificity;
				}
			}
		}
		return specificity;
	}

}
