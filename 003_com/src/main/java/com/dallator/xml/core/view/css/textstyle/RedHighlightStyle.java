/*
 * Composite that writes the highlight type marker and a red highlight color, in that order.
 */
package com.dallator.xml.core.view.css.textstyle;

import com.dallator.xml.core.view.css.decoration.CssTextKeys;

import java.awt.Color;

public final class RedHighlightStyle extends CompositeTextStyle {
	
	public RedHighlightStyle() {
		super(
			new AttributeValueStyle(CssTextKeys.HIGHLIGHT_TYPE, CssTextKeys.HIGHLIGHT_MARKER),
			new AttributeValueStyle(CssTextKeys.HIGHLIGHT_COLOR, Color.RED)
		);
	}
}
