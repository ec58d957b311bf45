/*
 * Declares the callback that turns a namespace prefix into a namespace URI.
 */
package com.dallator.w3c.dom.xpath;

public interface XPathNSResolver {
    public String lookupNamespaceURI(String prefix);
}
