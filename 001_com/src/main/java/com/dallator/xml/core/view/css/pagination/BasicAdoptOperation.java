/*
 * Moves a contiguous run of siblings, adoptedFirst through adoptedLast, under the adopter box and
 * then repairs the tree. performInternal collects the run and hands it to adoptChildren, then
 * invalidates the old parent and the adopter. For each moved child it merges the child with a next
 * twin that now shares its parent and resets the child's subtree layout state. For children whose
 * formatter is neither block nor table, it also resets the layout state of every ancestor. merge
 * gives the same twin merge for one moved child, cell by cell for table rows.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;

import java.util.List;

class BasicAdoptOperation extends AdoptOperation {

	public BasicAdoptOperation(BoxViewNode adopter,
			BoxViewNode adoptedFirst, BoxViewNode adoptedLast) {
		super(adopter, adoptedFirst, adoptedLast);
	}

	public void performInternal() {
		List adoptedChildren = determineAdoptedChildren(
				adoptedFirst, adoptedLast);

		// A null or empty run returns before any parent is read, so nothing is invalidated.
		if (adoptedChildren == null || adoptedChildren.isEmpty()) {
			return;
		}

		assert adoptedFirst == adoptedChildren.get(0);
		assert adoptedLast == adoptedChildren.get(adoptedChildren.size() - 1);

		// Read before adoptListChildren runs, so it still names the parent the run had before
		// adoption.
		BoxViewNode oldParent = adoptedFirst.getParent();

		adoptListChildren(adopter, adoptedChildren);

		oldParent.invalidate((short) 1);

		updateAdoptedChildren(adoptedChildren);
	}

	private void adoptListChildren(BoxViewNode adopter, List adoptedChildren) {

		BoxViewNode firstMovedInList = (BoxViewNode) adoptedChildren.get(0);

		BoxViewNode lastMovedInList = (BoxViewNode) adoptedChildren
				.get(adoptedChildren.size() - 1);

		adoptChildren(adopter, firstMovedInList, lastMovedInList, adoptedChildren);
	}

	/**
	 * Appends in list order, so the run keeps its sibling order at the end of parent.
	 */
	protected void insertChildrenAfterLast(BoxViewNode parent, List adoptedChildren) {
		for (int i = 0; i < adoptedChildren.size(); i++) {
			BoxViewNode child = (BoxViewNode) adoptedChildren.get(i);
			parent.appendChild(child);
		}
	}

	private void updateAdoptedChildren(List adoptedChildren) {
		adopter.invalidate((short) 1);

		for (int i = 0; i < adoptedChildren.size(); i++) {
			BoxViewNode child = (BoxViewNode) adoptedChildren.get(i);

			// merge with the next twin if both now share the same parent
			BoxViewNode nextTwin = child.getNextTwin();
			if (nextTwin != null && nextTwin.getParent() == child.getParent()) {
				MergeAnalysisResult analysisResult = new MergeAnalysisResult(
						child);
				MasterMergeOperation op = new MasterMergeOperation(
						child.getViewRoot());
				op.setAnalysisResult(analysisResult);
				op.perform();
			}

			child.setLayoutStateInSubtree((short) 1);
			// For these children the loop walks up to the root and marks every ancestor, not only
			// the new parent.
			if (!child.getFormatter().isBlockFormatter() && !child.getFormatter().isTableFormatter()) {
				BoxViewNode parent = child.getParent();
				while (parent != null) {
					parent.setLayoutState((short) 1);
					parent = parent.getParent();
				}
			}
		}
	}

	protected void merge(BoxViewNode movedChild) {
		// For a row, each cell merges with its next twin only when both cells' rows sit in the
		// same row group. The casts expect every child of the row to be a TableCellBoxView and
		// every row's parent to be a TableRowGroupBoxView. Other boxes merge only when their next
		// twin shares their parent.
		if (movedChild.isTableRowBoxView()) {
			TableRowBoxView row = (TableRowBoxView) movedChild;
			for (int i = 0; i < row.getChildCount(); i++) {
				TableCellBoxView cell = (TableCellBoxView) row.getChild(i);
				TableCellBoxView nextTwin = (TableCellBoxView) cell.getNextTwin();
				if (nextTwin != null) {
					// verify that row group is still the same in order to perform merge!
					TableRowGroupBoxView oldParentGroup = (TableRowGroupBoxView) cell.getRow().getParent();
					TableRowGroupBoxView newParentGroup = (TableRowGroupBoxView) nextTwin.getRow().getParent();
					if (oldParentGroup == newParentGroup) {
						MasterMergeOperation op = new MasterMergeOperation(
								row.getViewRoot());
						op.setAnalysisResult(new MergeAnalysisResult(cell));
						op.perform();
					}
				}
			}
		} else {
			if (movedChild.hasNextTwin() && movedChild.getParent() == movedChild.getNextTwin().getParent()) {
				MasterMergeOperation op = new MasterMergeOperation(
						movedChild.getViewRoot());
				op.setAnalysisResult(new MergeAnalysisResult(movedChild));
				op.perform();
			}
		}
	}
}
