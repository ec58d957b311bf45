/*
 * Evaluates an XPath expression as a node set, binding one prefix to one namespace URI taken from
 * the document element or from the nearest ancestor that has one. The prefix is either supplied or
 * derived from a node name, and the binding is installed only when both the prefix and the URI are
 * non-blank.
 */
package com.dallator.util.dom.xpath;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class allows to perform xpath queries on a w3c document containing a namespace different from None.
 * This is achieved by using the underlying namespace of the document's root to populate the namespace
 * context of a {@link javax.xml.xpath.XPath}
 */
public class NamespacedXPath
{
    public static NodeList evaluateXPath(Node node, String xpath, String prefix) throws Exception
    {
        // A text node is swapped for its parent, which also becomes the evaluation context.
        if (node.getNodeType() == Node.TEXT_NODE) {
            node = node.getParentNode();
        }
        Node namespaceNode = node;

        boolean findPrefix = prefix == null || prefix.trim().length() < 1;

        String ns = null,
               nsTemp = null,
               pfx = prefix;

        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // Try to find the namespace of the Document
            ns = ((Document)node).getDocumentElement().getNamespaceURI();
            if (findPrefix) {
                pfx = ((Document)node).getDocumentElement().getNodeName();
            }
        } else {

            while (node != null) {
                if (ns == null || ns.trim().length() < 1) {
                    nsTemp = node.getNamespaceURI();
                    if (nsTemp != null && nsTemp.trim().length() > 0 ) {
                        ns = nsTemp;
                    }
                }
                if (findPrefix && node.getNodeType() != Node.DOCUMENT_NODE) {
                    // Once ns is set, nsTemp stops changing, so this test stays true for every
                    // higher ancestor and pfx ends as the node name of the topmost non-document
                    // node; for a text inside <b> under <a>, pfx becomes "a".
                    if (ns == nsTemp) {
                        pfx = node.getNodeName();
                    }
                }

                node = node.getParentNode();
            }

        }

        XPath x = XPathFactory.newInstance().newXPath();
        // Without a binding, the expression runs with no namespace context.
        if (pfx != null && pfx.trim().length() > 0 && ns != null && ns.trim().length() > 0) {
            x.setNamespaceContext(new SimpleNamespaceContext(pfx, ns));
        }

        return (NodeList)x.evaluate(xpath, namespaceNode, XPathConstants.NODESET);
    }





    /**
     * Answers every lookup with the same URI and prefix whatever the argument, and offers no
     * prefix iterator.
     */
    private static class SimpleNamespaceContext  implements NamespaceContext
    {

        String namespaceUri = null,
               prefix = null;

        public SimpleNamespaceContext(String prefix, String namespaceUri)
        {
            this.prefix = prefix;
            this.namespaceUri = namespaceUri;
        }

        @Override
        public String getNamespaceURI(String string)
        {
            return namespaceUri;
        }

        @Override
        public String getPrefix(String string)
        {
            return prefix;
        }

        @Override
        public Iterator getPrefixes(String string)
        {
            return null;
        }
    }
}
