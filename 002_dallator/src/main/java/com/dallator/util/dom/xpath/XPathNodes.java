package com.dallator.util.dom.xpath;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class allows to perform xpath node selection on a w3c node in another namespace.
 * This is achieved by using JXPath instead of the builtin {@link javax.xml.xpath.XPath}.
 */
public class XPathNodes
{

    /**
     * Exposes the list of nodes selected by JXPath as a {@link NodeList}.
     */
    private static class NodeListWrapper implements NodeList
    {
        private final List<Node> nodes;


        public NodeListWrapper(List<?> nodes)
        {
            // Unchecked cast; item() will throw ClassCastException if JXPath returns something
            // that is not a DOM Node.
            this.nodes = (List<Node>) nodes;
        }


        @Override
        public int getLength()
        {
            return nodes.size();
        }

        @Override
        public Node item(int i)
        {
            return nodes.get(i);
        }

        @Override
        public String toString()
        {
            return nodes.toString();
        }
    }


    /**
     * Selects the nodes matching an XPath expression, evaluated with JXPath in a context chain built
     * from the document root down to the given node (or its parent, if the node is not an element).
     *
     * @param node The node from which the XPath selection will be performed.
     * @param xPath The XPath expression used to select matching nodes.
     * @return A {@link org.w3c.dom.NodeList} containing the matched Nodes.
     */
    public static NodeList selectNodes2(final Node node, final String xPath)
    {
        // Selection runs from the node itself only when it is an element or has no parent; text,
        // attribute and other nodes start from their parent.
        Node nd = node;

        if (nd.getNodeType() != Node.ELEMENT_NODE && nd.getParentNode() != null) {
            nd = nd.getParentNode();
        }

        // Collects the ancestor chain root first, so the node the search runs from ends up last in
        // the list.
        LinkedList<Node> nodes = new LinkedList<Node>();
        while (nd != null) {
            nodes.addFirst(nd);
            nd = nd.getParentNode();
        }

        JXPathContextReferenceImpl context = null;
        DOMNodePointer pointer = null;
        // Each pointer and context is chained to the one built for its parent, so the last context
        // in the chain belongs to the starting node. If the chain were empty, context would stay
        // null, but the list always holds at least one node.
        for (Node domNode: nodes) {
            pointer = new DOMNodePointer(pointer, domNode);
            context = new JXPathContextReferenceImpl(context, pointer.getNode(), pointer);
        }
        return new NodeListWrapper(context.selectNodes(xPath));

    }


}
