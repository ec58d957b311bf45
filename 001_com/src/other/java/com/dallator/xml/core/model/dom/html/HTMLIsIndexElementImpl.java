/*
 * Isindex element whose prompt property is a direct view of the prompt attribute. Both accessors
 * delegate to the inherited attribute methods with no conversion or caching, so changes made
 * through the generic attribute API show up here at once.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLIsIndexElement;

public class HTMLIsIndexElementImpl
        extends HTMLElementImpl
        implements HTMLIsIndexElement {

    // ----------------------------------------------------------------------
    // Fields

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 3073521742049689699L;

    // #end fields --------------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLIsIndexElement implementation

    // ==========================================================
    // prompt

    public String getPrompt() {
        // Unlike the align and version getters of the heading and html elements, this value is not
        // passed through Utils.normalizeAttributeValue. It reads back exactly as setPrompt or
        // setAttribute stored it.
        return getAttribute("prompt");
    }

    public void setPrompt(String prompt) {
        setAttribute("prompt", prompt);
    }

    // #end prompt --------------------------------------------------------------

    // #end HTMLIsIndexElement implementation -----------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLIsIndexElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------
}
