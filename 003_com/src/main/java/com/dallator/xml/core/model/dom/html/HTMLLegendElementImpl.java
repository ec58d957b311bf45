package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLLegendElement;

/**
 * The HTML LEGEND element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLLegendElementImpl extends HTMLElementImpl implements HTMLLegendElement, com.dallator.xml.core.javascript.html.HTMLLegendElement {

    public HTMLLegendElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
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
