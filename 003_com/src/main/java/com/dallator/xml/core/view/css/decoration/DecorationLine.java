package com.dallator.xml.core.view.css.decoration;

/**
 * Defines the types of decoration lines available.
 */
public enum DecorationLine {
	UNDERLINE,
	SECONDARY_UNDERLINE,
	STRIKETHROUGH,
	OVERLINE;

	/**
	 * Parses a given string and returns the matching enum, or <code>null</code>.
	 */
	public static DecorationLine parse(String str) {
		// Matching ignores case; a null argument throws NullPointerException rather than returning
		// null.
		try {
			return DecorationLine.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException exc) {
			return null;
		}
	}

}
