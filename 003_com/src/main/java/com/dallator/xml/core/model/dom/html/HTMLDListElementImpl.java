/*
 * Exposes the compact flag of a definition list as a boolean attribute. Reading it tests only
 * whether the attribute is present, and writing it goes through setBooleanAttribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLDListElement;
import com.dallator.xml.core.javascript.html.HTMLDListElement2;

public class HTMLDListElementImpl extends HTMLElementImpl implements HTMLDListElement, HTMLDListElement2 {

	private final static long serialVersionUID = -2130005642453038604L;

	public HTMLDListElementImpl(final HTMLDocumentImpl ownerDocumentImpl,final String nameSpaceURI,final String qualifiedNameArg) {
		super(ownerDocumentImpl,nameSpaceURI,qualifiedNameArg);
	}

	public void setCompact(final boolean flag) {
		setBooleanAttribute("compact",flag);
	}

	public boolean getCompact() {
	    return hasNamedAttribute("compact");
	}

}
