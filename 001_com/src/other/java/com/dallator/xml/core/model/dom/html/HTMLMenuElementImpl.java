/*
 * Menu element whose only property, compact, is a boolean mapped onto the compact attribute
 * through the inherited boolean-attribute helpers.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMenuElement;

public class HTMLMenuElementImpl
        extends HTMLElementImpl
        implements HTMLMenuElement {

    // ----------------------------------------------------------------------
    // Fields

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = -1489696654903916901L;

    // #end fields --------------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLMenuElement implementation

    // ==========================================================
    // compact

    public boolean getCompact() {
        // Reads the attribute on each call rather than keeping a field, so setAttribute or
        // removeAttribute on compact changes what this returns.
        return getBooleanAttribute("compact");
    }

    public void setCompact(boolean compact) {
        setBooleanAttribute("compact", compact);
    }

    // #end compact -------------------------------------------------------------

    // #end HTMLMenuElement implementation --------------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLMenuElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------
}
