/*
 * Exposes the HTML time element's dateTime property as a plain read and write of its "dateTime"
 * attribute, with no date parsing or checking.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLTimeElementImpl extends com.dallator.xml.core.model.dom.html.HTMLElementImpl implements com.dallator.xml.core.javascript.html.HTMLTimeElement {

    public HTMLTimeElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
        super(owner, namespaceURI, name);
    }

    public void setDateTime(String dateTime) {
        setAttribute("dateTime", dateTime);
    }

    public String getDateTime() {
        return getAttribute("dateTime");
    }
    
}
