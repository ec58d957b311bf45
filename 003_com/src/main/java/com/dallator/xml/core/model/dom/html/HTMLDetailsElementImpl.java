/*
 * Represents a details element whose open state is held only by whether an "open" attribute is
 * present.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLDetailsElement;

public class HTMLDetailsElementImpl extends HTMLElementImpl implements HTMLDetailsElement {

	public HTMLDetailsElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	public void setOpen(boolean open) {

		setBooleanAttribute("open", open);
		
	}

	public boolean getOpen() {

		// Presence alone counts, so open="false" still reads as true.
		return hasNamedAttribute("open");
	}

}
