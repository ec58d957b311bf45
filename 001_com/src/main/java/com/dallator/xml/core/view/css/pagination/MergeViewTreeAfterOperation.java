package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Undoes a split after a box: walks the box's subtree and merges every node that still has a next
 * twin back into one box.
 */
class MergeViewTreeAfterOperation extends MergeOperation
{

	public MergeViewTreeAfterOperation(ViewRoot viewRoot) {
        super(viewRoot);
    }

	public void performInternal() {
		// Nothing was split if the box has no next twin, so the whole merge is skipped.
		if (box.getNextTwin() != null) {
			mergeTwinsInSubtree(box);
			// Merging can join rows back under one cell, so its used row span is recomputed from
			// the merged structure.
			if (box.isTableCellBoxView()) {
				((TableCellBoxView)box).updateUsedRowSpan();
			}
		}
	}


	/**
	 * Merges the boxes that are identified by previous and next
	 * continuation in all descendants. Table row boxes are always
	 * visited, even without a next twin.
	 */
	private void mergeTwinsInSubtree(BoxViewNode node)
	{
		// Children are merged before their parent so the parent pulls in already-merged children.
		// Rows are always descended because their cells can have twins even when the row has none.
		if (node.getNextTwin() != null || node.isTableRowBoxView()) {
			BoxViewNode childBox = node.getFirstChild();
			while (childBox != null) {
				mergeTwinsInSubtree(childBox);
                childBox = childBox.getNextSibling();
			}
			mergeWithTwin(node);
		}
	}


	/**
	 * Merges, if necessary, a <code>BoxViewNode</code> with its
	 * next continuation, thus removing some box after inserterting
	 * its children into the box to merged into.
	 */
	private void mergeWithTwin(BoxViewNode result) {
		BoxViewNode twin = result.getNextTwin();
		if (twin != null){
			// a cell whose twin lies in a row of another row group
			// is not merged but kept as the result
			if (result.isTableCellBoxView() &&
					twin.getParent() != result.getParent() &&
					twin.getParent().getParent() != result.getParent().getParent())
			{
				// Only a cell whose twin differs in both parent row and grandparent row group
				// lands here; it is reported as the result instead of being merged.
				this.result = result;
			} else {
				if (result.isTableRowBoxView()) {
					// Rows go through their own merge so their cells are handled too, rather than
					// through the generic pull path.
					TableRowMerge op = new TableRowMerge(getViewRoot());
					op.setRow((TableRowBoxView)result);
					op.perform();
				} else {
					mergeTwinInto(result, twin);
				}
			}

		}
	}


	private void mergeTwinInto(BoxViewNode node, BoxViewNode twin)
	{
		// 1. invalidate twin
		twin.invalidate((short) 1);
		// The twin is marked for re-layout before its children move, so anything left behind is
		// not reused with stale layout.
		twin.setLayoutStateInSubtree((short) 1);

		// 2. restore the formatter text data
		if (node.isInline() && node.getFormatter().isTextFormatter()) {
			int textc2 = ((BoxView)twin).getTextData().getFormatterTextEndOffset();
			// The text range of the first part is extended to the twin's end offset, so the merged
			// inline box covers the text of both parts again.
			node.getTextData().setFormatterTextEndOffset(textc2);
			setLayoutStateAncestors(node, (short) 1);
		}

		if (twin.hasChildren()) {
			if (twin.isTableRowBoxView()) {
				boolean emptyRow = ((TableRowBoxView)twin).isEmptyContentRow();
				if (emptyRow) {
					BoxViewNode child = twin.getFirstChild();
					// detachSingle removes the first child each pass, so re-reading getFirstChild
					// walks an empty row until it has no children.
					while (emptyRow && child != null) {
						child.detachSingle();
						child = twin.getFirstChild();
					}
				} else {
					// The first pulled child is reported as the result, the point where the former
					// continuation now starts inside node.
					result = twin.getFirstChild();
					PullOperation op = new PullOperation(node, twin.getFirstChild(), twin.getLastChild());
					op.perform();
				}
			} else {
				result = twin.getFirstChild();
				PullOperation op = new PullOperation(node, twin.getFirstChild(), twin.getLastChild());
				op.perform();
			}
		}

		// invoke basic merge
		BasicMergeOperation op = new BasicMergeOperation(getViewRoot());
		op.setBox(node);
		// Runs after the children have been pulled, so the basic merge only finds an emptied twin
		// left to remove.
		op.perform();

	}


	/**
	 * Handle an empty box which has been split after its last child.
	 * This might end in an empty next part. If it is empty this empty
	 * part has to be removed. This empty box is merged up until its first
	 * parent with is not empty.
	 */
	public boolean handleEmptyNextBox(BoxViewNode box)
	{
		boolean removed = false;
		BoxViewNode emptyBox = box;
		// Climbs from the box while each ancestor is empty (never the view root) or is a page
		// without content. Each removed box may leave its parent empty in turn.
		while (emptyBox != null && (!emptyBox.hasChildren() && !emptyBox.isViewRoot() ||
				emptyBox.isPageBox() && ((PageBox)emptyBox).getPageContentChild() == null))
		{
			assert emptyBox.getViewRoot() == null || emptyBox.hasPreviousTwin() || emptyBox.isUndividableContainerBox();

			BoxViewNode parent = emptyBox.getParent();
			// A box with a previous twin is merged back into that twin; one without is removed by
			// the basic merge alone.
			if (emptyBox.hasPreviousTwin()) {
				MasterMergeOperation mop = new MasterMergeOperation(getViewRoot());
				mop.setAnalysisResult(new MergeAnalysisResult(emptyBox.getPreviousTwin()));
				mop.perform();
			} else {
	    		BasicMergeOperation bop = new BasicMergeOperation(getViewRoot());
				bop.setBox(emptyBox);
				bop.perform();
			}

			removed = true;
			// The parent is read before the merge because the merge detaches emptyBox from it.
			emptyBox = parent;
		}
		return removed;
	}


	public BoxViewNode getBox() {
		return box;
	}


	public void setBox(BoxViewNode box) {
		this.box = box;
	}


	public BoxViewNode getResult() {
		return result;
	}

}
