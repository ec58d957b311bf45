/*
 * Lays out a grid container box, which may be split across pages into a chain of twin boxes.
 * layout first clears the split state; on the first twin it also pulls all content into that box.
 * It then computes intrinsic sizes and track geometry once through GridTrackSizer and picks the
 * row range this fragment shows, starting at the previous twin's fragmentEnd. Items past that
 * range go to a follow-up through FollowUpInserter. The remaining steps order the children, set
 * the content size, lay out and baseline-align the grid items, compute the edges, and lay out the
 * other children.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BoxLayouter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.block.IntrinsicSizing;
import com.dallator.xml.core.view.css.pagination.FollowUpInserter;
import com.dallator.xml.core.view.css.traversal.BoxComparators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GridFormatter extends BaseFormatter {

	/**
	 * Half-open range [start, end) of row track indices shown by one fragment; split says whether
	 * the fragment ends at a real break.
	 */
	final static class LayoutRange {

		public final int start;
		public final int end;
		public final boolean split;

		public LayoutRange(int start, int end, boolean split) {
			this.start = start;
			this.end = end;
			this.split = split;
		}

	} // end nested class

	private final BlockBox box;
	private final ViewRoot viewRoot;
	private final BoxRect scratchBox = new BoxRect();
	/**
	 * Caches for ensureIntrinsicSizes; reset clears them so the next call measures and sizes
	 * again.
	 */
	private boolean intrinsicsComputed;
	private boolean childrenLaidOut;
	private float minContent;
	private float maxContent;
	/**
	 * The next twin reads fragmentEnd through getPreviousEnd, so each twin must be laid out before
	 * the one that follows it.
	 */
	private int fragmentStart;
	private int fragmentEnd;
	private float gridStartEdge;
	private float gridEndEdge;

	public GridFormatter(BlockBox box) {
		super(box);
		this.box = box;
		this.viewRoot = box.getViewRoot();
	}

	public int getFragmentStart() {
		return fragmentStart;
	}

	public int getFragmentEnd() {
		return fragmentEnd;
	}

	public float getGridEdge(boolean start) {
		return start ? gridStartEdge : gridEndEdge;
	}

	/**
	 * Both getters share one cached computation: whichever is called first on the first twin
	 * measures both values.
	 */
	public float getMinContentSize(float percentuableBaseWidth, float percentuableBaseHeight) {
		ensureIntrinsicSizes(false, percentuableBaseWidth, percentuableBaseHeight);
		return minContent;
	}

	public float getMaxContentSize(float percentuableBaseWidth, float percentuableBaseHeight) {
		ensureIntrinsicSizes(false, percentuableBaseWidth, percentuableBaseHeight);
		return maxContent;
	}

	@Override
	public void layout(float availableHeight) {
		box.setHasBeenSplit(false);
		setSplitEnabled(true);
		setHasBeenSplit(false);
		setBreakPosition(BreakPosition.SPLIT_NONE);
		// Only the first twin gathers content; every later twin must end up empty, which
		// prepareFragments checks at its end.
		if (box.isFirstTwin()) {
			prepareFragments();
		}
		BoxRect containingBlock = box.getContainingBlock();
		ensureIntrinsicSizes(true, containingBlock.width, containingBlock.height);
		GridTrackList rowSizes = getRowSizes();
		boolean breakable = canBreak(rowSizes);
		LayoutRange rowRange = computeFragmentRange(rowSizes, availableHeight, breakable);
		fragmentStart = rowRange.start;
		fragmentEnd = rowRange.end;
		// Split only when breaking is allowed and rows remain past fragmentEnd; for example, 5
		// tracks with fragmentEnd 3 leaves 2 rows for a continuation.
		boolean split = breakable && hasRemainingRows(rowSizes);
		if (split) {
			createContinuation();
		}
		sortChildren();
		updateContentSize();
		layoutGridItems(availableHeight);
		alignGridItems();
		computeEdges();
		layoutNonGridChildren(availableHeight);
		// The continuation may already have been inserted while the range reports no split, as
		// when a first fragment (start 0) cannot fit its first row; the box then reports no split.
		if (split && !rowRange.split) {
			split = false;
		}
		box.setHasBeenSplit(split);
		setSplitEnabled(true);
		setHasBeenSplit(split);
		setBreakPosition(split ? BreakPosition.SPLIT_INSIDE : BreakPosition.SPLIT_NONE);
	}

	public void reset() {
		intrinsicsComputed = false;
		childrenLaidOut = false;
		minContent = 0;
		maxContent = 0;
		fragmentStart = 0;
		fragmentEnd = 0;
		gridStartEdge = 0;
		gridEndEdge = 0;
	}

	/**
	 * Runs only on the first twin and only until a layout pass has happened. Each intrinsic
	 * measurement re-runs GridTrackSizer in its own mode, so the LAYOUT pass has to come last to
	 * leave the track geometry at layout sizes.
	 */
	private void ensureIntrinsicSizes(boolean doLayout, float percentuableBaseWidth, float percentuableBaseHeight) {
		if (box.isFirstTwin() && (!childrenLaidOut)) {
			if (!intrinsicsComputed) {
				minContent = measureIntrinsic(IntrinsicSizing.MIN_CONTENT, percentuableBaseWidth, percentuableBaseHeight);
				maxContent = measureIntrinsic(IntrinsicSizing.MAX_CONTENT, percentuableBaseWidth, percentuableBaseHeight);
				intrinsicsComputed = true;
			}
			if (doLayout) {
				new GridTrackSizer(box).layout(IntrinsicSizing.LAYOUT, percentuableBaseWidth, percentuableBaseHeight);
				childrenLaidOut = true;
			}
		}
	}

	/**
	 * Marks every later twin for layout, then repeats layoutAcrossPages while it returns non-null
	 * and the child count grows. The loop stops as soon as a round adds no children, so it cannot
	 * spin forever.
	 */
	private void prepareFragments() {
		for (BlockBox nextBox = box.getNextTwin(); nextBox != null; nextBox = nextBox.getNextTwin()) {
			nextBox.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
		}
		int childCount = box.getChildCount();
		while (layoutAcrossPages(box, 0, 1, 2) != null) {
			int newChildCount = box.getChildCount();
			if (newChildCount > childCount) {
				childCount = newChildCount;
			} else {
				break;
			}
		}
		for (BlockBox nextBox = box.getNextTwin(); nextBox != null; nextBox = nextBox.getNextTwin()) {
			if (nextBox.hasChildren()) {
				throw new IllegalStateException("invalid non-first grid fragment detected");
			}
		}
	}

	private float measureIntrinsic(IntrinsicSizing intrinsicSizing, float percentuableBaseWidth, float percentuableBaseHeight) {
		GridStyle grid = box.getGridData();
		if (grid == null) {
			return 0;
		}
		new GridTrackSizer(box).layout(intrinsicSizing, percentuableBaseWidth, percentuableBaseHeight);
		return grid.getColumnOffset(box, 0, Integer.MAX_VALUE);
	}

	private GridTrackList getRowSizes() {
		GridStyle grid = box.getGridData();
		// Without grid data an empty list is returned, which sends computeFragmentRange down its
		// one-track path.
		return grid != null ? grid.getRowTracks() : new GridTrackList(false);
	}

	/**
	 * Breaking is allowed only when no break barrier applies and the pagination toolkit permits a
	 * break inside this box.
	 */
	private boolean canBreak(GridTrackList rowSizes) {
		return (!PageBreakResolver.hasBreakBarrier(box)) && viewRoot.getPaginationToolkit().allowsBreakInside(box);
	}

	/**
	 * The range starts where the previous twin ended. If the break index is not past start, one
	 * track is forced and split is reported only when start > 0: start 2 with break index 2 gives
	 * [2,3) with split. The final max guarantees every fragment advances by at least one track.
	 */
	private LayoutRange computeFragmentRange(GridTrackList rowSizes, float availableHeight, boolean fragmenting) {
		int start = getPreviousEnd();
		int end;
		boolean split = false;
		if (rowSizes.isEmpty()) {
			end = start + 1;
		} else if (!fragmenting) {
			end = rowSizes.getTrackCount();
		} else {
			int breakIndex = findBreakIndex(rowSizes, start, availableHeight);
			if (breakIndex <= start) {
				end = start + 1;
				split = (start > 0);
			} else {
				end = breakIndex;
				split = true;
			}
		}
		end = Math.max(end, start + 1);
		return new LayoutRange(start, end, split);
	}

	private int getPreviousEnd() {
		if (box.isFirstTwin()) {
			return 0;
		} else {
			// Assumes the previous twin is formatted by a GridFormatter; the cast throws
			// otherwise.
			return ((GridFormatter) box.getPreviousTwin().getFormatter()).fragmentEnd;
		}
	}

	/**
	 * Returns the first track index of the next fragment. If all remaining rows fit, it returns
	 * lastTrack index + 1. Otherwise it probes the track at startEdge + contentHeight; a negative
	 * probe result is decoded, so -4 becomes 3 and then steps back to 2. The track is kept if its
	 * far edge fits and left out if it does not.
	 */
	private int findBreakIndex(GridTrackList rowSizes, int startIndex, float availableHeight) {
		GridTrack startTrack = rowSizes.getTrack(startIndex);
		if (startTrack == null) {
			return startIndex + 1;
		}
		GridTrack lastTrack = rowSizes.getLastTrack();
		if (lastTrack == null) {
			return startIndex + 1;
		}
		boolean isStartTrackFirst = startTrack.isFirst();
		float startEdge = startTrack.getEdge(!isStartTrackFirst);
		float remainingHeight = Math.max(lastTrack.getOppositeEdge(false) - startEdge, 0f);
		// The fits-entirely test adds the bottom padding and border as room when decoration is
		// sliced; the break probe below uses the plain height.
		float contentHeight = getRemainingContainerHeight(availableHeight + getBottomDecoration());
		if (FloatUtils.isNotSignificantlyGreater(remainingHeight, contentHeight)) {
			return lastTrack.getIndex() + 1;
		}
		contentHeight = getRemainingContainerHeight(availableHeight + 0);
		int breakTrackIndex = rowSizes.findTrackAt(startEdge + contentHeight, true);
		if (breakTrackIndex < 0) {
			breakTrackIndex = -(breakTrackIndex + 1);
			if (breakTrackIndex > 0) {
				--breakTrackIndex;
			}
		}
		GridTrack breakTrack = rowSizes.getTrack(breakTrackIndex);
		if (breakTrack == null) {
			return startIndex + 1;
		}
		// The last track is never kept by the probe path, so it always goes to the next fragment.
		if (breakTrack.isLast()) {
			return breakTrack.getIndex();
		} else {
			remainingHeight = Math.max(breakTrack.getOppositeEdge(true) - startEdge, 0f);
			if (FloatUtils.isNotSignificantlyGreater(remainingHeight, contentHeight)) {
				return breakTrack.getIndex() + 1;
			} else {
				return breakTrack.getIndex();
			}
		}
	}

	private float getBottomDecoration() {
		if (box.isDecorationBreakSlice()) {
			return box.getPaddingBottom() + box.getBorderBottomWidth();
		}
		return 0;
	}

	private boolean hasRemainingRows(GridTrackList rowSizes) {
		return fragmentEnd < rowSizes.getTrackCount();
	}

	private void createContinuation() {
		List<BlockBox> continuationBoxes = collectContinuationItems();
		FollowUpInserter inserter = new FollowUpInserter(viewRoot);
		inserter.setBreakType(PageContainerBox.BreakType.NEXT);
		inserter.setContainer(box);
		inserter.setBoxes(continuationBoxes);
		inserter.run();
	}

	/**
	 * Collects the children whose placement offset is at or past fragmentEnd. With fragmentEnd 3,
	 * an item at offset 3 moves and one at offset 2 stays. Positioned non-grid children are placed
	 * first so they have placement data. Returns null when nothing qualifies.
	 */
	private List<BlockBox> collectContinuationItems() {
		ArrayList<BlockBox> continuationBoxes = null;
		for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			boolean positionedChild = (!child.isGridItem()) && isPositionedOutsideGrid(child);
			if (positionedChild) {
				GridStyle grid = box.getGridData();
				if (grid != null) {
					grid.placeItem(child);
				}
			}
			if (child.isGridItem() || positionedChild) {
				GridPlacement gridRef = child.getGridItemData();
				if (gridRef != null) {
					int endTrackIndex = gridRef.getOtherStartOffset();
					if (endTrackIndex >= fragmentEnd) {
						if (continuationBoxes == null) {
							continuationBoxes = new ArrayList<BlockBox>();
						}
						continuationBoxes.add(child);
					}
				}
			}
		}
		return continuationBoxes;
	}

	private boolean isPositionedOutsideGrid(BlockBox child) {
		if (child.isAbsolutelyPositioned()) {
			return box.establishesContainingBlockAbsolute(child.isBubble());
		}
		if (child.isFixedPositioned()) {
			return box.establishesContainingBlockFixed();
		}
		return false;
	}

	/**
	 * ArrayList.sort is stable, so children with equal order keep their document order. The
	 * sibling chain is then relinked to match the sorted list, moving only nodes not already
	 * directly after their predecessor. The layout passes walk siblings, so this has to run before
	 * them.
	 */
	private void sortChildren() {
		ArrayList<BlockBox> availableChildren = new ArrayList<BlockBox>();
		for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			availableChildren.add(child);
		}
		if (availableChildren.size() < 2) {
			return;
		}
		availableChildren.sort(BoxComparators.orderComparator);
		BlockBox prev = availableChildren.get(0);
		for (int i = 1, len = availableChildren.size(); i < len; ++i) {
			BlockBox current = availableChildren.get(i);
			if (prev.getNextSibling() != current) {
				box.insertAfter(current, prev);
			}
			prev = current;
		}
	}

	/**
	 * Width spans all columns, while height spans only this fragment's rows [fragmentStart,
	 * fragmentEnd).
	 */
	private void updateContentSize() {
		float width = 0;
		float height = 0;
		GridStyle grid = box.getGridData();
		if (grid != null) {
			width = grid.getColumnOffset(box, 0, Integer.MAX_VALUE);
			height = grid.getRowOffset(box, fragmentStart, fragmentEnd);
		}
		box.updateContentWidth(width);
		box.updateContentHeight(height);
	}

	/**
	 * Each grid item is laid out in its area rectangle, or in the content box when there is no
	 * grid data. scratchBox is reused, so each rectangle holds only until the next call.
	 */
	private void layoutGridItems(float availableHeight) {
		BoxLayouter layouter = viewRoot.getCSSLayouter();
		GridStyle grid = box.getGridData();
		for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isGridItem()) {
				BoxRect gridRect = grid == null ? box.getContentBox(scratchBox) : grid.getBounds((GridItemBox) child, scratchBox, false);
				child.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
				layouter.layoutBox(child, gridRect.x, gridRect.y, gridRect.width, availableHeight + gridRect.y);
			}
		}
	}

	/**
	 * Only items with baseline align-self or align-content take part. They are grouped per axis by
	 * spanning, aligned group by group, and then each gets its grid offsets applied.
	 */
	private void alignGridItems() {
		ArrayList<GridItemBox> items = viewRoot.getGridToolkit().filterGridItems(box, null, (gridItem) -> {
			return gridItem.resolveAlignSelf(false).isBaseline() || gridItem.resolveAlignContent(false).isBaseline();
		});
		if (items != null) {
			ArrayList<GridItemBox> colItems = viewRoot.getGridToolkit().filterSpanningItems(items, false, true);
			if (colItems != null) {
				viewRoot.getGridToolkit().alignItemGroups(colItems, true);
			}
			ArrayList<GridItemBox> rowItems = viewRoot.getGridToolkit().filterSpanningItems(items, false, false);
			if (rowItems != null) {
				viewRoot.getGridToolkit().alignItemGroups(rowItems, false);
			}
			for (GridItemBox item : items) {
				viewRoot.getBoxSizeToolkit().applyGridOffsets(item);
			}
		}
	}

	private void computeEdges() {
		this.gridStartEdge = computeEdge(true);
		this.gridEndEdge = computeEdge(false);
	}

	/**
	 * A baseline group in the track gives the edge as the track's outer start plus the group's
	 * largest item size, or its outer end minus that size. Failing that, the earliest item's
	 * track, offset and size are used; otherwise the edge falls back by box level.
	 */
	private float computeEdge(boolean start) {
		GridStyle grid = box.getGridData();
		// Without grid data there is no track, so the edge falls back to the box's own bottom.
		int firstLineIndex = grid == null ? -1 : grid.getArea().getLastTrack(start);
		if (firstLineIndex != -1) {
			ArrayList<GridItemBox> singleItems = viewRoot.getGridToolkit().filterGridItems(box, null, (gridItem) -> {
				return gridItem.resolveAlignSelf(true).isBaseline();
			});
			if (singleItems != null) {
				ArrayList<GridItemBox> colItems = viewRoot.getGridToolkit().filterSpanningItems(singleItems, true, start);
				Map<?, ArrayList<GridItemBox>> colGroups = viewRoot.getGridToolkit().groupByStartInRange(colItems, false, start, firstLineIndex,
						firstLineIndex + 1);
				if (colGroups != null) {
					ArrayList<GridItemBox> group = colGroups.values().iterator().next();
					GridTrack track = grid.getRowTracks().getTrack(firstLineIndex);
					float groupMeasure = viewRoot.getGridToolkit().maxItemSize(group, start);
					if (start) {
						return track.getOuterStart() + groupMeasure;
					} else {
						return track.getOuterEnd() - groupMeasure;
					}
				}
			}
			GridItemBox edgeItem = viewRoot.getGridToolkit().findEarliestItem(box, start, true);
			if (edgeItem != null) {
				if (start) {
					int lineIndex = edgeItem.getGridItemData().getEndOffsetOnAxis(true);
					return grid.getRowTracks().getTrack(lineIndex).getOuterStart() + edgeItem.getResolvedOffset()
							+ viewRoot.getGridToolkit().itemBoxSize(edgeItem, true);
				} else {
					int lineIndex = edgeItem.getGridItemData().getEndOffsetOnAxis(false);
					return grid.getRowTracks().getTrack(lineIndex).getOuterEnd() - edgeItem.getResolvedOffset()
							- viewRoot.getGridToolkit().itemBoxSize(edgeItem, false);
				}
			}
		}
		if (box.isInlineLevel()) {
			return box.getContentBoxHeight() + box.getSurroundingAreaBottom();
		} else if (box.isFlexLevel() || box.isGridLevel()) {
			return box.getContentBoxHeight() + box.getPaddingBottom() + box.getBorderBottomWidth();
		} else {
			return 0f;
		}
	}

	/**
	 * Non-grid children are laid out at the origin with zero width, only after the grid items.
	 */
	private void layoutNonGridChildren(float availableHeight) {
		BoxLayouter layouter = viewRoot.getCSSLayouter();
		for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!child.isGridItem()) {
				child.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
				layouter.layoutBox(child, 0, 0, 0, availableHeight);
			}
		}
	}

	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.GRID;
	}

} // end GridFormatter
