package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLHRElement;
import com.dallator.xml.core.javascript.html.HTMLHRElement2;

public class HTMLHRElementImpl
        extends HTMLElementImpl
        implements HTMLHRElement, HTMLHRElement2 {

    private static final long serialVersionUID17 = -4210053417678939270L;

	public HTMLHRElementImpl(HTMLDocumentImpl owner, String namespaceURI,
			String qualifiedName) {
		super(owner, namespaceURI, qualifiedName);
	}

    /** 
     *  Alignment of the rule.
     */
    public void setAlign(String align) {
        setAttribute("align", align);
    }

    /** 
     *  Alignment of the rule.
     */
    public String getAlign() {
        // Align is normalized on read. Size and width are returned exactly as stored.
        return Utils.capitalize(getAttribute("align"));
    }

    /** 
     *  Indicates to the user agent that there should be no 3-D shading 
     * in the rendering of this element. 
     */
    public void setNoShade(boolean noShade) {
        setBooleanAttribute("noshade", noShade);
    }

    /** 
     *  Indicates to the user agent that there should be no 3-D shading 
     * in the rendering of this element. 
     */
    public boolean getNoShade() {
        // Any "noshade" attribute makes this true regardless of its value.
        return hasNamedAttribute("noshade");
    }

    /** 
     *  The height of the rule. 
     */
    public void setSize(String size) {
        setAttribute("size", size);
    }

    /** 
     *  The height of the rule. 
     */
    public String getSize() {
        // Size and width stay strings with no numeric parsing, so a value such as "50%" is kept as
        // written.
        return getAttribute("size");
    }

    /** 
     *  The width of the rule. 
     */
    public void setWidth(String width) {
        setAttribute("width", width);
    }

    /** 
     *  The width of the rule. 
     */
    public String getWidth() {
        return getAttribute("width");
    }

}
