/*
 * Records where an element sits among its siblings so that, after the tree changes, the element
 * now in that slot can be found again; findSameNameSibling scans the nodes between the remembered
 * neighbours.
 */
package com.dallator.util.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SiblingFinder {

	private final Node parent;

	private final Node previousSibling;

	private final Node nextSibling;

	private final String nodeName;

	public SiblingFinder( final Element element ) {
		super();
		parent = element.getParentNode();
		previousSibling = element.getPreviousSibling();
		nextSibling = element.getNextSibling();
		nodeName = element.getNodeName();
	}

	public Element findSameNameSibling() {
		// With no previous sibling the scan starts at the parent's first child; a same-named
		// element wins, else the first element seen, else null.
		Node candidate = (previousSibling != null) ? previousSibling.getNextSibling() : parent.getFirstChild();
		Element firstTolerant = null;
		while ( candidate != nextSibling && candidate != null ) {
			if ( candidate.getNodeType() == Node.ELEMENT_NODE ) {
				if ( nodeName.equals( candidate.getNodeName() ) )
					return (Element)candidate;
				if ( firstTolerant == null )
					firstTolerant = (Element)candidate;
			}
			candidate = candidate.getNextSibling();
		}
		return firstTolerant;
	}

}
