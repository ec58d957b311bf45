/*
 * Backs all six heading tags, H1 through H6, which HTMLDOMConfig maps to this one class. Its only
 * own property is the align attribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLHeadingElement;
import com.dallator.xml.core.javascript.html.HTMLHeadingElement2;

public class HTMLHeadingElementImpl
extends HTMLElementImpl 
implements HTMLHeadingElement, HTMLHeadingElement2 {

	private static final long serialVersionUID19 = 6605827989383069095L;

    public HTMLHeadingElementImpl(HTMLDocumentImpl owner, String namespaceURI,
            String qualifiedName) {
        // The class stores no heading level, so the qualified name passed in here is the only
        // thing that tells an h1 from an h6.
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
        // Read through Utils.capitalize while the setter stores the raw value.
        return Utils.capitalize(getAttribute("align"));
    }

}
