/*
 * Backs the href and target properties of an HTML base element with the attributes of the same
 * name. Each getter returns the attribute's text as stored, and each setter writes its argument
 * straight into that attribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLBaseElement;
import com.dallator.xml.core.javascript.html.HTMLBaseElement2;

public class HTMLBaseElementImpl extends HTMLElementImpl implements HTMLBaseElement, HTMLBaseElement2 {

	private final static long serialVersionUID = -396648580810072153L;

	public HTMLBaseElementImpl(final HTMLDocumentImpl ownerDocumentImpl,final String nameSpaceURI,final String qualifiedNameArg) {
		super(ownerDocumentImpl,nameSpaceURI,qualifiedNameArg);
	}

	public void setHref(final String hrefStr) {
		setAttribute("href",hrefStr);
	}

	public String getHref() {
		return getAttribute("href");
	}

	public void setTarget(final String targetStr) {
		setAttribute("target",targetStr);
	}

	public String getTarget() {
		return getAttribute("target");
	}
}
