/*
 * Represents the root html element, whose only property is the version attribute. It is stored as
 * given and read back through Utils.capitalize.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.javascript.html.HTMLHtmlElement2;

public class HTMLHtmlElementImpl
extends HTMLElementImpl
implements HTMLHtmlElement, HTMLHtmlElement2 {

	private static final long serialVersionUID20 = -4489734201536616166L;

	public HTMLHtmlElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	/** 
	 *  Version information about the document's DTD.
	 */
	public void setVersion(String version) {
		setAttribute("version", version);
	}

	/** 
	 *  Version information about the document's DTD.
	 */
	public String getVersion() {
		// The setter stores the value unchanged, so reading through Utils.capitalize may return
		// text that differs from what was written.
		return Utils.capitalize(getAttribute("version"));
	}

}
