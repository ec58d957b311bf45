/*
 * Holds one short style code for each side of a box, with no widths, and every side starts at 1.
 * Callers set sides one at a time or all at once, copy from another instance, and ask whether any
 * side or some side still holds 1. ensureStyle fills only the sides still at 1, so values already
 * set win over the fallback.
 */
package com.dallator.xml.core.view.css.border;

/**
 * A border with styles for each side, that is no width.
 * A style value of 1 means no style.
 */
public class Styles {
//---------------------------------------------------------------------
//Members
	private short topStyle = 1;
	/**
	 * Because all four sides start at 1, a new instance gives hasAnyStyle false and
	 * containsDisabledStyle true.
	 */
	private short rightStyle = 1;
	private short bottomStyle = 1;
	private short leftStyle = 1;

//---------------------------------------------------------------------
//Construction
	public Styles() {};

	public Styles(short style) {
		setStyles (style);
	}

	/**
	 * Reads the fields of copyFrom directly, so a null argument throws NullPointerException.
	 */
	public Styles(Styles copyFrom) {
		setStyles (copyFrom);
	}

//---------------------------------------------------------------------
//Implementation
	public void setTopStyle(short topStyle) {
		this.topStyle = topStyle;
	}

	public short getTopStyle() {
		return topStyle;
	}

	public void setBottomStyle(short bottomStyle) {
		this.bottomStyle = bottomStyle;
	}

	public short getBottomStyle() {
		return bottomStyle;
	}

	public void setLeftStyle(short leftStyle) {
		this.leftStyle = leftStyle;
	}

	public short getLeftStyle() {
		return leftStyle;
	}

	public void setRightStyle(short rightStyle) {
		this.rightStyle = rightStyle;
	}

	public short getRightStyle() {
		return rightStyle;
	}

	public void setStyles (short style) {
		topStyle = style;
		rightStyle = style;
		bottomStyle = style;
		leftStyle = style;
	}

	public void setStyles (Styles copyFrom) {
		topStyle = copyFrom.topStyle;
		rightStyle = copyFrom.rightStyle;
		bottomStyle = copyFrom.bottomStyle;
		leftStyle = copyFrom.leftStyle;
	}

	/**
	 * False only when all four sides are 1.
	 */
	public boolean hasAnyStyle () {
		return topStyle != 1
			|| rightStyle != 1
			|| bottomStyle != 1
			|| leftStyle != 1;
	}

	/**
	 * For example, top 2 with the other sides at 1 makes both this and hasAnyStyle true.
	 */
	public boolean containsDisabledStyle () {
		return topStyle == 1
			|| rightStyle == 1
			|| bottomStyle == 1
			|| leftStyle == 1;
	}

	/**
	 * Replace disabled border edges with the given one
	 * @param style
	 */
	public void ensureStyle (short style) {
		if ( topStyle == 1 )
			topStyle = style;
		if ( rightStyle == 1 )
			rightStyle = style;
		if ( bottomStyle == 1 )
			bottomStyle = style;
		if ( leftStyle == 1 )
			leftStyle = style;
	}

	/**
	 * @param side 0 top, 1 right, 2 bottom, 3 left
	 */
	public short getStyle (int side) {
		// Indices outside 0 to 3 fall through to return 1, the same value as an unset side.
		switch (side) {
			case 0:
				return topStyle;
			case 1:
				return rightStyle;
			case 2:
				return bottomStyle;
			case 3:
				return leftStyle;
		}

		return 1;
	}

	@Override
	public Object clone () {
		// Builds a fresh copy through the copy constructor instead of super.clone, so no Cloneable
		// marker is needed.
		return new Styles (this);
	}
}
