package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.NodeImpl;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClassNodeListImpl extends DeepNodeListImpl implements NodeList {
	/**
	 * This initialiser runs after the super constructor has stored tagName, which here holds the
	 * requested class names split at each space.
	 */
	private final List<String> classNames = Arrays.asList(tagName.split("[ ]")); 

	public ClassNodeListImpl(NodeImpl rootNode, String tagName) {
		super(rootNode, tagName);
	}

	@Override
	protected Node nextMatchingElementAfter(Node current) {
		while (current != null) {
			// Look down to first child.
			if (current.hasChildNodes()) {
				current = current.getFirstChild();
			} else // After subtree, first sibling or parent's sibling
			if (current == rootNode || null == (current.getNextSibling())) {
				Node next = null;

				// Climb until an ancestor has a next sibling. Stopping at rootNode keeps the walk
				// inside the subtree.
				while (current != rootNode) {
					next = current.getNextSibling();
					if (next != null)
						break;
					current = current.getParentNode();
				}
				current = next;
			} // Found sibling
			else
				current = current.getNextSibling();

			// HTML element with a class attribute, check for match
			if (current != rootNode && current instanceof HTMLElementImpl && ((HTMLElementImpl) current).getAttribute("class").length() > 0 && Arrays.asList(((HTMLElementImpl) current).getClassList().toArray()).containsAll(classNames))
				return current;
		}

		// Fell off of the end
		return null;
	}
}
