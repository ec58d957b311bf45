package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Splits the body row groups of the next twin table in chunks of at most 50 rows and removes that twin if none of
 * its row groups keeps any rows.
 */

final class LineBreaker extends BreakAction {
	private TableBox block;
	private RowGroupBox resultLine;

	public LineBreaker(ViewRoot context) {
		super(context);
	}

	public void setBlock(TableBox block) {
		this.block = block;
	}

	public LayoutBox getBlock() {
		return block;
	}

	public RowGroupBox getResultLine() {
		return resultLine;
	}

	@Override
	public void layout() {
		TableBox next = (TableBox) block.getNextTwin();

		RowGroupBox blockLast = block.getBodyLastRow();

		RowGroupBox nextFirst = next.getBodyFirstRow();
		RowGroupBox nextLast = next.getBodyLastRow();

		if (nextFirst != null) {
			// With an empty block and a laid-out next table, only the first body group is
			// considered.
			if (!block.hasChildren() && PageBox.isPageLaidOut(next)) {
				nextLast = nextFirst;
			}

			if (!block.hasChildren()) {
				next.mergeWith(block);
			}

			if (nextFirst == nextLast) {
				// The fit flag is true only for a group of at most 50 rows.
				boolean fits = nextFirst.getChildCount() <= 50;
				new SplitAfterBreaker(block, nextFirst, nextFirst, fits).apply();
			} else {
				// find the first group at which the accumulated row count exceeds 50
				int count = 0;
				RowGroupBox cutoff = nextFirst;
				// The cutoff's own rows are counted before the test. For groups of 20, 20 and 15
				// rows reached in turn, the counts are 20, 40 and 55, so the third group is the
				// cutoff.
				while (cutoff != null && (count += cutoff.getChildCount()) <= 50) {
					cutoff = cutoff.getNextSiblingGroup();
				}

				// No cutoff means all groups together hold at most 50 rows.
				if (cutoff == null) {
					new SplitAfterBreaker(block, nextFirst, nextLast, true).apply();
				} else {
					if (cutoff != nextFirst) {
						new SplitAfterBreaker(block, nextFirst, cutoff.getPrevSibling(), true).apply();
					}
					// The cutoff group is split on its own with the default fit flag.
					new SplitAfterBreaker(block, cutoff, cutoff).apply();
				}
			}
		} // else block remains intact

		// Children are detached first, then the twin itself, when no body group of it keeps rows.
		if (!hasRows(next)) {
			while (next.hasChildren()) {
				next.getFirstChild().detachFromParent();
			}
			next.detachFromParent();
		}

		// When the block's last group continues nextFirst, its children are merged, and it becomes
		// the result.
		if (blockLast != null && blockLast.hasNextTwin() && blockLast.getNextTwin() == nextFirst) {
			nextFirst = blockLast;

			ChildrenMergeStep childrenMerge = new ChildrenMergeStep(getRenderContext());
			childrenMerge.setSource(blockLast);
			childrenMerge.layout();
		}

		// The result is null when the group was detached and has no parent.
		resultLine = nextFirst == null || nextFirst.getParent() != null ? nextFirst : null;

		TableRow lastCell = block.getLastBodyCell();
		if (lastCell != null) {
			lastCell.layoutCells(false);
		}
	}

	private boolean hasRows(TableBox table) {
		RowGroupBox row = table.getBodyFirstRow();
		while (row != null) {
			if (row.hasChildren()) {
				return true;
			}
			// Only groups found by findSameKindGroup(true) are checked. No groups, or only empty
			// ones, give false.
			row = row.findSameKindGroup(true);
		}
		return false;
	}
}
