/*
 * Adds element-traversal and query methods to the Xerces document fragment, matching what script
 * code expects on fragments. Each method passes this fragment as the root to NodeUtil or DomUtil.
 * The exception is getElementsByTagName, which builds a DeepNodeListImpl itself. The Ro methods
 * take a node type, so callers can get the first, last or count of children of any type, not only
 * elements.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.DocumentFragmentImpl;
import com.dallator.util.dom.NodeUtil;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

public class DocumentFragmentImplExt extends DocumentFragmentImpl {
	
	
	public DocumentFragmentImplExt() {
	}
	
	public DocumentFragmentImplExt(final CoreDocumentImpl ownerDocument) {
		super(ownerDocument);
	}
	
	// Extensions
	public HTMLCollection getChildren() {
		return DomUtil.getChildren(this);
	}
	
	// Extensions for element traversal
	public Element getFirstElementChild() {
		// The cast holds because only ELEMENT_NODE children are matched.
		return (Element) NodeUtil.getFirstChildByType(this, Node.ELEMENT_NODE);
	}
	
	public Element getLastElementChild() {
		return (Element) NodeUtil.getLastChildByType(this, Node.ELEMENT_NODE);
	}


	public Node getRoFirstChildByType(short nodeType) {
		return NodeUtil.getFirstChildByType(this, nodeType);
	}

	public Node getRoLastChildByType(short nodeType) {
		return NodeUtil.getLastChildByType(this, nodeType);
	}
	
	public int getChildElementCount() {
		return DomUtil.countChildrenByType(this, Node.ELEMENT_NODE);
	}

	public int getRoChildCountByType(short nodeType) {
		return DomUtil.countChildrenByType(this, nodeType);
	}
	
	public Element getElementById(String id) {
		// The search is rooted at this fragment rather than at its owner document.
		return DomUtil.getElementById(id, (Node) this);
	}

	public NodeList getElementsByTagName(String name) {
		// A null name is reported like a missing argument, as a TYPE_MISMATCH_ERR.
		if (name == null) {
			String message = "Failed to execute 'getElementsByTagName' on '" + getNodeName() + "': 1 argument required, but only 0 present.";
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR, message);
		}
		// The name is lower-cased first, so 'DIV' and 'div' give the same list of descendants.
		return new DeepNodeListImpl(this, name.toLowerCase());
	}

	public NodeList getElementsByClassName(String classNames) {
		return DomUtil.getElementsByClassName(classNames, this);
	}
	
	public Element querySelector(String selectorText) {
		return DomUtil.querySelector(selectorText, this);
	}
	
	public NodeList querySelectorAll(String selectorText) {
		return DomUtil.querySelectorAll(selectorText, this);
	}
	
}
