/*
 * Declares a compiled expression that is evaluated against a context node for a requested result
 * type.
 */
package com.dallator.w3c.dom.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public interface XPathExpression {
    public Object evaluate(Node context, short type, Object result) throws XPathException,
            DOMException;
}
