package com.dallator.xml.core.view.css.block;

/**
 * Enumerates the possible split state of boxes.
 */
public enum BreakPosition {

	/**
	 * Do not split box.
	 */
	SPLIT_NONE,

	/**
	 * Split before first child of the box.
	 */
	SPLIT_BEFORE,

	/**
	 * Split this box.
	 */
	SPLIT_INSIDE,

	/**
	 * Split after last child of the box.
	 */
	SPLIT_AFTER;

	/**
	 * Short lowercase name for each state. A null state throws, because switching on a null enum
	 * does.
	 */
	public static String describe(BreakPosition state) {
		switch (state) {
		case SPLIT_BEFORE:
			return "before";
		case SPLIT_INSIDE:
			return "inside";
		case SPLIT_AFTER:
			return "after";
		case SPLIT_NONE:
			return "none";
		default:
			return "unknown (" + state + ")";
		}
	}

}
