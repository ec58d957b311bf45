package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.List;

/**
 * Moves a range of siblings from a following box into the end of the adopter, then re-merges and
 * marks layout.
 */
class PullOperation extends AdoptOperation
{

	public PullOperation(BoxViewNode puller, BoxViewNode pullChild, BoxViewNode pullEndChild) {
		super(puller, pullChild, pullEndChild);
	}


	public void performInternal() {
		List<BoxViewNode> pulledChildren = determineAdoptedChildren(adoptedFirst, adoptedLast);
		// An empty or null range leaves the tree unchanged.
		if (pulledChildren == null || pulledChildren.isEmpty()) {
			return;
		}

		assert adoptedFirst == pulledChildren.get(0);
		assert adoptedLast == pulledChildren.get(pulledChildren.size() - 1);

		// remember the former parent to mark it for re-layout
		BoxViewNode formerParent = adoptedFirst.getParent();

		// adopt the new children
		adoptPulledChildren(adopter, pulledChildren);
		setLayoutStateAncestors(formerParent, (short) 1);

		mergeAndLayoutPulled(pulledChildren);

	}


	private void adoptPulledChildren(BoxViewNode puller, List<BoxViewNode> pullList)
	{
		BoxViewNode pullChid = pullList.get(0);
		BoxViewNode pullEndChild = pullList.get(pullList.size() - 1);
		// two situations: normal multi-column elements or inserted anonymous
		// column boxes which are allowed to have several children (usually, other box
		// types have EXACTLY ONE child as the first child is the box to handle)
		// and only one anonymous column box should be inserted.
		if (puller.getFormatter().isMultiColumnFormatter() && pullChid.isColumnBox()) {
			// An anonymous column box inside a multi-column element is appended after the last
			// column as it is, not folded into an existing child.
			insertChildrenAfterLast(puller, pullList);
		} else {
			adoptChildren(puller, pullChid, pullEndChild, pullList);
		}
	}


	private void mergeAndLayoutPulled(List<BoxViewNode> pullList)
	{
		setLayoutStateAncestors(adopter, (short) 1);
		/* first, merge the pulled boxes. This might affect other
		 * sequences like inline boxes before and after each other.
		 * Do it orderly child by child
		 */

		for (int i = 0; i < pullList.size(); i++) {
			BoxViewNode pulledChild = pullList.get(i);
			// merge with next twin if it has the same parent
			BoxViewNode twin = pulledChild.getNextTwin();
			// Only twins under the same parent are merged; twins split across different parents
			// stay apart.
			if (twin != null && twin.getParent() == pulledChild.getParent()) {
				MergeAnalysisResult analyze = new MergeAnalysisResult(pulledChild);
				MasterMergeOperation mop = new MasterMergeOperation(pulledChild.getViewRoot());
				mop.setAnalysisResult(analyze);
				// performInternal is called directly, bypassing whatever perform adds around it.
				mop.performInternal();
			}

			// re-layout pulled child
			pulledChild.setLayoutStateInSubtree((short) 1);

			// Block and table children are laid out on their own, but inline-level content changes
			// its ancestors' line layout, so those ancestors are also marked.
			if (!pulledChild.getFormatter().isBlockFormatter() && !pulledChild.getFormatter().isTableFormatter()) {				  
				// mark the ancestors of non-block, non-table children for re-layout
				setLayoutStateAncestors(pulledChild, (short) 1);
			}
		}
	}


	protected void merge(BoxViewNode pulledChild) {
		// Rows are skipped here; only non-row boxes that now share a parent with their previous
		// twin are merged.
		if (pulledChild.hasPreviousTwin() && !pulledChild.isTableRowBoxView()) {
			if (pulledChild.hasPreviousTwin() && pulledChild.getParent() == pulledChild.getPreviousTwin().getParent()) {
				BoxViewNode pullTwin = pulledChild.getPreviousTwin();
				MasterMergeOperation mop = new MasterMergeOperation(pulledChild.getViewRoot());
				MergeAnalysisResult analyze = new MergeAnalysisResult(pullTwin);
				mop.setAnalysisResult(analyze);
				mop.perform();

				pullTwin.setLayoutState((short) 1);
			}
		}
	}


}
