/*
 * Maps the basefont element's color, face and size properties onto same-named content attributes.
 * Setters store values unchanged. On read, color and face pass through Utils.capitalize, while
 * size is returned as stored, so size text such as "+1" comes back exactly as set.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBaseFontElement;

public class HTMLBaseFontElementImpl extends HTMLElementImpl implements HTMLBaseFontElement {

    private static final long serialVersionUID13 = -3650249921091097229L;

    public HTMLBaseFontElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getColor() {
        return Utils.capitalize(getAttribute("color"));
    }

    @Override
    public void setColor(String s) {
        setAttribute("color", s);
    }

    @Override
    public String getFace() {
        return Utils.capitalize(getAttribute("face"));
    }

    @Override
    public void setFace(String s) {
        setAttribute("face", s);
    }

    @Override
    public String getSize() {
        return getAttribute("size");
    }

    @Override
    public void setSize(String s) {
        setAttribute("size", s);
    }
}
