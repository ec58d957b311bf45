/*
 * Exposes the applet element's properties as plain string accessors backed by content attributes.
 * Each setter writes its value unchanged to the lowercase attribute of the same name, and each
 * getter reads it back through getAttribute. Numeric-looking properties such as height, hspace,
 * vspace and width therefore stay strings and are never parsed or checked. No field caches a
 * value, so a change made through setAttribute elsewhere is visible to the getters at once.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLAppletElement;

public class HTMLAppletElementImpl extends HTMLElementImpl implements HTMLAppletElement {

    private static final long serialVersionUID9 = 8375794094117740967L;

    public HTMLAppletElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public void setAlign(String s) {
        setAttribute("align", s);
    }
    @Override
    public String getAlign() {
        return getAttribute("align");
    }
    @Override
    public void setAlt(String s) {
        setAttribute("alt", s);
    }
    @Override
    public String getAlt() {
        return getAttribute("alt");
    }
    @Override
    public void setArchive(String s) {
        setAttribute("archive", s);
    }
    @Override
    public String getArchive() {
        return getAttribute("archive");
    }
    @Override
    public void setCode(String s) {
        setAttribute("code", s);
    }
    @Override
    public String getCode() {
        return getAttribute("code");
    }
    /**
     * The property is called CodeBase, but the attribute key is all lowercase, "codebase", like
     * the other keys here.
     */
    @Override
    public void setCodeBase(String s) {
        setAttribute("codebase", s);
    }
    @Override
    public String getCodeBase() {
        return getAttribute("codebase");
    }
    /**
     * Height is stored as given, so text like "50%" or "120" comes back as the same text.
     */
    @Override
    public void setHeight(String s) {
        setAttribute("height", s);
    }
    @Override
    public String getHeight() {
        return getAttribute("height");
    }
    @Override
    public void setHspace(String s) {
        setAttribute("hspace", s);
    }
    @Override
    public String getHspace() {
        return getAttribute("hspace");
    }
    @Override
    public void setName(String s) {
        setAttribute("name", s);
    }
    @Override
    public String getName() {
        return getAttribute("name");
    }
    @Override
    public void setObject(String s) {
        setAttribute("object", s);
    }
    @Override
    public String getObject() {
        return getAttribute("object");
    }
    @Override
    public void setVspace(String s) {
        setAttribute("vspace", s);
    }
    @Override
    public String getVspace() {
        return getAttribute("vspace");
    }
    @Override
    public void setWidth(String s) {
        setAttribute("width", s);
    }
    @Override
    public String getWidth() {
        return getAttribute("width");
    }
}
