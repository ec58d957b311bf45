/*
 * Six border line styles; parse matches a name ignoring case and returns null when none matches.
 */
package com.dallator.xml.core.view.css.decoration;

import java.util.Locale;

public enum BorderLineStyle {
	SOLID, DOUBLE, DOTTED, DASHED, WAVY, WIGGLY;

	public static BorderLineStyle parse(String value) {
		try {
			return valueOf(value.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException iae) {
			return null;
		}
	}
}
