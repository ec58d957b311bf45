/*
 * Map element that exposes its areas as a collection built lazily over this element, and a name
 * property backed by the name attribute. The collection is cached in a field, and cloneNode clears
 * that field on copies so each map builds its own.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class HTMLMapElementImpl
        extends HTMLElementImpl
        implements HTMLMapElement {

    // ----------------------------------------------------------------------
    // Fields

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 7520887584251976392L;

    private HTMLCollection areas;

    // #end fields --------------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLMapElement implementation

    public HTMLCollection getAreas() {
        // Built once on first request and reused afterwards, so every caller shares one collection
        // rooted at this element.
        if (areas == null) {
            areas = new HTMLCollectionImpl(this, (short) -1);
        }
        return areas;
    }

    // ==========================================================
    // name

    public String getName() {
        return getAttribute("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    // #end name ----------------------------------------------------------------

    // #end HTMLMapElement implementation ---------------------------------------

    // ----------------------------------------------------------------------

    public Node cloneNode(boolean deep) {
        final HTMLMapElementImpl clone = (HTMLMapElementImpl) super.cloneNode(deep);
        // After the shallow copy the clone's field still points at the collection rooted at the
        // original element, so its getAreas would report the original's children. Clearing the
        // field makes the clone build its own collection on first use.
        clone.areas = null;
        return clone;
    }

    //#end public methods ---------------------------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLMapElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // ----------------------------------------------------------------------
}
