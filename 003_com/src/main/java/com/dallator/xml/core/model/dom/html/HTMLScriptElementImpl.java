package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLScriptElement;

/**
 * The HTML SCRIPT element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLScriptElementImpl extends HTMLElementImpl implements HTMLScriptElement, com.dallator.xml.core.javascript.html.HTMLScriptElement {

    public HTMLScriptElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getText() {
        return getTextContent();
    }

    @Override
    public void setText(String text) {
        setTextContent(text);
    }

    @Override
    public String getHtmlFor() {
        return getAttribute("for");
    }

    @Override
    public void setHtmlFor(String value) {
        setAttribute("for", value);
    }

    @Override
    public String getEvent() {
        return getAttribute("event");
    }

    @Override
    public void setEvent(String value) {
        setAttribute("event", value);
    }

    @Override
    public String getCharset() {
        return getAttribute("charset");
    }

    @Override
    public void setCharset(String value) {
        setAttribute("charset", value);
    }

    @Override
    public boolean getDefer() {
        return hasNamedAttribute("defer");
    }

    @Override
    public void setDefer(boolean value) {
        setBooleanAttribute("defer", value);
    }

    @Override
    public String getSrc() {
        return getAttribute("src");
    }

    @Override
    public void setSrc(String value) {
        setAttribute("src", value);
    }

    @Override
    public String getType() {
        return getAttribute("type");
    }

    @Override
    public void setType(String value) {
        setAttribute("type", value);
    }
}
