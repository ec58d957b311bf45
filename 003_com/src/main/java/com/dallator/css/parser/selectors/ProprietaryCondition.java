/*
 * Adds condition type codes for the matches, is and where pseudo-classes to the SAC Condition
 * interface.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Condition;

/**
 * Represents proprietary conditional expressions.
 */
public interface ProprietaryCondition extends Condition {
	public static final short SAC_MATCHES_CONDITION = 14;
	public static final short SAC_IS_CONDITION = 15;
	public static final short SAC_WHERE_CONDITION = 16;
}
