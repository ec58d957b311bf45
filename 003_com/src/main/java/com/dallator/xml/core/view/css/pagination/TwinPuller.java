/*
 * Moves a run of sibling boxes from their parent into an adopter box through the ChildAdopter
 * base, then repairs layout state on both sides. layoutTwins either appends column boxes, splits
 * one eligible twin into a previous twin laid out inside the adopter, or places every box.
 * invalidateTwins then marks the adopter, its ancestors and the moved boxes for layout. The
 * afterAdopt and attach hooks reset table row groups, border models and neighbouring twins around
 * the move. pullAllTwins uses the class to gather all twins of a box into one.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.List;

/**
 * Moves existing twin boxes into another parent box and registers the twin
 * relationships.
 */
public class TwinPuller extends ChildAdopter {

	/**
	 * When true the single-twin split path is never taken, so the box itself moves into the
	 * adopter.
	 */
	private final boolean keepParent;

	public TwinPuller(final BlockBox parent, final BlockBox first, final BlockBox last) {
		this(parent, first, last, false);
	}

	public TwinPuller(final BlockBox parent, final BlockBox first, final BlockBox last, final boolean alwaysCreateParent) {
		super(false, parent, first, last);
		this.keepParent = alwaysCreateParent;
	}

	@Override
	public void execute() {
		final List<BlockBox> twins = collectSiblings(getAdoptedFirst(), getAdoptedLast());
		// An empty run leaves both parents untouched.
		if (twins == null || twins.isEmpty()) {
			return;
		}
		layoutTwins(getAdopter(), twins);
		invalidateAncestors(getLoosingParent(), UpdateLevel.NEED_LAYOUT);
		if (getLoosingParent().isMultiColumnFormattingContext() && getLoosingParent().hasChildren()) {
			// The losing parent keeps its last column marked as split inside.
			getLoosingParent().getLastChild().getFormatter().setBreakPosition(BreakPosition.SPLIT_INSIDE);
		}
		invalidateTwins(twins);
	}

	private void layoutTwins(final BlockBox parent, final List<BlockBox> twins) {

		final BlockBox firstTwin = twins.get(0);
		final BlockBox lastTwin = twins.get(twins.size() - 1);

		if (parent.isMultiColumnFormattingContext() && firstTwin.isColumnBox()) {
			appendAdopted(parent, twins);
		} else if (!keepParent && twins.size() == 1 && firstTwin.getViewRoot().hasInitialLayoutPage() && firstTwin.isNormalFlow() && !(firstTwin.isInline() || firstTwin.isInlineFormattingContext() || firstTwin.isTableRow() || firstTwin.isTableCell() || firstTwin.isFlexContainer() || firstTwin.isFlexItem() || firstTwin.isGridContainer() || firstTwin.isGridItem()) && firstTwin.getFirstNormalFlowChild() != null && !firstTwin.isDOMGeneratedContent() && firstTwin.getListItemMarker() == null && !"avoid".equals(firstTwin.getComputedStyle().getBreakBefore()) && !"avoid".equals(firstTwin.getComputedStyle().getBreakInside()) && !"avoid".equals(parent.getComputedStyle().getBreakInside()) && !parent.isUndividableContainerBox() && !firstTwin.isUndividableContainerBox() && !firstTwin.getParent().isUndividableContainerBox() && (!firstTwin.isAnonymousCaptionContainer() || firstTwin.isTableWrapper()) && (!firstTwin.isCaptionedContent() || firstTwin.isTable()) && !firstTwin.isTableCaption()) {
			setAdoptedFirst(splitTwin(parent, firstTwin));
			// The original stays in its parent, so clearing the list keeps invalidateTwins from
			// touching it; only the adopter's ancestors are invalidated.
			twins.clear();
		} else {
			placeAdopted(parent, firstTwin, lastTwin, twins);
			finishRowGroup(parent);
		}

	}

	@Override
	protected void afterAdopt(final List<BlockBox> adoptedChildren) {
		final BlockBox b = getLoosingParent();
		if (b.isTableRowGroup()) {
			final RowGroupBox table = (RowGroupBox) getAdopter();
			final RowGroupBox source = (RowGroupBox) b;
			// A source row group in a named page is neither detached from layout nor has its new
			// first row invalidated.
			final boolean detached = PageBox.isInNamedPage(source);
			table.detachFromLayout();
			if (!detached) {
				source.detachFromLayout();
			}
			final TableRowBox2 first = (TableRowBox2) adoptedChildren.get(0);
			// The row just before the first moved row is invalidated along with every moved row.
			if (first.getPreviousRow(false) != null) {
				first.getPreviousRow(false).invalidateLayout();
			}
			for (final BlockBox box : adoptedChildren) {
				final TableRowBox2 row = (TableRowBox2) box;
				row.invalidateLayout();
			}
			if (!detached && source.getFirstRow() != null) {
				source.getFirstRow().invalidateLayout();
			}
		} else if (b.isTable()) {
			((TableBox) getAdopter()).resetBorderModel();
			((TableBox) b).resetBorderModel();
		}
	}

	/**
	 * Creates (or reuses) the previous twin of the child inside the parent
	 * and lays it out.
	 */
	public static final BlockBox splitTwin(final BlockBox parent, final BlockBox child) {
		if (parent == null || child == null) {
			return null;
		}
		final BlockBox newTwin = getOrCreateTwin(parent, child);
		child.setLayoutState(UpdateLevel.NEED_STYLE);
		if (newTwin.isTable()) {
			final TableMergeOperation merge = new TableMergeOperation(parent.getViewRoot());
			merge.setBox(newTwin);
			merge.run();
		} else if (newTwin.isTableRowGroup()) {
			final EmptyGroupRemover remover = new EmptyGroupRemover(parent.getViewRoot());
			remover.setRowGroup((RowGroupBox) newTwin);
			remover.run();
		} else {
			final LayoutTask layout = new LayoutTask(parent.getViewRoot());
			final BreakTwins twins = new BreakTwins(newTwin, child);
			twins.setPullable(false);
			layout.setPositionInfo(twins);
			layout.run();
		}
		return newTwin;
	}

	private static BlockBox getOrCreateTwin(final BlockBox parent, final BlockBox child) {
		// check if twin already exists
		final BlockBox oldTwin = child.getPreviousTwin();
		// An existing previous twin is reused only when it already sits in this parent; otherwise
		// a copy is linked as previous twin and appended at the end.
		if (oldTwin != null && oldTwin.getParent() == parent) {
			return oldTwin;
		}
		// create new twin
		final BlockBox newTwin = parent.getViewRoot().getViewFactory().copyBox(child);
		child.insertPreviousTwin(newTwin);
		parent.appendChild(newTwin);
		return newTwin;
	}

	/**
	 * Invalidates the boxes after their twins have been transferred to a new parent.
	 */
	private void invalidateTwins(final List<BlockBox> twins) {
		for (final BlockBox twin : twins) {
			if (twin.needsStyle()) {
				getAdopter().invalidate(UpdateLevel.NEED_STYLE);
				// One twin needing style is enough to restyle the adopter, so the scan stops
				// there.
				break;
			}
		}
		invalidateAncestors(getAdopter(), UpdateLevel.NEED_LAYOUT);
		for (int i = 0; i < twins.size(); i++) {
			final BlockBox twin = twins.get(i);
			final BlockBox nextTwin = twin.getNextTwin();
			// A twin whose next twin shares its parent is laid out against it before its subtree
			// is marked.
			if (nextTwin != null && nextTwin.getParent() == twin.getParent()) {
				final BreakTwins twins1 = new BreakTwins(twin);
				final LayoutTask task = new LayoutTask(twin.getViewRoot());
				task.setPositionInfo(twins1);
				task.execute();
			}
			twin.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
			// Block formatting contexts and tables skip the ancestor invalidation; other twins
			// invalidate their ancestors as well.
			if (!twin.isBlockFormattingContext() && !twin.isTable()) {
				invalidateAncestors(twin, UpdateLevel.NEED_LAYOUT);
			}
		}
	}

	@Override
	protected void attach(final BlockBox newParent) {
		prepareRowGroup(newParent);
		final BlockBox child = newParent.getPreviousTwin();
		// A previous twin sharing the new parent's parent is laid out against it, then marked for
		// layout again.
		if (child != null && newParent.getParent() == child.getParent()) {
			final LayoutTask nextTwin = new LayoutTask(newParent.getViewRoot());
			nextTwin.setPositionInfo(new BreakTwins(child));
			nextTwin.run();
			child.setLayoutState(UpdateLevel.NEED_LAYOUT);
		}
	}

	private void finishRowGroup(final BlockBox parent) {
		if (parent.isTableRowGroup()) {
			((RowGroupBox) parent).detachFromLayout();
		}
	}

	private void prepareRowGroup(final BlockBox parent) {
		if (parent.isTableRowGroup()) {
			((RowGroupBox) parent).getTable().resetBorderModel();
		}
	}

	public static final BlockBox pullAllTwins(BlockBox first) {
		if (first != null && (first.hasNextTwin() || first.hasPreviousTwin())) {
			first = first.getFirstTwin();
			// count caps the pulls at twin count minus one. Example: three twins give two pulls,
			// leaving count 1, the only count accepted as success.
			int count = first.getTwinCount();
			Exception err = null;
			while (first.hasNextTwin() && count > 1 && err == null && !first.getViewRoot().isAborted()) {
				try {
					new TwinPuller(first.getParent(), first.getNextTwin(), first.getNextTwin()).run();
				} catch (final Exception ex) {
					err = ex;
				}
				count--;
			}
			// Failure is reported through the view root's terminating exception and a null return
			// instead of a throw.
			if (first.hasNextTwin() || count != 1 || err != null) {
				final String message = "\"pullAllTwins\" failed: " + first.hasNextTwin() + ", " + count;
				final DallaTorException ex;
				if (err != null) {
					ex = new DallaTorException(message, err);
				} else {
					ex = new DallaTorException(message);
				}
				first.getViewRoot().setTerminatingException(ex);
				return null;
			}
		}
		return first;
	}

}
