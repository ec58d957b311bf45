/*
 * Declares a factory that compiles XPath expression strings with a prefix resolver, builds
 * resolvers from a node, and evaluates expressions directly against a context node.
 */
package com.dallator.w3c.dom.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public interface XPathEvaluator {
    public XPathExpression createExpression(String expression, XPathNSResolver resolver)
            throws XPathException, DOMException;

    public XPathNSResolver createNSResolver(Node context);

    public Object evaluate(String expression, Node context, XPathNSResolver resolver, short type,
            Object result) throws XPathException, DOMException;
}
