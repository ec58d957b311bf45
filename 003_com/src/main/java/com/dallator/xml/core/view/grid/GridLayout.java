/*
 * Lays out a grid container as a flow box that can be split across fragments. setOffset clears the
 * split state, pulls the children of later twins back into this container and resolves track sizes
 * once in the first twin. It then picks the half-open track range [startIndex, endIndex) that fits
 * before the next fragment boundary. When tracks remain, grid items (and positioned children given
 * an area) whose placement starts at or after endIndex are handed to the fragment breaker's
 * splitGrid; the container's children are then sorted, positioned and aligned. A later twin begins
 * at the endIndex stored by the previous twin's GridLayout, so twins must be laid out in order.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.flex.FlexFormattingContext.SizingMode;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutComparators;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.FragmentBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Flow box for a grid container. Each fragment lays out the half-open track range [startIndex,
 * endIndex), and sizes are resolved only in the first split twin.
 */
public final class GridLayout extends FlowBox
{
    private final LayoutBox container;

    /**
     * Identifies which sizing pass is currently running.
     */
    public enum ResolvePass
    {
        RESOLVE_COLUMNS_1,
        RESOLVE_ROWS_1,
        RESOLVE_COLUMNS_2,
        RESOLVE_ROWS_2
    }

    /**
     * Reused as the output rectangle for computeRect and fillContentRectangle; each child's area
     * is read before the next iteration overwrites it.
     */
    private final FloatRect scratchRect = new FloatRect();

    /**
     * Only resolveSizes sets this, and it throws if the field is already set, so sizing passes
     * cannot nest.
     */
    private GridSizingAlgorithm sizing; // null if not sizing
    /**
     * True once min and max content have been measured; only reset(true) clears it, so repeated
     * content queries do not rerun the sizing passes.
     */
    private boolean sizesCached;
    /**
     * Set after the LAYOUT pass; while true, resolveContentSizes returns at once, which also
     * blocks re-measuring until reset.
     */
    private boolean layoutDone;
    private float minContent;
    private float maxContent;
    /**
     * Half-open track range of this fragment, written by setOffset from computeSplit; the next
     * twin reads endIndex as its own start.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Written by computeEdges after items are positioned and returned by getEdge.
     */
    private float startEdge;
    private float endEdge;

    public GridLayout(LayoutBox container)
    {
        super(container);
        this.container = Objects.requireNonNull(container);
    }

    @Override
    public BoxType createLayout()
    {
        return BoxType.GRID;
    }

    public boolean isLayingOut()
    {
        return sizing != null;
    }

    /**
     * Return the sizing pass that is currently being processed.
     *
     * @return The current pass or {@code null} if no sizing is in progress.
     * @see ResolvePass
     */
    public ResolvePass getResolvePass()
    {
        return sizing != null ? sizing.getPhase() : null;
    }

    int getStartIndex()
    {
        return startIndex;
    }

    int getEndIndex()
    {
        return endIndex;
    }

    public float getEdge(boolean start)
    {
        return start ? startEdge : endEdge;
    }

    /**
     * Measures without running the LAYOUT pass and returns the cached value; in a non-first twin
     * nothing is measured, so this returns whatever is cached (0 after reset(true)).
     */
    public float getMinContent(float containedAbsWidth, float containedAbsHeight)
    {
        resolveContentSizes(false, containedAbsWidth, containedAbsHeight);
        return minContent;
    }

    public float getMaxContent(float containedAbsWidth, float containedAbsHeight)
    {
        resolveContentSizes(false, containedAbsWidth, containedAbsHeight);
        return maxContent;
    }

    @Override
    public void setOffset(float yOffset)
    {
        // Split flags are cleared before recomputing, so state from an earlier pass does not carry
        // over; normalizeFragments then gathers all children into this container.
        getHost().setHasBeenSplit(false);
        setSplittable(true);
        setFinished(false);
        setSplitMode(SplitType.SPLIT_NONE);
        normalizeFragments();

        FloatRect containerArea = container.getBounds2();
        // A no-op in later twins or once layoutDone is set; otherwise it measures content sizes if
        // needed and runs the LAYOUT pass.
        resolveContentSizes(true, containerArea.width, containerArea.height);
        GridTrackList grid = createTracks();
        boolean splittable = canSplit();
        SplitResult split = computeSplit(grid, yOffset, splittable);
        startIndex = split.start;
        endIndex = split.end;
        // Overflow is only possible when breaking is allowed and endIndex stops short of the track
        // count; hasRemainingTracks reads the endIndex field, so it must run after the assignment
        // above.
        boolean overflow = splittable && hasRemainingTracks(grid);
        if (overflow)
        {
            reparentOverflow();
        }
        // Sorting runs after overflow children are handed off, so the remaining siblings are put
        // into default order before they are positioned.
        sortFragments();
        applyMargins();
        positionFragments(yOffset);
        distributeSpanningItems();
        computeEdges();
        positionHiddenFragments(yOffset);

        if (overflow && !split.split)
        {
            // no actual split was computed, so nothing is carried over
            overflow = false;
        }
        // The split flag, finished state and split mode all follow the final overflow value; e.g.
        // a first twin forced to the range [0,1) with split false is reported as not split even
        // when more tracks remain.
        container.setHasBeenSplit(overflow);

        setSplittable(true);
        setFinished(overflow);
        setSplitMode(overflow ? SplitType.SPLIT_INSIDE : SplitType.SPLIT_NONE);
    }

    /**
     * With resolved true the cached min and max content are also dropped, so the next query
     * re-measures; with false only the layout range, edges and layoutDone are cleared.
     */
    public void reset(boolean resolved)
    {
        if (resolved)
        {
            sizesCached = false;
            minContent = 0f;
            maxContent = 0f;
        }
        layoutDone = false;
        startIndex = 0;
        endIndex = 0;
        startEdge = 0f;
        endEdge = 0f;
    }

    /**
     * Measures min and max content once per cache lifetime, each through a full sizing pass, and
     * with doLayout also runs the LAYOUT pass and sets layoutDone; any twin other than the first
     * returns immediately.
     */
    private void resolveContentSizes(boolean doLayout, float containedAbsWidth, float containedAbsHeight)
    {
        // only resolve sizes in the last split twin
        if (!container.isFirstTwin() || layoutDone)
        {
            return;
        }

        // resolve content sizes where needed
        if (!sizesCached)
        {
            minContent = measureContent(SizingMode.MIN_CONTENT, containedAbsWidth, containedAbsHeight);
            maxContent = measureContent(SizingMode.MAX_CONTENT, containedAbsWidth, containedAbsHeight);
            sizesCached = true;
        }

        // resolve tracks into layout sizes if requested
        if (doLayout)
        {
            resolveSizes(SizingMode.LAYOUT, containedAbsWidth, containedAbsHeight);
            layoutDone = true;
        }
    }

    /**
     * Invalidates every later twin and pulls merge candidates into this container, so that no
     * later twin keeps children when the grid is split again.
     */
    private void normalizeFragments()
    {
        // Walks the twin chain after this container; with no next twin there is nothing to merge.
        LayoutBox split = container.getNextTwin();
        if (split == null)
        {
            return;
        }

        // invalidate twins
        do
        {
            split.invalidateLayoutRecursive();
            split = split.getNextTwin();
        }
        while (split != null);

        // merge fragments while pulling adds children
        int lastChildCount = container.getChildCount();
        // Pulling stops when pullChild returns null or the child count stops growing, which keeps
        // the loop from spinning when a pull adds nothing.
        while (getFragmentBreaker().pullChild(getFragmentBreaker().getMergeCandidate(container)) != null)
        {
            int childCount = container.getChildCount();
            if (childCount <= lastChildCount)
            {
                break;
            }
            lastChildCount = childCount;
        }

        // verify
        for (LayoutBox twin = container.getNextTwin(); twin != null; twin = twin.getNextTwin())
        {
            if (twin.hasChildren())
            {
                // Fails fast when a later twin still holds children after merging, instead of
                // laying that twin out with stale items.
                throw new IllegalStateException("invalid non-first grid fragment detected");
            }
        }
        // Breaks resolved in an earlier pass are dropped so they are decided again for the new
        // layout.
        getHost().clearResolvedBreaks();
    }

    /**
     * Returns 0 without grid data; otherwise it runs a sizing pass in the given mode and sums the
     * extent of every column (0 to Integer.MAX_VALUE).
     */
    private float measureContent(SizingMode mode, float containedAbsWidth, float containedAbsHeight)
    {
        GridLayout3 grid = container.getGridData();
        if (grid == null)
        {
            return 0f;
        }
        resolveSizes(mode, containedAbsWidth, containedAbsHeight);
        return grid.getColumnExtent(container, 0, Integer.MAX_VALUE);
    }

    /**
     * The finally block clears sizing even when the algorithm throws, so later calls are not
     * rejected as nested.
     */
    private void resolveSizes(SizingMode mode, float containedAbsWidth, float containedAbsHeight)
    {
        // non-nestable
        if (sizing != null)
        {
            throw new IllegalStateException("nested grid sizing is not allowed");
        }

        try
        {
            sizing = new GridSizingAlgorithm(container);
            sizing.resolveTrackSizes(mode, containedAbsWidth, containedAbsHeight);
        }
        finally
        {
            sizing = null;
        }
    }

    /**
     * Without grid data this returns an empty track list oriented by the writing mode, which sends
     * computeSplit into its empty-track branch.
     */
    private GridTrackList createTracks()
    {
        GridLayout3 grid = container.getGridData();
        if (grid == null)
        {
            return new GridTrackList(!container.getWritingMode().isVertical());
        }
        return grid.getTracks(true);
    }

    /**
     * Breaking is allowed only if the fragment breaker neither avoids a break inside the container
     * nor forbids a break before it.
     */
    private boolean canSplit()
    {
        return !getFragmentBreaker().avoidsBreak(container) && getFragmentBreaker().allowsBreakBefore(container);
    }

    /**
     * Examples: with no tracks and start 0 the result is [0,1) with split false; unsplittable with
     * 5 tracks and start 2 gives [2,5); splittable with start 1 and a split index of 3 gives [1,3)
     * with split true; a split index of 0 at start 0 gives [0,1) with split false.
     */
    private SplitResult computeSplit(GridTrackList tracks, float yOffset, boolean split)
    {
        int startIndex = computeFirstTrack();
        boolean actualSplit = false;
        int endIndex;
        if (tracks.isEmpty())
        {
            endIndex = startIndex + 1;
        }
        else if (!split)
        {
            // place all if split is not enabled
            endIndex = tracks.getTrackCount();
        }
        else
        {
            // compute next split line
            endIndex = findSplitIndex(tracks, startIndex, yOffset);
            if (endIndex <= startIndex)
            {
                // place at least one row and enforce a split for every fragment but the first one
                endIndex = startIndex + 1;
                actualSplit = startIndex > 0;
            }
            else
            {
                actualSplit = true;
            }
        }

        // Guarantees at least one track per fragment, also when the track count is not above
        // startIndex.
        endIndex = Math.max(endIndex, startIndex + 1);
        return new SplitResult(startIndex, endIndex, actualSplit);
    }

    /**
     * The first twin starts at track 0. Any other twin continues at the endIndex stored by the
     * layout of getPrevTwin2, which must be a GridLayout.
     */
    private int computeFirstTrack()
    {
        if (container.isFirstTwin())
        {
            return 0;
        }
        GridLayout parent = (GridLayout)container.getPrevTwin2().getLayoutNode();
        return parent.endIndex;
    }

    /**
     * Returns the exclusive end index for this fragment: one past the last track if everything
     * fits, otherwise the first track that does not fit completely.
     */
    private int findSplitIndex(GridTrackList tracks, int startIndex, float yOffset)
    {
        GridTrack track = tracks.getTrack(startIndex);
        if (track == null)
        {
            return startIndex + 1;
        }
        GridTrack lastTrack = tracks.getLastTrack();
        if (lastTrack == null)
        {
            return startIndex + 1;
        }

        // check if remaining space in fragment is enough to place all tracks without split
        float startEdge = track.getEdge(!track.isFirst());
        // Space needed by all remaining tracks, from this fragment's start edge to the last
        // track's far edge, never negative.
        float currentSplitSpace = Math.max(lastTrack.getOppositeEdge(false) - startEdge, 0f);
        // Despite its name, this is the distance from the current offset to the next fragment
        // boundary, i.e. the space available.
        float requiredSpace = distanceToNext(yOffset + FragmentBreaker.accumulateLength(container, null, false));
        // Everything left fits, so the range runs to the end and no split happens.
        if (FloatTolerance.lessOrEqual(currentSplitSpace, requiredSpace))
        {
            return lastTrack.getIndex() + 1;
        }

        // find approximate split track which completely fits into target split space
        float targetSplitSpace = distanceToNext(yOffset + FragmentBreaker.accumulateLength(container, null, true));
        // Absolute position that the fragment can reach in track coordinates.
        float fitEdge = startEdge + targetSplitSpace;

        // compute matching track index
        int trackIndex = tracks.findTrackIndex(fitEdge, true);
        if (trackIndex < 0)
        {
            // a negative result encodes the insertion point
            trackIndex = -(trackIndex + 1);
            // Example: a result of -4 gives insertion point 3, and stepping back selects track 2,
            // the one that fitEdge falls within.
            if (trackIndex > 0)
            {
                // step one track back
                trackIndex--;
            }
        }

        // process remaining space in split fragment
        track = tracks.getTrack(trackIndex);
        if (track == null)
        {
            return startIndex + 1;
        }
        // When the located track is the last one it is excluded, leaving it for the next fragment.
        if (track.isLast())
        {
            return track.getIndex();
        }
        // Example: startEdge 100 and target 250 give fitEdge 350; a track ending at 340 uses 240
        // and is included (index + 1), while one ending at 360 is left out.
        currentSplitSpace = Math.max(track.getOppositeEdge(true) - startEdge, 0f);
        if (FloatTolerance.lessOrEqual(currentSplitSpace, targetSplitSpace))
        {
            return track.getIndex() + 1;
        }
        return track.getIndex();
    }

    private boolean hasRemainingTracks(GridTrackList tracks)
    {
        return endIndex < tracks.getTrackCount();
    }

    private void reparentOverflow()
    {
        // collectOverflow returns null when no child starts past endIndex, and that null is passed
        // on as is.
        getFragmentBreaker().splitGrid(container, collectOverflow());
    }

    /**
     * Collects grid items, and non-grid-item children that shouldOverflow accepts, whose placement
     * start line on the block axis is at or after endIndex; returns null if there are none.
     */
    private List<LayoutBox> collectOverflow()
    {
        List<LayoutBox> overflow = null;

        LayoutBox child = container.getFirstChild();
        boolean horizontal = !container.getWritingMode().isVertical();
        while (child != null)
        {
            boolean assigned = false;
            if (!child.isGridItemBox() && shouldOverflow(child))
            {
                // Positioned non-grid-item children get a grid area assigned first, so that they
                // have placement data for the start-line check below.
                assigned = true;
                GridLayout3 grid = container.getGridData();
                if (grid != null)
                {
                    grid.assignArea(child);
                }
            }
            if (child.isGridItemBox() || assigned)
            {
                GridPlacement placement = child.getAbsPosGridItemData();
                if (placement != null && placement.getStartLine(!horizontal) >= endIndex)
                {
                    if (overflow == null)
                    {
                        overflow = new ArrayList<>();
                    }
                    overflow.add(child);
                }
            }

            child = child.getNextSibling();
        }

        return overflow;
    }

    /**
     * Absolutely positioned children overflow depending on container.isBlockLevel for the child's
     * layout content, fixed ones when the container is inline-level, and all others never.
     */
    private boolean shouldOverflow(LayoutBox child)
    {
        if (child.isAbsolutelyPositioned())
        {
            return container.isBlockLevel(child.hasLayoutContent());
        }
        if (child.isFixedPosition())
        {
            return container.isInlineLevel();
        }
        return false;
    }

    private void sortFragments()
    {
        List<LayoutBox> fragments = new ArrayList<>();
        for (LayoutBox child = container.getFirstChild(); child != null; child = child.getNextSibling())
        {
            fragments.add(child);
        }
        if (fragments.size() < 2)
        {
            return;
        }
        // The sorted list is then applied to the sibling chain, moving only the fragments that are
        // out of place.
        fragments.sort(LayoutComparators.defaultOrder);

        // reorder fragments
        LayoutBox prev = fragments.get(0);
        for (int i = 1; i < fragments.size(); i++)
        {
            LayoutBox fragment = fragments.get(i);
            if (prev.getNextSibling() != fragment)
            {
                // Example: siblings C, A, B sort to A, B, C; A is already followed by B, but B's
                // next is not C, so C is moved after B, giving A, B, C.
                container.insertAfter(fragment, prev);
            }
            prev = fragment;
        }
    }

    /**
     * Sets the horizontal scroll offset to the full column extent and the vertical one to the
     * extent of this fragment's rows [startIndex, endIndex), or 0 without grid data; this needs
     * the range from setOffset.
     */
    private void applyMargins()
    {
        float scrollOffsetX = 0f;
        float scrollOffsetY = 0f;
        GridLayout3 grid = container.getGridData();
        if (grid != null)
        {
            scrollOffsetX = grid.getColumnExtent(container, 0, Integer.MAX_VALUE);
            scrollOffsetY = grid.getRowExtent(container, startIndex, endIndex);
        }
        container.setScrollOffsetX(scrollOffsetX);
        container.setScrollOffsetY(scrollOffsetY);
    }

    /**
     * Each grid item is laid out in its computed area, or in the container's content rectangle
     * without grid data, at yOffset plus the area's y; other children are handled by
     * positionHiddenFragments.
     */
    private void positionFragments(float yOffset)
    {
        GridLayout3 grid = container.getGridData();

        LayoutBox child = container.getFirstChild();
        while (child != null)
        {
            if (child.isGridItemBox())
            {
                FloatRect area;
                if (grid == null)
                {
                    area = container.fillContentRectangle(scratchRect);
                }
                else
                {
                    area = grid.computeRect((GridItem)child, scratchRect, false);
                }
                child.invalidateLayoutRecursive();
                child.setOffsets(area.x, area.y);

                getLayoutEngine().layoutBox(child, area.width, yOffset + area.y);
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Selects child items whose inline or block alignment resolves to baseline, aligns them
     * through alignTrackItems for both groupings, then aligns the replaced content of each
     * selected item.
     */
    private void distributeSpanningItems()
    {
        ArrayList<GridItem> spanningItems = getGridTemplateResolver().childItemsMatching(container, null, fragment ->
        {
                if (fragment.resolveInlineAlignment(false).isBaseline())
                {
                    return true;
                }
                return fragment.resolveBlockAlignment(false).isBaseline();
        });
        if (spanningItems != null)
        {
            ArrayList frontierLines = getGridTemplateResolver().itemsWithAlignment(spanningItems, false, true);
            if (frontierLines != null)
            {
                getGridTemplateResolver().alignTrackItems(frontierLines, true);
            }

            ArrayList breakLines = getGridTemplateResolver().itemsWithAlignment(spanningItems, false, false);
            if (breakLines != null)
            {
                getGridTemplateResolver().alignTrackItems(breakLines, false);
            }

            for (GridItem spanningItem : spanningItems)
            {
                getFlowLayout().alignReplacedContent(spanningItem);
            }
        }
    }

    /**
     * Runs after positioning, since the edges are read from the placed items and tracks.
     */
    private void computeEdges()
    {
        startEdge = computeEdge(true);
        endEdge = computeEdge(false);
    }

    /**
     * With a grid axis start other than -1, the first group of inline-baseline items on tracks
     * [axisStart, axisStart+1) sets the edge from that track's outer end plus their extent (start)
     * or outer start minus it (end). Otherwise the extreme item's vertical offset plus its
     * baseline offset is used. Failing both, the edge comes from the container's content height,
     * or is 0.
     */
    private float computeEdge(boolean start)
    {
        GridLayout3 gridData = container.getGridData();
        int axisStart = gridData != null ? gridData.getPadding().getBefore(start) : -1;
        // use grid line offsets if available
        if (axisStart != -1)
        {
            ArrayList<GridItem> startSpanItems = getGridTemplateResolver().childItemsMatching(container, null, fragment ->
                    fragment.resolveInlineAlignment(true).isBaseline());
            if (startSpanItems != null)
            {
                ArrayList startSpanLines = getGridTemplateResolver().itemsWithAlignment(startSpanItems, true, start);
                Map lineMap = getGridTemplateResolver().groupByTrackRange(startSpanLines, false,
                        start, axisStart, axisStart + 1);
                if (lineMap != null)
                {
                    // Only the first group in the map is used.
                    startSpanLines = (ArrayList)lineMap.values().iterator().next();
                    GridTrack track = gridData.getVerticalTracks().getTrack(axisStart);
                    float edge = getGridTemplateResolver().maxTrackExtent(startSpanLines, start);
                    if (start)
                    {
                        return track.getOuterEnd() + edge;
                    }
                    return track.getOuterStart() - edge;
                }
            }

            // alternatively compute offset of edge item
            GridItem edgeItem = getGridTemplateResolver().findExtremeItem(container, start, true);
            if (edgeItem != null)
            {
                float axisOffset = getFlexAlignmentResolver().measureBaselineOffset(edgeItem, true, false);
                return edgeItem.getVerticalOffset() + axisOffset;
            }
        }

        // otherwise apply end of normal flow box
        if (container.isInlineBox())
        {
            return container.getContentHeight() + container.getOuterHeightEnd();
        }
        if (container.isFlexItem() || container.isGridItem())
        {
            return container.getContentHeight() + container.getPaddingBottom() + container.getEndMargin();
        }
        return 0f;
    }

    /**
     * Children that are not grid items are laid out with width 0 at the fragment's offset.
     */
    private void positionHiddenFragments(float yOffset)
    {
        LayoutBox child = container.getFirstChild();
        while (child != null)
        {
            if (!child.isGridItemBox())
            {
                // place children that are not grid items
                child.invalidateLayoutRecursive();
                getLayoutEngine().layoutBox(child, 0f, yOffset);
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Result of computeSplit: the half-open track range and whether it ends at a real fragment
     * break.
     */
    static final class SplitResult
    {
        public final int start;

        public final int end;

        public final boolean split;

        public SplitResult(int start, int end, boolean split)
        {
            this.start = start;
            this.end = end;
            this.split = split;
        }
    }
}
