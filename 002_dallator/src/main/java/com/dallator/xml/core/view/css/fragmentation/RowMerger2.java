/*
 * Joins a table row with its next twin by merging each pair of twin cells through one shared
 * RowMerger, with forced merging and removal of empties. The emptied twin row is then detached,
 * and the current row is returned as the next box.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

class RowMerger2 extends LayoutBase {

	public RowMerger2(ViewRoot viewRoot) {
		super(viewRoot);
	}

	@Override
	public void doRun() {
		TableRowBoxView currentRow = (TableRowBoxView) this.source;
		this.result = currentRow;
		// The row must have a next twin; a null twin fails on the next calls.
		TableRowBoxView nextRow = (TableRowBoxView) currentRow.getNextTwin();
		this.mergeRowCells(currentRow, nextRow);
		// Every cell of the twin row is expected to have moved out by now.
		assert !nextRow.hasChildren();
		nextRow.detachSingle();
	}

	private void mergeRowCells(TableRowBoxView currentRow, TableRowBoxView nextRow) {
		RowMerger merger = new RowMerger(this.getViewRoot());
		merger.setRemoveEmpty(true);
		merger.setForceMerge(true);
		// The table's layout cache is cleared before any cell moves.
		currentRow.getTable().getTableData().getLayoutCache().clear();

		for (int i = 0; i < currentRow.getCellCount(); i++) {
			TableCellBox cell = currentRow.getCell(i);
			// Cells already detached or without a twin are skipped.
			if (cell != null && cell.getViewRoot() != null && cell.hasNextTwin()) {
				merger.setSource(cell);
				merger.run();
			}
		}
	}

	public TableRowBoxView getRow() {
		return (TableRowBoxView) this.source;
	}

	public void setRow(TableRowBoxView row) {
		this.source = row;
	}

	public Box getNextBox() {
		return this.result;
	}

}
