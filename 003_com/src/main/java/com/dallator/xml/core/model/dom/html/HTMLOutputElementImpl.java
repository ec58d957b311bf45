package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLOutputElement;

/**
 * The HTML OUTPUT element.
 */
public class HTMLOutputElementImpl extends HTMLElementImpl implements HTMLOutputElement {

    public HTMLOutputElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }
}
