/*
 * Merges a row group with its next twin. Rows are pulled back from the twin, the twin is removed
 * once only twin children remain, and a table left with no body is emptied. A row split across the
 * two groups is rejoined, and cells whose previous twins sit in the group's section are merged.
 * The result row is where layout should resume: the merged row or the first pulled row, moved back
 * to the earliest row a merged cell starts in. Finally the group is detached from layout.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;

/**
 * Merges a row group with its next twin.
 */
class EmptyGroupRemover extends AbstractBoxOperation {

	/**
	 * Caps how many rows one pass pulls: if the twin has more than 50 rows, only those at indices
	 * 0 to 49 are pulled.
	 */
	final static int MAX_CHILDREN = 50;

	public EmptyGroupRemover(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setRowGroup(RowGroupBox rowGroup) {
		box = rowGroup;
	}

	public RowGroupBox getRowGroup() {
		return (RowGroupBox) box;
	}

	public TableRowBox2 getResultRow() {
		return (TableRowBox2) currentBox;
	}

	/**
	 * Pulls rows back from the next twin, removes the twin if only twin children are left
	 * and merges split rows and cells.
	 */
	@Override
	public void execute() {
		RowGroupBox group = (RowGroupBox) box;
		RowGroupBox nextGroup = (RowGroupBox) group.getNextTwin();
		TableRowBox2 updatedRow = group.getLastRow();
		TableRowBox2 nextRow = nextGroup.getFirstRow();

		if (nextRow != null) {
			mergeRows(group, nextGroup, nextRow);
			// When the pull removed the twin from the tree, its view root is null and there is
			// nothing left to merge.
			if (nextGroup.getViewRoot() == null) {
				return;
			}
		}

		TableBox table = nextGroup.getTable();
		
		if (PageBreakResolver.hasOnlyTwinChildren(nextGroup)) {
			nextGroup.detachRecursively();
		}
		if (table.hasChildren() && table.getFirstBody() == null) {
			while (table.hasChildren()) {
				table.getFirstChild().detachSingle();
			}
		}
		TableRowBox2 sibling;
		// A first row whose view root is now null was merged into the group's last row, so that
		// row becomes the result.
		if (nextRow != null && nextRow.getViewRoot() == null) {
			sibling = updatedRow.getNextSiblingRow();
			currentBox = updatedRow; 
		}
		else {
			if (updatedRow != null
					&& updatedRow.hasNextTwin()
					&& updatedRow.getNextTwin() == nextRow) {
				TableRowMergeOperation rowMerger = new TableRowMergeOperation(getContext());
				rowMerger.setRow(updatedRow);
				rowMerger.run();
				sibling = updatedRow.getNextSiblingRow();
				currentBox = updatedRow; 
			}
			else {
				sibling = nextRow;
				currentBox = nextRow; 
			}
		}
		if (sibling != null) {
			mergeAdjacentCells(sibling);
		}
		
		group.detachFromLayout();
	}

	private void mergeRows(RowGroupBox group, RowGroupBox nextGroup,
			TableRowBox2 nextRow) {
		TableRowBox2 cutPoint = nextGroup.getLastRow();
		// An empty group whose twin is in a named page pulls only the twin's first row.
		if (!group.hasChildren() && PageBox.isInNamedPage(nextGroup)) {
			cutPoint = nextRow;
		}
		else if (nextGroup.getChildCount() > MAX_CHILDREN) {
			cutPoint = (TableRowBox2) nextGroup.getChild(MAX_CHILDREN - 1);
		}
		new TwinPuller(group, nextRow, cutPoint).run();
	}

	private void mergeAdjacentCells(TableRowBox2 sibling) {
		ArrayList cells = sibling.getUniqueCells();
		CellMerger cellMerger = new CellMerger(getContext());
		for (int i = 0; i < cells.size(); i++) {
			TableCellBox cell = (TableCellBox) cells.get(i);
			TableCellBox cellAbove = (TableCellBox) cell.getPreviousTwin();
			if (cellAbove != null	&& cellAbove.getRowBox() == sibling.getSection()) {
				// currentBox moves back when a merged cell starts in an earlier row than the
				// current result.
				if (cellAbove.getRow().getIndex() < ((TableRowBox2) currentBox).getIndex()) {
					currentBox = cellAbove.getRow();
				}
				cellMerger.setCell(cellAbove);
				cellMerger.run();
			}
		}
	}
}
