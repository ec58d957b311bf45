package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.SelectorList;

/**
 * Represents the <code>:where()</code> pseudo-class. It matches like <code>:is()</code>, but adds
 * no specificity.
 */
public class WhereConditionImpl extends IsConditionImpl {

	public WhereConditionImpl(SelectorList selectors) {
		super(selectors);
	}

	@Override
	public short getConditionType() {
		return SAC_WHERE_CONDITION;
	}

	@Override
	protected String functionName() {
		return ":where";
	}

	@Override
	public SpecificityImpl getSpecificity() {
		return SpecificityImpl.SPECIFICITY_NULL;
	}

}
