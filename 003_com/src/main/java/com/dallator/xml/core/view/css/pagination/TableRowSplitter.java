/*
 * The loop walks the row's unique cells from last to first, skipping cells with no row or no view
 * root. It remembers the nearest later cell, either one that starts in this row or a copy just
 * made, so each split copy is inserted before it and column order is kept. Once anything is split,
 * the row's section is detached from layout. Every original and copy then re-registers with the
 * table and has its height reapplied.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the cells that span into a row from preceding rows.
 */
class TableRowSplitter extends LayoutOperation {

	private TableRowBox2 row;

	public TableRowSplitter(final ViewRoot context) {
		super(context);
	}

	public void setRow(final TableRowBox2 row) {
		this.row = row;
	}

	public TableRowBox2 getRow() {
		return row;
	}

	@Override
	public void execute() {
		final TableRowBox2 row = getRow();
		final List cells = row.getUniqueCells();
		TableCellBox next = null;
		final ArrayList splits = new ArrayList();
		for (int i = cells.size() - 1; i >= 0; i--) {
			final TableCellBox cell = (TableCellBox) cells.get(i);
			if (cell.getRow() == null || cell.getViewRoot() == null) {
				continue;
			}
			if (cell.isCellInRow(row)) {
				next = cell;
			} else {
				// The returned copy becomes the insertion point for earlier cells.
				next = splitCell(row, cell, next, splits);
			}
		}
		if (!splits.isEmpty()) {
			row.getSection().detachFromLayout();
			for (final Iterator it = splits.iterator(); it.hasNext();) {
				final TableCellBox cell = (TableCellBox) it.next();
				cell.registerWithTable();
				getContext().getBoxSizeToolkit().applyTableCellHeight(cell, true);
			}
		}
	}

	/**
	 * Places the split cell before the next cell of the row.
	 */
	private TableCellBox splitCell(final TableRowBox2 row, final TableCellBox cell, final TableCellBox next, final ArrayList<TableCellBox> splits) {
		final TableCellBox split = cloneCell(cell);
		row.insertBefore(split, next);
		split.updateStyle();
		// Example: a cell starting at row index 2 with row span 4, seen from row index 4, keeps
		// span 2 while the copy gets 4 − 2 = 2 rows from this row on.
		final int span = rowDistance(cell, row);
		final int rowSpan = cell.getRowSpan();
		cell.setRowSpan(span);
		split.setRowSpan(rowSpan - span);
		// The original's bottom decoration is cleared unless the table clones decorations at
		// breaks.
		if (!cell.getTable().isDecorationBreakClone()) {
			cell.clearBoxDecorationBottom();
		}
		// Both halves are collected because both need re-registering and new heights.
		splits.add(cell);
		splits.add(split);
		row.setHasBeenSplit(true);
		return split;
	}

	private TableCellBox cloneCell(final TableCellBox cell) {
		final FraternalSplit split = new FraternalSplit(getContext());
		split.setSourceBox(cell);
		split.run();
		final TableCellBox newCell = (TableCellBox) split.getSplitCopy();
		return newCell;
	}

	private int rowDistance(final TableCellBox cell, final TableRowBox2 row) {
		// Relies on the cell's own row preceding this row, which execute ensures by only splitting
		// cells not in this row.
		return row.getIndex() - cell.getRow().getIndex();
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append(getClass().getSimpleName()).append("[row=").append(row).append("]");
		return buf.toString();
	}

}
