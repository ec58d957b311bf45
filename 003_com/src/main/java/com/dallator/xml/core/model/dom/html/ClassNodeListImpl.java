package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.CollectionUtils;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deep node list that matches elements carrying every listed class name. The superclass receives
 * the class string in the tag-name slot.
 */
public class ClassNodeListImpl extends DeepNodeListImpl implements NodeList {
	private final List<String> classNames;
	
	public ClassNodeListImpl(NodeImpl rootNode, String tagName) {
		super(rootNode, tagName);
		// Split on single spaces. "a b" requires both a and b, in any order, because matching uses
		// containsAll.
		classNames = CollectionUtils.toList(tagName.split("[ ]"));
	}
	
	@Override
    protected Node nextMatchingElementAfter(Node currentNode) {
        Node newnode = null;

        // Look down the subtree
        while (currentNode != null) {      // Stop when we run off the end

            // look into children to find first matching descendant
            if (currentNode.hasChildNodes()) {
                currentNode = currentNode.getFirstChild();
            } else {

                // If it has no children try siblings, and get parent when no more siblings

                if ((currentNode == this.rootNode) ||
                    ((newnode = currentNode.getNextSibling()) == null)) {

                    // Climb towards the root until some ancestor has a next sibling. If the root
                    // is reached first, newnode stays null and the walk ends.
                    for ( newnode = null;
                          (currentNode != this.rootNode) && // Stop upon return to starting point
                          ((newnode = currentNode.getNextSibling()) == null); // or when siblings exist
                          currentNode = currentNode.getParentNode()) {
                        // do nothing
                    }
                    currentNode = newnode;
                } else {
                    currentNode = newnode;
                }
            }

            // Test the node to see if it matches
            if (currentNode != rootNode && currentNode instanceof HTMLElementImpl && ((HTMLElementImpl)currentNode).getAttribute("class").length() > 0) {
            	if (CollectionUtils.toList(((HTMLElementImpl) currentNode).getClassList().toArray()).containsAll(classNames)) {
            		return currentNode;
            	}
            }
        }

        return null;
    }
}
