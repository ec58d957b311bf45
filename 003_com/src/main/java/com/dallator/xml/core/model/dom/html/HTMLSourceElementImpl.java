package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLSourceElement;

/**
 * The HTML SOURCE element.
 */
public class HTMLSourceElementImpl extends HTMLElementImpl implements HTMLSourceElement {

    public HTMLSourceElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }
}
