package com.dallator.xml.core.model.dom.html;

/**
 * The HTML TEMPLATE element.
 */
public class HTMLTemplateElement extends HTMLElementImpl implements com.dallator.xml.core.javascript.html.HTMLTemplateElement {

    public HTMLTemplateElement(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }
}
