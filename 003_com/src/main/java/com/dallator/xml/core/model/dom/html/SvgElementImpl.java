/*
 * Gives SVG elements the general HTML element behaviour, adding no members of its own.
 */
package com.dallator.xml.core.model.dom.html;

public class SvgElementImpl extends HTMLElementImpl implements com.dallator.xml.core.javascript.html.SVGElement2  {

    public SvgElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
        super(owner, namespaceURI, name);
    }

}
