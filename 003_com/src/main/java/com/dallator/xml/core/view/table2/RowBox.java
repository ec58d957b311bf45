/*
 * Holds per-group table data for a row group box: the row count and row numbering across the
 * group's twins, a baseline and a height. For border-collapse tables only, it also holds a
 * TableBorderResolver. refreshRows renumbers the rows, and refreshGrid rebuilds or drops the
 * resolver.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.xml.core.view.layout.TwinBox;

public final class RowBox extends TwinBox<RowGroupBox> {

	public RowBox(RowGroupBox box) {
		super(box);
	}

	private int rowCount;
	private TableBorderResolver cellGrid;
	private float baseline;
	private float height;

	public TableBorderResolver getCellGrid() {
		return cellGrid;
	}

	public int getRowCount() {
		return rowCount;
	}

	void setBaseline(float baseline) {
		this.baseline = baseline;
	}

	float getBaseline() {
		return baseline;
	}

	void setHeight(float height) {
		this.height = height;
	}

	public float getHeight() {
		return height;
	}

	public void refreshRows() {
		assignRowIndices();
	}

	/**
	 * Numbers rows across this group and its later twins. Each row gets an index only through
	 * its first twin.
	 */
	private void assignRowIndices() {
		RowGroupBox group = getBox();
		int count = 0;
		while (group != null) {
			TableRow row = group.getFirstRow();
			while (row != null) {
				if (row.isFirstTwin()) {
					row.getSharedRowData().setRowIndex(count++);
				}
				row = row.getNextRow();
			}
			group = (RowGroupBox)group.getNextTwin();
		}
		rowCount = count;
	}

	/**
	 * Builds a new resolver on every call when the group's grid collapses borders and otherwise
	 * leaves none, so getCellGrid returns null for separated borders.
	 */
	public void refreshGrid() {
		RowGroupBox group = getBox();
		if (group.getTableGrid().isBorderCollapse()) {
			cellGrid = new TableBorderResolver();
			cellGrid.collectRowGroupBorders(group);
		} else {
			cellGrid = null;
		}
	}
}
