package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLProgressElement;

/**
 * The HTML PROGRESS element.
 */
public class HTMLProgressElementImpl extends HTMLElementImpl implements HTMLProgressElement {

    public HTMLProgressElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }
}
