/*
 * Heading element whose align property is backed by the align attribute. Reads pass the stored
 * value through Utils.normalizeAttributeValue, while writes store the given string unchanged.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHeadingElement;

public class HTMLHeadingElementImpl
        extends HTMLElementImpl
        implements HTMLHeadingElement {

    // ----------------------------------------------------------------------
    // Fields

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 6605827989383069095L;

    // #end fields --------------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLHeadingElement implementation

    // ==========================================================
    // align

    public String getAlign() {
        // Only the getter normalizes, so a value written by setAlign may read back in a different
        // form. Code that reads the attribute directly through getAttribute sees the raw stored
        // string, not this result.
        return Utils.normalizeAttributeValue(getAttribute("align"));
    }

    public void setAlign(String align) {
        setAttribute("align", align);
    }

    // #end align ---------------------------------------------------------------

    // #end HTMLHeadingElement implementation -----------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLHeadingElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------
}
