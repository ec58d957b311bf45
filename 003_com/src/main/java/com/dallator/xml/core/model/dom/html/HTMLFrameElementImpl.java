package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLFrameElement;

/**
 * The HTML FRAME element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLFrameElementImpl extends HTMLElementImpl implements HTMLFrameElement {

    public HTMLFrameElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getFrameBorder() {
        return getAttribute("frameborder");
    }

    @Override
    public void setFrameBorder(String value) {
        setAttribute("frameborder", value);
    }

    @Override
    public String getLongDesc() {
        return getAttribute("longdesc");
    }

    @Override
    public void setLongDesc(String value) {
        setAttribute("longdesc", value);
    }

    @Override
    public String getMarginHeight() {
        return getAttribute("marginheight");
    }

    @Override
    public void setMarginHeight(String value) {
        setAttribute("marginheight", value);
    }

    @Override
    public String getMarginWidth() {
        return getAttribute("marginwidth");
    }

    @Override
    public void setMarginWidth(String value) {
        setAttribute("marginwidth", value);
    }

    @Override
    public String getName() {
        return getAttribute("name");
    }

    @Override
    public void setName(String value) {
        setAttribute("name", value);
    }

    @Override
    public boolean getNoResize() {
        return hasNamedAttribute("noresize");
    }

    @Override
    public void setNoResize(boolean value) {
        setBooleanAttribute("noresize", value);
    }

    @Override
    public String getScrolling() {
        return getAttribute("scrolling");
    }

    @Override
    public void setScrolling(String value) {
        setAttribute("scrolling", value);
    }

    @Override
    public String getSrc() {
        return getAttribute("src");
    }

    @Override
    public void setSrc(String value) {
        setAttribute("src", value);
    }
}
