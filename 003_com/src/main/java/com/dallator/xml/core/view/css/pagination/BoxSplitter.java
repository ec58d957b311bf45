/*
 * Moves leading children of the pull box back into the checked box, both read from a BreakTwins
 * state that must be set before run. execute first drops the pull box's continuation markers. If
 * the pull box's first child is block-level, tryPullTwin moves children with a TwinPuller, and
 * cleanupTwin then tidies the moved result. Otherwise empty ancestors of the checked box are
 * collapsed. Table rows and row groups are never handled here.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class BoxSplitter extends AbstractBoxOperation {

	/**
	 * Dereferenced by execute without a null check, so setState must precede run.
	 */
	private BreakTwins state;

	public BoxSplitter(final ViewRoot context) {
		super(context);
	}

	public void setState(final BreakTwins state) {
		this.state = state;
	}

	public BreakTwins getState() {
		return state;
	}

	public BlockBox getSplitResult() {
		return currentBox;
	}

	@Override
	public void execute() {
		box = state.getCheckedBox();
		final BlockBox pull = state.getPullBox();
		if (pull != null && box != null && !box.isTableRowGroup() && !box.isTableRow()) {
			if (pull.hasContinuationMarkerStyles()) {
				getContext().getContinuationMarkersManager().removeMarkers(pull);
			}
			final BlockBox firstChild = pull.getFirstChild();
			if (firstChild != null && (firstChild.isBlock() || firstChild.isFlexItem() || firstChild.isGridItem() || firstChild.isColumnBox() || firstChild.isPageFloatAnchor())) {
				// Moving starts at the pull box's first child and runs through every following
				// unbreakable sibling, ending at the box advancePastUnbreakable returns.
				currentBox = tryPullTwin(pull, box.getLastChild(), firstChild);
				if (currentBox != null) {
					// Read before cleanupTwin, which can remove an empty table cell from the tree;
					// the previous twin then stands in as the result.
					final BlockBox nextMovedTwin = currentBox.getPreviousTwin();
					cleanupTwin(currentBox);
					if (currentBox.getParent() == null) {
						currentBox = nextMovedTwin;
					}
				}
			} else {
				collapseEmptyAncestors(box);
			}
		}
	}

	private BlockBox tryPullTwin(final BlockBox pullBox, final BlockBox lastChild, final BlockBox firstChild) {
		final PageBreakResolver toolkit = getPaginationToolkit();
		// if last child can be split or first child cannot, do nothing
		if ((lastChild == null || !toolkit.isBreakPossible(lastChild, false)) && firstChild != null && !toolkit.isBreakPossible(firstChild, true)) {
			final BlockBox lastTwinToMove = advancePastUnbreakable(firstChild);
			lastTwinToMove.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
			// A first child without a previous twin is its own fallback.
			final BlockBox nextMovedTwin = firstChild.hasPreviousTwin() ? firstChild.getPreviousTwin() : firstChild;
			final TwinPuller m = new TwinPuller(box, firstChild, lastTwinToMove);
			m.run();
			final BlockBox result = m.getAdoptedFirst();
			cleanupTwin(pullBox);
			// If the moved box lost its view root during the move, the fallback twin is returned
			// instead.
			return result.getViewRoot() == null ? nextMovedTwin : result;
		}
		return null;
	}

	private void cleanupTwin(final BlockBox box) {
		// An empty table cell with a previous twin is removed by a LayoutTask run on that previous
		// twin.
		if (box.isTableCell() && !box.hasChildren() && box.hasPreviousTwin()) {
			final LayoutTask removeBox = new LayoutTask(getContext());
			removeBox.setPositionInfo(new BreakTwins(box.getPreviousTwin()));
			removeBox.run();
		} else if (!box.isUndividableContainerBox() && box.getViewRoot() != null) {
			final PageBox page = box.getPageBox();
			// Outside paged media the formatter is always cleared; in paged media only when the
			// box's page is attached and not a named page.
			if (!getContext().isPagedMedia() || page != null && page.getParent() != null && !PageBox.isInNamedPage(page)) {
				box.changeFormatter(null);
			}
		}
	}

}
