/*
 * Package-private enum of five overlap kinds: NONE, LEFT, RIGHT, MID, FULL.
 */
package com.dallator.util.dom;

enum RangeOverlap {
	NONE,	LEFT,	RIGHT,	MID, FULL
}
