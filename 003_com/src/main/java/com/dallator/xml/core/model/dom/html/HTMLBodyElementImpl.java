package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.xml.core.javascript.html.HTMLBodyElement2;

/**
 * The HTML BODY element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLBodyElementImpl extends HTMLElementImpl implements HTMLBodyElement, HTMLBodyElement2 {

    public HTMLBodyElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getALink() {
        return getAttribute("alink");
    }

    @Override
    public void setALink(String value) {
        setAttribute("alink", value);
    }

    @Override
    public String getBackground() {
        return getAttribute("background");
    }

    @Override
    public void setBackground(String value) {
        setAttribute("background", value);
    }

    @Override
    public String getBgColor() {
        return getAttribute("bgcolor");
    }

    @Override
    public void setBgColor(String value) {
        setAttribute("bgcolor", value);
    }

    @Override
    public String getLink() {
        return getAttribute("link");
    }

    @Override
    public void setLink(String value) {
        setAttribute("link", value);
    }

    @Override
    public String getText() {
        return getAttribute("text");
    }

    @Override
    public void setText(String value) {
        setAttribute("text", value);
    }

    @Override
    public String getVLink() {
        return getAttribute("vlink");
    }

    @Override
    public void setVLink(String value) {
        setAttribute("vlink", value);
    }
}
