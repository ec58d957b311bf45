/*
 * Lists where a box is split, with a lowercase name for each; getSplitName uses an "unknown" text
 * for any value not matched.
 */
package com.dallator.xml.core.view.page;

/**
 * The various kinds of splitting.
 */
public enum SplitType {

	/**
	 * No splitting.
	 */
	SPLIT_NONE,

	SPLIT_BEFORE,

	SPLIT_INSIDE,

	SPLIT_AFTER;

	public static String getSplitName(SplitType splitMode) {
		switch (splitMode) {
			case SPLIT_NONE:
				return "none";
			case SPLIT_BEFORE:
				return "before";
			case SPLIT_INSIDE:
				return "inside";
			case SPLIT_AFTER:
				return "after";
			default:
				return "unknown (" + splitMode + ")";
		}
	}

}
