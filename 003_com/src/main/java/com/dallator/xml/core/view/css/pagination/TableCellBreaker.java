package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Splits a table cell, splitting its row or row group to get a twin for the cell.
 */
class TableCellBreaker extends BreakStrategy {
	private BlockBox splitTarget;
	/**
	 * Set once a row has been split, so that mergeSplit does not split a row a second time.
	 */
	private boolean rowInserted;

	public TableCellBreaker(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setCell(TableCellBox cell) {
		box = cell;
	}

	public TableCellBox getCell() {
		return (TableCellBox) box;
	}

	public void setSplitTarget(BlockBox splitTarget) {
		this.splitTarget = splitTarget;
	}

	public BlockBox getSplitTarget() {
		return splitTarget;
	}

	@Override
	protected BlockBox splitBox(BlockBox sourceBox) {
		TableCellBox cell = (TableCellBox) sourceBox;
		// A first redundant cell yields no split point.
		if (cell.isFirstRedundant()) {
			return null;
		}
		// A row-spanning cell whose next twin already sits in the following container gets no new
		// split point.
		if (cell.getSpecifiedRowSpan() > 1 && cell.hasNextTwin() && isSameUndividableContainer(cell, cell.getNextTwin())) {
			return null;
		}
		// For a spanning cell the twin's first child, after the row group is split at the next
		// row, is the split point.
		if (cell.getEffectiveRowSpan() > 1) {
			// spanning cell: split the row group at the following row
			TableRowBox2 row = cell.getRow().getNextSiblingRow();
			if (row != null) {
				BoxBuilder boxBuilder = new BoxBuilder(getContext());
				boxBuilder.setRowGroup(cell.getRowBox());
				boxBuilder.setRow(row);
				boxBuilder.setBreakType(getBreakType());
				boxBuilder.setAnalysisResult(analysisResult);
				boxBuilder.run();
				// The row group split already created the rows, so mergeSplit skips
				// TableRowSplitter.
				rowInserted = true;
				return boxBuilder.getResult().getFirstChild();
			}
		}
		// Single-row cells, and spanning cells in a section's last row, split their own row
		// instead.
		RowSplitOperation rowSplit = new RowSplitOperation(getContext());
		rowSplit.setRow(cell.getRow());
		rowSplit.setBreakType(getBreakType());
		rowSplit.setAnalysisResult(analysisResult);
		rowSplit.run();
		return rowSplit.getResult();
	}

	@Override
	protected void mergeSplit(BlockBox box, BlockBox pendingBox) {
		if (pendingBox != null && box != pendingBox) {
			if (splitTarget != null) {
				box.setHasBeenSplit(true);
				// The split target and all later siblings under its parent move into the twin.
				new RangeOperation(pendingBox, splitTarget, splitTarget.getParent().getLastChild()).run();
			}
			if (!rowInserted) {
				TableRowSplitter tableRowSplitter = new TableRowSplitter(getContext());
				// The twin's parent must be a table row here.
				tableRowSplitter.setRow((TableRowBox2) pendingBox.getParent());
				tableRowSplitter.run();
				rowInserted = true;
			}
		}
	}	
}
