/*
 * Represents an embed element whose src, type, width and height are plain string attributes. Each
 * value is written and read back unchanged.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLEmbedElement;

public class HTMLEmbedElementImpl extends HTMLElementImpl implements
		HTMLEmbedElement {

	public HTMLEmbedElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

	public void setSrc(String src) {

		setAttribute("src", src);

	}

	public String getSrc() {

		return getAttribute("src");
	}

	public void setType(String type) {

		setAttribute("type", type);

	}

	public String getType() {

		return getAttribute("type");
		
	}

	/**
	 * Width is kept as text with no numeric parsing, so a value such as "50%" reads back exactly
	 * as it was written.
	 */
	public void setWidth(String width) {

		setAttribute("width", width);

	}

	public String getWidth() {

		return getAttribute("width");
	
	}

	public void setHeight(String height) {

		setAttribute("height", height);

	}

	public String getHeight() {

		return getAttribute("height");
	
	}

}
