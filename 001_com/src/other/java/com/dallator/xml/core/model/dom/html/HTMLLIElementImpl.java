/*
 * List item element that maps type to the type attribute as a string, and value to the value
 * attribute as an int converted on each access.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLLIElement;

public class HTMLLIElementImpl extends HTMLElementImpl implements HTMLLIElement {

    private static final long serialVersionUID = -8987309345926701831L;
    
    // ==========================================================
    // type

    public String getType() {
        return getAttribute("type");
    }

    public void setType(String type) {
        setAttribute("type", type);
    }

    // #end type ---------------------------------------------------------------

    // ==========================================================
    // value

    public int getValue() {
        // Parses the attribute on every call, passing the full int range and 0 to
        // Utils.parseIntValue. Because setValue writes String.valueOf, setValue(-3) stores "-3",
        // which lies inside that range.
        return Utils.parseIntValue(getAttribute("value"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
    }

    public void setValue(int value) {
        setAttribute("value", String.valueOf(value));
    }

    // #end value -------------------------------------------------------------

    // ==========================================================
    // Constructor

    public HTMLLIElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }
}
