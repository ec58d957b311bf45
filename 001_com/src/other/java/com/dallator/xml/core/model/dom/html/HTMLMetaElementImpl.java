/*
 * Meta element whose four string properties are direct views of attributes. Each accessor
 * delegates to the inherited getAttribute or setAttribute with no conversion or caching, so reads
 * reflect any change made through the generic attribute API.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMetaElement;

public class HTMLMetaElementImpl extends HTMLElementImpl implements HTMLMetaElement {

    private static final long serialVersionUID = -2401961905874264272L;

    // ==========================================================
    // content

    public String getContent() {
        return getAttribute("content");
    }

    public void setContent(String content) {
        setAttribute("content", content);
    }

    // #end content ------------------------------------------------------------

    // ==========================================================
    // httpEquiv

    public String getHttpEquiv() {
        // The property name differs from its attribute: httpEquiv reads and writes the hyphenated
        // http-equiv attribute. So setHttpEquiv("refresh") is visible to
        // getAttribute("http-equiv"), not to an attribute named httpEquiv.
        return getAttribute("http-equiv");
    }

    public void setHttpEquiv(String httpEquiv) {
        setAttribute("http-equiv", httpEquiv);
    }

    // #end httpEquiv ----------------------------------------------------------

    // ==================================================================
    // name

    public String getName() {
        return getAttribute("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    // #end name ---------------------------------------------------------------

    // ==================================================================
    // scheme

    public String getScheme() {
        return getAttribute("scheme");
    }

    public void setScheme(String scheme) {
        setAttribute("scheme", scheme);
    }

    // #end scheme -------------------------------------------------------------

    // ==================================================================
    // Constructor

    public HTMLMetaElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }
}
