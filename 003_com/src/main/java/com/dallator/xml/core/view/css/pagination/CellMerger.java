package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;

/**
 * Pulls the content of a cell's next twin back into the cell.
 */
class CellMerger extends AbstractBoxOperation {

	/**
	 * True by default; LayoutTask turns it off to keep the twin.
	 */
	private boolean allowDetach = true;

	public CellMerger(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setCell(TableCellBox cell) {
		this.box = cell;
	}

	public TableCellBox getCell() {
		return (TableCellBox) box;
	}

	public void setAllowDetach(boolean allowDetach) {
		this.allowDetach = allowDetach;
	}

	public boolean isAllowDetach() {
		return allowDetach;
	}

	public BlockBox getResult() {
		return currentBox;
	}

	/**
	 * Pulls all children of the next twin into the cell and, if allowed,
	 * removes the next twin when only twin children are left.
	 */
	@Override
	public void execute() {
		TableCellBox cell = getCell();
		// Precondition: the cell has a next twin.
		TableCellBox nextTwin = (TableCellBox) cell.getNextTwin();

		// The twin's first child before the pull, or null, is the result.
		currentBox = nextTwin.getFirstChild();
		if (nextTwin.hasChildren()) {
			new TwinPuller(cell, nextTwin.getFirstChild(), nextTwin.getLastChild()).run();
		}

		if (isAllowDetach() && PageBreakResolver.hasOnlyTwinChildren(nextTwin)) {
			// The span is computed before the twin is detached because it reads the twin's span
			// and row.
			cell.setRowSpan(computeMergedIndex(cell, nextTwin));
			nextTwin.detachRecursively();
	  }
	}

	private int computeMergedIndex(TableCellBox cell, TableCellBox nextTwin) {
		// Example: spans of 2 and 3 give 5, or 4 when the twin's row is a continuation that both
		// spans count.
		int span = cell.getRowSpan() + nextTwin.getRowSpan();
		if (nextTwin.getRow().hasPreviousTwin()) {
			// the split row is counted in both spans
			span--;
		}
		return span;
	}
}
