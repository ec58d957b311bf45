/*
 * Holds the column settings of a box twice: as specified (count, width and gap length properties,
 * auto flags, fill, and rule width, style and color) and as used (column count, column width, gap
 * width and rule positions). Only isColumnRuleFullyDefined combines fields; the other members are
 * plain accessors.
 */
package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;

/**
 * MultiColumn related properties
 */
public class MultiColumnData {

//---------------------------------------------------------------------
//Members
	private int colCount = 1;
	private LengthProperty columnWidthProperty;
	/**
	 * Both auto flags start true and colCount starts at 1, so a new instance stands for one column
	 * with automatic count and width.
	 */
	private boolean columnCountAuto = true;
	private boolean columnWidthAuto = true;
	private int usedGapWidth;
	private LengthProperty gapWidthProperty;
	private short fill = 417;

	private LengthProperty columnRuleWidth;
	private short columnRuleStyle;
	private Color columnRuleColor;
	private int columnGapHeight;

	/**
	 * Null until set, and the getter returns the same array, so callers share it.
	 */
	private int[] horizontalRulePositions = null;

	/**
	 * The used values are separate from the specified ones. Setting colCount leaves usedColCount
	 * unchanged, and the reverse holds too.
	 */
	private int usedColCount = 1;
	private int usedColWidth = 0;

//---------------------------------------------------------------------
//Implementation
	public int getColCount() {
		return colCount;
	}

	public LengthProperty getColumnWidthProperty() {
		return columnWidthProperty;
	}

	public short getFill() {
		return fill;
	}

	public LengthProperty getGapWidthProperty() {
		return gapWidthProperty;
	}

	public int[] getHorizontalRulePositions() {
		return horizontalRulePositions;
	}

	public boolean isColumnCountAuto() {
		return columnCountAuto;
	}

	public boolean isColumnWidthAuto() {
		return columnWidthAuto;
	}

	public int getUsedColCount() {
		return usedColCount;
	}

	public int getUsedColWidth() {
		return usedColWidth;
	}

	public int getUsedGapWidth() {
		return usedGapWidth;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	public void setColumnWidthProperty(LengthProperty columnWidthProperty) {
		this.columnWidthProperty = columnWidthProperty;
	}

	public void setFill(short fill) {
		this.fill = fill;
	}

	public void setGapWidthProperty(LengthProperty gapWidthProperty) {
		this.gapWidthProperty = gapWidthProperty;
	}

	public void setHorizontalRulePositions(int[] horizontalRulePositions) {
		this.horizontalRulePositions = horizontalRulePositions;
	}

	public void setColumnCountAuto(boolean columnCountAuto) {
		this.columnCountAuto = columnCountAuto;
	}

	public void setColumnWidthAuto(boolean columnWidthAuto) {
		this.columnWidthAuto = columnWidthAuto;
	}

	public void setUsedColCount(int usedColCount) {
		this.usedColCount = usedColCount;
	}

	public void setUsedColWidth(int usedColWidth) {
		this.usedColWidth = usedColWidth;
	}

	public void setUsedGapWidth(int usedGapWidth) {
		this.usedGapWidth = usedGapWidth;
	}

	public void setColumnRuleWidth(LengthProperty columnRuleWidth) {
		this.columnRuleWidth = columnRuleWidth;
	}

	public void setColumnRuleStyle(short columnRuleStyle) {
		this.columnRuleStyle = columnRuleStyle;
	}

	public void setColumnRuleColor(Color columnRuleColor) {
		this.columnRuleColor = columnRuleColor;
	}

	public void setColumnGapHeight(int columnGapHeight) {
		this.columnGapHeight = columnGapHeight;
	}

	public int getColumnGapHeight() {
		return columnGapHeight;
	}

	public Color getColumnRuleColor() {
		return columnRuleColor;
	}

	public short getColumnRuleStyle() {
		return columnRuleStyle;
	}

	public LengthProperty getColumnRuleWidth() {
		return columnRuleWidth;
	}

	public boolean isColumnRuleFullyDefined () {
		// Every condition must hold. The && order makes sure getPixel runs only after the null
		// check on columnRuleWidth. For example, a 2-pixel width, a set color and a gap height of
		// 10 still give false if the style is 1.
		return columnRuleWidth != null
				&& columnRuleColor != null
				&& columnGapHeight > 0
				&& columnRuleWidth.getPixel() > 0
				&& columnRuleStyle != 1
				;
	}

	
}
