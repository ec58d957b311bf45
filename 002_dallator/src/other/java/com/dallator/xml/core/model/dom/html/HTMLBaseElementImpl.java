/*
 * Maps the base element's href and target properties directly onto content attributes. getHref
 * returns the stored text without resolving it, so a relative href comes back exactly as written.
 * No field caches either value.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBaseElement;

public class HTMLBaseElementImpl extends HTMLElementImpl implements HTMLBaseElement {

    private static final long serialVersionUID12 = -396648580810072153L;

    public HTMLBaseElementImpl(HTMLDocumentImpl owner, String namespaceURI, String localName) {
        super(owner, namespaceURI, localName);
    }

    @Override
    public void setHref(String s) {
        setAttribute("href", s);
    }

    @Override
    public String getHref() {
        return getAttribute("href");
    }

    @Override
    public void setTarget(String s) {
        setAttribute("target", s);
    }

    @Override
    public String getTarget() {
        return getAttribute("target");
    }

}
