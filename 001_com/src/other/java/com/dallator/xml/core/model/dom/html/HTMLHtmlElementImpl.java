/*
 * Root html element that maps its version property onto the version attribute. Reads go through
 * Utils.normalizeAttributeValue and writes are stored unchanged, so getVersion may not return
 * exactly what setVersion stored.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHtmlElement;

public class HTMLHtmlElementImpl extends HTMLElementImpl implements HTMLHtmlElement {

    private static final long serialVersionUID = -4489734201536616166L;

    // ==========================================================
    // version

    public String getVersion() {
        return Utils.normalizeAttributeValue(getAttribute("version"));
    }

    public void setVersion(String version) {
        setAttribute("version", version);
    }

    // #end version -------------------------------------------------------------

    // ==========================================================
    // Constructor

    public HTMLHtmlElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }
}
