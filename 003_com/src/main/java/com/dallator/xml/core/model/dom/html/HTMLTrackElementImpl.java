/*
 * Maps the HTML track element's kind, src, srcLang, label and default properties onto attributes
 * of the same names. The constants NONE to ERROR name the short codes of a track's ready state.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLTrackElement;

public class HTMLTrackElementImpl extends HTMLElementImpl implements HTMLTrackElement {

    public final static short NONE = 0;
    public final static short LOADING = 1;
    public final static short LOADED = 2;
    public final static short ERROR = 3;

    public HTMLTrackElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
        super(owner, namespaceURI, name);
    }

    public void setKind(String kind) {
        setAttribute("kind", kind);
    }

    public String getKind() {
        return getAttribute("kind");
    }

    public void setSrc(String src) {
        setAttribute("src", src);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    public void setSrcLang(String srcLang) {
        setAttribute("srcLang", srcLang);
    }

    public String getSrcLang() {
        return getAttribute("srcLang");
    }

    public void setLabel(String label) {
        setAttribute("label", label);
    }

    public String getLabel() {
        return getAttribute("label");
    }

    public void setDefault(boolean _default) {
        // setBooleanAttribute is the helper that stores the flag, while getDefault below only
        // tests whether the attribute is present.
        setBooleanAttribute("default", _default);
    }

    public boolean getDefault() {
        // Presence alone decides the result, so default="false" still reads as true.
        return hasNamedAttribute("default");
    }

    public short getReadState() {
        return 0;
    }

    public TextTrack getTrack() {
        return null;
    }
    
}
