/*
 * Mutable per-node record used as one slot of the serializer's state stack. It holds the node, its
 * display type, its last child's display type, whether space is preserved, and what kind of
 * content it has written so far. Slots are reused, and pushNodeState resets all five fields on
 * each push.
 */
package com.dallator.xml.core.model.dom.save;

import org.w3c.dom.Node;

final class NodeState {

	/**
	 * Ordered so that a larger value means more block content; popNodeState raises a parent's
	 * value by comparing these numbers.
	 */
	public static final int CONTENT_TYPE_EMPTY = 0;
	public static final int CONTENT_TYPE_INLINE_ONLY = 1;
	public static final int CONTENT_TYPE_MIXED = 2;

	//---------
	
	private Node node;
	private short displayType;
	private short lastChildDisplayType;
	private boolean preserveSpace;

	private int contentType;

	//---------

	public void setNode(Node node) {
		this.node = node;		
	}

	//---------

	public boolean isContainerNode() {
		// Only document and fragment nodes count as containers. setNode must have been called
		// first, since node is dereferenced.
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			return true;

		default:
			return false;
		}
	}

	//---------
	
	public void setDisplayType(short displayType) {
		this.displayType = displayType;
	}

	//---------

	public short getDisplayType() {
		return displayType;
	}

	//---------
	
	public boolean isBlockLevel() {
		// Display types 209, 213 and 215 are not block-level
		switch (displayType) {
		case 209:
		case 213:
		case 215:
			return false;
		default:
			return true;
		}
	}

	//---------

	public void setLastChildDisplayType(short lastChildDisplayType) {
		this.lastChildDisplayType = lastChildDisplayType;
	}

	//---------

	public boolean lastChildDisplayTypeWasBlockLevel() {
		// Same rule as isBlockLevel, applied to the last child's type; an unset value of 0 would
		// count as block-level.
		switch (lastChildDisplayType) {
		case 209:
		case 213:
		case 215:
			return false;
		default:
			return true;
		}
	}

	//---------
	
	public void setPreserveSpace(boolean preserveSpace) {
		this.preserveSpace = preserveSpace;
	}

	//---------

	public boolean isPreserveSpace() {
		return preserveSpace;
	}

	//---------
	
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	//---------
	
	public int getContentType() {
		return contentType;
	}
	
	//---------
	
	public boolean isContentTypeEmpty() {
		return contentType == CONTENT_TYPE_EMPTY;
	}
	
	//---------
	
	public boolean isContentTypeMixed() {
		return contentType == CONTENT_TYPE_MIXED;
	}
}
