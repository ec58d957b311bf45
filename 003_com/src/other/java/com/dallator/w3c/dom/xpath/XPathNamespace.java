/*
 * Declares a DOM node type for namespace nodes and exposes the element that owns each one.
 */
package com.dallator.w3c.dom.xpath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface XPathNamespace extends Node {
    /**
     * The XPath namespace node type.
     */
    public static final short XPATH_NAMESPACE_NODE = 13;

    public Element getOwnerElement();
}
