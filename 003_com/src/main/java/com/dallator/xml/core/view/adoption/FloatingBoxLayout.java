package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.flex.FlexItem;

final class FloatingBoxLayout extends MergeStep {
	private LayoutBox floatTarget;

	public FloatingBoxLayout(ViewRoot context) {
		super(context);
	}

	public void setFloatBox(FlexItem floatBox) {
		current = floatBox;
	}

	public FlexItem getFloatBox() {
		return (FlexItem) current;
	}

	public void setFloatTarget(LayoutBox floatTarget) {
		this.floatTarget = floatTarget;
	}

	/**
	 * Just returns <code>box</code>.
	 */

	public LayoutBox passThrough(LayoutBox box) {
		return box;
	}

	/**
	 * Returns the box the given box is placed into, creating it if needed.
	 */

	@Override
	protected LayoutBox resolveTarget(LayoutBox box) {
		// The parent must be non-null. The parent's next twin is preferred when it comes from
		// the same document. Otherwise a new twin of the parent is created and inserted into
		// nextTwin, the twin of the grandparent.
		LayoutBox parent = box.getParent();

		if (parent.hasNextTwin() && sameDocument(box, parent.getNextTwin())) {
			return parent.getNextTwin();
		}

		// This holds the grandparent's next twin. It is replaced by a child copy when it is
		// missing or from another document.
		LayoutBox nextTwin = parent.getParent().getNextTwin();
		if (nextTwin == null || !sameDocument(box, nextTwin)) {
			nextTwin = wrapInChildCopy(parent);
			// Re-read after wrapInChildCopy. The twin seen above was already rejected, so this
			// succeeds only if the call changed it.
			if (parent.hasNextTwin() && sameDocument(box, parent.getNextTwin())) {
				return parent.getNextTwin();
			}
		} else if (nextTwin != null && nextTwin.isBlock2() && parent.isAnonymousBox() && parent.isNormalFlow()) {
			nextTwin = wrapInChildCopy(parent);
		}

		LayoutBox result = getRenderContext().getBoxTreeBuilder().createTwin(parent, false);
		// When createTwin returns null, nothing is inserted and null is returned.
		if (result != null) {
			getRenderContext().getContextLayoutUpdater().insertBefore(nextTwin, result, false);
			result.layout();
		}

		return result;
	}

	@Override
	protected void onMerged(LayoutBox box, LayoutBox merged) {
		// Splitting needs both boxes. floatTarget must have a parent.
		if (merged != null && floatTarget != null) {
			new BreakSplitter(merged, floatTarget, floatTarget.getParent().getLastChild()).apply();
		}
	}
}
