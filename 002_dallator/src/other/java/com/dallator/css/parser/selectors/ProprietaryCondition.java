/*
 * Adds one extra condition type code beside those SAC's Condition defines.
 */
package com.dallator.css.parser.selectors;

import org.w3c.css.sac.Condition;

public interface ProprietaryCondition extends Condition {
	static short SAC_MATCHES_CONDITION=14;
}
