/*
 * A value key for text layout built from a node, a family-name array, an index and five boxes.
 * equals and hashCode agree: the node and each family name are compared by reference, and the
 * boxes are compared by value. The getters read the boxes array at the fixed index constants.
 */
package com.dallator.xml.core.util;

import com.dallator.util.GeneralUtils;

import java.awt.Rectangle;

import org.w3c.dom.Node;

public class TextLayoutKey {

	/**
	 * These positions index the boxes array. The array needs at least five entries, because
	 * hashCode reads all of them.
	 */
	public static final short CONTENT_BOX_INDEX = 0;
	public static final short PADDING_BOX_INDEX = 1;
	public static final short BORDER_BOX_INDEX = 2;
	public static final short MARGIN_BOX_INDEX = 3;
	public static final short OUTLINE_BOX_INDEX = 4;

	private Node node;
	private String[] familyNames;
	private int index;
	private Rectangle[] boxes;

	/**
	 * Stores the arrays without copying them. Changing a box or a name afterward changes the hash
	 * of a key that is already in a map.
	 */
	public TextLayoutKey(Node node, String[] familyNames, Rectangle[] boxes, int index) {
		this.node = node;
		this.familyNames = familyNames;
		this.boxes = boxes;
		this.index = index;
	}

	public Node getNode() {
		return node;
	}

	public String[] getFamilyNames() {
		return familyNames;
	}

	public Rectangle getContentBox() {
		return boxes[CONTENT_BOX_INDEX];
	}

	public Rectangle getMarginBox() {
		return boxes[MARGIN_BOX_INDEX];
	}

	public Rectangle getBorderBox() {
		return boxes[BORDER_BOX_INDEX];
	}

	public Rectangle getPaddingBox() {
		return boxes[PADDING_BOX_INDEX];
	}

	public Rectangle getOutlineBox() {
		return boxes[OUTLINE_BOX_INDEX];
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object obj) {
		
		if(super.equals(obj)) {
			return true;
		}
		
		// Requires the exact same class, so a subclass instance never equals a base instance.
		if (null != obj && obj.getClass() == getClass()) {
			TextLayoutKey key = (TextLayoutKey) obj;
			return key.getIndex() == index && key.getNode() == node && sameFamilyNames(key) && GeneralUtils.isEqual(getBorderBox(), key.getBorderBox()) && GeneralUtils.isEqual(getContentBox(), key.getContentBox())
					&& GeneralUtils.isEqual(getMarginBox(), key.getMarginBox()) && GeneralUtils.isEqual(getPaddingBox(), key.getPaddingBox()) && GeneralUtils.isEqual(getOutlineBox(), key.getOutlineBox());
		}
		
		return false;
	}

	/**
	 * Consistent with equals: node and family names hash by identity, boxes by value.
	 */
	@Override
	public int hashCode() {
		int h = index;
		h = 31 * h + System.identityHashCode(node);
		if (familyNames != null) {
			for (String name : familyNames) {
				h = 31 * h + System.identityHashCode(name);
			}
		}
		Rectangle[] keyBoxes = { getBorderBox(), getContentBox(), getMarginBox(), getPaddingBox(), getOutlineBox() };
		for (Rectangle box : keyBoxes) {
			h = 31 * h + (box == null ? 0 : box.hashCode());
		}
		return h;
	}

	/**
	 * Two null arrays are equal, and exactly one null array is unequal. Otherwise the names are
	 * compared element by element by reference, so equal text held in distinct String objects
	 * makes the keys differ.
	 */
	private boolean sameFamilyNames(TextLayoutKey key) {
		
		if (null == key.getFamilyNames() || familyNames == null) {
			return key.getFamilyNames() == familyNames;
		}
		
		if (key.getFamilyNames().length != familyNames.length) {
			return false;
		}
		
		for (int i = 0; i < familyNames.length; i++) {
			if (key.getFamilyNames()[i] != familyNames[i]) {
				return false;
			}
		}
		
		return true;
	}

}// end class
