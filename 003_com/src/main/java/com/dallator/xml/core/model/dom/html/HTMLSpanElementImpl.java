package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLSpanElement;

/**
 * The HTML SPAN element.
 */
public class HTMLSpanElementImpl extends HTMLElementImpl implements HTMLSpanElement {

    public HTMLSpanElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }
}
