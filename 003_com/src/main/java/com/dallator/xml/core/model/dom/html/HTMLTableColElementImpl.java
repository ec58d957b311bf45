package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLTableColElement;

/**
 * The HTML TABLECOL element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLTableColElementImpl extends HTMLElementImpl implements HTMLTableColElement, com.dallator.xml.core.javascript.html.HTMLTableColElement {

    public HTMLTableColElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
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

    @Override
    public String getCh() {
        return getAttribute("char");
    }

    @Override
    public void setCh(String value) {
        setAttribute("char", value);
    }

    @Override
    public String getChOff() {
        return getAttribute("charoff");
    }

    @Override
    public void setChOff(String value) {
        setAttribute("charoff", value);
    }

    @Override
    public int getSpan() {
        return Utils.parseIntAttribute(getAttribute("span"), Integer.MIN_VALUE, Integer.MAX_VALUE, 1, false);
    }

    @Override
    public void setSpan(int value) {
        setAttribute("span", String.valueOf(value));
    }

    @Override
    public String getVAlign() {
        return getAttribute("valign");
    }

    @Override
    public void setVAlign(String value) {
        setAttribute("valign", value);
    }

    @Override
    public String getWidth() {
        return getAttribute("width");
    }

    @Override
    public void setWidth(String value) {
        setAttribute("width", value);
    }
}
