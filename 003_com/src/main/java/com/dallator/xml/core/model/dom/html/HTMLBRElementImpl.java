/*
 * Line-break element whose only property, clear, reflects the clear attribute, with the getter
 * passing the value through Utils.capitalize.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLBRElement;
import com.dallator.xml.core.javascript.html.HTMLBRElement2;

public class HTMLBRElementImpl extends HTMLElementImpl implements HTMLBRElement, HTMLBRElement2 {
	private static final long serialVersionUID6 = 311960206282154750L;

	public HTMLBRElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
		super(owner, namespaceURI, name);
	}

	@Override
	public void setClear(String aClear) {
		setAttribute("clear", aClear);
	}

	@Override
	public String getClear() {
		// The value is returned through Utils.capitalize, so it may differ from what the setter
		// stored.
		return Utils.capitalize(getAttribute("clear"));
	}
}
