package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Merges the given box with its next twin; the result is the first normal-flow child
 * the next twin had before.
 */
public class FirstChildFinder extends AbstractBoxOperation {

	public FirstChildFinder(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public void setSourceBox(BlockBox sourceBox) {
		box = sourceBox;
	}

	public BlockBox getSourceBox() {
		return box;
	}
	public BlockBox getResult() {
		return currentBox;
	}

	@Override
	public void execute() {
		// Without a next twin nothing is merged and the result is left unchanged.
		if (!box.hasNextTwin()) return;
		// Read before the merge so that the result names this child even after it has been pulled.
		BlockBox nextContinuation = box.getNextTwin().getFirstNormalFlowChild();
		// If the next twin has no normal-flow child, no merge is run at all.
		if (nextContinuation != null) {
			LayoutTask layoutTask = new LayoutTask(getContext());
			layoutTask.setPositionInfo(new BreakTwins(box));
			layoutTask.run();
			
			// A child that continued one of this box's children has been merged into that child
			// and is no longer in the tree: there is no further child to lay out in this pass.
			currentBox = nextContinuation.getParent() != null ? nextContinuation : null;
		}
	}
}
