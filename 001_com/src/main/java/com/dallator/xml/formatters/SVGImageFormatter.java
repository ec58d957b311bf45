package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;

/**
 * This is the formatter for the svg image extension element.
 *
 */

public class SVGImageFormatter extends SVGFormatter {
    
    /**
     * Creates a new formatter.
     * 
     * @param source The view created for the extension element.
     */
	public SVGImageFormatter(BoxView source) {
		// Adds nothing to SVGFormatter, so svg images are rendered exactly like svg elements.
		super(source);
	}

}
