package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLParagraphElement;

/**
 * The HTML PARAGRAPH element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLParagraphElementImpl extends HTMLElementImpl implements HTMLParagraphElement, com.dallator.xml.core.javascript.html.HTMLParagraphElement {

    public HTMLParagraphElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getAlign() {
        return getAttribute("align");
    }

    @Override
    public void setAlign(String value) {
        setAttribute("align", value);
    }
}
