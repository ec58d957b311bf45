/*
 * Moves the run of boxes from startBox to endBox into targetBox, then marks the affected boxes for
 * new layout. Boxes go to the front of a column-content target when the run starts with a column
 * box, and otherwise move as children. Afterwards each moved box that now sits beside its next
 * twin under the same parent is joined with it through NextTwinLayout; rows also merge their cells
 * through RowMerger.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;

import java.util.List;

/**
 * Moves a run of broken boxes into a target box and invalidates their layout.
 */
public class ColumnBreakAdjuster extends MoveAction {

	public ColumnBreakAdjuster(Box checkedBox, Box pullBox, Box targetBox) {
		super(checkedBox, pullBox, targetBox);
	}

	@Override
	public void doRun() {
		List boxes = this.collectBoxes(this.startBox, this.endBox);
		// An empty or null run leaves every box and layout state unchanged.
		if (boxes == null || boxes.isEmpty()) {
			return;
		} else {
			assert this.startBox == boxes.get(0);
			assert this.endBox == boxes.get(boxes.size() - 1);
		}

		// move children in required order
		this.distributeColumns(this.targetBox, boxes);

		// traverse twins and check parents
		this.updateLayoutStates(boxes);
	}

	/**
	 * Distribute broken boxes into the target box.
	 *
	 * @param target
	 * @param boxes
	 */
	private void distributeColumns(Box target, List boxes) {
		Box first = (Box) boxes.get(0);
		Box last = (Box) boxes.get(boxes.size() - 1);

		if (target.isContentColumns() && first.isColumnBox()) {
			this.prependBoxes(target, boxes);
		} else {
			this.moveChildren(target, first, last, boxes);
		}
	}

	private void updateLayoutStates(List boxes) {
		// The target's subtree and all its ancestors get layout state 1.
		this.targetBox.setLayoutStateInSubtree((short) 1);
		this.setLayoutStateUpwards(this.targetBox, (short) 1);
		for(int i = 0; i < boxes.size(); i++) {
			Box currentBox = (Box) boxes.get(i);
			Box currentTwin = currentBox.getNextTwin();
			// A twin under the same parent means no break now lies between the two.
			if (currentTwin != null && (currentTwin.getParent() == currentBox.getParent())) {
				// no break separator
				ColumnBoxContext context = new ColumnBoxContext(currentBox);
				NextTwinLayout dlNextTwin = new NextTwinLayout(currentBox.getViewRoot());
				dlNextTwin.setView(context);
				// Calls doRun directly rather than run.
				dlNextTwin.doRun();
			}
			// Block and row-group content marks the whole subtree; other boxes mark only
			// themselves and every ancestor up to the root.
			if (currentBox.isContentBlock() || currentBox.isContentTableRowGroups()) {
				currentBox.setLayoutStateInSubtree((short) 1);
			} else {
				currentBox.setLayoutState((short) 1);
				while (currentBox != null) {
					currentBox.setLayoutState((short) 1);
					currentBox = currentBox.getParent();
	            }
			}
		}
	}

	@Override
	protected void handleMovedBox(Box box) {
		if (box.isTableRowBoxView()) {
			// A row first joins with its next twin, then each cell merges with its own twin,
			// removing empties.
			TableRowBoxView rowbox = (TableRowBoxView) box;
			NextTwinLayout dlNextTwin = new NextTwinLayout(rowbox.getViewRoot());
			ColumnBoxContext ctx = new ColumnBoxContext(rowbox);
			dlNextTwin.setView(ctx);
			dlNextTwin.run();
			for (int k = 0; k < rowbox.getChildCount(); k++) {
				TableCellBox cellbox = (TableCellBox) rowbox.getChild(k);
				TableCellBox cellboxNext = (TableCellBox) cellbox.getNextTwin();
				if (cellboxNext != null) {
					TableRowBoxView containerRow = cellbox.getRowView();
					TableRowBoxView containerRowNext = cellboxNext.getRowView();
					// Merged only when both cells sit in the same row or in rows of the same row
					// group.
					if (containerRow == containerRowNext || containerRow.getParent() == containerRowNext.getParent()) {
						// no break separator
						RowMerger rowMerger = new RowMerger(rowbox.getViewRoot());
						rowMerger.setSource(cellbox);
						rowMerger.setRemoveEmpty(true);
						rowMerger.run();
					}
				}
			}
		} else if (box.hasNextTwin() && box.getParent() == box.getNextTwin().getParent()) {
			// Other boxes join their next twin only when both share a parent.
			NextTwinLayout dlNextTwin = new NextTwinLayout(box.getViewRoot());
			ColumnBoxContext ctx = new ColumnBoxContext(box);
			dlNextTwin.setView(ctx);
			dlNextTwin.run();
		}
	}

}
