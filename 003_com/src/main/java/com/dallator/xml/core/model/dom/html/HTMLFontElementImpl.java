/*
 * Represents a font element whose color, face and size are stored as string attributes. The color
 * and face getters pass the stored text through Utils.capitalize, while size is returned exactly
 * as stored.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLFontElement;
import com.dallator.xml.core.javascript.html.HTMLFontElement2;

public class HTMLFontElementImpl
extends HTMLElementImpl
implements HTMLFontElement, HTMLFontElement2 {

	private static final long serialVersionUID14 = -415914342045846318L;

    public HTMLFontElementImpl(HTMLDocumentImpl owner, String namespaceURI,
            String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** 
     *  Font color.
     */
    public void setColor(String color) {
        setAttribute("color", color);
    }

    /** 
     *  Font color.
     */
    public String getColor() {
        // The setter stores the raw color, but the getter reads it through Utils.capitalize, so
        // the value read may differ from the value written.
        return Utils.capitalize(getAttribute("color"));
    }

    /** 
     *  Font face identifier.
     */
    public void setFace(String face) {
        setAttribute("face", face);
    }

    /** 
     *  Font face identifier.
     */
    public String getFace() {
        // Like color, face is stored raw and read through Utils.capitalize.
        return Utils.capitalize(getAttribute("face"));
    }

    /** 
     *  Font size.
     */
    public void setSize(String size) {
        setAttribute("size", size);
    }

    /** 
     *  Font size.
     */
    public String getSize() {
        // Unlike color and face, size is returned as stored, with no capitalize step.
        return getAttribute("size");
    }

}
