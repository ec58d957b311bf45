package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLStyleElement;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.model.dom.StyleElementCSSStyleSheet;

/**
 * The HTML STYLE element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLStyleElementImpl extends HTMLElementImpl implements HTMLStyleElement, LinkStyle, com.dallator.xml.core.javascript.html.HTMLStyleElement {

    /* Built on first use from the element's text. */
    private StyleElementCSSStyleSheet sheet;

    public HTMLStyleElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** The sheet of the element's text, with its media and title; the document's embedded sheets list it. */
    @Override
    public StyleSheet getSheet() {
        if (sheet == null) {
            sheet = new StyleElementCSSStyleSheet(this, "media", "title");
            sheet.parseStyleSheet();
        }
        return sheet;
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
