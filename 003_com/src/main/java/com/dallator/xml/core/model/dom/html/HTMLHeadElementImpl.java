/*
 * Represents the head element, whose only property is the profile attribute, written and read back
 * as plain text.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLHeadElement;
import com.dallator.xml.core.javascript.html.HTMLHeadElement2;

public class HTMLHeadElementImpl
extends HTMLElementImpl
implements HTMLHeadElement, HTMLHeadElement2 {

	private static final long serialVersionUID18 = 6438668473721292232L;

	public HTMLHeadElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	/** 
	 *  URI designating a metadata profile. 
	 */
	public void setProfile(String profile) {
		setAttribute("profile", profile);
	}

	/** 
	 *  URI designating a metadata profile. 
	 */
	public String getProfile() {
		// Returned exactly as stored, unlike the sibling getters that pass values through
		// Utils.capitalize.
		return getAttribute("profile");
	}

}
