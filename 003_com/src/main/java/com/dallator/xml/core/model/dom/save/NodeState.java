/*
 * Holds the layout facts the serializer keeps for one node on its state stack: the node, its
 * display type, the display type of its last finished child, whether space is preserved, and a
 * content type. The serializer reuses instances, so every field is reset on each push. Display
 * types 230, 234 and 236 count as inline; all other values count as block level.
 */
package com.dallator.xml.core.model.dom.save;

import org.w3c.dom.Node;

/**
 * Type to remember the state of a node while it is being serialized.
 */
final class NodeState {

	private Node node;

	private short displayType;

	private short lastChildDisplayType;

	private boolean preserveSpace;

	/**
	 * Ordered EMPTY (0) < INLINE_ONLY (1) < MIXED (2); popState relies on this order to raise a
	 * parent's value with a plain comparison.
	 */
	private int contentType;

	public static final int CONTENT_TYPE_EMPTY = 0;

	public static final int CONTENT_TYPE_INLINE_ONLY = 1;

	public static final int CONTENT_TYPE_MIXED = 2;

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Requires setNode to have been called; only document and fragment nodes count as containers.
	 */
	public boolean isContainerNode() {
		switch (node.getNodeType()) {
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.DOCUMENT_NODE:
				return true;
			default:
				return false;
		}
	}

	public void setDisplayType(short displayType) {
		this.displayType = displayType;
	}

	public short getDisplayType() {
		return displayType;
	}

	public boolean isBlockLevel() {
		return (displayType != 230 && displayType != 234
				&& displayType != 236);
	}

	public void setLastChildDisplayType(short lastChildDisplayType) {
		this.lastChildDisplayType = lastChildDisplayType;
	}

	public boolean lastChildDisplayTypeWasBlockLevel() {
		return (lastChildDisplayType != 230 && lastChildDisplayType != 234
				&& lastChildDisplayType != 236);
	}

	public void setPreserveSpace(boolean preserveSpace) {
		this.preserveSpace = preserveSpace;
	}

	public boolean isPreserveSpace() {
		return preserveSpace;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentType() {
		return contentType;
	}

	public boolean isContentTypeEmpty() {
		return contentType == CONTENT_TYPE_EMPTY;
	}

	public boolean isContentTypeMixed() {
		return contentType == CONTENT_TYPE_MIXED;
	}
}
