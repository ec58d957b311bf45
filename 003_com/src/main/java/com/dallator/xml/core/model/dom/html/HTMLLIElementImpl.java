/*
 * Implements a list item whose type is a plain string attribute and whose value is an int kept in
 * the value attribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLLIElement;
import com.dallator.xml.core.javascript.html.HTMLLIElement2;

public class HTMLLIElementImpl extends HTMLElementImpl implements HTMLLIElement,
		HTMLLIElement2 {


	private static final long serialVersionUID = -8987309345926701831L;

	public HTMLLIElementImpl(HTMLDocumentImpl owner, String namespaceUri,
			String qualifiedName) {
		super(owner, namespaceUri, qualifiedName);
	}

	@Override
	public String getType() {
		return getAttribute("type");
	}

	@Override
	public void setType(String type) {
		setAttribute("type", type);
	}

	@Override
	public int getValue() {
		// Parses through Utils.parseIntAttribute with the whole int range as bounds, so any value
		// setValue wrote reads back unchanged.
		return Utils.parseIntAttribute(getAttribute("value"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
	}

	@Override
	public void setValue(int value) {
		// Stored as decimal text, e.g. setValue(-3) writes "-3".
		setAttribute("value", String.valueOf(value));
	}
}
