package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;

/**
 * Converts a CSS color value to a color for the given view.
 */
public interface ColorResolver {
		
	/**
	 * Returns the color the given CSS value stands for in the context of boxView.
	 */
	Color resolveColor(CSSValueImpl cssColor, BoxView boxView);	
}
