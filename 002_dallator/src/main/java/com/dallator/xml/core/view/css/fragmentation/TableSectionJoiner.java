/*
 * Joins a table group fragment with its next twin. The twin's body row groups move into this
 * fragment, its remaining headers and footers are detached, and the twin itself is removed. When
 * the last body group here and the first moved one are twins, RowGroupMerger joins them. Example:
 * [thead, A, tfoot] and [thead, A', B, tfoot] move A' and B over, drop the second thead and tfoot,
 * then merge A with A' and return A.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

class TableSectionJoiner extends LayoutBase {

	public TableSectionJoiner(ViewRoot viewRoot) {
		super(viewRoot);
	}

	@Override
	public void doRun() {
		BoxView group1 = this.getCurrentBox();
		// The current box must have a next twin that is a BlockBox.
		BlockBox group2 = (BlockBox) group1.getNextTwin();

		TableRowGroupBox lastRow = this.findLastBodyGroup(group1);
		TableRowGroupBox firstRow = this.findFirstBodyGroup(group2);
		TableRowGroupBox lastRow2 = this.findLastBodyGroup(group2);

		TableRowGroupBox nextBox = null;

		if (firstRow != null) {
			nextBox = firstRow;
			new TwinMoveAction(group1, firstRow, lastRow2).run();
		}

		// Only headers and footers remain here; they are detached one by one.
		while (group2.hasChildren()) {
			group2.getFirstChild().detachSingle();
		}

		assert !group2.hasChildren();

		group2.detachSingle();

		// Merges only when the last body group here is directly twinned with the first moved
		// group.
		if (lastRow != null && lastRow.hasNextTwin() && lastRow.getNextTwin() == firstRow) {
			// merge row groups
			nextBox = lastRow;
			RowGroupMerger rowGroupMerger = new RowGroupMerger(this.getViewRoot());
			rowGroupMerger.setSource(lastRow);
			rowGroupMerger.run();
		}

		// A next box that was detached during merging is returned as null.
		if (nextBox != null && nextBox.getParent() == null) {
			nextBox = null;
		}
		result = nextBox;

		// clear table data on table box
		group1.getTableData().getLayoutCache().clear();
	}

	/**
	 * Returns the last row group that is not a footer, or null if it is a header.
	 */
	private TableRowGroupBox findLastBodyGroup(BoxView group) {
		// Skips trailing footers; returns null when the group is empty, holds only footers, or the
		// group reached is a header.
		TableRowGroupBox row = (TableRowGroupBox) group.getLastChild();
		while (row != null && row.isTableFooterGroup()) {
			row = (TableRowGroupBox) row.getPreviousSibling();
		}
		if (row != null && row.isTableHeaderGroup()) {
			row = null;
		}
		return row;
	}

	/**
	 * Returns the first row group that is not a header, or null if it is a footer.
	 */
	private TableRowGroupBox findFirstBodyGroup(BlockBox group) {
		TableRowGroupBox row = (TableRowGroupBox) group.getFirstChild();
		while (row != null && row.isTableHeaderGroup()) {
			row = (TableRowGroupBox) row.getNextSibling();
		}
		if (row != null && row.isTableFooterGroup()) {
			row = null;
		}
		return row;
	}

	public void setCurrentBox(BoxView box) {
		this.source = box;
	}

	public BoxView getCurrentBox() {
		return (BoxView) this.source;
	}

	public TableRowGroupBox getNextBox() {
		return (TableRowGroupBox) this.result;
	}

}
