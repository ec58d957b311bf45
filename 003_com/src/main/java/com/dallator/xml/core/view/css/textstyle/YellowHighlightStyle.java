/*
 * Composite that writes the highlight type marker and a yellow highlight color, in that order;
 * unlike the red style, this class is not final.
 */
package com.dallator.xml.core.view.css.textstyle;

import com.dallator.xml.core.view.css.decoration.CssTextKeys;

import java.awt.Color;

public class YellowHighlightStyle extends CompositeTextStyle {
	
	public YellowHighlightStyle() {
		super(
			new AttributeValueStyle(CssTextKeys.HIGHLIGHT_TYPE, CssTextKeys.HIGHLIGHT_MARKER),
			new AttributeValueStyle(CssTextKeys.HIGHLIGHT_COLOR, Color.YELLOW)
		);
	}
}
