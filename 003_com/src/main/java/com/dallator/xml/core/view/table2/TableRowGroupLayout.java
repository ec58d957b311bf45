package com.dallator.xml.core.view.table2;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.adoption.MergeAnchor;

/**
 * Layouter implementation for table row groups.
 *
 */
public final class TableRowGroupLayout extends FlowBox
{
	/**
	 * Result of checking a row for cells overlapping the break position.
	 */
	enum OverlapResult
	{
		/**
		 * No overlap detected.
		 */
		NONE,
		
		/**
		 * There is an overlap detected, but no break was performed.
		 */
		TOPMOST_OVERLAP,
		
		/**
		 * There is an overlap detected, and a suitable breaking point was
		 * found.
		 */
		BREAK_PERFORMED
	}

	/**
	 * Collection of footer geometrics.
	 */
	static final class FooterMetrics
	{
		/**
		 * The overall height of the footer.
		 */
		float footerHeight;
		
		/**
		 * The number of rows in the footer.
		 */
		int rowCount;
	}

	/**
	 * Layout box of the associated table row group.
	 */
	private final TableBox rowGroup;

	/**
	 * Turns <code>true</code> while an internal table cell layout is in
	 * progress.
	 *
	 * See {@link #isCellLayoutActive()}.
	 */
	boolean cellLayoutActive;

	/**
	 * Turns <code>true</code> while the footer rows are laid out.
	 */
	private boolean footerLayoutActive;

	/**
	 * Turns <code>true</code> while the main row layout operation is in
	 * progress.
	 */
	private boolean headerRepeatActive;

	/**
	 * Constructs a new container layout.
	 *
	 * @param host the host container
	 */
	public TableRowGroupLayout(final TableBox host)
	{
		super(host);
		rowGroup = host;
	}

	/**
	 * Returns the box type handled by this layout.
	 *
	 * @return the box type
	 */
	@Override
	public BoxType createLayout()
	{
		return BoxType.TABLE;
	}

	/**
	 * Returns <code>true</code> while an internal table cell layout is
	 * in progress.
	 *
	 * @return <code>true</code> while an internal table cell layout is
	 *         in progress
	 */
	boolean isCellLayoutActive()
	{
		return cellLayoutActive;
	}

	/**
	 * Determines whether the layouter currently is laying out the footer.
	 *
	 * @return <code>true</code> while the footer layouter is active.
	 */
	boolean isFooterLayoutActive()
	{
		return footerLayoutActive;
	}

	/**
	 * Determines whether the layouter is in the main row layout operation.
	 *
	 * @return <code>true</code> during the main row layout operation
	 */
	boolean isHeaderRepeatActive()
	{
		return headerRepeatActive;
	}

	/**
	 * Lays out a table at the given page offset.
	 *
	 * @param offset vertical page offset
	 */
	@Override
	public void setOffset(final float offset)
	{
		// Clears the split state left by an earlier pass; the steps below only set a split mode
		// when a break or a move is actually found.
		getHost().setHasBeenSplit(false);
		setSplittable(true);
		setFinished(false);
		setSplitMode(SplitType.SPLIT_NONE);

		final TableLayout tableLayout = rowGroup.getSharedData();
		final float flowWidth = rowGroup.getComputedWidth();

		rowGroup.setScrollOffsetX(flowWidth);
		// Only the first twin of the chain pulls later twins back into itself and reruns the table
		// layouter; other twins lay out with the existing shared data.
		if (rowGroup.isFirstTwin())
		{
			clearOverflowRows();
			rowGroup.getSharedData().getColumnPartition().resolveSpans();
		}
		ensureFirstRow(offset);

		adjustRowsBeforeLayout();

		// Reset in the finally block, so an abort raised by checkAborted or a failing row layout
		// still leaves the flag false.
		headerRepeatActive = true;
		try
		{
			if (rowGroup.isFirstTwin())
			{
				rowGroup.forEachColumn(true, false, (column) -> column.invalidateLayoutRecursive());
			}
			layoutRemainingRows(flowWidth, offset, rowGroup.findRowAcrossSections(true, false), tableLayout);
		}
		finally
		{
			headerRepeatActive = false;
		}

		// A pass that turned the table unsplittable ends here; neither the overlap search nor the
		// second row layout runs.
		if (!getSplittable())
		{
			return;
		}

		// A non-null result means a break was split before a cell of that row, so the rows are
		// laid out again from there. If the symbols no longer contain the row group, the whole
		// table moves instead.
		final RowGroupBox footerRow = findBreakRow(rowGroup, offset);
		if (!getLayoutEngine().isChainContained(rowGroup))
		{
			setSplitMode(SplitType.SPLIT_BEFORE);
		}
		else if (footerRow != null)
		{
			layoutRemainingRows(flowWidth, offset, footerRow, tableLayout);
		}
	}

	/**
	 * Adjusts rows and row groups before the actual tabular layout operation. In 
	 * particular, this includes merging this twin into the previous twin if that one
	 * has header or footer rows this twin lacks, then laying out the header and
	 * footer rows of the table.
	 */
	private void adjustRowsBeforeLayout()
	{
		final TableBox prevTable = (TableBox) rowGroup.getPrevTwin2();

		if (prevTable != null)
		{
			// Merges only when the previous twin carries header or footer rows that this twin lacks;
			// otherwise the twins stay as they are.
			if ((prevTable.hasHeaderRows() && !rowGroup.hasHeaderRows()) || (prevTable.hasFooterRows() && !rowGroup.hasFooterRows()))
			{
				prevTable.mergeWith(rowGroup);
			}
		}

		// Header and footer rows are laid out before the body loop. That loop skips rows that are
		// already laid out until the start row is reached.
		for (RowGroupBox row = rowGroup.findRowInSections(true, SectionType.HEADER_AND_FOOTER); row != null; row = row.findGroupInSet(true, SectionType.HEADER_AND_FOOTER))
		{
			rowGroup.getSharedData().getColumnPartition().layoutRow(row);
		}
	}

	/**
	 * <p> Performs a layout operation on the remaining rows of the table, 
	 * starting at the given start row.</p>
	 * 
	 * <p>The start row may be any row in the table (from header to footer);
	 * rows before the start row that are already laid out are skipped
	 * (see {@link #isHeaderRepeatActive()}).</p>
	 * 
	 * @param flowWidth the overall flow width
	 * @param offset the global vertical page offset
	 * @param startRow the first row to be laid out
	 * @param tableLayout the shared table data
	 */
	private void layoutRemainingRows(final float flowWidth, final float offset, final RowGroupBox startRow, final TableLayout tableLayout)
	{
		// step 1: establish table geometrics 

		final float verticalSpacing = tableLayout.getVerticalSpacing();
		final float horizontalSpacing = tableLayout.getHorizontalSpacing();
		// The spacing is taken off both sides, e.g. a flow width of 500 with a horizontal spacing
		// of 2 gives a table width of 496.
		final float tableWidth = flowWidth - (2 * horizontalSpacing);

		// The table's margins, padding and min/max sizes are resolved against its containing block
		// before its rows are placed, as for a flex item (its width stays as computed).
		final FloatRect containingBlock = rowGroup.getBoundsForHeight(true);
		getFlowLayout().prepareItem(rowGroup, containingBlock.width, containingBlock.height);
		rowGroup.setHasBeenSplit(false);
		setSplitMode(SplitType.SPLIT_NONE);

		// Lay out footer row(s) and determine footer height

		final FooterMetrics footerMetrics = layoutFooter(tableWidth);

		RowGroupBox row = rowGroup.findRowAcrossSections(true, false);
		RowGroupBox lastRowInPage = row, lastRowRolledBack = null;
		final boolean preferNoBreaks = getFragmentBreaker().hasBreakAfter(rowGroup);
		SplitType rowSplitMode = SplitType.SPLIT_NONE;
		// The first row starts one spacing below the top. Each placed row then advances the offset
		// by its outer height plus one spacing.
		float currentOffset = verticalSpacing;
		float previousOffset = currentOffset;

		// start layouting the rows

		boolean startRowReached = false;
		// Counts consecutive passes over the same row. After 10 retries of a rolled-back last body
		// row, the loop logs a warning and stops retrying, so it cannot cycle forever.
		int attempts = 0;
		for (;;)
		{
			getFormatContext().checkAborted();
			if (row == null)
			{
				// When the rows run out, a pending body row split turns into SPLIT_INSIDE. An
				// existing split mode ends the loop. Otherwise, while headers repeat, further rows
				// are pulled from prior twins.
				if (rowSplitMode != SplitType.SPLIT_NONE)
				{
					setSplitMode(SplitType.SPLIT_INSIDE);
					break;
				}
				if (getSplitMode() != SplitType.SPLIT_NONE)
				{
					break;
				}
				if (headerRepeatActive)
				{
					row = findRepeatedHeader(currentOffset, offset + verticalSpacing);
					// retry the last body row of this table if it is not laid out anymore
					if (lastRowInPage != null && !lastRowInPage.isLayouted() && lastRowInPage.getTableGrid() == rowGroup)
					{
						if (attempts < 10)
						{
							// Retries the row at the offset it had before it was rolled back.
							row = lastRowInPage;
							currentOffset = previousOffset;
						}
						else
						{
							getLog().warn("Interrupted repeating layout of table row group."
									+ ViewUtils.describeView(getHost()));
						}
					}
				}
				if (row == null)
				{
					setSplitMode(SplitType.SPLIT_NONE);
					break;
				}
			}

			if (lastRowRolledBack == row)
			{
				attempts++;
			}
			else
			{
				attempts = 0;
			}
			lastRowRolledBack = row;

			// round up to and start laying out the starting tree
			if (row == startRow)
			{
				startRowReached = true;
			}

			// Rows before the start row that are already laid out are not laid out again, but
			// their height still advances the offset.
			if (startRowReached || !row.isLayouted())
			{
				if (shouldBreakBeforeRow(row, preferNoBreaks))
				{
					break;
				}

				// compute next row before the offset changes
				final RowGroupBox previousGroup = row.getPreviousSiblingGroup();
				// Non-footer rows keep room for the whole footer below them. For example, a footer
				// of 40 in 2 rows with a spacing of 2 reserves 2 + 40 + 2 * 2 = 46. Footer rows
				// reserve one spacing only.
				float reservedSpace = verticalSpacing;
				if (!row.isFooterGroup())
				{
					reservedSpace += footerMetrics.footerHeight + (footerMetrics.rowCount * verticalSpacing);
				}

				row.setOffsets(horizontalSpacing, currentOffset);
				getLayoutEngine().layoutBox(row, tableWidth, offset + currentOffset + reservedSpace);

				// A detached row was rolled back by the layout call. The loop goes on without
				// advancing the offset.
				if (row.isDetached())
				{
					// the row may have been rolled back
					row = previousGroup != null ? previousGroup.findSiblingGroup(true, false) : null;
					continue;
				}

				// Without a container flow, the whole table is moved to the next fragment.
				if (!rowGroup.hasContainerFlow())
				{
					setSplitMode(SplitType.SPLIT_BEFORE);
					break;
				}

				// continue breaking rows inside

				if (row.isBodyGroup())
				{
					// Remembered so that running out of rows later reports SPLIT_INSIDE for a
					// split body row.
					rowSplitMode = row.getLayoutNode().getSplitMode();
					applyRowSplit(row);
					if (getSplitMode() == SplitType.SPLIT_BEFORE)
					{
						break;
					}
				}

				if (tryBreakAfterRow(row, preferNoBreaks))
				{
					// The row stays in this fragment, so its height counts before the footer rows
					// are placed after it.
					currentOffset += row.getOuterHeight() + verticalSpacing;
					break;
				}
			}

			// do not leave the table for a row that belongs to the
			// next twin of this table
			if (row.getTableGrid() != rowGroup)
			{
				// A row of another twin ends this fragment with an inside split.
				setSplitMode(SplitType.SPLIT_INSIDE);
				break;
			}

			if (row.hasBeenSplit())
			{
				rowGroup.setHasBeenSplit(true);
			}
			
			if (row.isBodyGroup())
			{
				// Only body rows become retry candidates for the header repeat path.
				previousOffset = currentOffset;
				lastRowInPage = row;
			}
			
			// add span of current row to offset and request next row
			currentOffset += row.getOuterHeight() + verticalSpacing;
			row = row.findSiblingGroup(true, false);
		}

		// Footer rows not laid out yet follow the last placed row at the running offset. Each
		// reserves one spacing only.
		if (getSplittable())
		{
			// lay out the footer rows that are not laid out yet

			for (row = rowGroup.getFooterFirstRow(); row != null; row = row.findSameKindGroup(true))
			{
				if (row.isLayouted())
				{
					continue;
				}

				row.setOffsets(horizontalSpacing, currentOffset);
				getLayoutEngine().layoutBox(row, tableWidth, offset + currentOffset + verticalSpacing);
				currentOffset += row.getOuterHeight() + verticalSpacing;
			}
		}

		// update the table offsets

		rowGroup.setScrollOffsetY(computeRemainingSpace(verticalSpacing));
	}

	/**
	 * Returns true after splitting an unlocked break before the row that the container does not
	 * force. preferNoBreaks suppresses every break. The table itself moves when the row is the
	 * first row or the row group has left the symbols.
	 */
	private boolean shouldBreakBeforeRow(RowGroupBox row, boolean preferNoBreaks)
	{
		BreakRequest breakRequest;
		if (!preferNoBreaks && getFragmentBreaker().allowsBreakBefore(row))
		{
			if ((breakRequest = getFragmentBreaker().getBreakFor(row, true, false)) != null && !breakRequest.isLocked())
			{
				if (!FragmentBreaker.forcesBreak(breakRequest.getBox(), breakRequest.getContainer()))
				{
					getFragmentBreaker().split(breakRequest);
					if (row == rowGroup.findRowAcrossSections(true, false) || !getLayoutEngine().isChainContained(rowGroup))
					{
						setSplitMode(SplitType.SPLIT_BEFORE);
					}
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Splits an unlocked break after the row that the container does not force; the table then
	 * reports SPLIT_AFTER.
	 */
	private boolean tryBreakAfterRow(RowGroupBox row, boolean preferNoBreaks)
	{
		BreakRequest breakRequest;
		if (!preferNoBreaks && getFragmentBreaker().allowsBreakBefore(row))
		{
			if ((breakRequest = getFragmentBreaker().getBreakFor(row, false, false)) != null && !breakRequest.isLocked())
			{
				if (!FragmentBreaker.forcesBreak(row, breakRequest.getContainer()))
				{
					getFragmentBreaker().split(breakRequest);
					setSplitMode(SplitType.SPLIT_AFTER);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A row moving wholly ahead moves the table only when the row belongs to this table; a row of
	 * another table splits it inside. Inside or after splits of a row always split the table
	 * inside.
	 */
	private void applyRowSplit(RowGroupBox row)
	{
		switch (row.getLayoutNode().getSplitMode())
		{
			case SPLIT_BEFORE:
				if (row.getTableGrid() == rowGroup)
				{
					setSplitMode(SplitType.SPLIT_BEFORE);
				}
				else
				{
					setSplitMode(SplitType.SPLIT_INSIDE);
				}
				break;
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
	 * Returns the height used by the rows of this table. Without a last row,
	 * this is 0 for more than one grid column, otherwise the content height
	 * of the table.
	 *
	 * @param verticalSpacing the vertical spacing of the table
	 *
	 * @return the used height
	 */
	private float computeRemainingSpace(final float verticalSpacing)
	{
		// With a last row, e.g. top 100, outer height 30 and spacing 2, the used height is 132.
		final RowGroupBox row = rowGroup.findRowAcrossSections(false, false);
		return row == null ? rowGroup.getSharedData().getGridColumnCount() > 1 ? 0f : rowGroup.getContentHeight()
				: row.getVerticalOffset() + row.getOuterHeight() + verticalSpacing;
	}

	/**
	 * Lays out the footer rows and determines the overall size of the footer.
	 *
	 * @param flowWidth the flow width to apply for laying out
	 *
	 * @return the size of the layouted footer
	 */
	private FooterMetrics layoutFooter(final float flowWidth)
	{
		// footers are only measured when paginating or inside a region container
		if (!getFormatContext().isPaginated() && rowGroup.getRegionContainer() == null)
		{
			// Without pagination or a region container, the footer reports zero height and zero
			// rows, so no space is reserved for it.
			return new FooterMetrics();
		}

		RowGroupBox row;

		final FooterMetrics footerMetrics = new FooterMetrics();
		if ((row = rowGroup.getFooterFirstRow()) != null)
		{
			int count = 0;
			do
			{
				// True only for this measuring layout, and reset even if the layout throws.
				footerLayoutActive = true;
				try
				{
					// The second invalidation below leaves the row not laid out. The body and
					// footer loops therefore place it again at its real offset.
					row.invalidateLayoutRecursive();
					getLayoutEngine().layoutBox(row, flowWidth, 0f);
					row.invalidateLayoutRecursive(); // above layout is only used for getting actual geometrics
				}
				finally
				{
					footerLayoutActive = false;
				}
				row = row.findSameKindGroup(true);
				count++;
			}
			while (row != null);

			// The height comes from the row group, not from a sum over the rows measured here.
			footerMetrics.footerHeight = rowGroup.getSectionHeight(SectionType.FOOTER);
			footerMetrics.rowCount = count;
		}
		return footerMetrics;
	}

	// Pagination
	// ----------------------------------------------------------------------

	/**
	 * Repeatedly merges this twin as long as it has a prior twin and the
	 * merge changes the child or twin count.
	 */
	private void clearOverflowRows()
	{
		// Stops when a merge neither added children nor removed twins, so a merge without progress
		// cannot loop forever.
		while (rowGroup.hasNextTwin())
		{
			final int childCount = rowGroup.getChildCount();
			final int twinCount = rowGroup.getTwinCount();
			getFragmentBreaker().mergeTable(rowGroup);
			if (rowGroup.getChildCount() <= childCount && rowGroup.getTwinCount() >= twinCount)
			{
				break;
			}
		}
	}

	/**
	 * Makes sure that this table twin has a first body row.
	 *
	 * @param pageOffset the vertical page offset
	 */
	private void ensureFirstRow(final float pageOffset)
	{
		// Only runs when there is no body row; the returned row is not used here.
		if (rowGroup.getBodyFirstRow() == null)
		{
			findRepeatedHeader(0f, pageOffset);
		}
	}

	/**
	 * Merges content from prior twins into this twin until a row is
	 * produced or a merge makes no progress.
	 *
	 * @param baseOffset the start offset of body rows
	 * @param pageOffset global page offset
	 *
	 * @return the merged row, or <code>null</code>
	 */
	private RowGroupBox findRepeatedHeader(final float baseOffset, final float pageOffset)
	{
		RowGroupBox row;
		TableBox twin = rowGroup;
		TableBox nextTwin;

		final FragmentBreaker symbols = getFragmentBreaker();
		// Ends when there is no merge candidate, when a merge yields a row, or when a merge makes
		// no progress.
		while ((nextTwin = (TableBox) twin.getNextTwin()) != null)
		{
			final MergeAnchor mergeCandidate = symbols.findMergeCandidate(twin);
			if (mergeCandidate == null)
			{
				break;
			}

			final int childCount = rowGroup.getChildCount();
			final int twinCount = rowGroup.getTwinCount();
			if ((row = (RowGroupBox) getFragmentBreaker().mergeMaster(mergeCandidate)) != null)
			{
				return row;
			}
			if (rowGroup.getChildCount() <= childCount && rowGroup.getTwinCount() >= twinCount)
			{
				break;
			}
		}
		return null;
	}

	/**
	 * Looks for a row of the table whose cells overlap the break position and
	 * performs a break before such a cell if possible.
	 *
	 * @param table the table to check
	 * @param flowOffset the vertical page offset to apply
	 *
	 * @return the row at which a break was performed, or <code>null</code>
	 */
	private RowGroupBox findBreakRow(final TableBox table, final float flowOffset)
	{
		// Searches for a break only when a break after the table is allowed and none is already
		// present.
		if (getFragmentBreaker().allowsBreakAfter(table) && !getFragmentBreaker().hasBreakAfter(table))
		{
			final Container2 container;
			// Gives up when the table's region container is not the current container of its kind,
			// or when that container takes no more content.
			if ((container = table.getRegionContainer()) != getLayoutEngine().getFragmentainer(container.getKind()) || container.isLimitReached())
			{
				return null;
			}

			final float availableHeight;
			final float footerHeight;

			availableHeight = distanceToNext(flowOffset);

			// Only content taller than the available height, minus the length after the last body
			// row (clamped at 0), can overlap the break.
			if (FloatTolerance.isGreaterThan(table.getContentHeight(),
					Math.max(0f, availableHeight - FragmentBreaker.accumulateLength(table, table.getBodyLastRow(), false))))
			{
				footerHeight = table.getSectionHeight(SectionType.FOOTER);
				// && binds tighter than ||, so the header-plus-footer fit test and the minimum
				// test form one alternative. The other two alternatives are a non-avoid break
				// value and a table of the container's box kind.
				if (!FragmentBreaker.isAvoidValue(getFragmentBreaker().resolveBreakValue(table)) || table.isAtSideClassA(container.getBoxKind())
					|| FloatTolerance.isNotGreaterThan(table.getSectionHeight(SectionType.HEADER) + footerHeight,
							Math.max(0f, availableHeight - FragmentBreaker.accumulateLength(table, table.getBodyLastRow(), false)))
						&& FloatTolerance.isGreaterThan(table.getMarginBoxHeight() + table.getPrimaryParent().getOuterHeight2(), container.getMinWidth2()))
				{
					// check the rows for cells overlapping the break position
					RowGroupBox row;
					OverlapResult result;
					for (row = table.getBodyFirstRow(); row != null; row = row.findSameKindGroup(true))
					{
						result = checkBreakInRow(table, row, container, availableHeight, footerHeight);
						if (result != OverlapResult.NONE)
						{
							// The first row that overlaps ends the search; TOPMOST_OVERLAP yields
							// null without a break.
							return result == OverlapResult.BREAK_PERFORMED ? row : null;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Determines whether a cell of the given line overlaps the break position
	 * and, if possible, performs a break before that cell.
	 *
	 * @param table the table of the line
	 * @param line the line to check
	 * @param container the container of the table
	 * @param availableHeight the available height
	 * @param tableFooterHeight the height of the table footer
	 *
	 * @return the overlap result of the line
	 */
	private OverlapResult checkBreakInRow(final TableBox table, final RowGroupBox line, final Container2 container, final float availableHeight,
			final float tableFooterHeight)
	{
		// Short-circuit the overlap test in the case that the line itself stops short enough
		// before (including all footers)

		if (!FloatTolerance.isGreaterThan(line.getVerticalOffset() + line.getContentHeight() + tableFooterHeight,
				Math.max(0f, availableHeight - FragmentBreaker.accumulateLength(table, line, false))))
		{
			return OverlapResult.NONE;
		}

		// this line overlaps the break

		for (TableRow cell = line.getFirstRow(); cell != null; cell = cell.getNextRow())
		{
			// The first cell that reaches past the available height decides the result for the
			// whole line.
			float cellHeight = cell.getContentHeight();
			if (FloatTolerance.isGreaterThan(line.getVerticalOffset() + cell.getVerticalOffset() + cellHeight + tableFooterHeight,
					Math.max(0f, availableHeight - FragmentBreaker.accumulateLength(line, cell, false))))
			{
				// A break before the cell requires a closed top and a cell that fits into the
				// container minimum together with the footer, table and parent heights. The cell
				// must also not be of the container's box kind; otherwise the overlap is reported
				// without a break.
				if (!cell.hasOpenTop() && FloatTolerance.isNotGreaterThan(cellHeight + tableFooterHeight + table.getOuterHeight2()
						+ table.getPrimaryParent().getOuterHeight2(), container.getMinWidth2()) && !cell.isAtSideClassA(container.getBoxKind()))
				{
					final BreakRequest request;
					if ((request = getFragmentBreaker().computeBreakBefore(cell, container)) != null)
					{
						getFragmentBreaker().split(request);
						return OverlapResult.BREAK_PERFORMED;
					}
				}
				return OverlapResult.TOPMOST_OVERLAP;
			}
		}
		return OverlapResult.NONE;
	}
}
