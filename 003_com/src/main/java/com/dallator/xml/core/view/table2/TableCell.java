package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.TwinBox;

/**
 * Holds table data for its TableCell2: spans read from CSS, vertical-align, empty-cells, and the
 * column values set during layout.
 */
public final class TableCell extends TwinBox<TableCell2> {

	/**
	 * Upper bounds for spans read in readSpans; larger values are clamped.
	 */
	public static final int MAX_ROWSPAN = 1000000000;
	public static final int MAX_COLSPAN = 1000;



	private com.dallator.css.CssKeyword verticalAlign = com.dallator.css.CssKeyword.BASELINE;
	private boolean emptyCells;

	/**
	 * Number of spanned rows; a specified value of 0 spans the remaining rows.
	 */
	private int rowSpan = 1;
	private int colSpan = 1;

	/*
	 * members for table algorithm
	 */

	private int layoutColSpan = -1;
	/**
	 * -1 means not yet set. The getters throw until layout sets a value, and readSpans resets
	 * them.
	 */
	private int pendingColSpan = -1;
	private int startColumn = -1;
	private float minWidth;
	private float maxWidth;


	public TableCell(TableCell2 box) {
		super(box);
	}


	/**
	 * Returns the vertical-align value specified for this table cell.
	 */
	public CssKeyword getVerticalAlign() {
		return verticalAlign;
	}


	public boolean isEmptyCells() {
		return emptyCells;
	}


	/**
	 * @return the rowSpan
	 */
	public int getRowSpan() {
		return rowSpan;
	}


	/**
	 * @return the colSpan
	 */
	public int getColSpan() {
		return colSpan;
	}


	/**
	 * Stores the effective number of spanned columns during table layout.
	 */
	void setLayoutColSpan(int layoutColSpan) {
		if (layoutColSpan < 1) {
			throw new IllegalArgumentException("invalid column span: " + layoutColSpan);
		}
		this.layoutColSpan = layoutColSpan;
	}


	/**
	 * Returns the effective number of spanned columns defined during the table layout.
	 *
	 * @throws IllegalStateException If effective span has not been computed.
	 */
	public int getLayoutColSpan() {
		if (layoutColSpan < 1) {
			throw new IllegalStateException("column span not available");
		}
		return layoutColSpan;
	}


	/**
	 * During layout, a temporary colspan value is needed. This is the setter.
	 */
	void setPendingColSpan(int pendingColSpan) {
		if (pendingColSpan < 1) {
			throw new IllegalArgumentException("invalid column span: " + pendingColSpan);
		}
		this.pendingColSpan = pendingColSpan;
	}


	/**
	 * During layout, a temporary colspan value is needed. This is the getter.
	 */
	int getPendingColSpan() {
		if (pendingColSpan < 1) {
			throw new IllegalStateException("column span not available");
		}
		return pendingColSpan;
	}


	/**
	 * Stores the zero-based starting column index during table layout.
	 */
	void setStartColumn(int startColumn) {
		if (startColumn < 0) {
			throw new IllegalArgumentException("invalid start column: " + startColumn);
		}
		this.startColumn = startColumn;
	}


	/**
	 * Returns the zero-based starting column index during table layout.
	 */
	public int getStartColumn() {
		if (startColumn < 0) {
			throw new IllegalStateException("start column not available");
		}
		return startColumn;
	}


	/**
	 * @param minWidth the minWidth
	 */
	void setMinWidth(float minWidth) {
		this.minWidth = minWidth;
	}


	/**
	 * @return the minWidth
	 */
	public float getMinWidth() {
		return minWidth;
	}


	/**
	 * @param maxWidth the maxWidth
	 */
	void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
	}


	/**
	 * @return the maxWidth
	 */
	float getMaxWidth() {
		return maxWidth;
	}


	/**
	 * Reads cell layout properties.
	 */
	void applyCellStyle() {

		this.verticalAlign = computeVerticalAlign();

		// True only when empty-cells is hide.
		this.emptyCells = getBox().hasIdentValue(CssProperty.EMPTY_CELLS, CssKeyword.HIDE);

	}

	private CssKeyword computeVerticalAlign() {
		ComputedValue valiExpr = getBox().getCssValue(CssProperty.VERTICAL_ALIGN);

		if (valiExpr != null) {
			CssKeyword align = valiExpr.getIdentValue();
			// Only vertical position keywords are kept; any other or missing value falls back to
			// defaultBaseline.
			if (FlexAlignmentResolver.isVerticalPositionValue(align)) {
				return align;
			}
		}

		return FlexAlignmentResolver.defaultBaseline;
	}

	/**
	 * Determines span properties for the table cell.
	 */
	void readSpans() {
		// Row span accepts 0 to mean the remaining rows. Column span requires at least 1, so 0 or
		// negative values become 1.
		rowSpan = readSpanValue(CssProperty.RO_ROWSPAN, 0, MAX_ROWSPAN);
		colSpan = readSpanValue(CssProperty.RO_COLUMNSPAN, 1, MAX_COLSPAN);

		if (rowSpan == 0) {
			rowSpan = computeRowSpanLimit();
		}

		if (!getBox().hasTwin()) {
			getBox().setRowSpan(rowSpan);
		}

		// Cleared so values from an earlier layout throw until they are computed again.
		layoutColSpan = -1;
		pendingColSpan = -1;
		startColumn = -1;
	}

	/**
	 * Tries to read the CSS property and returns the value, limited to max, or 1 if the property does not contain a valid integer value. If the value is lower than min, 1 is returned.
	 */
	private int readSpanValue(CssProperty property, int min, int max) {
		ComputedValue expr = getBox().getCssValue(property);
		if (expr != null) {
			// Values that are not integers read as 1.
			int value = expr.getIntegerValue(1);
			if (value >= min) {
				return Math.min(value, max);
			}
		}
		return 1;
	}

	/**
	 * Returns the maximum value for rowspan = 0 cells.
	 */
	private int computeRowSpanLimit() {
		TableRow row = getBox().getBox();
		int sharedCount = row.getSharedRowData().getRowIndex();
		// Row count minus shared rows, at least 1. Example: 10 rows with 2 shared gives 8.
		return Math.max(1, Math.min(row.getLayout().getTableGrid().getSharedData().getRows().size() - sharedCount, MAX_ROWSPAN));
	}

}
