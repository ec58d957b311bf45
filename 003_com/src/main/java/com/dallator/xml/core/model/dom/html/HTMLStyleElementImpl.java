package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLStyleElement;

/**
 * The HTML STYLE element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLStyleElementImpl extends HTMLElementImpl implements HTMLStyleElement, com.dallator.xml.core.javascript.html.HTMLStyleElement {

    public HTMLStyleElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public boolean getDisabled() {
        return hasNamedAttribute("disabled");
    }

    @Override
    public void setDisabled(boolean value) {
        setBooleanAttribute("disabled", value);
    }

    @Override
    public String getMedia() {
        return getAttribute("media");
    }

    @Override
    public void setMedia(String value) {
        setAttribute("media", value);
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
