/*
 * Splits a row group at a chosen row. The inherited execute finds or creates the group's twin.
 * mergeSplit then merges the twin's table into this group's table and splits the chosen row with
 * TableRowSplitter. It marks the group as split and moves the rows from the chosen row through its
 * section's last row into the twin. Both setters must be called before the operation runs.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Splits a row group at the given row, moving that row and the following rows
 * of its section into the group's twin.
 */
class BoxBuilder extends BreakStrategy {

	private TableRowBox2 tableRow;
	
	public BoxBuilder(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setRowGroup(RowGroupBox rowGroup) {
		box = rowGroup;
	}

	public RowGroupBox getRowGroup() {
		return (RowGroupBox) box;
	}

	public void setRow(TableRowBox2 row) {
		tableRow = row;
	}

	public TableRowBox2 getRow() {
		return tableRow;
	}

	@Override
	protected void mergeSplit(BlockBox box, BlockBox pendingBox) {
		if (pendingBox == null) return;

		// Nothing is split when the twin is the group itself or no row was set.
		if (box != pendingBox && tableRow != null) {
			((RowGroupBox) box).getTable().mergeWith(((RowGroupBox) pendingBox).getTable());
			TableRowSplitter tableRowSplitter = new TableRowSplitter(getContext());
			tableRowSplitter.setRow(tableRow);
			tableRowSplitter.run();
			
			box.setHasBeenSplit(true);
			new RangeOperation(pendingBox,
					tableRow,
					tableRow.getSection().getLastRow()).run();
		}
	}
	
}
