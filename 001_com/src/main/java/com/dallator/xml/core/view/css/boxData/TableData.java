/*
 * Holds table-level values: one unified Edge for collapsing borders, a style code for each side,
 * table layout and border collapse codes, and horizontal and vertical border spacing. The setters
 * store values with no checks. The four side style fields are package-private, so other classes in
 * this package can also read and write them directly.
 */
package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.Edge;

public class TableData {

//---------------------------------------------------------------------
//Members
	// collapsing borders unified
	private Edge borderValue;
	/**
	 * These start at 0, not at the 1 that Styles uses for an unset side. Code that compares these
	 * to 1 must set them first.
	 */
	short topBorderStyleValue;
	short rightBorderStyleValue;
	short bottomBorderStyleValue;
	short leftBorderStyleValue;

	/**
	 * The layout and collapse codes also start at 0 until set.
	 */
	private short tableLayoutVal;

	private short borderCollapseVal;

	/**
	 * No sign check is made, so the setters accept negative spacing values.
	 */
	private int borderSpacingHorizontal;
	private int borderSpacingVertical;

//---------------------------------------------------------------------
//Implementation
	public Edge getBorderValue() {
		return borderValue;
	}

	public short getTopBorderStyleValue() {
		return topBorderStyleValue;
	}

	public short getRightBorderStyleValue() {
		return rightBorderStyleValue;
	}

	public short getBottomBorderStyleValue() {
		return bottomBorderStyleValue;
	}

	public short getLeftBorderStyleValue() {
		return leftBorderStyleValue;
	}

	public short getTableLayoutVal() {
		return tableLayoutVal;
	}

	public short getBorderCollapseVal() {
		return borderCollapseVal;
	}

	public int getBorderSpacingHorizontal() {
		return borderSpacingHorizontal;
	}

	public int getBorderSpacingVertical() {
		return borderSpacingVertical;
	}

	public void setBorderValue(Edge borderValue) {
		this.borderValue = borderValue;
	}

	public void setTopBorderStyleValue(short topBorderStyleValue) {
		this.topBorderStyleValue = topBorderStyleValue;
	}

	public void setRightBorderStyleValue(short rightBorderStyleValue) {
		this.rightBorderStyleValue = rightBorderStyleValue;
	}

	public void setBottomBorderStyleValue(short bottomBorderStyleValue) {
		this.bottomBorderStyleValue = bottomBorderStyleValue;
	}

	public void setLeftBorderStyleValue(short leftBorderStyleValue) {
		this.leftBorderStyleValue = leftBorderStyleValue;
	}

	public void setTableLayoutVal(short tableLayoutVal) {
		this.tableLayoutVal = tableLayoutVal;
	}

	public void setBorderCollapseVal(short borderCollapseVal) {
		this.borderCollapseVal = borderCollapseVal;
	}

	public void setBorderSpacingHorizontal(int borderSpacingHorizontal) {
		this.borderSpacingHorizontal = borderSpacingHorizontal;
	}

	public void setBorderSpacingVertical(int borderSpacingVertical) {
		this.borderSpacingVertical = borderSpacingVertical;
	}

}
