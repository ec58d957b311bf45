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

		TableCell2 next = (TableCell2) cell.getNextTwin();

		// Read before the split so the result names the box that was first in the next twin
		// before its children were split off.
		result = next.getFirstChild();

		if (next.hasChildren()) {
			new SplitAfterBreaker(cell, next.getFirstChild(), next.getLastChild()).apply();
		}

		// an empty next twin is merged into this cell
		if (!isEnabled() || !FragmentBreaker.isEmptyRecursive(next)) {
			return;
		}

		// This is reached only when enabled and the next twin is empty. Its rows are taken
		// over by this cell before the twin is detached.
		cell.setRowSpan(combinedRowSpan(cell, next));
		next.detachFromParent();

		cell.alignVertically(true);

		// Decoration is applied only when no later twin of this cell remains after the merge.
		if (!cell.hasNextTwin()) {
			cell.applyBoxDecoration();
		}
	}

	private int combinedRowSpan(TableCell2 cell, TableCell2 next) {
		int span = cell.getRowSpan() + next.getRowSpan();
		// When the next twin's box continues in a previous twin, one row is subtracted: spans of 2
		// and 3 give 4.
		if (next.getBox().hasPrevTwin()) {
			--span;
		}
		return span;
	}
}
