package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLLabelElement;
import com.dallator.xml.core.javascript.html.HTMLLabelElement2;

/**
 * The HTML LABEL element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLLabelElementImpl extends HTMLElementImpl implements HTMLLabelElement, HTMLLabelElement2 {

    public HTMLLabelElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getHtmlFor() {
        return getAttribute("for");
    }

    @Override
    public void setHtmlFor(String value) {
        setAttribute("for", value);
    }
}
