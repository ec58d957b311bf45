package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.table2.TableCell2;

final class BlockPlacer extends BreakAction {
	private TableCell2 box;
	private boolean enabled = true;

	private LayoutBox result;

	public BlockPlacer(ViewRoot context) {
		super(context);
	}

	public void setBox(TableCell2 box) {
		this.box = box;
	}

	public TableCell2 getBox() {
		return box;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public LayoutBox getResult() {
		return result;
	}

	@Override
	public void layout() {

		TableCell2 cell = getBox();

		TableCell2 prev = (TableCell2) cell.getPrevTwin();

		// Read before the split so the result names the box that was first in the previous twin
		// before its children were split off.
		result = prev.getFirstChild();

		if (prev.hasChildren()) {
			new SplitAfterBreaker(cell, prev.getFirstChild(), prev.getLastChild()).apply();
		}

		// an empty previous twin is merged into this cell
		if (!isEnabled() || !FragmentBreaker.isEmptyRecursive(prev)) {
			return;
		}

		// This is reached only when enabled and the previous twin is empty. Its rows are taken
		// over by this cell before the twin is detached.
		cell.setRowSpan(combinedRowSpan(cell, prev));
		prev.detachFromParent();

		cell.alignVertically(true);

		// Decoration is applied only when no earlier twin of this cell remains after the merge.
		if (!cell.hasPrevTwin()) {
			cell.applyBoxDecoration();
		}
	}

	private int combinedRowSpan(TableCell2 cell, TableCell2 prev) {
		int span = cell.getRowSpan() + prev.getRowSpan();
		// When the previous twin's box continues in a next twin, one row is subtracted: spans of 2
		// and 3 give 4.
		if (prev.getBox().hasNextTwin()) {
			--span;
		}
		return span;
	}
}
