package com.dallator.xml.core.model.dom.html;

import com.dallator.util.ResourceType;
import com.dallator.util.dom.DomUtil;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.javascript.html.HTMLImageElement2;
import com.dallator.xml.core.view.image.LoadedImage;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.MalformedURLException;

/**
 * The HTML IMAGE element: its DOM attributes reflect the content attributes of the same name.
 */
public class HTMLImageElementImpl extends HTMLElementImpl implements HTMLImageElement, HTMLImageElement2 {

    public HTMLImageElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public String getLowSrc() {
        return getAttribute("lowsrc");
    }

    @Override
    public void setLowSrc(String value) {
        setAttribute("lowsrc", value);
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
    public String getAlign() {
        return getAttribute("align");
    }

    @Override
    public void setAlign(String value) {
        setAttribute("align", value);
    }

    @Override
    public String getAlt() {
        return getAttribute("alt");
    }

    @Override
    public void setAlt(String value) {
        setAttribute("alt", value);
    }

    @Override
    public String getBorder() {
        return getAttribute("border");
    }

    @Override
    public void setBorder(String value) {
        setAttribute("border", value);
    }

    @Override
    public String getHeight() {
        return getAttribute("height");
    }

    @Override
    public void setHeight(String value) {
        setAttribute("height", value);
    }

    @Override
    public String getHspace() {
        return getAttribute("hspace");
    }

    @Override
    public void setHspace(String value) {
        setAttribute("hspace", value);
    }

    @Override
    public boolean getIsMap() {
        return hasNamedAttribute("ismap");
    }

    @Override
    public void setIsMap(boolean value) {
        setBooleanAttribute("ismap", value);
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
    public String getSrc() {
        return getAttribute("src");
    }

    @Override
    public void setSrc(String value) {
        setAttribute("src", value);
    }

    @Override
    public String getUseMap() {
        return getAttribute("usemap");
    }

    @Override
    public void setUseMap(String value) {
        setAttribute("usemap", value);
    }

    @Override
    public String getVspace() {
        return getAttribute("vspace");
    }

    @Override
    public void setVspace(String value) {
        setAttribute("vspace", value);
    }

    @Override
    public String getWidth() {
        return getAttribute("width");
    }

    @Override
    public void setWidth(String value) {
        setAttribute("width", value);
    }

    /**
     * Loads the image of "src" through the view's image pool, the same path the layout takes for
     * an img box, and waits for it, so that it is ready (and cached for the layout) when the load
     * event runs. Without a view nothing is loaded.
     */
    public void forceLoadImage() {
        ViewRoot viewRoot = DomUtil.viewOf(this);
        if (viewRoot == null || viewRoot.getImagePool() == null) {
            return;
        }
        try {
            LoadedImage image = viewRoot.getImagePool().loadSource(getBaseURI(), getSrc(), viewRoot.isCacheBypass());
            if (image != null) {
                image.getWrapped();
            }
        } catch (MalformedURLException e) {
            viewRoot.getLog().resourceWarning(ResourceType.IMAGE, "Image URL %%url%% is invalid", getSrc(), e);
        }
    }
}
