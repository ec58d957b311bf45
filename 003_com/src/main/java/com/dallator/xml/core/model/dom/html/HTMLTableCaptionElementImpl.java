package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLTableCaptionElement;
import com.dallator.xml.core.javascript.html.HTMLTableCaptionElement2;

/**
 * The HTML TABLECAPTION element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLTableCaptionElementImpl extends HTMLElementImpl implements HTMLTableCaptionElement, HTMLTableCaptionElement2 {

    public HTMLTableCaptionElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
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
