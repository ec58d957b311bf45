package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;

import java.util.List;

/**
 * Mirror of the pull: moves a range of siblings to the start of the following box, then re-merges
 * and marks layout.
 */
public class PushOperation extends AdoptOperation
{

	public PushOperation(BoxViewNode pusher, BoxViewNode pushChild, BoxViewNode pushEndChild) {
		super(pusher, pushChild, pushEndChild);
	}


	public void performInternal() {
		List<BoxViewNode> pushedChildren = determineAdoptedChildren(adoptedFirst, adoptedLast);
		if (pushedChildren == null || pushedChildren.isEmpty()) {
			return;
		}

		assert adoptedFirst == pushedChildren.get(0);
		assert adoptedLast == pushedChildren.get(pushedChildren.size() - 1);

		// adopt the new children
		adoptPushedChildren(adopter, pushedChildren);

		mergeAndLayoutPushed(pushedChildren);

	}


	private void adoptPushedChildren(BoxViewNode pusher, List<BoxViewNode> pushList)
	{
		BoxViewNode pushChild = pushList.get(0);
		BoxViewNode pushEndChild = pushList.get(pushList.size() - 1);
		// two situations: normal multi-column elements or inserted anonymous
		// column boxes which are allowed to have several children (usually, other box
		// types have EXACTLY ONE child as the first child is the box to handle)
		// and only one anonymous column box should be inserted.
		if (pusher.getFormatter().isMultiColumnFormatter() && pushChild.isColumnBox()) {
			// Pushed column boxes go in front of the existing columns, keeping their order before
			// the content that followed them.
			insertChildrenBeforeFirst(pusher, pushList);
		} else {
			adoptChildren(pusher, pushChild, pushEndChild, pushList);
		}
	}



	private void mergeAndLayoutPushed(List<BoxViewNode> pushList)
	{
		// The whole adopter subtree is invalidated, not only the pushed children, because every
		// existing child moves after the inserted ones.
		adopter.setLayoutStateInSubtree((short) 1);
		setLayoutStateAncestors(adopter, (short) 1);

		for (int i = 0; i < pushList.size(); i++) {
			BoxViewNode pushedChild = (BoxViewNode)pushList.get(i);
			// merge with next twin if it has the same parent
			BoxViewNode twin = pushedChild.getNextTwin();
			if (twin != null && twin.getParent() == pushedChild.getParent()) {
				MergeAnalysisResult analyze = new MergeAnalysisResult(pushedChild);
				MasterMergeOperation mop = new MasterMergeOperation(pushedChild.getViewRoot());
				mop.setAnalysisResult(analyze);
				mop.performInternal();
			}

			if (!pushedChild.getFormatter().isBlockFormatter() && !pushedChild.getFormatter().isTableFormatter()) {
				pushedChild.setLayoutState((short) 1);
				// mark the child and its ancestors for re-layout, not its subtree
				while (pushedChild != null) {
					pushedChild.setLayoutState((short) 1);
					pushedChild = pushedChild.getParent();
				}
			} else {
				pushedChild.setLayoutStateInSubtree((short) 1);
			}
		}
	}


	protected void merge(BoxViewNode pushedChild) {
		if (pushedChild.isTableRowBoxView()) {
			TableRowBoxView row = (TableRowBoxView)pushedChild;
			// after the push the row is merged to and all possible cells,
			// too. Caution: a row could exist in two row groups!
			MasterMergeOperation op = new MasterMergeOperation(row.getViewRoot());
			op.setAnalysisResult(new MergeAnalysisResult(row));
			op.perform();

			// Every child of a row is assumed to be a table cell; the cast fails otherwise.
			for (int i = 0; i < row.getChildCount(); i++) {
				TableCellBoxView cell = (TableCellBoxView)row.getChild(i);
				TableCellBoxView nextCell = (TableCellBoxView)cell.getNextTwin();
				if (nextCell != null) {
					// merge cell with next continuation?
					TableRowBoxView cellRow = cell.getRow();
					TableRowBoxView nextCellRow = nextCell.getRow();
					// A cell is merged with its continuation only when both lie in the same row or
					// in rows of the same row group.
					if (cellRow == nextCellRow || cellRow.getParent() == nextCellRow.getParent()) {
						TableCellMerge cmo = new TableCellMerge(row.getViewRoot());
						cmo.setCell(cell);
						// The twin cell is deleted as part of the merge so no empty continuation
						// cell stays in the row.
						cmo.setDeleteTwin(true);
						cmo.perform();
					}
				}
			}
		} else if (pushedChild.hasNextTwin() && pushedChild.getParent() == pushedChild.getNextTwin().getParent()) {
			MasterMergeOperation op = new MasterMergeOperation(pushedChild.getViewRoot());
			op.setAnalysisResult(new MergeAnalysisResult(pushedChild));
			op.perform();
		}
	}


}
