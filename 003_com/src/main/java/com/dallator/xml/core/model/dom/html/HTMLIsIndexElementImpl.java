/*
 * Exposes the prompt attribute as a property; getPrompt and setPrompt read and write the attribute
 * directly, with no conversion.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLIsIndexElement;

public class HTMLIsIndexElementImpl extends HTMLElementImpl implements
		HTMLIsIndexElement {


	private static final long serialVersionUID = 3073521742049689699L;

	public HTMLIsIndexElementImpl(HTMLDocumentImpl owner, String namespaceUri,
			String qualifiedName) {
		super(owner, namespaceUri, qualifiedName);
	}

	@Override
	public void setPrompt(String prompt) {
		setAttribute("prompt", prompt);
	}

	@Override
	public String getPrompt() {
		return getAttribute("prompt");
	}

}
