package com.dallator.xml.core.util;

import com.dallator.util.dom.NodePath;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeLookup
{

    /**
     * @param viewRoot -- cannot be null
     * @param idString -- cannot be null
     */
    public static Node findSvgNodeById(final ViewRoot viewRoot, final String idString)
    {
        // Resolves against the resolved SVG document.
        return findSvgNodeById(viewRoot, idString, true);
    }
    
    /**
     * @param viewRoot -- cannot be null
     * @param idString -- cannot be null
     */
    public static Node findSvgNodeById(final ViewRoot viewRoot, final String idString, boolean resolved)
    {
        // An unknown id gives null, and the lookup then returns null.
        Node elementById = ((Document)viewRoot.getDocument()).getElementById(idString);
        return resolveSvgNode((Element)elementById, viewRoot, resolved, false);
    }

    /**
     * Finds the node in the SVG document held by the replaced element of element's outermost SVG
     * ancestor. The node keeps the same position relative to that root. Returns null when element
     * is not SVG, has no box, or the box does not hold an SVG replaced element.
     */
    public static Node resolveSvgNode(Element element, final ViewRoot viewRoot, boolean resolved, boolean enableAutoUpdate)
    {
        Node outermostSvg = findOutermostSvg(element);
        if(outermostSvg == null)
        {
            return null;
        }
        BlockBox boxForElement = null;
        if(enableAutoUpdate)
        {
            // switching auto update on validates the layout; the old setting is restored after
            viewRoot.setAutoUpdate(viewRoot.setAutoUpdate(true));
        }
        boxForElement = viewRoot.findBoxView(outermostSvg);
        if(boxForElement != null)
        {
            ReplacedElement replacedElement = boxForElement.getReplacedElement();
            if(replacedElement instanceof SVGReplacedElement)
            {
                final SVGReplacedElement svgReplacedElement = (SVGReplacedElement)replacedElement;
                
                Document doc = svgReplacedElement.getDoc(resolved);
                if(doc != null)
                {
                    // The path is taken from the outermost SVG element, not from the document
                    // element.
                    return mapSvgNode(outermostSvg, element, doc.getDocumentElement());
                }
            }
        }
        return null;
    }
    /** Maps a Node to be searched on an svg DOM to a node on the corresponding svg root node
     * @param nodeToFind Node to be searched.
     * @param rootNode Root node to search against.
     * @return nodeToFind search result.
     */
    public static Node mapSvgNode(Node nodeToFind, Node rootNode)
    {
        // rootNode is first lifted to its outermost SVG ancestor. If it is not an SVG node the
        // result is null.
        return mapSvgNode(null, nodeToFind, findOutermostSvg(rootNode));
    }
    /** Maps a Node to be searched on an svg DOM to a node on the corresponding svg root node
     * @param nodesRootNode Root the path to nodeToFind starts at, or null for the document element.
     * @param nodeToFind Node to be searched.
     * @param rootNode Root node to search against.
     * @return nodeToFind search result.
     */
    public static Node mapSvgNode(Node nodesRootNode, Node nodeToFind, Node rootNode)
    {
        if(nodeToFind != null && rootNode != null)
        {
            if(nodesRootNode == null)
            {
                nodesRootNode = nodeToFind.getOwnerDocument().getDocumentElement();
            }
            // Identical roots map directly, without building a path.
            if(nodesRootNode == nodeToFind)
            {
                return rootNode;
            }
            NodePath path = new NodePath(nodesRootNode, nodeToFind);
            // An empty path means nodeToFind is not below nodesRootNode.
            if(path.getLength() < 1)
            {
                return null;
            }
            return path.resolveNode(rootNode);
        }
        return null;
    }

    /**
     * Finds the outermost SVG element enclosing the given node, or null if the node is not an SVG element.
     */
    public static Node findOutermostSvg(Node element)
    {
        if(element != null && "http://www.w3.org/2000/svg".equals(element.getNamespaceURI()))
        {
            // The climb stops at the first ancestor outside the SVG namespace. For SVG inside
            // HTML, this returns the topmost svg element rather than the document.
            while(element != null && element.getParentNode() != null &&
                  "http://www.w3.org/2000/svg".equals(element.getParentNode().getNamespaceURI()))
            {
                element = element.getParentNode();
            }
            return element;
        }
        return null;
    }
}
