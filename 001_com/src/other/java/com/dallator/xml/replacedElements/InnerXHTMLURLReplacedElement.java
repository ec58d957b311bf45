/*
 * Reuses the inner XHTML replaced element but forces its input-source lookup to treat the CSS
 * value as a URL, whatever flag the caller passes.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Formatter;

import org.xml.sax.InputSource;

public class InnerXHTMLURLReplacedElement extends InnerXHTMLReplacedElement {


	public InnerXHTMLURLReplacedElement(Formatter formatter) {
		super(formatter);
	}

	
	
	protected InputSource getInputsource(CSSValueImpl cssValue, boolean url) {
		return super.getInputsource(cssValue, true);
	}
}
