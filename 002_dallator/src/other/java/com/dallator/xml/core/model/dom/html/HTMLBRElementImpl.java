/*
 * Maps the br element's clear property onto its content attribute. The setter stores the text
 * unchanged, while the getter reads it back through Utils.capitalize.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBRElement;

public class HTMLBRElementImpl extends HTMLElementImpl implements HTMLBRElement {

    private static final long serialVersionUID11 = 311960206282154750L;

    public HTMLBRElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }


    @Override
    public void setClear(String clear) {
        setAttribute("clear", clear);
    }

    @Override
    public String getClear() {
        return Utils.capitalize(getAttribute("clear"));
    }

}
