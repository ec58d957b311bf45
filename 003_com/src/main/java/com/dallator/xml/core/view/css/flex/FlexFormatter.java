package com.dallator.xml.core.view.css.flex;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.AlignmentResolver.Alignment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxDimensionResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.InlineBaselineKt;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.pagination.TwinPuller;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.traversal.BoxComparators;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Formatter of FLEX type, created for one BlockBox; it keeps the lines of the current layout pass
 * in flexLines and reads every other input from the box, its flex data and its items.
 */
public class FlexFormatter extends BaseFormatter {

	/**
	 * Selects how base sizes are measured: sizeFlexLines always passes LAYOUT, while MIN_CONTENT
	 * and MAX_CONTENT choose between computeWidth and getBoxWidth of the min/max width toolkit in
	 * computeFlexBaseSizeInternal and getIntrinsicSize.
	 */
	public enum SizingMode {
		LAYOUT,
		MIN_CONTENT,
		MAX_CONTENT
	}

	/**
	 * Lines of the current pass in line order. paginateFlexLines rebuilds the list from scratch
	 * through clearLines, resolveCrossSizes and trimLinesAfter shorten it when a break ends the
	 * container, and the alignment and positioning steps read it in the same order.
	 */
	private LinkedList<FlexLine> flexLines = new LinkedList<FlexLine>();

	/**
	 * Taken from the box once at construction and used for the CSS layouter, pagination, alignment
	 * and logging.
	 */
	private final ViewRoot viewRoot;

	public FlexFormatter(BlockBox box) {
		super(box);
		this.viewRoot = box.getViewRoot();
	}

	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.FLEX;
	}

	@Override
	public void layout(float maxHeight) {
		BlockBox box = getBox();

		float maxWidth = box.getWidth();
		// Only a positive bottom margin is taken off the space: with maxHeight 500 and margin 20
		// the items see 480, while a zero or negative margin leaves 500 unchanged.
		if (box.getMarginBottom() > 0) {
			maxHeight -= box.getMarginBottom();
		}

		// Split state from an earlier pass is cleared before anything is measured, so a previous
		// SPLIT_INSIDE cannot leak into a pass that no longer splits.
		box.setHasBeenSplit(false);
		setSplitEnabled(true);
		setBreakPosition(BreakPosition.SPLIT_NONE);
		splitFlexItems(maxHeight);

		// Without any flex item the flex pass is skipped and only the non-flex children below are
		// laid out.
		if (getFirstFlexItem(box) != null) {
			appendOrderedItems(box);
			// The layout mark stays set while lines are sized and paginated and is cleared only
			// once pagination finished without a split.
			box.getFlexData().setLayoutMarked(true);
			sizeFlexLines(maxWidth, maxHeight, false);
			// True only when paginateFlexLines has moved the whole single line of a non-row,
			// non-wrapping container to a later page; the break position is then already
			// SPLIT_BEFORE.
			boolean hasSplit = paginateFlexLines(maxWidth, maxHeight);
			if (hasSplit) {
				return;
			}

			box.invalidatePropagatedStylesCache();
			box.getFlexData().setLayoutMarked(false);
			resolveCrossSizes(maxWidth, maxHeight);
			// resolveCrossSizes reports SPLIT_BEFORE when the container left the undividable
			// context during item layout, and alignment must not run on lines from that abandoned
			// pass.
			if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) {
				return;
			}
			alignMainAxis();
			alignCrossAxis(maxWidth);
			positionItems(maxWidth);
		}

		// A twin created during this pass means content continues elsewhere, so the container
		// reports SPLIT_INSIDE to its caller.
		if (box.hasNextTwin()) {
			setBreakPosition(BreakPosition.SPLIT_INSIDE);
		}

		// Children that are not flex items are laid out only after the flex pass, each against the
		// container width.
		BlockBox inFlowBox = box.getFirstChild();
		while (inFlowBox != null) {
			if (!inFlowBox.isFlexItem()) {
				viewRoot.getCSSLayouter().layoutBox(inFlowBox, maxWidth);
			}
			inFlowBox = inFlowBox.getNextSibling();
		}
	}

	/**
	 * Marks the box and all of its following twins for layout, then calls layoutAcrossPages again
	 * and again until it returns null, so that every twin it creates is handled.
	 */
	private void splitFlexItems(float maxHeight) {
		BlockBox box = getBox();
		BlockBox flexContainer = box;
		while (flexContainer != null) {
			flexContainer.setLayoutState(UpdateLevel.NEED_LAYOUT);
			flexContainer = flexContainer.getNextTwin();
		}

		// Read once before the loop; for a single-line column container each new twin is folded
		// back into its previous twin instead of standing as a separate fragment.
		boolean columnSingleLine = box.getFlexData().isSingleLineColumn();
		BlockBox result = layoutAcrossPages(box, maxHeight, 1F, maxHeight + 2);
		while (result != null) {
			if (columnSingleLine) {
				// merge the content of the new twin back into its previous twin
				BlockBox previous = result.getPreviousTwin();
				// Merging happens only when both twins hang under the same parent; TwinPuller
				// moves the new twin's children from first to last into the previous twin, and the
				// then empty twin is detached.
				if (previous != null && result.getParent() != null && result.getParent() == previous.getParent()) {
					TwinPuller puller = new TwinPuller(previous, result.getFirstChild(), result.getLastChild());
					puller.run();
					result.detachSingle();
				}
			}
			result = layoutAcrossPages(box, maxHeight, 1F, maxHeight + 2);
		}
	}

	/**
	 * Walks the items in sibling order, refreshing style and clearing layout state, cached data,
	 * metrics and layout for every one, because sizeFlexLines only computes metrics for items
	 * whose metrics are not yet computed.
	 */
	private void appendOrderedItems(BlockBox flexContainer) {
		FlexItem flexItem = getFirstFlexItem(flexContainer);
		boolean needsOrdering = false;
		FlexItem previous = null;
		while (flexItem != null) {
			flexItem.updateStyle();
			// Reordering is needed as soon as one item has a non-zero order or two neighbours
			// compare out of order; once set, the flag stops further comparisons but the resets
			// still run for every item.
			if (!needsOrdering) {
				needsOrdering = flexItem.getOrder() != 0;
				if (!needsOrdering && previous != null) {
					needsOrdering = BoxComparators.orderComparator.compare(previous, flexItem) > 0;
				}
			}
			flexItem.setLayoutState(UpdateLevel.NEED_LAYOUT);
			flexItem.releaseCachedData();
			flexItem.clearMetrics();
			flexItem.resetLayout();
			previous = flexItem;
			flexItem = flexItem.getNextFlexSibling();
		}

		// The sorted items are appended to the container one after another in sorted order; when
		// no reordering is needed the child list is left as it is.
		if (needsOrdering) {
			FlexItem[] items = collectSortedItems(getFirstFlexItem(flexContainer));
			for (FlexItem item : items) {
				flexContainer.appendChild(item);
			}
		}
	}

	/**
	 * Collects the items by sibling link into a list and sorts it with the order comparator;
	 * Collections.sort is stable, so items that compare equal keep their document order.
	 */
	private FlexItem[] collectSortedItems(FlexItem firstFlexItem) {
		ArrayList<FlexItem> flexItems = new ArrayList<FlexItem>();
		while (firstFlexItem != null) {
			flexItems.add(firstFlexItem);
			firstFlexItem = firstFlexItem.getNextFlexSibling();
		}
		Collections.sort(flexItems, BoxComparators.orderComparator);
		return flexItems.toArray(new FlexItem[flexItems.size()]);
	}

	/**
	 * Computes each item's base size, minimum size and initial clamped size once, then estimates
	 * the container's extent. With retryLayout set, as after a break, item layout in the base-size
	 * helpers is skipped and the item's previous layout stage is passed back afterwards.
	 */
	private void sizeFlexLines(float maxWidth, float maxHeight, boolean retryLayout) {
		BlockBox flexContainer = getBox();

		FlexFlags flexFlags = flexContainer.getFlexData();
		// The space along the flex direction is the definite height when there is one, otherwise
		// the remaining page height, in both cases capped by the container's max height.
		float availableAlongFlexDirection = flexContainer.isHeightDefinite(true) ? flexContainer.getHeight() : getRemainingContainerHeight(maxHeight);
		if (flexContainer.hasMaxHeight()) {
			availableAlongFlexDirection = Math.min(availableAlongFlexDirection, flexContainer.getMaxHeight());
		}
		// isVertical follows isRow of the flex data and, when set, the items are stacked by margin
		// box height in the simulation below.
		boolean isVertical = flexFlags.isRow();
		float availableCrossAxis = isVertical ? availableAlongFlexDirection : maxWidth;

		BoxDimensionResolver toolkit = getViewRoot3().getBoxSizeToolkit();
		FlexItem flexItem = getFirstFlexItem(flexContainer);
		float longestLine = 0F;
		float longestSoFar = 0F;
		float crossGapSize = getGapSize(false);
		boolean firstItemOnLine = true;
		while (flexItem != null) {
			FlexItem.LayoutStage savedLayoutStage = flexItem.getLayoutStage();
			// The computed flag makes this block run once per item per pass; appendOrderedItems
			// clears metrics at the start of every pass, so a retry after a break reuses the
			// values.
			if (!flexItem.getMetrics().computed) {
				toolkit.applyMinMaxSizes(flexItem, flexContainer.getWidth(), flexContainer.getHeight());
				float baseSize = computeFlexBaseSize(flexItem, flexContainer.getSize(isVertical), maxHeight, retryLayout, SizingMode.LAYOUT);
				flexItem.getMetrics().baseSize = baseSize;
				flexItem.getMetrics().computed = true;
				flexItem.getMetrics().minSize = getAutoMinimumSize(flexItem, retryLayout);
				flexItem.setFlexedCrossSize(flexItem.clampSize(baseSize, false));
			}
			flexItem.advanceLayoutStage(FlexItem.LayoutStage.S1_BASE_SIZE_DETERMINED);
			if (isVertical) {
				float projectedHeight = flexItem.getMarginBoxHeight();
				// Simulates wrapping: a new line starts when adding the item and a gap would pass
				// the available space, but never before the first item of a line. With space 300,
				// gap 10 and items of 120: 120, then 120+120+10=250, then 250+120+10=380 exceeds
				// 300 so a new line starts at 120; the longest line is 250.
				if (!firstItemOnLine && flexFlags.isWrap() && FloatUtils.isSignificantlyGreater(longestSoFar + projectedHeight + crossGapSize, availableCrossAxis)) {
					longestSoFar = 0F;
					firstItemOnLine = true;
				}
				longestSoFar += projectedHeight;
				if (!firstItemOnLine) {
					longestSoFar += crossGapSize;
				} else {
					firstItemOnLine = false;
				}
				longestLine = Math.max(longestLine, longestSoFar);
			}
			if (retryLayout) {
				flexItem.advanceLayoutStage(savedLayoutStage);
			}
			flexItem = flexItem.getNextFlexSibling();
		}
		// For isRow the longest simulated line becomes the content height; otherwise the content
		// width is set to maxWidth.
		if (isVertical) {
			flexContainer.updateContentHeight(longestLine);
		} else {
			flexContainer.updateContentWidth(availableCrossAxis);
		}
	}

	/**
	 * Rebuilds flexLines from the items and applies forced breaks between items or lines. Returns
	 * true only when the first line of a non-row, non-wrapping container is moved as a whole; any
	 * other split shortens the lines, re-sizes them with retryLayout and returns false.
	 */
	private boolean paginateFlexLines(float maxWidth, float maxHeight) {
		clearLines();
		BlockBox flexContainer = getBox();
		FlexFlags flexFlags = flexContainer.getFlexData();
		// Main-axis space: the container height for isRow, the width otherwise.
		float availableAlongFlexDirection = getContainerSize(false, false);
		boolean isVertical = flexFlags.isRow();
		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
		// Non-wrapping containers get exactly one line holding every item up to the first item
		// where a break is applied.
		if (!flexFlags.isWrap()) {
			FlexItem flexItem = getFirstFlexItem(getBox());
			FlexLine paginateTestLine = new FlexLine(0);
			// The same starting value 2 is used as the initial previous break-after in both
			// branches and as the starting strongest break further down.
			short lastBreakAfter = 2;
			while (flexItem != null) {
				// For isRow each item's effective break-before is combined with the previous
				// item's break-after; if splitAtItem breaks there, the line ends before that item.
				if (isVertical) {
					short breakBefore = paginationToolkit.getEffectiveBreakBefore(flexItem);
					short strongestBreak = PageBreakResolver.selectStrongestBreak(new short[]{breakBefore, lastBreakAfter});
					if (splitAtItem(flexItem, strongestBreak)) {
						sizeFlexLines(maxWidth, maxHeight, true);
						break;
					}
				}
				paginateTestLine.addItem(flexItem);
				if (isVertical) {
					lastBreakAfter = paginationToolkit.getEffectiveBreakAfter(flexItem);
				}
				flexItem = flexItem.getNextFlexSibling();
			}
			// An empty line, as when the split happened at the first item, is not added.
			if (!paginateTestLine.isEmpty()) {
				flexLines.add(paginateTestLine);
			}
		} else {
			// Greedy line filling: each line takes its first item unconditionally and then adds
			// items while the next one still fits, so an item larger than the whole line gets a
			// line of its own instead of looping forever.
			FlexItem firstFlexItem = getFirstFlexItem(getBox());
			FlexItem flexItem = firstFlexItem;
			int lineIndex = 0;
			short lastBreakAfter = 2;
			float crossGapSize = getGapSize(false);
			while (flexItem != null) {
				FlexLine myLine = new FlexLine(lineIndex++);
				float newLineSize = 0F;
				float newMainSize = flexItem.getOuterSize(true);
				while (flexItem != null) {
					// The first item of the container is never a break point here; breaks between
					// items are checked only for isRow.
					if (isVertical && flexItem != firstFlexItem) {
						short breakBefore = flexItem.getBreakBefore();
						short strongestBreak = PageBreakResolver.selectStrongestBreak(new short[]{lastBreakAfter, breakBefore});
						if (splitAtItem(flexItem, strongestBreak)) {
							// Clearing flexItem before leaving the inner loop also ends the outer
							// loop, so no further lines are built after a split.
							flexItem = null;
							sizeFlexLines(maxWidth, maxHeight, true);
							break;
						}
					}
					if (!myLine.isEmpty()) {
						newLineSize += crossGapSize;
					}
					myLine.addItem(flexItem);
					newLineSize += newMainSize;
					if (isVertical) {
						lastBreakAfter = flexItem.getBreakAfter();
					}
					flexItem = flexItem.getNextFlexSibling();
					if (flexItem == null) {
						break;
					}
					newMainSize = flexItem.getOuterSize(true);
					// With space 400, gap 20 and outer sizes 150, 150, 150: after the first item
					// the test is 150+150+20=320, so the second joins; then 320+150+20=490 exceeds
					// 400 and the third item starts a new line.
					if (FloatUtils.isSignificantlyGreater(newLineSize + newMainSize + crossGapSize, availableAlongFlexDirection)) {
						break;
					}
				}
				// For non-row containers breaks are checked between whole lines: the previous
				// line's break-after against this line's break-before, splitting at this line's
				// first item.
				if (!isVertical) {
					if (!flexLines.isEmpty()) {
						short breakAfter = flexLines.getLast().getBreakAfter();
						short breakBefore = myLine.getBreakBefore();
						short strongestBreak = PageBreakResolver.selectStrongestBreak(new short[]{breakAfter, breakBefore});
						if (splitAtItem(myLine.getFirstItem(), strongestBreak)) {
							sizeFlexLines(maxWidth, maxHeight, true);
							break;
						}
					} else if (!getBox().hasPreviousTwin()) {
						if (splitAtItem(firstFlexItem, myLine.getBreakBefore())) {
							break;
						}
					}
				}
				if (!myLine.isEmpty()) {
					flexLines.add(myLine);
				}
			}
		}

		if (flexLines.isEmpty()) {
			return false;
		}

		// For non-row, non-wrapping containers the strongest break-before among all items,
		// following line links, decides whether the whole line moves to another page; splitAtItem
		// sets SPLIT_INSIDE and the break position is then raised to SPLIT_BEFORE.
		if (!isVertical && !flexFlags.isWrap()) {
			short breakABC = 2;
			FlexItem flexItem = flexLines.getFirst().getFirstItem();
			while (flexItem != null) {
				short breakBefore = paginationToolkit.getEffectiveBreakBefore(flexItem);
				breakABC = PageBreakResolver.selectStrongestBreak(new short[]{breakABC, breakBefore});
				flexItem = flexItem.getNext();
			}
			if (splitAtItem(flexLines.getFirst().getFirstItem(), breakABC)) {
				setBreakPosition(BreakPosition.SPLIT_BEFORE);
				return true;
			}
		}

		// Flexible lengths are resolved for every remaining line only when nothing moved the
		// container as a whole.
		for (FlexLine flexLine : flexLines) {
			resolveFlexibleLengths(flexLine, maxWidth);
		}
		return false;
	}

	/**
	 * Applies a break at the item and returns true when it did. Nothing happens when the container
	 * blocks breaks, when the break value maps to no break type, or when the item is the topmost
	 * class-A box for that type. A negative value, such as the -1 passed by layoutCrossAxisItem,
	 * means a break to the next container.
	 */
	private boolean splitAtItem(FlexItem item, short strongestBreak) {
		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
		if (paginationToolkit.isBreakBlocked(getBox())) {
			return false;
		}
		PageContainerBox.BreakType breakType;
		if (strongestBreak < 0) {
			breakType = PageContainerBox.BreakType.NEXT;
		} else {
			breakType = breakTypeToPageType(strongestBreak);
		}
		if (breakType != null && !item.isTopMostClassABox(breakType)) {
			// The item is both start and end box of the break; PageBoxUpdater applies it and the
			// container then reports SPLIT_INSIDE.
			BreakResult breakResult = new BreakResult(item, item, breakType);
			PageBoxUpdater updater = new PageBoxUpdater(viewRoot);
			updater.setAnalysisResult(breakResult);
			updater.run();
			setBreakPosition(BreakPosition.SPLIT_INSIDE);
			return true;
		}
		return false;
	}

	/**
	 * Maps a break value to a page break type. Values outside the listed cases give null, which
	 * splitAtItem treats as no break.
	 */
	private PageContainerBox.BreakType breakTypeToPageType(short breakType) {
		PageContainerBox.BreakType pageBreakType = null;
		switch (breakType) {
			case 164:
			case 166:
			case 333:
			case 409:
				pageBreakType = PageContainerBox.BreakType.PAGE;
				break;
			case 444:
				pageBreakType = PageContainerBox.BreakType.COLUMN;
				break;
			case 445:
				pageBreakType = PageContainerBox.BreakType.REGION_FLOW_CONTENT;
				break;
			default:
				break;
		}
		return pageBreakType;
	}

	/**
	 * Lays out every item for its cross size, sizes each line, and stops adding lines once a break
	 * ends the container on this page. It then spreads free space over the lines and gives each
	 * item its final cross size, advancing items to S5_CROSS_SIZE_FINAL.
	 */
	private void resolveCrossSizes(float maxWidth, float maxHeight) {
		BlockBox flexContainer = getBox();
		FlexFlags flexData = flexContainer.getFlexData();
		boolean isVertical = flexData.isRow();
		boolean isMultiLine = flexData.isWrap();
		// Only for isRow, non-wrapping containers do the items of the single line stack;
		// startOffset then grows by each margin box height so later items are laid out with more
		// room below maxHeight.
		boolean isStretched = isVertical && !isMultiLine;
		PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();
		// Breaks from fitsBeforeBreak are applied only when the container allows breaks and breaks
		// inside its first item are allowed.
		boolean isBreakAllowed = !paginationToolkit.isBreakBlocked(flexContainer)
				&& paginationToolkit.allowsBreakInside(getFirstFlexItem(flexContainer));
		boolean paginationHasEnded = false;
		// a single line in a container with a definite cross size takes the container's cross size
		boolean lineSizeIsAvailableSize = !isMultiLine && flexContainer.isSizeDefinite(true, !isVertical);
		float lowestBreakPoint = getRemainingContainerHeight(maxHeight);
		float currentPageCrossSize = 0F;
		float crossGapSize = getGapSize(true);
		for (Iterator<FlexLine> itFlexLine = flexLines.iterator(); itFlexLine.hasNext(); ) {
			FlexLine flexLine = itFlexLine.next();
			// Once a break ended pagination, every later line is cleared and removed from the
			// list.
			if (paginationHasEnded) {
				flexLine.clear();
				itFlexLine.remove();
				continue;
			}
			float startOffset = 0F;
			float baselineBefore = 0F;
			float baselineAfter = 0F;
			float minOuterHypotheticalSize = 0F;
			FlexItem flexItem = flexLine.getFirstItem();
			while (flexItem != null) {
				// The result of the last item laid out is kept; a true value ends this line and
				// marks all following lines for removal.
				paginationHasEnded = layoutCrossAxisItem(flexItem, maxWidth, maxHeight, startOffset);
				if (flexItem.getParent() != flexContainer) {
					// the item is no longer a child of this flex container instance
					break;
				}

				// The container no longer needs layout, so its layout was replaced by another
				// pass. Reporting SPLIT_BEFORE makes layout stop.
				if (!flexContainer.getViewRoot().getCSSLayouter().isInsideUndividable(flexContainer)) {
					setBreakPosition(BreakPosition.SPLIT_BEFORE);
					return;
				}

				if (isStretched) {
					startOffset += flexItem.getMarginBoxHeight();
				}

				// Line size from its items: for non-row containers, items with alignment passing
				// isSafe and definite margins contribute the parts above and below their line
				// bottom; others contribute their clamped extent plus surrounding area. Example:
				// item A with line bottom 30 and margin box 50 gives 30 and 20, item B with 40 and
				// 45 gives 40 and 5, so the baseline share is 40+20=60.
				if (!lineSizeIsAvailableSize) {
					if (!isVertical && flexItem.getAlignment().isSafe() && flexItem.hasDefiniteMargins()) {
						float lineBottom = InlineBaselineKt.getLineBottom(flexItem);
						baselineBefore = Math.max(baselineBefore, lineBottom);
						baselineAfter = Math.max(baselineAfter, flexItem.getMarginBoxHeight() - lineBottom);
					} else {
						float modAreaSize = flexItem.getSurroundingAreaSize(!isVertical);
						float flexItemSize = flexItem.clampSize(flexItem.getMainExtent(false), true);
						float minOuterHypoSize = flexItemSize + modAreaSize;
						minOuterHypotheticalSize = Math.max(minOuterHypotheticalSize, minOuterHypoSize);
					}
				}

				if (paginationHasEnded) {
					break;
				}
				flexItem = flexItem.getNext();
			}
			if (!lineSizeIsAvailableSize) {
				// The line takes the larger of the baseline share and the largest outer size,
				// never below 0.
				float flexLineHeight = Math.max(Math.max(baselineBefore + baselineAfter, minOuterHypotheticalSize), 0F);
				flexLine.setMainSize(flexLineHeight);
			} else {
				float flexLineHeight = getContainerSize(true, false);
				flexLine.setMainSize(flexLineHeight);
			}
			// The container's min and max cross sizes clamp the line only when it is the sole line
			// or the first line of a page whose pagination ended; the min is applied last, so it
			// wins when it exceeds the max.
			if (flexLines.size() == 1 || (paginationHasEnded && flexLine.isFirst())) {
				// clamp the line size by the container's min and max cross size
				float flexLineHeight = flexLine.getMainSize();
				if (flexContainer.hasMaxSize(!isVertical)) {
					flexLineHeight = Math.min(flexLineHeight, flexContainer.getMaxSize(!isVertical));
				}
				flexLineHeight = Math.max(flexLineHeight, flexContainer.getMinSize(!isVertical));
				flexLine.setMainSize(flexLineHeight);
			}
			// Running cross size of lines on this page, with a gap before every line except the
			// first.
			currentPageCrossSize += flexLine.getMainSize();
			if (!flexLine.isFirst()) {
				currentPageCrossSize += crossGapSize;
			}
			// When fitsBeforeBreak has already moved this line to the next page, it is removed
			// here and every following line is dropped.
			if (isBreakAllowed && fitsBeforeBreak(flexLine, lowestBreakPoint, currentPageCrossSize)) {
				flexLine.clear();
				itFlexLine.remove();
				paginationHasEnded = true;
				continue;
			}
		}

		// Lines emptied by trimLinesAfter during item layout are removed before free space is
		// shared out.
		removeEmptyLines();

		float availableCrossSize = getContainerSize(true, false);

		if (flexContainer.isSizeDefinite(true, !isVertical) && flexContainer.getUsedAlignContent().isStretch()) {
			float justification = 0F;
			for (FlexLine line : flexLines) {
				justification += line.isFirst() ? 0F : crossGapSize;
				justification += line.getMainSize();
			}
			if (FloatUtils.isSignificantlyLess(justification, availableCrossSize)) {
				justification = (availableCrossSize - justification) / flexLines.size();
				for (FlexLine line : flexLines) {
					line.setMainSize(line.getMainSize() + justification);
				}
			}
		}

		for (FlexLine line : flexLines) {
			float consumedLineExtent = 0F;
			FlexItem flexItem = line.getFirstItem();
			while (flexItem != null) {
				// Items that stretch take the line size minus their margins, border and padding,
				// clamped, and are laid out again over their whole subtree because their size
				// changed.
				if (flexItem.isAutoStretch()) {
					float autoCrossSize = line.getMainSize() - flexItem.getSurroundingAlong(false);
					float clampedAutoCrossSize = flexItem.clampSize(autoCrossSize, true);
					flexItem.setFlexedMainSize(clampedAutoCrossSize);
				} else {
					float flexItemCrossSize = flexItem.getMainExtent(false);
					flexItem.setFlexedMainSize(flexItem.clampSize(flexItemCrossSize, true));
				}
				if (flexItem.isAutoStretch()) {
					flexItem.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
					// consumedLineExtent grows by each margin box height for isRow, so later items
					// of the line are laid out with maxHeight raised by what the items before them
					// take.
					viewRoot.getCSSLayouter().layoutBox(flexItem, maxWidth, maxHeight + consumedLineExtent);
				}
				if (isVertical) {
					consumedLineExtent += flexItem.getMarginBoxHeight();
				}
				flexItem.advanceLayoutStage(FlexItem.LayoutStage.S5_CROSS_SIZE_FINAL);
				flexItem = flexItem.getNext();
			}
		}
	}

	/**
	 * Lays out one item and decides whether the container must break at it. Returns true when
	 * pagination of this container ends here: the container left the undividable context, a split
	 * was applied, or a split before the item moved content. Only non-wrapping containers split
	 * here; wrapping ones always reach the final false.
	 */
	private boolean layoutCrossAxisItem(FlexItem flexItem, float maxWidth, float maxHeight, float startOffset) {
		BlockBox flexContainer = getBox();
		FlexFlags flexData = flexContainer.getFlexData();
		boolean isMultiLine = flexData.isWrap();
		boolean isVertical = flexData.isRow();
		// A single-line container relays each item's whole subtree, a wrapping isRow container
		// only the item itself; startOffset raises the available height for items stacked above.
		if (!isMultiLine) {
			flexItem.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
		} else if (isVertical) {
			flexItem.setLayoutState(UpdateLevel.NEED_LAYOUT);
		}
		viewRoot.getCSSLayouter().layoutBox(flexItem, maxWidth, maxHeight + startOffset);

		// Layout of the item can put the container outside the undividable context; the caller
		// treats the true result as the end of this pass.
		if (!flexContainer.getViewRoot().getCSSLayouter().isInsideUndividable(flexContainer)) {
			return true;
		}

		flexItem.advanceLayoutStage(FlexItem.LayoutStage.S4_CROSS_SIZE_BASE);

		if (!isMultiLine) {
			if (isVertical) {
				// For isRow the item's own formatter tells whether it split; if not, the
				// pagination toolkit may still find a break before the item at the current offset.
				BreakPosition splitState = flexItem.getFormatter().getBreakPosition();
				boolean splitRequired = splitState != BreakPosition.SPLIT_NONE;
				if (!splitRequired) {
					splitRequired = splitBefore(flexItem, viewRoot.getPaginationToolkit().computeSplitBreak(flexContainer, flexItem, maxHeight + startOffset));
					if (splitRequired) {
						splitState = BreakPosition.SPLIT_BEFORE;
					}
				}
				if (splitRequired) {
					flexItem.setHasBeenSplit(true);
					setBreakPosition(BreakPosition.SPLIT_INSIDE);

					// SPLIT_BEFORE removes the item and everything after it; SPLIT_INSIDE keeps
					// the item, sizes it to its content height and then falls through to drop what
					// follows; SPLIT_AFTER keeps the item and drops what follows.
					switch (splitState) {
						case SPLIT_BEFORE:
							trimLinesAfter(flexItem, true);
							break;
						case SPLIT_INSIDE:
							flexItem.setFlexedCrossSize(flexItem.getContentHeight());
							// fall through: the following items are trimmed as well
						case SPLIT_AFTER:
							trimLinesAfter(flexItem, false);
							break;
						default:
							break;
					}
					// Lines are sized again with retryLayout so base sizes reflect the shortened
					// content without laying the items out a second time.
					sizeFlexLines(maxWidth, maxHeight, true);
					return true;
				}
			} else {
				BreakPosition splitState = flexItem.getFormatter().getBreakPosition();
				if (splitState == BreakPosition.SPLIT_NONE) {
					// For non-row containers a break whose box is the item itself marks the item's
					// formatter SPLIT_BEFORE; a break elsewhere is handed to splitBefore, which
					// ends the pass when it applies.
					BreakResult breakResult = viewRoot.getPaginationToolkit().computeSplitBreak(flexContainer, flexItem, maxHeight);
					if (breakResult != null) {
						if (breakResult.getBreakBox() == flexItem) {
							splitState = BreakPosition.SPLIT_BEFORE;
							flexItem.getFormatter().setBreakPosition(splitState);
						} else if (splitBefore(flexItem, breakResult)) {
							return true;
						}
					}
				}
				switch (splitState) {
					case SPLIT_BEFORE:
						// A SPLIT_BEFORE moves the container's first item, and so the whole line,
						// to the next container with a break of type NEXT.
						if (splitAtItem(getFirstFlexItem(flexContainer), (short) -1)) {
							return true;
						}
						break;
					case SPLIT_INSIDE:
						// A split inside the item is reported by the container without ending the
						// line, so the remaining items are still laid out.
						setBreakPosition(BreakPosition.SPLIT_INSIDE);
						break;
					default:
						break;
				}
			}
		}
		return false;
	}

	/**
	 * Removes every item that follows flexItem in line order, across all lines, and flexItem
	 * itself when including is true. Lines after the one holding flexItem are removed whole; that
	 * line is removed only if it ends up empty. If flexItem is in no line nothing changes.
	 */
	private void trimLinesAfter(FlexItem flexItem, boolean including) {
		boolean removeAfter = false;
		for (Iterator<FlexLine> iterator = flexLines.iterator(); iterator.hasNext(); ) {
			FlexLine myFlexLine = iterator.next();
			if (removeAfter) {
				iterator.remove();
				continue;
			}
			FlexItem myFlexItem = myFlexLine.getFirstItem();
			FlexItem next;
			while (myFlexItem != null) {
				// next is read before removeItem so the walk can move past an item that was just
				// removed from its line.
				next = myFlexItem.getNext();
				if (removeAfter) {
					myFlexLine.removeItem(myFlexItem);
				} else if (myFlexItem == flexItem) {
					if (including) {
						myFlexLine.removeItem(myFlexItem);
					}
					removeAfter = true;
				}
				myFlexItem = next;
			}
			if (removeAfter && myFlexLine.isEmpty()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Returns true when it moved a line to the next page. Only wrapping containers whose height
	 * length isUnitTwo take part. A line other than the first that pushes the page's running cross
	 * size past the threshold gets a break before its first item.
	 */
	private boolean fitsBeforeBreak(FlexLine flexLine, float lowestBreakPoint, float currentPageCrossSize) {
		BlockBox flexContainer = getBox();
		FlexFlags flexData = flexContainer.getFlexData();
		if (!flexData.isWrap() || !flexContainer.getHeightLength().isUnitTwo()) {
			return false;
		}
		// The threshold is the container's cross size for isRow and the lowest break point of the
		// page otherwise.
		float verticalShift = flexData.isRow() ? getContainerSize(true, false) : lowestBreakPoint;
		FlexItem fixedItem = null;
		boolean fixedPaginationMode = false;
		if (!flexLine.isFirst() && FloatUtils.isSignificantlyGreater(currentPageCrossSize, verticalShift)) {
			fixedPaginationMode = true;
			fixedItem = flexLine.getFirstItem();
		}
		if (fixedItem != null) {
			// The pagination toolkit may supply the break; if not, a plain NEXT break at the item
			// is used unless the item is the topmost class-A box, and with no break at all the
			// result stays false.
			BreakResult breakResult = viewRoot.getPaginationToolkit().createBreakFor(fixedItem, PageContainerBox.BreakType.NEXT);
			if (breakResult == null && !fixedItem.isTopMostClassABox(PageContainerBox.BreakType.NEXT)) {
				breakResult = new BreakResult(fixedItem, fixedItem, PageContainerBox.BreakType.NEXT);
			}
			if (breakResult != null) {
				PageBoxUpdater updater = new PageBoxUpdater(viewRoot);
				updater.setAnalysisResult(breakResult);
				updater.run();
			} else {
				fixedPaginationMode = false;
			}
		}
		return fixedPaginationMode;
	}

	/**
	 * Distributes main-axis free space of each line as contribution offsets, which positionItems
	 * adds in front of each item. The continuation twin of a split single-line column container
	 * instead copies the offsets its first twin computed.
	 */
	private void alignMainAxis() {
		BlockBox flexContainer = getBox();
		FlexFlags flexData = flexContainer.getFlexData();
		if (flexData.isRow() || flexData.isWrap() || !flexContainer.hasPreviousTwin()) {
			float crossGapSize = getGapSize(false);
			for (FlexLine flexLine : flexLines) {
				if (flexLine.isEmpty()) {
					flexContainer.getViewRoot().getLog().fine("Flex layout encountered an unexpected empty flex line.");
					continue;
				}
				// Free space is the container's main size minus each item's outer size, border and
				// padding, the gaps between items and every margin whose value does not report
				// isUnitTwo.
				float availableFreeSpace = getContainerSize(false, false);
				int numberOfAutoMarginsAtEnd = 0;
				boolean isFirstItem = true;
				FlexItem flexItem = flexLine.getFirstItem();
				while (flexItem != null) {
					availableFreeSpace -= flexItem.getOuterSize(false);
					availableFreeSpace -= flexItem.getBorderPaddingWidth(isVerticalFlow());
					if (!isFirstItem) {
						availableFreeSpace -= crossGapSize;
					} else {
						isFirstItem = false;
					}
					// Margins reporting isUnitTwo are counted instead of subtracted, so they can
					// take a share of the free space below.
					if (flexItem.getMarginEnd(false).isUnitTwo()) {
						// auto-margins are not considered in the definition of the outer size
						numberOfAutoMarginsAtEnd++;
					} else {
						availableFreeSpace -= flexData.isRow() ? flexItem.getMarginTop() : flexItem.getMarginLeft();
					}
					if (flexItem.getMarginEnd(true).isUnitTwo()) {
						numberOfAutoMarginsAtEnd++;
					} else {
						availableFreeSpace -= flexData.isRow() ? flexItem.getMarginBottom() : flexItem.getMarginRight();
					}
					flexItem = flexItem.getNext();
				}
				// Positive free space is shared equally among the counted margins and nothing is
				// left for justification: with 120 free and 3 such margins each becomes 40.
				// Otherwise those margins are set to 0.
				if (numberOfAutoMarginsAtEnd > 0 && FloatUtils.isSignificantlyGreater(availableFreeSpace, 0F)) {
					float sizeOfMargin = availableFreeSpace / numberOfAutoMarginsAtEnd;
					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (flexItem.getMarginEnd(false).isUnitTwo()) {
							flexItem.setMargin(flexData.isRow(), false, sizeOfMargin);
						}
						if (flexItem.getMarginEnd(true).isUnitTwo()) {
							flexItem.setMargin(flexData.isRow(), true, sizeOfMargin);
						}
						flexItem = flexItem.getNext();
					}
					availableFreeSpace = 0F;
				} else {
					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (flexItem.getMarginEnd(false).isUnitTwo()) {
							flexItem.setMargin(flexData.isRow(), false, 0F);
						}
						if (flexItem.getMarginEnd(true).isUnitTwo()) {
							flexItem.setMargin(flexData.isRow(), true, 0F);
						}
						flexItem = flexItem.getNext();
					}
				}
				// justify-content is first resolved against the free space, then start, end, left
				// and right values are mapped to FLEX_START_UNSAFE or FLEX_END_UNSAFE from the
				// reverse flag and, for columns, the container direction.
				Alignment alignment = viewRoot.getAlignmentToolkit().resolveOverflowFromOffset(flexContainer.getUsedJustifyContent(), availableFreeSpace);
				if (alignment.isLeftUnsafe()) {
					if (flexData.isRow()) {
						alignment = flexData.isReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
					} else {
						// column sub-case
						alignment = flexData.isReverse() == flexContainer.isLeftToRightDirection() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
					}
				} else if (alignment.isRightUnsafe()) {
					if (flexData.isRow()) {
						alignment = flexData.isReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
					} else {
						// column sub-case
						alignment = flexData.isReverse() == flexContainer.isLeftToRightDirection() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
					}
				} else if (alignment.isStart()) {
					if (flexData.isRow()) {
						alignment = flexData.isReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
					} else {
						// column sub-case
						alignment = flexData.isReverse() == flexContainer.isLeftToRightDirection() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
					}
				} else if (alignment.isEnd()) {
					if (flexData.isRow()) {
						alignment = flexData.isReverse() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
					} else {
						// column sub-case
						alignment = flexData.isReverse() == flexContainer.isLeftToRightDirection() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
					}
				}
				switch (alignment) {
					case FLEX_START_UNSAFE:
						// by default
						break;
					case FLEX_END_UNSAFE:
						// Only the first item gets an offset; the offsets of later items are
						// relative to the end of the previous item, so the whole line moves by the
						// free space.
						flexLine.getFirstItem().setContributionOffset(availableFreeSpace);
						break;
					// Equal space before every item and after the last: 100 free over 4 items
					// gives 100/5=20 before each item, leaving 20 at the end. With no positive
					// free space the case falls through to centering.
					case SPACE_EVENLY:
						if (availableFreeSpace > 0F) {
							float offset = availableFreeSpace / (flexLine.getItemCount() + 1);
							flexItem = flexLine.getFirstItem();
							while (flexItem != null) {
								flexItem.setContributionOffset(offset);
								flexItem = flexItem.getNext();
							}
							break;
						}
						// no free space: falls back to centering
					case SPACE_AROUND:
						if (availableFreeSpace > 0F) {
							float offset = availableFreeSpace / flexLine.getItemCount();
							boolean isFirst = true;
							flexItem = flexLine.getFirstItem();
							while (flexItem != null) {
								if (isFirst) {
									flexItem.setContributionOffset(offset / 2F);
									isFirst = false;
								} else {
									flexItem.setContributionOffset(offset);
								}
								flexItem = flexItem.getNext();
							}
							break;
						}
						// no free space: falls back to centering
					case CENTER_UNSAFE:
						flexLine.getFirstItem().setContributionOffset(availableFreeSpace / 2F);
						break;
					// Space goes only between items: 90 over 4 items gives 0, 30, 30 and 30. With
					// one item only the first item's zero offset is written.
					case SPACE_BETWEEN:
						if (availableFreeSpace > 0F) {
							float offset = availableFreeSpace / (flexLine.getItemCount() - 1);
							flexLine.getFirstItem().setContributionOffset(0F);
							flexItem = flexLine.getFirstItem().getNext();
							while (flexItem != null) {
								flexItem.setContributionOffset(offset);
								flexItem = flexItem.getNext();
							}
						}
						break;
					default:
						break;
				}
				// Each item after the first also gets the gap added to its offset, after
				// justification has set it.
				if (crossGapSize > 0 && flexLine.getItemCount() > 1) {
					flexItem = flexLine.getFirstItem().getNextFlexSibling();
					while (flexItem != null) {
						flexItem.setContributionOffset(flexItem.getContributionOffset() + crossGapSize);
						flexItem = flexItem.getNext();
					}
				}
			}
		} else {
			// continuation of a split single-line column container: take the offsets from the first twins' line
			if (flexLines.isEmpty() || flexLines.getFirst().isEmpty()) {
				flexContainer.getViewRoot().getLog().fine("Flex layout encountered an unexpected empty flex line.");
			} else {
				// Offsets come from the line of the first twin of this fragment's first item;
				// offsets and outer sizes of first-twin items with no twin here are summed so the
				// next matching item starts where its first twin did.
				FlexLine myTestLine = ((FlexItem) flexLines.getFirst().getFirstItem().getFirstTwin()).getLine();
				FlexItem flexItem = flexLines.getFirst().getFirstItem();

				float offset = 0f;
				FlexItem myTestLineItem = myTestLine.getFirstItem();
				while (myTestLineItem != null) {
					// With first-twin items A (offset 10, outer size 50) and B (offset 5) and only
					// B continued here, A gives 10+50=60 and B's twin gets 60+5=65.
					float newOffset = offset + myTestLineItem.getContributionOffset();
					if (flexItem.getFirstTwin() == myTestLineItem) {
						flexItem.setContributionOffset(newOffset);
						flexItem = flexItem.getNext();
						if (flexItem == null) {
							break;
						}
						offset = 0;
					} else {
						offset = newOffset + myTestLineItem.getOuterSize(true);
					}
					myTestLineItem = myTestLineItem.getNext();
				}
			}
		}
	}

	/**
	 * Sets cross-axis margins and offsets of each item, the container's cross extent and, for
	 * wrapping containers, the leading space of each line. Expects the line sizes from
	 * resolveCrossSizes; the offsets go to setCachedMainSize and the line spacing to setCrossSize,
	 * both read by positionItems.
	 */
	private void alignCrossAxis(float availableCrossSize) {
		BlockBox flexContainer = getBox();
		FlexFlags flexData = flexContainer.getFlexData();
		for (FlexLine flexLine : flexLines) {
			for (FlexItem flexItem = flexLine.getFirstItem(); flexItem != null; flexItem = flexItem.getNext()) {
				short numberOfAuto = 0;
				CssValue marginStart = flexItem.getMarginStart(false);
				float marginStartValue;
				// Cross margins reporting isUnitTwo count as 0 here and take leftover line space;
				// other margins are resolved against availableCrossSize.
				if (marginStart.isUnitTwo()) {
					marginStartValue = 0F;
					numberOfAuto++;
				} else {
					marginStartValue = marginStart.resolve(availableCrossSize);
				}
				CssValue marginEnd = flexItem.getMarginStart(true);
				float marginEndValue;
				if (marginEnd.isUnitTwo()) {
					marginEndValue = 0F;
					numberOfAuto++;
				} else {
					marginEndValue = marginEnd.resolve(availableCrossSize);
				}
				// A line of 100 holding a 60 border box with two such margins gives each margin
				// 20; if the item does not fit, only the start margin takes the negative remainder
				// and the end margin keeps the value it had.
				if (numberOfAuto != 0) {
					float outerSize = flexItem.getBorderBoxMainSize() + marginStartValue + marginEndValue;
					if (FloatUtils.isSignificantlyLess(outerSize, flexLine.getMainSize())) {
						float marginValue = (flexLine.getMainSize() - outerSize) / numberOfAuto;
						if (marginStart.isUnitTwo()) {
							flexItem.setMargin(!flexData.isRow(), false, marginValue);
						}
						if (marginEnd.isUnitTwo()) {
							flexItem.setMargin(!flexData.isRow(), true, marginValue);
						}
					} else {
						// the item does not fit: the start auto margin takes the (negative) remaining space
						if (marginStart.isUnitTwo()) {
							flexItem.setMargin(!flexData.isRow(), false, flexLine.getMainSize() - outerSize);
						}
					}
				}
			}
		}
		for (FlexLine flexLine : flexLines) {
			LinkedHashMap<FlexItem, Float> baseLineMapping = new LinkedHashMap<>();
			float maxBaseLine = 0F;
			for (FlexItem flexItem = flexLine.getFirstItem(); flexItem != null; flexItem = flexItem.getNext()) {
				// Only items with definite margins get a cross offset; the others keep the value
				// they had.
				if (flexItem.hasDefiniteMargins()) {
					float offset = 0F;
					float markerPosition = 0;
					float freeSpace = flexLine.getMainSize() - flexItem.getMainExtent(true);
					// align-self is resolved against the item's free space in the line, then
					// mapped to a start or end, swapped for wrap-reverse, and for non-start values
					// led by the container or item direction on isRow.
					Alignment alignment = viewRoot.getAlignmentToolkit().resolveOverflowFromOffset(flexItem.getAlignment(), freeSpace);
					switch (alignment) {
						case FLEX_START_UNSAFE:
							if (flexData.isWrapReverse()) {
								alignment = Alignment.FLEX_END_UNSAFE;
							}
							break;
						case FLEX_END_UNSAFE:
							if (flexData.isWrapReverse()) {
								alignment = Alignment.FLEX_START_UNSAFE;
							}
							break;
						case STRETCH:
							alignment = flexData.isWrapReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
							break;
						// FIRST_BASELINE is treated as a start for isRow; otherwise it is kept and
						// the item's baseline recorded for the second pass below.
						case FIRST_BASELINE:
							if (flexData.isRow()) {
								alignment = flexData.isWrapReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
							}
							break;
						case START_UNSAFE:
							if (flexData.isRow()) {
								alignment = flexContainer.isLeftToRightDirection() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
							} else {
								// column sub-case
								alignment = Alignment.FLEX_START_UNSAFE;
							}
							break;
						case END_UNSAFE:
							if (flexData.isRow()) {
								alignment = flexContainer.isLeftToRightDirection() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
							} else {
								// column sub-case
								alignment = Alignment.FLEX_END_UNSAFE;
							}
							break;
						case SELF_START_UNSAFE:
							if (flexData.isRow()) {
								alignment = flexItem.isLeftToRightDirection() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
							} else {
								// column sub-case
								alignment = Alignment.FLEX_START_UNSAFE;
							}
							break;
						case SELF_END_UNSAFE:
							if (flexData.isRow()) {
								alignment = flexItem.isLeftToRightDirection() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
							} else {
								// column sub-case
								alignment = Alignment.FLEX_END_UNSAFE;
							}
							break;
						default:
							break;
					}
					// A continuation twin of a non-row, non-wrapping container falls back to
					// FLEX_START_UNSAFE for alignments that do not pass isSafe.
					if (!flexData.isRow() && !flexData.isWrap() && flexContainer.hasPreviousTwin() && !alignment.isSafe()) {
						alignment = Alignment.FLEX_START_UNSAFE;
					}
					switch (alignment) {
						case FLEX_END_UNSAFE:
							offset = freeSpace;
							break;
						case CENTER_UNSAFE:
							offset = freeSpace / 2F;
							break;
						case FIRST_BASELINE:
							markerPosition = getBaseline(flexItem);
							baseLineMapping.put(flexItem, markerPosition);
							maxBaseLine = Math.max(maxBaseLine, markerPosition);
							break;
						default:
							break;
					}
					flexItem.setCachedMainSize(offset);
				}
			}
			// Baseline items are shifted by how far their baseline lies above the deepest one:
			// baselines 12 and 20 give offsets 8 and 0.
			for (FlexItem flexItem : baseLineMapping.keySet()) {
				float position = maxBaseLine - baseLineMapping.get(flexItem);
				flexItem.setCachedMainSize(position);
			}
		}
		// set flex container cross-size
		float crossSize = 0F;
		// For isRow the cross extent is the given width; otherwise it is the sum of all line sizes
		// plus gaps and becomes the content height.
		boolean skipLines = isVerticalFlow();
		float crossGapSize = getGapSize(true);
		if (skipLines) {
			crossSize = availableCrossSize;
		} else {
			for (FlexLine flexLine : flexLines) {
				crossSize += flexLine.getMainSize();
				if (!flexLine.isFirst()) {
					crossSize += crossGapSize;
				}
			}
		}
		if (skipLines) {
			flexContainer.updateContentWidth(crossSize);
		} else {
			flexContainer.updateContentHeight(crossSize);
		}

		// align-content spreads the remaining cross space as leading space before lines;
		// setCrossSize holds that space and STRETCH instead enlarges every line's size.
		if (flexData.isWrap()) {
			float occupiedAC = 0;
			for (FlexLine flexLine : flexLines) {
				occupiedAC += flexLine.getMainSize();
				if (!flexLine.isFirst()) {
					occupiedAC += crossGapSize;
				}
			}
			float remainingFreeSpace = flexContainer.getSize(!skipLines) - occupiedAC;
			Alignment alignment = viewRoot.getAlignmentToolkit().resolveOverflowFromOffset(flexContainer.getUsedAlignContent(), remainingFreeSpace);
			if (alignment.isStart()) {
				if (flexData.isRow()) {
					alignment = flexData.isWrapReverse() != flexContainer.isLeftToRightDirection() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
				} else {
					// column sub-case
					alignment = flexData.isWrapReverse() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
				}
			} else if (alignment.isEnd()) {
				if (flexData.isRow()) {
					alignment = flexData.isWrapReverse() != flexContainer.isLeftToRightDirection() ? Alignment.FLEX_END_UNSAFE : Alignment.FLEX_START_UNSAFE;
				} else {
					// column sub-case
					alignment = flexData.isWrapReverse() ? Alignment.FLEX_START_UNSAFE : Alignment.FLEX_END_UNSAFE;
				}
			}

			switch (alignment) {
				case FLEX_START_UNSAFE:
					// the default
					break;
				case FLEX_END_UNSAFE:
					flexLines.getFirst().setCrossSize(remainingFreeSpace);
					break;
				case SPACE_EVENLY:
					if (remainingFreeSpace > 0F) {
						float addPadding = remainingFreeSpace / (flexLines.size() + 1);
						for (FlexLine flexLine : flexLines) {
							flexLine.setCrossSize(addPadding);
						}
						break;
					}
					// no free space: falls back to centering
				case SPACE_AROUND:
					// 120 free over 3 lines gives 120/3/2=20 before the first line and 40 before
					// each later one, leaving 20 after the last. With no positive free space the
					// case falls through to centering.
					if (remainingFreeSpace > 0F) {
						boolean isFirst = true;
						float addPadding = remainingFreeSpace / flexLines.size() / 2F;
						for (FlexLine flexLine : flexLines) {
							flexLine.setCrossSize(addPadding);
							if (isFirst) {
								addPadding *= 2F;
								isFirst = false;
							}
						}
						break;
					}
					// no free space: falls back to centering
				case CENTER_UNSAFE:
					flexLines.getFirst().setCrossSize(remainingFreeSpace / 2F);
					break;
				// Space only between lines; a single line or no positive free space leaves the
				// leading space unchanged.
				case SPACE_BETWEEN:
					if (remainingFreeSpace > 0F && flexLines.size() > 1) {
						float addPadding = remainingFreeSpace / (flexLines.size() - 1);
						boolean isFirst = true;
						for (FlexLine flexLine : flexLines) {
							if (!isFirst) {
								flexLine.setCrossSize(addPadding);
							}
							isFirst = false;
						}
					}
					break;
				case STRETCH:
					if (remainingFreeSpace > 0) {
						float additionalItemSize = remainingFreeSpace / flexLines.size();
						for (FlexLine flexLine : flexLines) {
							flexLine.setMainSize(flexLine.getMainSize() + additionalItemSize);
						}
					}
					break;
				default:
					break;
			}

			// The gap between lines is added to the leading space of every line except the first.
			if (crossGapSize > 0) {
				for (FlexLine flexLine : flexLines) {
					if (!flexLine.isFirst()) {
						flexLine.setCrossSize(flexLine.getCrossSize() + crossGapSize);
					}
				}
			}
		}
	}

	/**
	 * The baseline used for alignment is the item's line bottom from InlineBaselineKt.
	 */
	private float getBaseline(FlexItem flexItem) {
		return InlineBaselineKt.getLineBottom(flexItem);
	}

	/**
	 * Turns line spacing, line sizes, contribution offsets and cross offsets into final box
	 * offsets, then clears each item's metrics and marks it S6_LAYOUT_FINISHED. Does nothing when
	 * there are no lines.
	 */
	private void positionItems(float maxWidth) {
		if (flexLines.isEmpty()) {
			return;
		}
		FlexFlags flexData = getBox().getFlexData();
		boolean isRow = flexData.isRow();
		boolean isReverse = flexData.isReverse();
		boolean isWrapReverse = flexData.isWrapReverse();
		float lineOffset = 0;
		// With wrap-reverse lines are placed from the far edge backwards (maxWidth for isRow,
		// content box height otherwise), subtracting each line's leading space and size before
		// placing it.
		if (isWrapReverse) {
			if (isRow) {
				lineOffset = maxWidth;
			} else {
				lineOffset = getBox().getContentBoxHeight();
			}
		}
		for (FlexLine flexLine : flexLines) {
			if (isWrapReverse) {
				lineOffset -= flexLine.getCrossSize() + flexLine.getMainSize();
			} else {
				lineOffset += flexLine.getCrossSize();
			}
			// For isRow the line offset goes to x and items advance along y; otherwise the line
			// offset is y and items advance along x. Reverse order starts at the container's main
			// size.
			float x = isRow ? lineOffset : isReverse ? getContainerSize(false, false) : 0F;
			float y = isRow ? isReverse ? getContainerSize(false, false) : 0F : lineOffset;
			float offset = 0F;
			FlexItem flexItem = flexLine.getFirstItem();
			while (flexItem != null) {
				float pointX = x;
				float pointY = y;
				// Going forward the item's contribution offset is added before it and its outer
				// size after it: offsets 10 and 0 with sizes 50 and 60 place items at 10 and 60.
				// Going in reverse both are subtracted before placing.
				if (isReverse) {
					offset -= flexItem.getOuterSize(true) + flexItem.getContributionOffset();
				} else {
					offset += flexItem.getContributionOffset();
				}
				if (isRow) {
					pointX += flexItem.getCachedMainSize();
					pointY += offset;
				} else {
					pointY += flexItem.getCachedMainSize();
					pointX += offset;
				}
				if (!isReverse) {
					offset += flexItem.getOuterSize(true);
				}

				flexItem.setBoxOffset(pointX, pointY);
				flexItem.clearMetrics();
				flexItem.advanceLayoutStage(FlexItem.LayoutStage.S6_LAYOUT_FINISHED);

				flexItem = flexItem.getNext();
			}
			if (!isWrapReverse) {
				lineOffset += flexLine.getMainSize();
			}
		}
	}

	/**
	 * Grows or shrinks the items of one line to fill the container's main size, then marks them
	 * S2_MAIN_SIZE_FLEXED. Items are frozen one or more at a time until all are; each pass shares
	 * the remaining free space among unfrozen items and freezes items whose result broke a min or
	 * max limit.
	 */
	private void resolveFlexibleLengths(FlexLine flexLine, float maxWidth) {
		FlexFlags flexFlags = getBox().getFlexData();
		boolean singleLineColumn = !flexFlags.isRow() && !flexFlags.isWrap() && getBox().hasPreviousTwin();

		if (singleLineColumn) {
			// continuation of a split single-line column container: take the sizes from the first twins
			FlexItem flexItem = flexLine.getFirstItem();
			while (flexItem != null) {
				flexItem.setFlexedCrossSize(((FlexItem) flexItem.getFirstTwin()).getOuterSize(false));
				flexItem.advanceLayoutStage(FlexItem.LayoutStage.S2_MAIN_SIZE_FLEXED);
				flexItem = flexItem.getNext();
			}
			return;
		}

		float availableSpace = 0F;

		// initial free space: sum of the outer sizes of all items
		FlexItem flexItem = flexLine.getFirstItem();
		while (flexItem != null) {
			availableSpace += flexItem.getOuterSize(true);
			flexItem.setFrozen(false);
			flexItem = flexItem.getNext();
		}
		float availableGapSize = 0F;
		if (flexLine.getItemCount() > 1) {
			availableGapSize = getGapSize(false) * (flexLine.getItemCount() - 1);
			availableSpace += availableGapSize;
		}

		// The line grows when the sum of outer sizes and gaps is significantly below the
		// container's main size, and shrinks otherwise, including when they are equal.
		boolean growing = FloatUtils.isSignificantlyLess(availableSpace, getContainerSize(false, false));
		// items with a zero flex factor, or whose base size already exceeds the target in the flex direction, are frozen
		flexItem = flexLine.getFirstItem();
		// An item is frozen at once when its grow or shrink factor is zero, or when its
		// hypothetical size already lies beyond its outer size in the direction of flexing.
		while (flexItem != null) {
			float flexValue = growing ? flexItem.getFlexGrow() : flexItem.getFlexShrink();
			if (flexValue == 0F) {
				flexItem.setFrozen(true);
			} else {
				if (growing) {
					if (FloatUtils.isSignificantlyGreater(flexItem.getOuterHypotheticalSize(true), flexItem.getOuterSize(true))) {
						flexItem.setFrozen(true);
					}
				} else if (FloatUtils.isSignificantlyLess(flexItem.getOuterHypotheticalSize(true), flexItem.getOuterSize(true))) {
					flexItem.setFrozen(true);
				}
			}
			flexItem = flexItem.getNext();
		}

		float usedSpace = 0F;
		int unfrozenCount = 0;
		flexItem = flexLine.getFirstItem();
		while (flexItem != null) {
			if (flexItem.isFrozen()) {
				usedSpace += flexItem.getOuterSize(true);
			} else {
				usedSpace += flexItem.getOuterHypotheticalSize(true);
				unfrozenCount++;
			}
			flexItem = flexItem.getNext();
		}

		// Initial free space, counting frozen items by outer size and the others by hypothetical
		// size; it scales the space handed out when factors sum below 1.
		float totalPositiveFreeSpace = getContainerSize(false, false) - usedSpace - availableGapSize;
		float magnitude = 0F;

		while (unfrozenCount > 0) {
			unfrozenCount = 0;
			usedSpace = 0F;
			magnitude = 0F;
			flexItem = flexLine.getFirstItem();
			while (flexItem != null) {
				if (flexItem.isFrozen()) {
					usedSpace += flexItem.getOuterSize(true);
				} else {
					usedSpace += flexItem.getOuterHypotheticalSize(true);
					unfrozenCount++;
					magnitude += growing ? flexItem.getFlexGrow() : flexItem.getFlexShrink();
				}
				flexItem = flexItem.getNext();
			}
			float remainingFreeSpace = getContainerSize(false, false) - usedSpace - availableGapSize;

			// a sum of flex factors below 1 only distributes that fraction of the initial free space
			if (magnitude < 1.0F) {
				float temporarySpace = totalPositiveFreeSpace * magnitude;
				if (Math.abs(temporarySpace) < Math.abs(remainingFreeSpace)) {
					remainingFreeSpace = temporarySpace;
				}
			}

			if (!FloatUtils.isApproximatelyEqual(remainingFreeSpace, 0F)) {
				// Growth is shared by grow factor: 90 free with factors 1 and 2 adds 30 and 60 to
				// the hypothetical sizes.
				if (growing) {
					usedSpace = 0F;
					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (!flexItem.isFrozen()) {
							usedSpace += flexItem.getFlexGrow();
						}
						flexItem = flexItem.getNext();
					}

					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (!flexItem.isFrozen()) {
							float factor = flexItem.getFlexGrow() / usedSpace;
							flexItem.setFlexedCrossSize(flexItem.getOuterHypotheticalSize(false) + (remainingFreeSpace * factor));
						}
						flexItem = flexItem.getNext();
					}
				} else {
					// Shrinking is weighted by shrink factor times inner base size (hypothetical
					// size minus surrounding area): 60 overflow over items of 100 and 200 with
					// factor 1 takes 20 and 40. A zero total weight leaves items unshrunk.
					float[] shrinkFactor = new float[flexLine.getItemCount()];
					float totalScaledShrinkFactor = 0F;
					int offset = 0;
					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (!flexItem.isFrozen()) {
							float initiallySpecifiedSize = flexItem.getOuterHypotheticalSize(true) - flexItem.getSurroundingAreaSize(isVerticalFlow());
							shrinkFactor[offset] = flexItem.getFlexShrink() * initiallySpecifiedSize;
							totalScaledShrinkFactor += shrinkFactor[offset];
						} else {
							shrinkFactor[offset] = 0F;
						}
						offset++;
						flexItem = flexItem.getNext();
					}
					offset = 0;
					flexItem = flexLine.getFirstItem();
					while (flexItem != null) {
						if (!flexItem.isFrozen()) {
							float factor = totalScaledShrinkFactor == 0F ? 0F : (shrinkFactor[offset] / totalScaledShrinkFactor);
							flexItem.setFlexedCrossSize(flexItem.getOuterHypotheticalSize(false) - (Math.abs(remainingFreeSpace) * factor));
						}
						offset++;
						flexItem = flexItem.getNext();
					}
				}
			}

			// Violations are measured on the flexed size: above maxLimit clamps down and adds a
			// negative amount, below the larger of the min size and the metrics minimum clamps up
			// and adds a positive one.
			ArrayList<FlexItem> minViolations = new ArrayList<>();
			ArrayList<FlexItem> maxViolations = new ArrayList<>();
			float totalViolation = 0F;
			flexItem = flexLine.getFirstItem();
			while (flexItem != null) {
				if (!flexItem.isFrozen()) {
					float actualExtent = Math.max(flexItem.getOuterSize(false), 0F);
					float maxLimit = flexItem.getMaxLimit(flexFlags.isRow());
					float actualMinSize = flexItem.getMinSize(isVerticalFlow());
					if (!Float.isNaN(flexItem.getMetrics().minSize)) {
						actualMinSize = Math.max(flexItem.getMetrics().minSize, actualMinSize);
					}

					if (FloatUtils.isSignificantlyGreater(actualExtent, maxLimit)) {
						flexItem.setFlexedCrossSize(maxLimit);
						maxViolations.add(flexItem);
						totalViolation += maxLimit - actualExtent;
					} else if (FloatUtils.isSignificantlyLess(actualExtent, actualMinSize)) {
						flexItem.setFlexedCrossSize(actualMinSize);
						minViolations.add(flexItem);
						totalViolation += actualMinSize - actualExtent;
					}
				}
				flexItem = flexItem.getNext();
			}
			// A positive total freezes only min violators, a negative one only max violators, and
			// zero freezes every item. Violations come only from unfrozen items, so each pass
			// freezes at least one of them and the loop ends.
			if (totalViolation > 0F) {
				for (FlexItem item : minViolations) {
					item.setFrozen(true);
				}
			} else if (totalViolation < 0F) {
				for (FlexItem item : maxViolations) {
					item.setFrozen(true);
				}
			} else {
				flexItem = flexLine.getFirstItem();
				while (flexItem != null) {
					flexItem.setFrozen(true);
					flexItem = flexItem.getNext();
				}
			}
		}
		flexItem = flexLine.getFirstItem();
		while (flexItem != null) {
			flexItem.advanceLayoutStage(FlexItem.LayoutStage.S2_MAIN_SIZE_FLEXED);
			flexItem = flexItem.getNext();
		}
	}

	/**
	 * Returns a size for the item along the given axis when one can be decided without content
	 * layout, or null otherwise. Sources are tried in order: a laid-out container's own size, a
	 * pixel length, a percentage or calc resolved against maxWidth, sizes imposed by the parent
	 * flex container, a definite size of a nested container, and for a block row container asked
	 * along isVertical with a length that isUnitTwo, maxWidth itself.
	 */
	public static Float computeItemSize(CssValue length, BlockBox flexBox, float maxWidth, boolean isVertical) {
		if (!flexBox.isFlexContainer() && !flexBox.isFlexItem()) {
			return null;
		}
		// Absolutely positioned containers and grid items past pre-layout already have their size,
		// so width or height is returned depending on whether isRow matches isVertical.
		if (flexBox.isFlexContainer() && (flexBox.isAbsolutelyPositioned() || (flexBox.isGridItem() && !((GridItemBox) flexBox).isPreLayout()))) {
			return flexBox.getFlexData().isRow() == isVertical ? flexBox.getWidth() : flexBox.getHeight();
		}
		if (!length.isUnitOne() && length.isPixels()) {
			return length.number;
		} else if (length.isPercentOrCalc()) {
			// The percentage is resolved against maxWidth unless the parent is a flex item that
			// does not need resolution along its own axis and already has a definite size there.
			boolean parentInformationMissing = flexBox.getParent().isFlexItem();
			if (parentInformationMissing) {
				FlexItem parentBox = (FlexItem) flexBox.getParent();
				boolean parentIsVertical = parentBox.getParent().getFlexData().isRow() != isVertical;
				parentInformationMissing = !parentBox.needsResolution(parentIsVertical);
				if (parentInformationMissing) {
					parentInformationMissing = parentBox.isSizeDefinite(true, parentIsVertical);
				}
			}

			if (!parentInformationMissing) {
				return length.resolve(maxWidth);
			}
		}

		if (flexBox.isFlexItem()) {
			FlexItem flexItem = (FlexItem) flexBox;
			BlockBox flexContainer = flexItem.getContainer();
			FlexFormatter formatter = (FlexFormatter) flexContainer.getFormatter();
			FlexFlags flexFlags = flexContainer.getFlexData();

			// A stretched item of a non-wrapping container whose size length does not report
			// isUnitTwo takes the container's content-box width for isRow, height otherwise,
			// clamped to the item's limits.
			if (isVertical && !flexFlags.isWrap() && !formatter.getSizeLength(true).isUnitTwo() && flexItem.getAlignment().isStretch()) {
				BlockBox parentBox = ((FlexItem) flexBox).getContainer();
				float resolvedWidth = flexFlags.isRow() ? parentBox.getContentBoxWidth() : parentBox.getContentBoxHeight();
				return flexItem.clampSize(resolvedWidth, true);

			} else if (!isVertical && !formatter.getSizeLength(false).isUnitTwo() && flexItem.needsResolution(flexFlags.isRow())) {
				return flexItem.getSize(flexFlags.isRow());
			}
			if (flexBox.isFlexContainer()) {
				if (isVertical == flexFlags.isRow()) {
					if (flexBox.isWidthDefinite(true)) {
						return flexBox.getContentBoxWidth();
					}
				} else {
					if (flexBox.isHeightDefinite(true)) {
						return flexBox.getContentBoxHeight();
					}
				}
			}
		}

		// Inline boxes and containers that are not isRow fall through to null here.
		if (length.isUnitTwo() && !flexBox.isInline() && flexBox.isFlexContainer() && flexBox.getFlexData().isRow() && isVertical) {
			return maxWidth;
		}
		return null;
	}

	/**
	 * Clears each line and then the list, so a new pass starts from no lines.
	 */
	private void clearLines() {
		for (FlexLine myFlexLine : flexLines) {
			myFlexLine.clear();
		}
		flexLines.clear();
	}

	private void removeEmptyLines() {
		for (Iterator<FlexLine> iterator = flexLines.iterator(); iterator.hasNext(); ) {
			FlexLine myFlexLine = iterator.next();
			if (myFlexLine.isEmpty()) {
				iterator.remove();
			}
		}
	}

	/**
	 * True exactly when the container's flex data reports isRow; used wherever the formatter needs
	 * the direction of its own container.
	 */
	private boolean isVerticalFlow() {
		return getBox().getFlexData().isRow();
	}

	/**
	 * Width is returned when crossSize equals isRow, height otherwise: for isRow the cross size is
	 * the width and the main size the height, and the other way round for non-row containers.
	 * withSurroundingAreaSize adds the matching surrounding area.
	 */
	private float getContainerSize(boolean crossSize, boolean withSurroundingAreaSize) {
		FlexFlags flexFlags = getBox().getFlexData();
		float containerSize;
		if (flexFlags.isRow() == crossSize) {
			containerSize = getBox().getWidth();
		} else {
			containerSize = getBox().getHeight();
		}

		if (withSurroundingAreaSize) {
			containerSize += getBox().getSurroundingAreaSize(crossSize == flexFlags.isRow());
		}
		return containerSize;
	}

	/**
	 * Picks the width or height length with the same mapping as getContainerSize.
	 */
	private CssValue getSizeLength(boolean crossSize) {
		FlexFlags flexFlags = getBox().getFlexData();
		if (crossSize == flexFlags.isRow()) {
			return getBox().getWidthLength();
		} else {
			return getBox().getHeightLength();
		}
	}

	/**
	 * Column gap against the width when horizontal equals isRow, row gap against the height
	 * otherwise. Callers pass false for gaps between items in a line and true for gaps between
	 * lines.
	 */
	private float getGapSize(boolean horizontal) {
		BlockBox flexContainer = getBox();
		if (horizontal == flexContainer.getFlexData().isRow()) {
			return flexContainer.getColumnGapSize(flexContainer.getWidth());
		} else {
			return flexContainer.getRowGapSize(flexContainer.getHeight());
		}
	}

	/**
	 * Skips children that are not flex items and returns the first one, or null when there is
	 * none.
	 */
	public static FlexItem getFirstFlexItem(BlockBox flexContainerBox) {
		BlockBox flexItem = flexContainerBox.getFirstChild();
		while (flexItem != null) {
			if (flexItem.isFlexItem()) {
				return (FlexItem) flexItem;
			}
			flexItem = flexItem.getNextSibling();
		}
		return null;
	}

	/**
	 * True only for a flex item whose container exists and is neither isRow nor wrapping; any
	 * other box gives false.
	 */
	public static final boolean isInRowFlexContainer(BlockBox box) {
		if (!box.isFlexItem()) {
			return false;
		}
		FlexItem flexItem = (FlexItem) box;

		BlockBox flexContainer = flexItem.getContainer();
		if (flexContainer == null) {
			return false;
		}
		FlexFlags flexData = flexContainer.getFlexData();
		return flexData.isRow() || flexData.isWrap() ? false : true;
	}

	/**
	 * Returns the cached base size when metrics are already computed. A continuation twin of an
	 * item that is not isRowContainer in a non-wrapping container reuses its first twin's
	 * hypothetical size and width; only the caller marks the metrics computed.
	 */
	public float computeFlexBaseSize(FlexItem flexItem, float containerSize, float maxHeight, boolean retryLayout, SizingMode sizingMode) {
		if (flexItem.getMetrics().computed) {
			return flexItem.getMetrics().baseSize;
		}

		if (!flexItem.isRowContainer() && !flexItem.getContainer().getFlexData().isWrap() && flexItem.hasPreviousTwin()) {
			FlexItem firstTwin = (FlexItem) flexItem.getFirstTwin();
			flexItem.getMetrics().baseSize = firstTwin.getOuterHypotheticalSize(false);
			flexItem.updateContentWidth(firstTwin.getWidth());
			return flexItem.getMetrics().baseSize;
		}

		return computeFlexBaseSizeInternal(flexItem, containerSize, maxHeight, retryLayout, sizingMode);
	}

	/**
	 * Tries a definite basis first (flex basis, or the preferred size when the basis isUnitTwo),
	 * then a replaced element's size through its aspect ratio, and finally the item's content
	 * size, by laying it out or by width measurement.
	 */
	private float computeFlexBaseSizeInternal(FlexItem flexItem, float containerSize, float maxHeight, boolean retryLayout, SizingMode sizingMode) {
		boolean isMainAxisHorizontal = flexItem.isRowContainer();

		CssValue resolvedBasis = null;
		boolean forceUseOfAutoContentSize = false;
		if (flexItem.getEffectiveBasis(true).isUnitTwo()) {
			CssValue preferredSize = flexItem.getPreferredLength(isMainAxisHorizontal);
			// A preferred size that isUnitTwo, or a percentage in a content sizing mode, cannot
			// serve as basis, so the content size is used.
			if (preferredSize.isUnitTwo() || (sizingMode != SizingMode.LAYOUT && preferredSize.isPercentOrCalc())) {
				forceUseOfAutoContentSize = true;
			} else {
				resolvedBasis = preferredSize;
			}
		} else {
			resolvedBasis = flexItem.getEffectiveBasis(true);
		}
		if (!forceUseOfAutoContentSize) {
			Float result = computeItemSize(resolvedBasis, flexItem, containerSize, false);
			if (result != null) {
				return flexItem.applyBoxSizing(result, isMainAxisHorizontal);
			}
		}

		CSSValueImpl flexBasisValue = flexItem.getCSSValue(CssProperty.FLEX_BASIS);
		if (!forceUseOfAutoContentSize) {
			forceUseOfAutoContentSize = flexBasisValue.isNumericalStringValue((short) 452);
		}
		// With a preferred cross size, a cross size of 100 and an aspect ratio of 2 give 100/2=50
		// along a horizontal main axis and 100*2=200 otherwise; with none the intrinsic size is
		// used, and without a positive intrinsic size the content path below is taken.
		if (forceUseOfAutoContentSize && flexItem.isReplacedElement()) {
			// derive the size from the cross size and the intrinsic aspect ratio
			Float replacedSize = computeItemSize(flexItem.getPreferredLength(!isMainAxisHorizontal), flexItem, containerSize, false);
			ReplacedElementManager toolkit = getViewRoot3().getReplacedElementToolkit();
			ReplacedElement replacedElement = flexItem.getReplacedElement();
			if (replacedSize == null) {
				return isMainAxisHorizontal ? (float) toolkit.getIntrinsicHeightPx(flexItem) : toolkit.getIntrinsicWidthPx(flexItem);
			} else {
				Float crossSize = flexItem.applyBoxSizing(replacedSize, !isMainAxisHorizontal);
				if (toolkit.hasPositiveIntrinsicSize(replacedElement)) {
					float aspectRatio = toolkit.computeAspectRatio(replacedElement);
					return isMainAxisHorizontal ? crossSize / aspectRatio : crossSize * aspectRatio;
				}
			}
		}

		if (!isMainAxisHorizontal && (sizingMode != SizingMode.LAYOUT && (forceUseOfAutoContentSize || flexBasisValue.isPercentage()))) {
			float resolvedSize = 0F;
			if (sizingMode == SizingMode.MIN_CONTENT) {
				resolvedSize = getViewRoot3().getMinMaxWidthToolkit().computeWidth(flexItem, flexItem.getContainingBlock().width, true, BlockBox.BoxArea.CONTENT_BOX);
			} else {
				resolvedSize = getViewRoot3().getMinMaxWidthToolkit().getBoxWidth(flexItem, flexItem.getContainingBlock().width, BlockBox.BoxArea.CONTENT_BOX);
			}
			return resolvedSize;
		} else {
			float resolvedSize = 0F;
			// Unless retrying, the item is laid out against the container size to measure its
			// content-box height; its full height is cached in the metrics so getAutoMinimumSize
			// need not lay it out again.
			if (isMainAxisHorizontal) {
				if (!retryLayout) {
					flexItem.setLayoutState(UpdateLevel.NEED_LAYOUT);
					getViewRoot3().getCSSLayouter().layoutBox(flexItem, containerSize, maxHeight);
				}
				resolvedSize = flexItem.getContentBoxHeight();
				flexItem.getMetrics().cachedHeight = flexItem.getHeight();
			} else {
				resolvedSize = getViewRoot3().getMinMaxWidthToolkit().getBoxWidth(flexItem, flexItem.getContainingBlock().width, BlockBox.BoxArea.CONTENT_BOX);
			}
			return resolvedSize;
		}
	}

	/**
	 * Returns the cached base size or the first twin's size for non-wrapping continuations like
	 * computeFlexBaseSize; otherwise the intrinsic size, with border and padding taken off when
	 * the item is a box-sizing box.
	 */
	private float getHypotheticalMainSize(FlexItem flexItem, SizingMode mode) {
		if (flexItem.getMetrics().computed) {
			return flexItem.getMetrics().baseSize;
		}

		if (!flexItem.getContainer().getFlexData().isWrap() && flexItem.hasPreviousTwin()) {
			FlexItem firstTwin = (FlexItem) flexItem.getFirstTwin();
			flexItem.getMetrics().baseSize = firstTwin.getOuterHypotheticalSize(false);
			flexItem.setFlexedCrossSize(firstTwin.getWidth());
			return flexItem.getMetrics().baseSize;
		}

		boolean isVertical = isVerticalFlow();
		float flexBaseSize = getIntrinsicSize(flexItem, isVertical, mode);
		if (flexItem.isBoxSizingBox()) {
			flexBaseSize -= flexItem.getBorderPaddingWidth(isVertical, getBox().getWidth());
		}
		return flexBaseSize;
	}

	/**
	 * A basis that does not report isUnitTwo is resolved against the containing block's height or
	 * width; otherwise the size comes from the aspect ratio of a replaced element with a definite
	 * cross size, from min or max content width, or from content layout.
	 */
	private float getIntrinsicSize(FlexItem flexItem, boolean isVertical, SizingMode mode) {
		CssValue basisLength = flexItem.getEffectiveBasis(false);
		BlockBox containingBlockBox = flexItem.getContainingBlockBox();
		if (!basisLength.isUnitTwo()) {
			return basisLength.resolve(isVertical ? containingBlockBox.getHeight() : containingBlockBox.getWidth());
		}
		if (flexItem.isReplacedElement() &&
				basisLength.isUnitTwo() && flexItem.isSizeDefinite(true, !isVertical)) {

			ReplacedElementManager toolkit = getViewRoot3().getReplacedElementToolkit();
			ReplacedElement replacedElement = flexItem.getReplacedElement();
			if (toolkit.hasPositiveIntrinsicSize(replacedElement)) {
				float aspectRatio = toolkit.computeAspectRatio(replacedElement);
				return isVertical ? flexItem.getWidth() / aspectRatio : flexItem.getHeight() * aspectRatio;
			}
		}
		if (basisLength.isUnitTwo() && !isVertical && mode != SizingMode.LAYOUT) {
			float flexBaseSizeWidth = 0F;
			if (mode == SizingMode.MIN_CONTENT) {
				flexBaseSizeWidth = getViewRoot3().getMinMaxWidthToolkit().computeWidth(flexItem, flexItem.getContainingBlock().width, true, BlockBox.BoxArea.CONTENT_BOX);
			} else {
				flexBaseSizeWidth = getViewRoot3().getMinMaxWidthToolkit().getBoxWidth(flexItem, flexItem.getContainingBlock().width, BlockBox.BoxArea.CONTENT_BOX);
			}
			return flexBaseSizeWidth;
		}
		float flexBaseSize;
		// The item is laid out at its preferred or resolved width only while still at
		// S0_NEEDS_LAYOUT, with inLayout set during the call; the size is the larger of its height
		// and content height.
		if (isVertical) {
			float parentWidth;
			if (flexItem.getWidthLength().isUnitTwo()) {
				parentWidth = getViewRoot3().getMinMaxWidthToolkit().getPreferredWidth(flexItem, containingBlockBox.getWidth());
			} else {
				parentWidth = flexItem.getWidthLength().resolve(containingBlockBox.getWidth());
			}
			if (flexItem.getLayoutStage() == FlexItem.LayoutStage.S0_NEEDS_LAYOUT) {
				flexItem.setLayoutState(UpdateLevel.NEED_LAYOUT);
				flexItem.getMetrics().inLayout = true;
				getViewRoot3().getCSSLayouter().layoutBox(flexItem, parentWidth, flexItem.getParent().getLastConsumedHeight());
				flexItem.getMetrics().inLayout = false;
			}
			flexBaseSize = Math.max(flexItem.getHeight(), flexItem.getContentHeight());
		} else {
			// The border-box width is reduced to the content size unless the item is a box-sizing
			// box.
			flexBaseSize = getViewRoot3().getMinMaxWidthToolkit().getBoxWidth(flexItem, containingBlockBox.getWidth(), BlockBox.BoxArea.BORDER_BOX);
			if (!flexItem.isBoxSizingBox()) {
				flexBaseSize -= flexItem.getBorderPaddingWidth(isVertical, containingBlockBox.getWidth());
			}
		}
		return flexBaseSize;
	}

	/**
	 * Returns a content-based minimum main size, or 0 when the minimum size length does not report
	 * isUnitTwo or overflow is clipped. The content size is capped by the max limit and, for
	 * replaced elements, by transferred limits; it is then reduced to a definite preferred size,
	 * or else to a size transferred from a definite cross size.
	 */
	private float getAutoMinimumSize(FlexItem flexItem, boolean retryLayout) {
		if (!flexItem.getMinSizeLength(flexItem.isRowContainer()).isUnitTwo()) {
			return 0F;
		}

		if (flexItem.clipOverflow()) {
			return 0F;
		}

		float definiteSize = 0F;
		boolean isHorizontal = flexItem.isRowContainer();

		CssValue preferredLength = flexItem.getPreferredLength(isHorizontal);
		if (preferredLength.isPercentOrCalc() && !flexItem.isSizeDefinite(true, isHorizontal)) {
			// a percentage that cannot be resolved is treated like auto
			preferredLength = CssValue.KEYWORD_TWO;
		}

		BoxRect containingBlock = flexItem.getContainingBlock();
		// The preferred length is resolved against the containing block's height when
		// isRowContainer holds, its width otherwise.
		float containerInlineSize = isHorizontal ? containingBlock.height : containingBlock.width;

		boolean autoSizeIsDefiniteSize = !preferredLength.isUnitTwo();
		if (autoSizeIsDefiniteSize) {
			definiteSize = Math.min(flexItem.applyBoxSizing(preferredLength.resolve(containerInlineSize), isHorizontal), flexItem.getMaxLimit(isHorizontal));
		}

		boolean hasDefiniteSize = false;
		boolean hasReplacedDefiniteSize = false;
		boolean isReplacedElement = flexItem.isReplacedElement();
		float replacedDefiniteSize = 0F;
		// For a replaced element with positive intrinsic size and a cross size that does not
		// report isUnitTwo, that cross size, clamped by pixel min and by max, is carried over
		// through the aspect ratio.
		if (isReplacedElement) {
			// a definite cross size transferred through the intrinsic aspect ratio
			ReplacedElementManager manager = getViewRoot3().getReplacedElementToolkit();
			CssValue crossSize = flexItem.getPreferredLength(!isHorizontal);
			ReplacedElement replacedElement = flexItem.getReplacedElement();
			hasDefiniteSize = manager.hasPositiveIntrinsicSize(replacedElement);
			if (!crossSize.isUnitTwo() && hasDefiniteSize) {
				float containerCrossSize = isHorizontal ? containingBlock.width : containingBlock.height;
				float aspectRatio = manager.computeAspectRatio(replacedElement);
				float crossSizeValue = flexItem.applyBoxSizing(crossSize.resolve(containerCrossSize), !isHorizontal);
				if (flexItem.getMinSizeLength(!isHorizontal).isPixels()) {
					crossSizeValue = Math.max(crossSizeValue, flexItem.applyBoxSizing(flexItem.getMinSizeLength(!isHorizontal).resolve(containerCrossSize), !isHorizontal));
				}
				crossSizeValue = Math.min(crossSizeValue, flexItem.getMaxLimit(!isHorizontal));
				if (isHorizontal) {
					replacedDefiniteSize = crossSizeValue / aspectRatio;
				} else {
					replacedDefiniteSize = crossSizeValue * aspectRatio;
				}
				hasReplacedDefiniteSize = true;
			}
		}
		float autoSize;
		if (isHorizontal) {
			// A NaN cached height means no base-size layout measured the item; it is then laid out
			// at the containing block width and zero height, unless retrying, in which case its
			// current height is used.
			if (Float.isNaN(flexItem.getMetrics().cachedHeight)) {
				if (!retryLayout) {
					flexItem.getMetrics().inLayout = true;
					getViewRoot3().getCSSLayouter().layoutBox(flexItem, containingBlock.width, 0);
					flexItem.getMetrics().inLayout = false;
				}
				autoSize = flexItem.getHeight();
			} else {
				autoSize = flexItem.getMetrics().cachedHeight;
			}
		} else {
			autoSize = getViewRoot3().getMinMaxWidthToolkit().computeWidth(flexItem, containingBlock.width, false, BlockBox.BoxArea.CONTENT_BOX);
		}
		// For replaced elements the transferred pixel min raises the content size and the
		// transferred max caps it, both through the aspect ratio.
		if (isReplacedElement && hasDefiniteSize) {
			float aspectRatio = getViewRoot3().getReplacedElementToolkit().computeAspectRatio(flexItem.getReplacedElement());
			if (flexItem.getMinSizeLength(!isHorizontal).isPixels()) {
				float definiteMinSize = flexItem.getMinSize(!isHorizontal);
				autoSize = Math.max(isHorizontal ? definiteMinSize / aspectRatio : definiteMinSize * aspectRatio, autoSize);
			}
			float definiteMaxSize = flexItem.getMaxLimit(!isHorizontal);
			autoSize = Math.min(isHorizontal ? definiteMaxSize / aspectRatio : definiteMaxSize * aspectRatio, autoSize);
		}
		autoSize = Math.min(autoSize, flexItem.getMaxLimit(isHorizontal));

		// With content size 300 and a definite preferred size of 200 the minimum is 200; a smaller
		// content size wins instead.
		if (autoSizeIsDefiniteSize) {
			return Math.min(autoSize, definiteSize);
		}

		if (isReplacedElement && hasDefiniteSize && hasReplacedDefiniteSize) {
			return Math.min(autoSize, replacedDefiniteSize);
		}

		return autoSize;
	}

}
