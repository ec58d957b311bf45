/*
 * Text style that runs each member of a fixed array of styles, in array order, for every
 * operation, skipping null members. A null array makes every operation do nothing. The operations
 * are final, so subclasses can only change which members the array holds.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedString;

public class CompositeTextStyle implements TextStyle {
	
	/**
	 * Package-private so subclasses in this package, such as ColorTextStyle, can fill it after
	 * construction.
	 */
	TextStyle[] styles = null;
	
	public CompositeTextStyle(TextStyle first, TextStyle second) {
		styles = new TextStyle[] { first, second };
	}
	
	public CompositeTextStyle(TextStyle[] styles) {
		if (styles != null) {
			// Cloned so later changes to the caller's array do not alter this composite; the
			// two-style constructor builds its own array.
			this.styles = styles.clone();
		}
	}
	
	@Override
	public final void apply(AttributedString output) {
		if (styles != null) {
			for (int i = 0, n = styles.length; i < n; i++) {
				final TextStyle style = styles[i];
				if (style != null) {
					style.apply(output);
				}
			}
		}
		
	}
	
	@Override
	public final void remove(AttributedString string, int start, int end) {
		if (styles != null) {
			for (int i = 0, n = styles.length; i < n; i++) {
				final TextStyle style = styles[i];
				if (style != null) {
					style.remove(string, start, end);
				}
			}
		}
		
	}
	
	@Override
	public final void remove(AttributedString string) {
		if (styles != null) {
			for (int i = 0, n = styles.length; i < n; i++) {
				final TextStyle style = styles[i];
				if (style != null) {
					style.remove(string);
				}
			}
		}
	}
	
	@Override
	public final void apply(AttributedString string, int start, int end) {
		if (styles != null) {
			for (int i = 0, n = styles.length; i < n; i++) {
				final TextStyle style = styles[i];
				if (style != null) {
					style.apply(string, start, end);
				}
			}
		}
		
	}
}
