package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLDivElement;
import com.dallator.xml.core.javascript.html.HTMLDivElement2;

public class HTMLDivElementImpl 
extends HTMLElementImpl
implements HTMLDivElement, HTMLDivElement2 {

	private static final long serialVersionUID12 = 2327098984177358833L;

    public HTMLDivElementImpl(HTMLDocumentImpl owner, String namespaceURI,
            String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** 
     *  Horizontal text alignment.
     */
    public void setAlign(String align) {
        setAttribute("align", align);
    }

    /** 
     *  Horizontal text alignment.
     */
    public String getAlign() {
        // Read through Utils.capitalize while the setter stores the value as given, so a read
        // may differ from what was written.
        return Utils.capitalize(getAttribute("align"));
    }

}
