/*
 * Maps the color, face and size properties of a basefont element onto its attributes. Setters
 * store text unchanged. The color and face getters pass the stored text through Utils.capitalize,
 * while size is returned raw.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLBaseFontElement;

public class HTMLBaseFontElementImpl extends HTMLElementImpl implements HTMLBaseFontElement {

	private final static long serialVersionUID = -3650249921091097229L;

	public HTMLBaseFontElementImpl(final HTMLDocumentImpl ownerDocumentImpl,final String nameSpaceURI,final String qualifiedNameArg) {
		super(ownerDocumentImpl,nameSpaceURI,qualifiedNameArg);
	}

	public String getColor() {
		// Only the returned value is transformed; the attribute keeps whatever case setColor or
		// the markup supplied.
		return Utils.capitalize(getAttribute("color"));
	}

	public void setColor(final String string) {
		setAttribute("color",string);
	}

	public String getFace() {
		return Utils.capitalize(getAttribute("face"));
	}

	public void setFace(final String string) {
		setAttribute("face",string);
	}

	public String getSize() {
		return getAttribute("size");
	}

	public void setSize(final String string) {
		setAttribute("size",string);
	}
}
