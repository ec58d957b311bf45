/*
 * Named int constants for zero through four, inherited by any type that implements this interface.
 */
package com.dallator.xml.core.view;

public interface IntConstants {
	int INT_ZERO = 0;
	int INT_ONE = 1;
	int INT_TWO = 2;
	int INT_THREE = 3;
	int INT_FOUR = 4;
}
