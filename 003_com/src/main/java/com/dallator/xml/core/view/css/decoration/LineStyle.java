package com.dallator.xml.core.view.css.decoration;

/**
 * Definition of styles that lines can have.
 */
public enum LineStyle {
	SOLID,
	DOUBLE,
	DOTTED,
	DASHED,
	WAVY,
	WIGGLY;

	/**
	 * Parses the given string and returns the matching enum constant, or <code>null</code>.
	 */
	public static LineStyle parse(String str) {
		try {
			// Case is ignored; a null argument throws NullPointerException instead of returning
			// null.
			return LineStyle.valueOf(str.toUpperCase());
		}
		catch (IllegalArgumentException exc) {
			return null;
		}
	}

}
