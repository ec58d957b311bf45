/*
 * Adds width, height and poster to the media element behaviour it inherits, each stored as an
 * attribute. The intrinsic videoWidth and videoHeight are reported as the declared width and
 * height attributes, not as anything read from media data.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLVideoElementImpl extends HTMLMediaElementImpl implements HTMLVideoElement,com.dallator.xml.core.javascript.html.HTMLVideoElement2 {

    public HTMLVideoElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
        super(owner, namespaceURI, name);
    }

    public void setWidth(int width) {
        setIntAttribute("width", width);        
    }

    public int getWidth() {
        // The attribute string is handed to Utils.parseIntAttribute together with the full int
        // range, a value of 0 and true, so no range is narrower than int itself.
        return Utils.parseIntAttribute(getAttribute("width"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
    }

    public void setHeight(int height) {
        setIntAttribute("height", height);        
    }

    public int getHeight() {
        return Utils.parseIntAttribute(getAttribute("height"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
    }

    public int getVideoWidth() {
        // Returns the same number as the width attribute, so a video without that attribute
        // reports the same value getWidth gives.
        return getWidth();
    }

    public int getVideoHeight() {
        return getHeight();
    }

    public void setPoster(String poster) {
        setAttribute("poster", poster);
    }

    public String getPoster() {
        return getAttribute("poster");
    }
    
}
