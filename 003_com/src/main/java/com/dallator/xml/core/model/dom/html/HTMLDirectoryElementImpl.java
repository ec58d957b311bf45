/*
 * Represents a dir list whose only property, compact, is held by whether a "compact" attribute is
 * present.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLDirectoryElement;
import com.dallator.xml.core.javascript.html.HTMLDirectoryElement2;

public class HTMLDirectoryElementImpl extends HTMLElementImpl implements HTMLDirectoryElement, HTMLDirectoryElement2 {

	private static final long serialVersionUID11 = -1010376135190194454L;

	public HTMLDirectoryElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	/** 
	 *  Reduce the spacing between list items.
	 */
	public void setCompact(boolean compact) {
		setBooleanAttribute("compact", compact);
	}

	/** 
	 *  Reduce the spacing between list items.
	 */
	public boolean getCompact() {
		// Any value counts, including an empty string, so the getter reads true once the attribute
		// exists in any form.
		return hasNamedAttribute("compact");
	}

}
