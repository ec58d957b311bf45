package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLPreElement;

/**
 * The HTML PRE element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLPreElementImpl extends HTMLElementImpl implements HTMLPreElement, com.dallator.xml.core.javascript.html.HTMLPreElement {

    public HTMLPreElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public int getWidth() {
        return Utils.parseIntAttribute(getAttribute("width"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, false);
    }

    @Override
    public void setWidth(int value) {
        setAttribute("width", String.valueOf(value));
    }
}
