/*
 * Short constants 0, 1 and 2, plus boxed copies where SHORT_VALUES[n] holds n.
 */
package com.dallator.xml.core.view;

public interface ShortConstants {
	short SHORT_ZERO = (short)0;
	short SHORT_ONE = (short)1;
	short SHORT_TWO = (short)2;
	Short[] SHORT_VALUES = { new Short(SHORT_ZERO), new Short(SHORT_ONE), new Short(SHORT_TWO) };
}
