package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Splits the body row groups of the previous twin table in chunks of at most 50 rows and removes that twin if none of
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
		TableBox prev = (TableBox) block.getPrevTwin();

		RowGroupBox blockLast = block.getBodyLastRow();

		RowGroupBox prevFirst = prev.getBodyFirstRow();
		RowGroupBox prevLast = prev.getBodyLastRow();

		if (prevFirst != null) {
			// With an empty block and a laid-out previous table, only the first body group is
			// considered.
			if (!block.hasChildren() && PageBox.isPageLaidOut(prev)) {
				prevLast = prevFirst;
			}

			if (!block.hasChildren()) {
				prev.mergeWith(block);
			}

			if (prevFirst == prevLast) {
				// The fit flag is true only for a group of at most 50 rows.
				boolean fits = prevFirst.getChildCount() <= 50;
				new SplitAfterBreaker(block, prevFirst, prevFirst, fits).apply();
			} else {
				// find the first group at which the accumulated row count exceeds 50
				int count = 0;
				RowGroupBox cutoff = prevFirst;
				// The cutoff's own rows are counted before the test. For groups of 20, 20 and 15
				// rows reached in turn, the counts are 20, 40 and 55, so the third group is the
				// cutoff.
				while (cutoff != null && (count += cutoff.getChildCount()) <= 50) {
					cutoff = cutoff.getNextSiblingGroup();
				}

				// No cutoff means all groups together hold at most 50 rows.
				if (cutoff == null) {
					new SplitAfterBreaker(block, prevFirst, prevLast, true).apply();
				} else {
					if (cutoff != prevFirst) {
						new SplitAfterBreaker(block, prevFirst, cutoff.getPrevSibling(), true).apply();
					}
					// The cutoff group is split on its own with the default fit flag.
					new SplitAfterBreaker(block, cutoff, cutoff).apply();
				}
			}
		} // else block remains intact

		// Children are detached first, then the twin itself, when no body group of it keeps rows.
		if (!hasRows(prev)) {
			while (prev.hasChildren()) {
				prev.getFirstChild().detachFromParent();
			}
			prev.detachFromParent();
		}

		// When the block's last group continues prevFirst, its children are merged, and it becomes
		// the result.
		if (blockLast != null && blockLast.hasPrevTwin() && blockLast.getPrevTwin() == prevFirst) {
			prevFirst = blockLast;

			ChildrenMergeStep childrenMerge = new ChildrenMergeStep(getRenderContext());
			childrenMerge.setSource(blockLast);
			childrenMerge.layout();
		}

		// The result is null when the group was detached and has no parent.
		resultLine = prevFirst == null || prevFirst.getParent() != null ? prevFirst : null;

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
