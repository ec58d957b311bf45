package com.dallator.xml.core.view.table2;

import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.adoption.MergeAnchor;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.page.SplitType;

import java.util.HashMap;

/**
 * Layouting engine for row groups.
 */
public final class TableRowGroupLayouter extends FlowBox {

	private final RowGroupBox rowGroup;

	/**
	 * Creates a new table section layouter.
	 */
	public TableRowGroupLayouter(RowGroupBox rowGroup) {
		super(rowGroup);
		this.rowGroup = rowGroup;
	}

	@Override
	public BoxType createLayout() {
		return BoxType.TABLE_ROW_GROUP;
	}

	/**
	 * Lays out the rows from the group top and stops at the first row that triggers a break. Each
	 * row is laid out at newOffset plus its own y. When the loop ends with SPLIT_INSIDE, the rows
	 * are laid out a second time by layoutSplitRows.
	 */
	@Override
	public void setOffset(float newOffset) {
		getHost().setHasBeenSplit(false);

		setSplittable(true);
		setFinished(false);
		// This reset matters when the group has no rows, because the end-of-group check reads the
		// split mode before any row has set it.
		setSplitMode(SplitType.SPLIT_NONE);

		float availableWidth = rowGroup.getComputedWidth();
		rowGroup.setScrollOffsetX(availableWidth);

		float verticalSpacing = rowGroup.getTableGrid().getSharedData().getVerticalSpacing();

		// A group with a break after it never breaks before or after its own rows, since both
		// resolve helpers return false when headerGroup is true.
		boolean headerGroup = getFragmentBreaker().hasBreakAfter(rowGroup);

		// Do the actual layouting
		TableRow currentRow = rowGroup.getFirstRow();
		// y is relative to the group top. For example, rows of outer height 20 with spacing 2 sit
		// at y 0, 22 and 44.
		float y = 0;
		// Holds the y of each completed row, so a row handed back by findNextRow resumes at its
		// recorded position.
		HashMap<TableRow, Float> rowOffsets = new HashMap<TableRow, Float>();

		// The loop is left only through a break. Each pass either ends the layout or advances to
		// getNextRow.
		while (true) {
			if (currentRow == null) {
				// End of group reached

				TableRow lastRow = rowGroup.getLastRow();
				SplitType lastSplit = lastRow != null ? lastRow.getLayoutNode().getSplitMode()
						: SplitType.SPLIT_NONE;

				if (lastSplit != SplitType.SPLIT_NONE) {
					setSplitMode(SplitType.SPLIT_INSIDE);
					break;
				}

				// The mode can still be set here when the last row was detached, because
				// checkRowSplit then returns without resetting it.
				if (getSplitMode() != SplitType.SPLIT_NONE) {
					break;
				}

				// && binds tighter than ||, so this reads as "last row split" or "special group".
				if (lastRow != null && lastRow.hasBeenSplit() || rowGroup.isSpecialGroup()) {
					setSplitMode(SplitType.SPLIT_NONE);
					break;
				}

				// Only with collapsed borders is a merge with a next twin tried to obtain
				// another row.
				if (rowGroup.getTableGrid().isBorderCollapse()) {
					currentRow = findNextRow(y, newOffset);
				}

				if (currentRow == null) {
					setSplitMode(SplitType.SPLIT_NONE);
					break;
				}
				Float rowY = rowOffsets.get(currentRow);

				// A row with no recorded offset keeps y at the end of the rows laid out so far.
				if (rowY != null) {
					y = rowY.floatValue();
				}
			}

			if (resolveBreakBefore(currentRow, headerGroup)) {
				break;
			}

			currentRow.setVerticalOffset(y);
			getLayoutEngine().layoutBox(currentRow, availableWidth, newOffset + y);

			// This must run before the SPLIT_BEFORE check, because that check reads the mode set
			// here.
			applySplitType(currentRow);

			if (getSplitMode() == SplitType.SPLIT_BEFORE) {
				break;
			}

			if (resolveBreakAfter(currentRow, headerGroup)) {
				break;
			}

			if (checkRowSplit(currentRow, newOffset)) {
				break;
			}

			// The offset is recorded before y moves past the row's outer height and the spacing.
			rowOffsets.put(currentRow, Float.valueOf(y));
			y += currentRow.getOuterHeight() + verticalSpacing;
			currentRow = currentRow.getNextRow();
		}

		rowGroup.setScrollOffsetY(getPreviousHeight());

		// Only inside splits are laid out again. Before and after splits keep the first pass.
		if (getSplitMode() == SplitType.SPLIT_INSIDE) {
			layoutSplitRows(availableWidth, newOffset, verticalSpacing);
		}
	}

	/**
	 * Tries to break the row group before the given row, using the breaking
	 * rules.
	 */
	private boolean resolveBreakBefore(TableRow currentRow, boolean headerGroup) {
		// Returns true when a break was applied. SPLIT_BEFORE is set only for the first row or
		// when the group cannot start here. Locked or forced requests are ignored.
		if (!headerGroup && getFragmentBreaker().allowsBreakBefore(currentRow)) {
			BreakRequest breakRequest = getFragmentBreaker().getBreakFor(currentRow, true, false);

			if (breakRequest != null && !breakRequest.isLocked()
					&& !FragmentBreaker.forcesBreak(breakRequest.getBox(), breakRequest.getContainer())) {
				getFragmentBreaker().split(breakRequest);

				if (currentRow == rowGroup.getFirstRow() || !getLayoutEngine().isChainContained(rowGroup)) {
					setSplitMode(SplitType.SPLIT_BEFORE);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Tries to break the row group after the given row, using the breaking
	 * rules.
	 */
	private boolean resolveBreakAfter(TableRow currentRow, boolean headerGroup) {
		if (!headerGroup && getFragmentBreaker().allowsBreakBefore(currentRow)) {
			BreakRequest breakRequest = getFragmentBreaker().getBreakFor(currentRow, false, false);

			if (breakRequest != null && !breakRequest.isLocked()
					&& !FragmentBreaker.forcesBreak(currentRow, breakRequest.getContainer())) {
				getFragmentBreaker().split(breakRequest);
				setSplitMode(SplitType.SPLIT_AFTER);

				return true;
			}
		}

		return false;
	}

	/**
	 * SPLIT_BEFORE on a row of this group moves the whole group. For a row laid out by another
	 * group, it falls through and counts as an inside split.
	 */
	private void applySplitType(TableRow currentRow) {
		switch (currentRow.getLayoutNode().getSplitMode()) {
		case SPLIT_BEFORE:
			if (currentRow.getLayout() == rowGroup) {
				setSplitMode(SplitType.SPLIT_BEFORE);
				break;
			}
		case SPLIT_INSIDE:
		case SPLIT_AFTER:
			setSplitMode(SplitType.SPLIT_INSIDE);
			break;
		default:
			setSplitMode(SplitType.SPLIT_NONE);
			break;
		}
	}

	/**
	 * Finds the next available row.
	 */
	private TableRow findNextRow(float y, float tableOffset) {
		// Merges while a next twin and a merge candidate exist, and returns the first row
		// mergeMaster yields.
		RowGroupBox nextGroup = (RowGroupBox) rowGroup.getNextTwin();

		while (nextGroup != null) {
			MergeAnchor target = getFragmentBreaker().findMergeCandidate(rowGroup);

			if (target == null) {
				break;
			}

			int oldSize = rowGroup.getChildCount();
			int oldTwins = rowGroup.getTwinCount();

			TableRow result = (TableRow) getFragmentBreaker().mergeMaster(target);

			if (result != null) {
				return result;
			}

			int newSize = rowGroup.getChildCount();
			int newTwins = rowGroup.getTwinCount();

			// Stops when a merge neither added children nor removed twins. Otherwise the loop
			// could repeat the same merge forever.
			if (newSize <= oldSize && newTwins >= oldTwins) {
				break;
			}

			nextGroup = (RowGroupBox) rowGroup.getNextTwin();
		}

		return null;
	}

	/**
	 * Split row groups according to the cell splits.
	 */
	private boolean checkRowSplit(TableRow currentRow, float newOffset) {
		// Returns true to end the layout loop. The split mode set here tells setOffset how the
		// group was split.
		if (currentRow.getLayout() != rowGroup) {
			setSplitMode(SplitType.SPLIT_INSIDE);
			return true;
		}

		if (currentRow.getLayoutNode().getSplittable()) {
			if (currentRow.hasBeenSplit() && currentRow.hasNextTwin()) {
				setSplitMode(SplitType.SPLIT_INSIDE);
				return true;
			}
		} else if (currentRow.getLayout() == rowGroup) {
			setSplitMode(SplitType.SPLIT_BEFORE);
			return true;
		}

		// A detached row continues the loop and leaves the split mode untouched.
		if (currentRow.isDetached()) {
			return false;
		}

		if (rowGroup.isDetached()) {
			setSplitMode(SplitType.SPLIT_BEFORE);
			return true;
		}

		if (!currentRow.getLayoutNode().getSplittable()) {
			if (currentRow.getLayout() == rowGroup) {
				setSplitMode(SplitType.SPLIT_BEFORE);
			} else {
				setSplitMode(SplitType.SPLIT_INSIDE);
			}

			return true;
		}

		if (!getFragmentBreaker().hasBreakAfter(rowGroup) && getFragmentBreaker().allowsBreakBefore(currentRow)) {
			// Put the current row onto the next page

			if (currentRow.getLayout() != rowGroup || !rowGroup.hasContainerFlow()) {
				setSplitMode(SplitType.SPLIT_INSIDE);
				return true;
			}

			// Try a break before the row instead

			boolean force = trySplit(currentRow, getFragmentBreaker().computeFloatBreak(rowGroup, currentRow, newOffset));

			// force tells whether the group was split where the row overruns (as BlockLayout does);
			// it is passed as the headerGroup flag, so no break before the row is tried then.
			if (resolveBreakBefore(currentRow, force) || force) {
				return true;
			}
		}

		setSplitMode(SplitType.SPLIT_NONE);
		return false;
	}

	/**
	 * Layout necessary parts when row group was split.
	 */
	private void layoutSplitRows(float availableWidth, float newOffset, float verticalSpacing) {
		// Second pass: stops at the first row whose region container reports false.
		rowGroup.invalidateLayoutDepth(5);

		TableRow currentRow = rowGroup.getFirstRow();
		float y = 0.0f;

		while (currentRow != null) {
			currentRow.setVerticalOffset(y);
			getLayoutEngine().layoutBox(currentRow, availableWidth, newOffset + y);

			if (!currentRow.getRegionContainer().isInFlow2()) {
				break;
			}

			y += currentRow.getOuterHeight() + verticalSpacing;
			currentRow = currentRow.getNextRow();
		}

		// The group height is updated only when the group's own region container reports true.
		if (rowGroup.getRegionContainer().isInFlow2()) {
			TableRow lastRow = rowGroup.getLastRow();

			if (lastRow != null) {
				((TableRowLayout) lastRow.getLayoutNode()).updateRowHeight();
			}

			rowGroup.setScrollOffsetY(getPreviousHeight());
		}
	}

	/**
	 * Determines the height taken by the rows of this group.
	 */
	private float getPreviousHeight() {
		// Without rows in this fragment, returns 0 if the shared group data has rows, and its
		// stored height otherwise.
		TableRow lastRow = rowGroup.getLastRow();

		if (lastRow != null) {
			return lastRow.getVerticalOffset() + lastRow.getOuterHeight();
		}

		RowBox group = rowGroup.getSharedGroupData();

		if (group.getRowCount() > 0) {
			return 0.0f;
		}

		return group.getHeight();
	}

}
