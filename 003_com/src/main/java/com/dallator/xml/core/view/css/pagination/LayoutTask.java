/*
 * Chooses how to pull content from a box's next twin back into the box, based on the BreakTwins
 * info set beforehand. With a formatter, it hands off to FirstChildFinder. A column box is pulled
 * whole into the previous twin of its parent. Cells, rows, row groups and tables that have a next
 * twin go to their merge operations. Anything else goes to TableBreakOperation. The box where
 * layout should resume is left in currentBox and read through getResult.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Executes required actions (if any) so that a given box can be merged with its next twin.
 */
public class LayoutTask extends AbstractBoxOperation {
	private BreakTwins positionInfo;
	
	public LayoutTask(ViewRoot viewRoot) {
		super(viewRoot);
	}

	@Override
	public void execute() {
		BlockBox pullBox = positionInfo.getPullBox();
		
		if (positionInfo.getFormatter() != null) {
			FirstChildFinder firstChildFinder = new FirstChildFinder(getContext());
			firstChildFinder.setSourceBox(positionInfo.getCheckedBox());
			firstChildFinder.run();
			currentBox = firstChildFinder.getResult();
			return;
		}

		if (pullBox.isColumnBox()) {
			BlockBox previousTwin = pullBox.getParent().getPreviousTwin();
			// A column whose parent has no previous twin falls through to the checks below.
			if (previousTwin != null) {
				new TwinPuller(previousTwin, pullBox, pullBox).run();
				return;
			}
		}
		
		if (positionInfo.getCheckedBox().isTableCell()) {
			TableCellBox cell = (TableCellBox) positionInfo.getCheckedBox();
			if (cell.hasNextTwin()) {
				CellMerger cellMerger = new CellMerger(getContext());
				// Detaching is disabled, so the cell's twin stays in place even when only twin
				// children remain.
				cellMerger.setAllowDetach(false);
				cellMerger.setCell(cell);
				cellMerger.run();
				currentBox = cellMerger.getResult();
				return;
			}
		}
		else if (positionInfo.getCheckedBox().isTableRow()) {
			TableRowBox2 row = (TableRowBox2) positionInfo.getCheckedBox();
			if (row.hasNextTwin()) {
				TableRowMergeOperation rowMerger = new TableRowMergeOperation(getContext());
				rowMerger.setRow(row);
				rowMerger.run();
				currentBox = rowMerger.getCurrentBox();
				return;
			}
		}
		else if (positionInfo.getCheckedBox().isTableRowGroup()) {
			RowGroupBox rowGroup = (RowGroupBox) positionInfo.getCheckedBox(); 
			if (rowGroup.hasNextTwin()) {
				EmptyGroupRemover emptyGroupRemover = new EmptyGroupRemover(getContext());
				emptyGroupRemover.setRowGroup(rowGroup);
				emptyGroupRemover.run();
				currentBox = emptyGroupRemover.getResultRow();
				return;
			}
		}
		else if (positionInfo.getCheckedBox().isTable()) {
			BlockBox checkedBox = positionInfo.getCheckedBox(); 
			if (checkedBox.hasNextTwin()) {
				TableMergeOperation tableMerger = new TableMergeOperation(getContext());
				tableMerger.setBox(checkedBox);
				tableMerger.run();
				currentBox = tableMerger.getRowGroup();
				return;
			}
		}
		BlockBox target = pullBox;
		// When the pull box cannot be pulled, the break operation works on its previous twin
		// instead.
		if (!positionInfo.getPullable()) {
			target = pullBox.getPreviousTwin();
		}
		TableBreakOperation tableBreak = new TableBreakOperation(getContext());
		tableBreak.setBox(target);
		tableBreak.run();
		currentBox = tableBreak.getCurrentBox();
	}

	public void setPositionInfo(BreakTwins positionInfo) {
		// Setting the info also sets box to its checked box, or to null when the info is null.
		this.positionInfo = positionInfo;
		if (positionInfo != null) {
			box = positionInfo.getCheckedBox();
		}
		else {
			box = null;
		}
	}

	public BreakTwins getPositionInfo() {
		return positionInfo;
	}

	public BlockBox getResult() {
		return currentBox;
	}
}
