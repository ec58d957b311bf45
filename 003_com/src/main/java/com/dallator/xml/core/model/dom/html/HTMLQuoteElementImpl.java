package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLQuoteElement;

/**
 * The HTML QUOTE element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLQuoteElementImpl extends HTMLElementImpl implements HTMLQuoteElement, com.dallator.xml.core.javascript.html.HTMLQuoteElement {

    public HTMLQuoteElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getCite() {
        return getAttribute("cite");
    }

    @Override
    public void setCite(String value) {
        setAttribute("cite", value);
    }
}
