/*
 * Represents a fieldset with no properties of its own. Implementing HTMLFormControl makes the
 * form's control filter accept it, so it appears in a form's elements.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLFieldSetElement;
import com.dallator.xml.core.javascript.html.HTMLFieldSetElement2;

public class HTMLFieldSetElementImpl
extends HTMLElementImpl
implements HTMLFieldSetElement, HTMLFormControl, HTMLFieldSetElement2 {

	private static final long serialVersionUID13 = 1146145578073441343L;

	public HTMLFieldSetElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {

		super(owner, namespaceURI, qualifiedName);
		
	}

}
