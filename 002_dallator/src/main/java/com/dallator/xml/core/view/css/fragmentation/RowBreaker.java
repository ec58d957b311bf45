/*
 * Breaks a table row at a page or column break. findSplitNode asks HeaderFooterRepeater to create
 * the row's twin, without repeating headers. attachFragment then gives that twin a clone for each
 * cell that has no twin in it yet, keeping the cells' order. Afterwards the table's layout cache
 * is cleared.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

class RowBreaker extends SplittableLayout {

	public RowBreaker(ViewRoot viewRoot) {
		super(viewRoot);
	}

	@Override
	protected Box findSplitNode(Box node) {
		HeaderFooterRepeater repeater = new HeaderFooterRepeater(this.getViewRoot());

		// The row's parent must be a TableRowGroupBox, and its next sibling must be a row or null.
		repeater.setNode((TableRowGroupBox) node.getParent());
		repeater.setInsertionNode((TableRowBoxView) node.getNextSibling());
		repeater.setBreakMode(this.getBreakMode());
		repeater.setRepeatHeaders(false);

		repeater.setContext(this.context);

		repeater.run();
		return repeater.getTwin();
	}

	@Override
	protected void attachFragment(Box node, Box boxParent, Box twin) {
		if (twin == null) {
			return;
		}
		// A null twin means no split was made, so the row and the table cache stay as they are.
		this.splitRowChildren((TableRowBoxView) node, twin);
		// clear table data on table box
		((TableRowBoxView) node).getTable().getTableData().getLayoutCache().clear();
	}

	private void splitRowChildren(TableRowBoxView currentRow, Box nextRow) {
		TableCellBox cell;
		TableCellBox cellTwin;
		Box lastCell = null;
		Box nextCell = null;
		for (int i = 0; i < currentRow.getCellCount(); i++) {
			cell = (TableCellBox) currentRow.getCell(i);
			if (cell != null) {
				cellTwin = (TableCellBox) cell.getNextTwin();
				// Only cells without a twin in the new row are cloned.
				if (cellTwin == null || cellTwin.getParent() != nextRow) {
					// Inserted after the last placed twin, or first in the row, so the cells keep
					// their column order.
					nextCell = (lastCell != null) ? lastCell.getNextSibling() : nextRow.getFirstChild();
					BoxCloneAction clone = new BoxCloneAction(cell, false);
					clone.setContext(this.context);
					clone.run();
					cellTwin = (TableCellBox) clone.getClone();
					nextRow.insertBefore(cellTwin, nextCell);
					currentRow.setHasBeenSplitted(true);
					Box rowSpanCell = cellTwin.getNextTwin();

					// For a cell spanning several rows whose clone already has a twin in the same
					// row or row group, that twin's children move into the clone and the clone is
					// detached.
					if ((cell.getRowSpan() > 1) && (rowSpanCell != null)
							&& ((cellTwin.getRowView() == rowSpanCell.getParent())
							|| (cellTwin.getRowView().getParent() == rowSpanCell.getParent().getParent()))) {
						if (rowSpanCell.hasChildren()) {
							new TwinMoveAction(cellTwin, rowSpanCell.getFirstChild(), rowSpanCell.getLastChild()).run();
						}
						BoxDetachAction detach = new BoxDetachAction(this.getViewRoot());
						detach.setBox(cellTwin);
						detach.run();
					}
				}
				lastCell = cellTwin;
				// Both fragments recalculate their row-group size.
				cell.recalculateRowGroupSize();
				cellTwin.recalculateRowGroupSize();
			}
		}
	}

	public TableRowBoxView getRow() {
		return (TableRowBoxView) this.node;
	}

	public void setRow(TableRowBoxView row) {
		this.node = row;
	}

}
