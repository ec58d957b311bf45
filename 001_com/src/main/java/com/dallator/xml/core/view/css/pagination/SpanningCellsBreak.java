package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * When a table breaks before a row, every cell spanning into that row from above is split and its
 * continuation is placed in the row.
 */
class SpanningCellsBreak extends BreakOperation{
	
	public SpanningCellsBreak(ViewRoot viewRoot){
		super(viewRoot);
	}

	public void performInternal() {
		TableRowBoxView row = (TableRowBoxView)box;

		TableCellBoxView lastSplittedCell = null;
		// Columns are walked right to left so each new continuation is inserted before the cell to
		// its right, keeping column order.
		for (int i = row.getColumnCount() - 1; i >= 0; i--) {
			TableCellBoxView cell = row.getCell(i);
			if (cell == null || cell.getViewRoot() == null) {
				// no cell or a cell without a view root: nothing to do
				continue;
			}
			// for a cell starting above the current row we have to decide which cell will remain in the formerly row and which will be split off
			if (cell.getRowNumber() < row.getRowNumber()) {
				// Last row the cell covers. For example, a cell at row 2 with used span 3 ends at
				// row 4, so it is split if the break row is 3 or 4.
				int lastSplitRowNumber = cell.getRowNumber() + (cell.getUsedRowSpan() - 1);
				if (lastSplitRowNumber >= row.getRowNumber()) {
					// create cell continuation	which will be moved to next row
					TableCellBoxView newCell = breakCell(cell);
					// next row for the continuation cell
					moveCellIntoRow(newCell, row, lastSplittedCell);
					// update row count: in original cell and newCell
					computeUsedRowSpans(row, cell, newCell);
					lastSplittedCell = newCell;
					// note that layout of cell has to be resettet later
					row.setHasBeenSplitted(true);
				}
				// remember just the size and borders
				cell.computeSize();
				cell.resolveBorderStyles();
			} else {
				// A cell that starts in this row becomes the insertion anchor for spanning cells
				// further left.
				lastSplittedCell = cell;
			}
		}
	}
	
	private TableCellBoxView breakCell(TableCellBoxView cell) {
		BasicBreakOperation op = new BasicBreakOperation(cell, false);
		op.perform();
		return (TableCellBoxView)op.getTwin();
	}


	/**
	 * Counts the rows from the cell's own row up to, not including, the break row that belong to
	 * the same row group or its twins. For example, a span of 3 with 1 row before the break
	 * becomes 1 for the cell and 2 for the continuation.
	 */
	private void computeUsedRowSpans(TableRowBoxView row, TableCellBoxView cell, TableCellBoxView newCell) {
		int rowSpanBefore = cell.getUsedRowSpan();
		int rowSpan = 0;
		TableRowGroupBoxView rowGroup = (TableRowGroupBoxView)row.getParent();
		TableRowBoxView cellRow = cell.getRow();
		while (cellRow != null && cellRow != row) {
			TableRowGroupBoxView cellRowGroup = (TableRowGroupBoxView)cellRow.getParent();
			if (cellRowGroup == rowGroup || cellRowGroup.getFirstTwin() == rowGroup.getFirstTwin()) {
				rowSpan++;
			}
			cellRow = cellRow.getNextRow();
		}
		cell.setUsedRowSpan(rowSpan);
		newCell.setUsedRowSpan(rowSpanBefore - rowSpan);
	}
	
	private void moveCellIntoRow(TableCellBoxView cell, TableRowBoxView row, TableCellBoxView lastSplittedCell) {
		// move cell into next row
		if (lastSplittedCell != null) {
			// Inserting before the next cell to the right keeps columns in order; with none, the
			// cell goes last.
			row.insertBefore(cell, lastSplittedCell);
		} else {
			row.appendChild(cell);
		}
		// merge the cell with its next twin if that lies in the same row group
		if (cell.hasNextTwin() && ((TableCellBoxView)cell.getNextTwin()).getRow().getParent() == row.getParent()) {
			TableCellMerge cmerge = new TableCellMerge(getViewRoot());
			cmerge.setCell(cell);
			cmerge.setDeleteTwin(true);
			cmerge.perform();
		}
		
	}


	public TableRowBoxView getBox() {
		return (TableRowBoxView)box;
	}


	public void setBox(TableRowBoxView box) {
		this.box = box;
	}
}
