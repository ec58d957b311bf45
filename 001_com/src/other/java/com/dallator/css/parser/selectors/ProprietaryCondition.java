package com.dallator.css.parser.selectors;

import org.w3c.b.b.x;

/**
 * condition with a proprietary condition type.
 */
public interface ProprietaryCondition extends x {
	/**
	 * Value 14 is used as the condition type for proprietary matches conditions.
	 */
	public static final short SAC_MATCHES_CONDITION = 14;
}
