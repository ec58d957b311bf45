/*
 * Holds one node's formatting record for the serializer's stack: its display type, the last
 * child's display type, whitespace preservation, and a content summary. Any display value except
 * 203, 207 and 209 counts as block-level.
 */
package com.dallator.xml.core.model.dom.save;

final class NodeState {

	/**
	 * Ordered by rank; popNodeState only raises a parent's value with a greater-than test, so the
	 * order must hold.
	 */
	public static final int CONTENT_TYPE_EMPTY = 0;
	public static final int CONTENT_TYPE_INLINE_ONLY = 1;
	public static final int CONTENT_TYPE_MIXED = 2;

	private short displayType;
	private short lastChildDisplayType;

	private boolean preserveSpace;
	private int contentType;

	public void setDisplayType(short value) {
		displayType = value;
	}

	public short getDisplayType() {
		return displayType;
	}

	public boolean isBlockLevel() {
		return displayType != 203
				&& displayType != 207
				&& displayType != 209;
	}

	public void setLastChildDisplayType(short value) {
		lastChildDisplayType = value;
	}

	public boolean lastChildDisplayTypeWasBlockLevel() {
		return lastChildDisplayType != 203
				&& lastChildDisplayType != 207
				&& lastChildDisplayType != 209;
	}

	public void setPreserveSpace(boolean value) {
		preserveSpace = value;
	}

	public boolean isPreserveSpace() {
		return preserveSpace;
	}

	public void setContentType(int value) {
		contentType = value;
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
