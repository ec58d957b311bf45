/*
 * Lays out the rows of one table row group from top to bottom at growing vertical offsets, and
 * takes part in pagination while doing so. Before and after each row it may take a page break
 * through the pagination toolkit. It turns each row's break position into the group's own break
 * position, and stops when a row overflows or is split. When the table formatter is repeating, it
 * can continue with a row taken from the group's next twin. After the pass it spreads any extra or
 * explicitly requested height over the rows and lays them out again, then records whether the
 * group's height is as defined.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BoxLayouter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays out the rows of a {@link RowGroupBox}.
 */
public class TableRowGroupLayouter extends BaseFormatter {
	private final RowGroupBox rowGroup;
	
	private final ViewRoot viewRoot;

	public TableRowGroupLayouter(RowGroupBox rowGroup) {
		super(rowGroup);
		this.rowGroup = rowGroup;
		this.viewRoot = rowGroup.getViewRoot();
	}

	@Override
	public FormatterType getType() {
		return FormatterType.TABLE_ROW_GROUP;
	}

	@Override
	public void layout(float availableHeight) {
		// The split state is reset at the start of every layout pass; the break position is then
		// set only when a break or overflow is found.
		rowGroup.setHasBeenSplit(false);
		setSplitEnabled(true);
		setHasBeenSplit(false);
		setBreakPosition(BreakPosition.SPLIT_NONE);

		float contentWidth = rowGroup.getWidth();
		rowGroup.updateContentWidth(contentWidth);

		BoxLayouter cssLayouter = viewRoot.getCSSLayouter();
		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
		float spacing = rowGroup.getTable().getSharedTableData().getVerticalSpacing();
		// When breaks are blocked for this group, splitBeforeRow and splitAfterRow do nothing.
		boolean insideBody = paginationToolkit.isBreakBlocked(rowGroup);
		float offset = 0;
		TableRowBox2 firstRow = rowGroup.getFirstRow();
		// Keep the offsets that were used for laying out rows so that they can be restored
		// when continuing with a row of the next twin group.
		final Map<TableRowBox2,Float> rowOffsets = new HashMap<TableRowBox2,Float>();
		TableRowBox2 row = firstRow;
		for (;;) {
			// Reached when the rows run out. The loop ends unless the formatter is repeating and a
			// row can be found in a later twin.
			if (row == null) {
				TableRowBox2 lastRow = rowGroup.getLastRow();
				BreakPosition lastRowSplitType = lastRow != null
					? lastRow.getFormatter().getBreakPosition()
					: BreakPosition.SPLIT_NONE;
				// If the last row was itself split, the group counts as split inside.
				if (lastRowSplitType != BreakPosition.SPLIT_NONE) {
					setBreakPosition(BreakPosition.SPLIT_INSIDE);
					break;
				}

				if (getBreakPosition() != BreakPosition.SPLIT_NONE) {
					break;
				}

				// A header or footer group, or one whose last row was split, ends without a break.
				if ((lastRow != null && lastRow.hasBeenSplit()) || rowGroup.isHeaderOrFooterGroup()) {
					setBreakPosition(BreakPosition.SPLIT_NONE);
					break;
				}

				if (((TableRowGroupLayouter2)(rowGroup.getTable().getFormatter())).getRepeated()) {
					// when repeating, continue with a row found within the next twin group
					row = findRowInNextTwin(offset, availableHeight);
				}
				if (row == null) {
					setBreakPosition(BreakPosition.SPLIT_NONE);
					break;
				}
				// restore the offset the row was laid out at before
				Float savedOffset = rowOffsets.get(row);
				if (savedOffset != null) {
					offset = savedOffset;
				}
			}

			if (splitBeforeRow(insideBody, row)) {
				break;
			}

			// The available height passed is availableHeight plus the offset, so it is measured
			// from the group's top for every row.
			cssLayouter.layoutBox(row, 0, offset, contentWidth, availableHeight + offset);
			applySplitType(row.getFormatter().getBreakPosition(), row);
			if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) {
				break;
			}

			if (splitAfterRow(insideBody, row)) {
				// The row before the break stays in this group, so its height and spacing are
				// added before stopping.
				offset += row.getMarginBoxHeight() + spacing;
				break;
			}

			if (handleRowOverflow(row, availableHeight)) {
				// A row taken from another section adds nothing to this group's height.
				if (row.getSection() == rowGroup) {
					offset += row.getMarginBoxHeight() + spacing;
				}
				break;
			}

			rowOffsets.put(row, offset);
			offset += row.getMarginBoxHeight() + spacing;
			row = row.getNextSiblingRow();
		}

		// Spacing is added after each row, so the last one is removed. Rows of height 20 and 30
		// with spacing 2 give offsets 22 and 54, so the content height is 52.
		final float contentHeight = offset - spacing;
		rowGroup.updateContentHeight(contentHeight);
		final boolean needsHeightAdjustment = needsHeightAdjustment();

		if (needsHeightAdjustment) {
			distributeExtraHeight();
			relayoutRows(contentWidth, availableHeight, spacing);
		}

		// The flag is false only when the group has visible rows and either its height is auto or
		// its content height differs from its height.
		boolean heightAsDefined;
		if (rowGroup.getHeightLength().isAuto() ||
			!FloatUtils.isApproximatelyEqual(rowGroup.getContentHeight(), rowGroup.getHeight())) {
			rowGroup.updateVisibleRowCount();
			heightAsDefined = rowGroup.getVisibleRowCount() == 0;
		} else {
			heightAsDefined = true;
		}
		rowGroup.setHeightAsDefined(heightAsDefined);
	}

	private boolean splitBeforeRow(boolean insideBody, TableRowBox2 row) {
		// A break found before the row is carried out by a PageBoxUpdater. The group is marked
		// SPLIT_BEFORE only for its first row or when it is not inside an undividable container.
		// In both cases, true stops the row loop.
		if (!insideBody && viewRoot.getPaginationToolkit().isBreakAllowed(row)) {
			BreakResult bestBreak = viewRoot.getPaginationToolkit().resolveBreak(row, true);
			// Forced breaks and breaks at a box with a break barrier are left to other code.
			if (bestBreak != null && !bestBreak.isMustBreak() && !PageBreakResolver.hasBreakBarrier(bestBreak.getBreakBox())) {
				PageBoxUpdater pageBoxUpdater = new PageBoxUpdater(viewRoot);
				pageBoxUpdater.setAnalysisResult(bestBreak);
				pageBoxUpdater.execute();
				if (row == rowGroup.getFirstRow() || !viewRoot.getCSSLayouter().isInsideUndividable(rowGroup)) {
					setBreakPosition(BreakPosition.SPLIT_BEFORE);
				}
				return true;
			}
		}
		return false;
	}

	private void applySplitType(BreakPosition splitType, TableRowBox2 row) {
		// SPLIT_BEFORE becomes SPLIT_BEFORE only for a row of this group; for a row from another
		// section it becomes SPLIT_INSIDE, as do SPLIT_INSIDE and SPLIT_AFTER.
		switch (splitType) {
		case SPLIT_BEFORE:
			if (row.getSection() == rowGroup) {
				// force SPLIT_BEFORE
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
			} else {
				// force SPLIT_INSIDE
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
			}
			break;
		case SPLIT_INSIDE:
		case SPLIT_AFTER:
			setBreakPosition(BreakPosition.SPLIT_INSIDE);
			break;
		default:
			setBreakPosition(BreakPosition.SPLIT_NONE);
			break;
		}
	}

	private boolean splitAfterRow(boolean insideBody, TableRowBox2 row) {
		if (!insideBody && viewRoot.getPaginationToolkit().isBreakAllowed(row)) {
			BreakResult bestBreak = viewRoot.getPaginationToolkit().resolveBreak(row, false);
			if (bestBreak != null && !bestBreak.isMustBreak()) {
				PageBoxUpdater pageBoxUpdater = new PageBoxUpdater(viewRoot);
				pageBoxUpdater.setAnalysisResult(bestBreak);
				pageBoxUpdater.execute();
				setBreakPosition(BreakPosition.SPLIT_AFTER);
				return true;
			}
		}
		return false;
	}

	/**
	 * Repeatedly creates a split of the group at the current offset and runs a layout task on it,
	 * until the task returns a row. The loop also stops when no split can be created, when the
	 * next twin is unchanged, or when the twin count has not dropped below its previous value. It
	 * returns null when no row is produced.
	 */
	private TableRowBox2 findRowInNextTwin(float offset, float height) {
		TableRowBox2 firstRow = null;

		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();

		// iterate through remaining twins until we return a row or
		// run out of twin row groups
		RowGroupBox nextTwin = (RowGroupBox) rowGroup.getNextTwin();
		int twinCount = rowGroup.getTwinCount();
		while (nextTwin != null) {
			BreakTwins breakTwins = paginationToolkit.createSplitAt(rowGroup, height, offset, Integer.MAX_VALUE);
			if (breakTwins == null) {
				break;
			}
			breakTwins.setPullable(false);
			LayoutTask layoutTask = new LayoutTask(viewRoot);
			layoutTask.setPositionInfo(breakTwins);
			layoutTask.execute();

			TableRowBox2 tmpFirstRow = (TableRowBox2) layoutTask.getResult();
			if (tmpFirstRow != null) {
				firstRow = tmpFirstRow;
				break;
			}

			// we may have run out of twin row groups
			RowGroupBox tmpNextTwin = (RowGroupBox) rowGroup.getNextTwin();
			int tmpTwinCount = rowGroup.getTwinCount();
			if (tmpNextTwin == nextTwin || tmpTwinCount >= twinCount) {
				break;
			}
			nextTwin = tmpNextTwin;
			twinCount = tmpTwinCount;
		}
		return firstRow;
	}

	private boolean handleRowOverflow(TableRowBox2 row, float availableHeight) {
		// A row from another section means layout continued into a twin group. The last row's cell
		// heights are finalised and the group is marked as split inside.
		if (row.getSection() != rowGroup) {
			updateCellSizes(rowGroup.getLastRow());
			rowGroup.setHasBeenSplit(true);
			setBreakPosition(BreakPosition.SPLIT_INSIDE);
			return true;
		}
		if (row.getFormatter().isSplitEnabled()) {
			// A split row that has a next twin leaves its remainder for the next page, so this
			// group is split inside.
			if (row.hasBeenSplit() && row.hasNextTwin()) {
				updateCellSizes(row);
				rowGroup.setHasBeenSplit(true);
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
				return true;
			}
		} else { // row will be moved to next page
			if (row.getSection() == rowGroup) {
				setSplitEnabled(false);
				updateCellSizes(rowGroup.getLastRow());
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
				return true;
			}
		}

		if (row.getViewRoot() != null) {
			return handleUnsplittableRow(row, availableHeight);
		}

		return false;
	}

	private void updateCellSizes(TableRowBox2 row) {
		if (row != null && row.getViewRoot() != null) {
			for (TableCellBox cell = row.getFirstCell(); cell != null; cell = cell.getNextCell()) {
				viewRoot.getBoxSizeToolkit().applyTableCellHeight(cell, true);
			}
		}
	}

	private boolean handleUnsplittableRow(TableRowBox2 row, float availableHeight) {
		// A group without a view root is forced to break before the row, with splitting disabled.
		if (rowGroup.getViewRoot() == null) {
			// force SPLIT_BEFORE
			setSplitEnabled(false);
			setBreakPosition(BreakPosition.SPLIT_BEFORE);
			return true;
		}
		if (!row.getFormatter().isSplitEnabled()) {
			// row will be moved to next page
			if (row.getSection() == rowGroup) {
				// force SPLIT_BEFORE
				setSplitEnabled(false);
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
			} else {
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
			}
			return true;
		}
		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
		if (!paginationToolkit.isBreakBlocked(rowGroup) && paginationToolkit.isBreakAllowed(row)) {
			// A split inside is chosen unless the row belongs to this group and the group lies
			// inside an undividable container already laid out for the next break.
			if (row.getSection() != rowGroup || !rowGroup.isInsideLayoutedUndividableContainer(BreakType.NEXT)) {
				setBreakPosition(BreakPosition.SPLIT_INSIDE);
				return true;
			}
			// pull the row in order to ensure that an incomplete undividable unit is undone
			if (splitBefore(row, paginationToolkit.computeSplitBreak(rowGroup, row, availableHeight))) {
				return true;
			}
		}
		setBreakPosition(BreakPosition.SPLIT_NONE);
		return false;
	}

	private boolean needsHeightAdjustment() {
		if (!rowGroup.hasChildren()) {
			return false;
		}
		// Positive extra height always triggers an adjustment. Otherwise an auto height never
		// does, and an explicit height does only for the last twin whose content is clearly
		// shorter.
		if (rowGroup.getExtraHeight() > 0) { // extra height to distribute
			return true;
		}
		if (rowGroup.getHeightLength().isAuto()) {
			return false;
		}
		// if the row group's explicit height exceeds its content
		if (rowGroup.isLastTwin() &&
			FloatUtils.isSignificantlyLess(rowGroup.getContentHeight(), rowGroup.getHeight())) {
			return true;
		}
		return false;
	}

	private void distributeExtraHeight() {
		rowGroup.updateVisibleRowCount();
		float totalHeight = rowGroup.getExtraHeight();
		if (!rowGroup.getHeightLength().isAuto()) {
			// An explicit height adds its shortfall, clamped at zero. With extra height 10, height
			// 100 and content 80, the total to distribute is 30.
			totalHeight += Math.max(0, rowGroup.getHeight() - rowGroup.getContentHeight());
		}
		// This reads the height-as-defined flag left by the previous layout pass, because layout
		// sets it only after this call.
		if (rowGroup.isHeightAsDefined() || rowGroup.getVisibleRowCount() == 0) {
			// give all rows an equal share
			distributeHeightEvenly(totalHeight);
		} else {
			distributeHeightProportionally(totalHeight);
		}
		// reset the extra height of the row group - it has been allocated to the rows
		rowGroup.setExtraHeight(0);
	}

	private void distributeHeightEvenly(float totalHeight) {
		final int nChildren = rowGroup.getChildCount();
		if (nChildren == 0) {
			return;
		}
		// The share is based on the child count but is given to every row. A total of 30 over 3
		// children adds 10 to each row.
		final float inc = totalHeight / nChildren;
		for (TableRowBox2 row = rowGroup.getFirstRow(); row != null; row = row.getNextSiblingRow()) {
			row.addExtraHeight(inc);
		}
	}

	private void distributeHeightProportionally(float totalHeight) {
		float nVisibleRows = rowGroup.getVisibleRowCount();
		if (nVisibleRows == 0) {
			return;
		}
		// Only visible rows share the height. 30 over 2 visible rows adds 15 to each, and hidden
		// rows get nothing.
		float inc = totalHeight / nVisibleRows;
		for (TableRowBox2 row = rowGroup.getFirstRow(); row != null; row = row.getNextSiblingRow()) {
			if (row.isVisible()) {
				row.addExtraHeight(inc);
			}
		}
	}

	private void relayoutRows(float contentWidth, float availableHeight, float spacing) {
		// Marks the rows for layout so that layoutBox recomputes them with their added extra
		// height.
		rowGroup.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT, 5);

		// re-layout the rows with the new extended height
		float offset = 0;
		// This pass lays out every row from offset 0 without checking for breaks, then recomputes
		// the content height the same way as the first pass.
		for (TableRowBox2 row = rowGroup.getFirstRow(); row != null; row = row.getNextSiblingRow()) {
			viewRoot.getCSSLayouter().layoutBox(row, 0, offset, contentWidth, availableHeight + offset);
			offset += row.getMarginBoxHeight() + spacing;
		}

		final float contentHeight = offset - spacing;
		rowGroup.updateContentHeight(contentHeight);
	}
}
