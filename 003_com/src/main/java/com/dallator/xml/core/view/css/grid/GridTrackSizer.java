package com.dallator.xml.core.view.css.grid;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.IntrinsicSizing;
import com.dallator.xml.core.view.css.traversal.BoxComparators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves the column and row track sizes of one grid container for a layout pass.
 *
 * <p>Fixed tracks are seeded first, then intrinsic tracks are grown from the
 * contributions of the items spanning them (grouped by span), remaining space is
 * distributed, flexible tracks are expanded and {@code auto} tracks are stretched.
 */
final class GridTrackSizer {

    /**
     * Kind of sizing function a spanning-item pass grows.
     */
    enum TrackSizingKind {

        /**
         * Intrinsic minimum sizing functions.
         */
        MIN_TSF_INTRINSIC(true),

        /**
         * {@code min-content} or {@code max-content} minimum sizing functions.
         */
        MIN_TSF_MIN_OR_MAX_CONTENT(true),

        /**
         * {@code auto} or {@code max-content} minimum sizing functions.
         */
        MIN_TSF_AUTO_OR_MAX_CONTENT(true),

        /**
         * {@code max-content} minimum sizing functions.
         */
        MIN_TSF_MAX_CONTENT(true),

        /**
         * Intrinsic maximum sizing functions.
         */
        MAX_TSF_INTRINSIC(false),

        /**
         * {@code max-content} maximum sizing functions.
         */
        MAX_TSF_MAX_CONTENT(false);

        private final boolean min;

        TrackSizingKind(boolean min) {
            this.min = min;
        }

        public boolean isMin() {
            return min;
        }

        public boolean isMax() {
            return !min;
        }
    }

    /**
     * Item-side contribution basis used during intrinsic track sizing.
     */
    enum ContentSizeBasis {

        /**
         * Minimum contribution of the item.
         */
        MINIMUM,

        /**
         * The item's {@code min-content} contribution.
         */
        MIN_CONTENT,

        /**
         * The item's {@code max-content} contribution.
         */
        MAX_CONTENT,

        /**
         * {@code min-content} contribution, limited by the fixed sizes of the
         * spanned tracks and raised to the minimum contribution.
         */
        LIMITED_MIN_CONTENT,

        /**
         * {@code max-content} contribution, limited by the fixed sizes of the
         * spanned tracks and raised to the minimum contribution.
         */
        LIMITED_MAX_CONTENT
    }

    /**
     * Grid container being sized.
     */
    private final BlockBox box;

    /**
     * ViewRoot providing the toolkits used for the calculations.
     */
    private final ViewRoot toolkits;

    /**
     * Grid data attached to {@link #box}.
     */
    private GridStyle gridData;

    /**
     * Current available-space model for min/max/fixed track sizing.
     */
    private ItemSizing availableSpace;

    /**
     * Sorted flat list of grid items resolved for the current layout pass.
     */
    private ArrayList<GridItemBox> gridItems;

    /**
     * Scratch rectangle, reset together with the per-call state.
     */
    private final BoxRect sizeRect = new BoxRect();

    /**
     * Intrinsic tracks of the current axis.
     */
    private ArrayList<GridTrack> axisTracks;

    /**
     * Items spanning intrinsic tracks, sorted for the current axis.
     */
    private ArrayList<GridItemBox> sortedItems;

    /**
     * Span of each item in {@link #sortedItems}, used as group key.
     */
    private int[] groupEnds;

    /**
     * End index of the group of items spanning a single track, or 0.
     */
    private int groupIndex;

    /**
     * Reused list of the tracks that take part in one distribution, so
     * {@link #distributeToItemGroup(GridTrackList, GridItemBox, TrackSizingKind,
     * ContentSizeBasis, boolean)} does not allocate a collection per item.
     */
    private final ArrayList<GridTrack> spanTracks = new ArrayList<>();

    /**
     * Reused list of the filtered candidate tracks of one distribution.
     */
    private final ArrayList<GridTrack> filteredTracks = new ArrayList<>();

    private final Map<GridItemBox, Float> minContentCache = new HashMap<>();

    private final Map<GridItemBox, Float> maxContentCache = new HashMap<>();

    private final Map<GridItemBox, Float> marginBoxHeightCache = new HashMap<>();

    /**
     * @param layoutBox grid layout box
     */
    public GridTrackSizer(BlockBox layoutBox) {
        this.box = Objects.requireNonNull(layoutBox);
        this.toolkits = Objects.requireNonNull(layoutBox.getViewRoot());
    }

    /**
     * Resets per-call state so repeated invocations start from a clean state.
     */
    private void resetLayoutState() {
        gridData = null;
        availableSpace = null;
        gridItems = null;
        sizeRect.setRect(0f, 0f, 0f, 0f);
        spanTracks.clear();
        filteredTracks.clear();
        minContentCache.clear();
        maxContentCache.clear();
        marginBoxHeightCache.clear();
    }

    /**
     * Clears only the axis-local grouping state while keeping the per-call
     * resolved state needed by sizing passes.
     */
    private void resetAxisState() {
        axisTracks = null;
        sortedItems = null;
        groupEnds = null;
        groupIndex = 0;
    }

    /**
     * Resolves the column and row tracks of the grid container.
     *
     * @param sizing              the base sizing information of this box
     * @param containerInlineSize the inline size of this box's container
     * @param containerBlockSize  the block size of this box's container
     */
    public void layout(IntrinsicSizing sizing, float containerInlineSize, float containerBlockSize) {
        // Clearing on entry and in finally keeps caches of one call from leaking into the next,
        // even when a step throws.
        resetLayoutState();
        try {
            var toolkit = toolkits.getGridToolkit();
            gridData = box.getGridData();
            if (gridData == null) {
                return;
            }

            gridItems = collectGridItems();
            availableSpace = createAvailableSpace(sizing, containerInlineSize, containerBlockSize);

            gridData.resolveGaps(box, sizing.isLayout());
            gridData.setColumnBounds(toolkit.resolveItemTracks(box, gridData, true, availableSpace));
            gridData.setRowBounds(toolkit.resolveItemTracks(box, gridData, false, availableSpace));

            // Place all grid items of the current layout box.
            gridData.setArea(toolkit.getFlowState().layout(box, gridItems));

            // Track lists are rebuilt after placement because placement can add implicit tracks
            // and change the grid origin.
            var area = gridData.getArea();
            gridData.setColumnTracks(createLeadingTrackSet(area));
            gridData.setRowTracks(createTrailingTrackSet(area));
            var columnTrackList = gridData.getColumnTracks();
            var rowTrackList = gridData.getRowTracks();
            columnTrackList.distributeSpace(gridData.getColumnGap());
            rowTrackList.distributeSpace(gridData.getRowGap());

            // Columns are sized and aligned before rows because row heights come from item layouts
            // that depend on the column widths.
            sizeTracks(columnTrackList);
            distributeFreeSpace(columnTrackList);

            sizeTracks(rowTrackList);

            gridData.setDefaultColumnWidth(columnTrackList.getTotalSize());
            gridData.setDefaultRowHeight(rowTrackList.getTotalSize());

            // Percentage-sized rows are re-resolved against the resolved content height.
            if (availableSpace.isLayout() && !availableSpace.isHeightDefinite() && hasUnresolvedPercentages(rowTrackList)) {
                availableSpace = availableSpace.withHeight(rowTrackList.getTotalSize());
                gridData.setRowTracks(createTrailingTrackSet(area));
                rowTrackList = gridData.getRowTracks();
                rowTrackList.distributeSpace(gridData.getRowGap());
                sizeTracks(rowTrackList);
            }

            // The gap difference is added after sizing so the resolved row gap replaces the gap
            // used during sizing.
            if (availableSpace.isLayout()) {
                gridData.resolveRowGap(box);
                rowTrackList.distributeSpace(gridData.getResolvedRowGap() - gridData.getRowGap());

                distributeFreeSpace(rowTrackList);
            }
        } finally {
            resetLayoutState();
        }
    }

    /**
     * Resolves the space available to the grid container for track sizing.
     *
     * @param sizing              description of available space
     * @param containerInlineSize the inline size of this box's container
     * @param containerBlockSize  the block size of this box's container
     */
    private ItemSizing createAvailableSpace(IntrinsicSizing sizing, float containerInlineSize, float containerBlockSize) {
        var cbWidthDefinite = box.hasCBWithDefiniteSize(false, false);
        var cbHeightDefinite = box.hasCBWithDefiniteSize(false, true);

        var minWidth = toolkits.getBoxSizeToolkit().computeWidth(box, box.getMinWidthLength(), containerInlineSize, cbWidthDefinite, false, Float.NaN);
        var minHeight = toolkits.getBoxSizeToolkit().resolveWidth(
                box,
                box.getMinHeightLength(),
                containerInlineSize,
                cbWidthDefinite,
                containerBlockSize,
                cbHeightDefinite,
                false,
                true,
                Float.NaN
        );

        boolean minWidthDefinite;
        boolean minHeightDefinite;
        // A min size that does not resolve to a finite number counts as indefinite and is treated
        // as 0.
        if (Float.isFinite(minWidth)) {
            minWidthDefinite = true;
        } else {
            minWidthDefinite = false;
            minWidth = 0;
        }
        if (Float.isFinite(minHeight)) {
            minHeightDefinite = true;
        } else {
            minHeightDefinite = false;
            minHeight = 0;
        }
        boolean widthDefinite;
        float width;
        boolean heightDefinite;
        float height;
        boolean maxWidthDefinite;
        float maxWidth;
        boolean maxHeightDefinite;
        float maxHeight;
        // In layout the box's used sizes are already known and replace the values resolved from
        // lengths.
        if (sizing.isLayout()) {
            widthDefinite = true;
            width = box.getWidth();
            heightDefinite = box.isHeightDefinite(true);
            height = box.getHeight();
            minWidth = box.getMinWidth();
            minHeight = box.getMinHeight();
            maxWidthDefinite = box.hasMaxWidth();
            maxWidth = box.getMaxWidth();
            maxHeightDefinite = box.hasMaxHeight();
            maxHeight = box.getMaxHeight();

        } else {
            widthDefinite = box.isWidthDefinite(false);
            width = toolkits.getBoxSizeToolkit().computeWidth(box, box.getWidthLength(), containerInlineSize, cbWidthDefinite, false, 0);
            heightDefinite = box.isHeightDefinite(false);
            var heightUsed = toolkits.getBoxSizeToolkit().resolveWidth(
                    box,
                    box.getHeightLength(),
                    containerInlineSize,
                    cbWidthDefinite,
                    containerBlockSize,
                    cbHeightDefinite,
                    false,
                    true,
                    Float.NaN
            );
            height = Float.isFinite(heightUsed) ? heightUsed : 0;

            var maxWidthUsed = toolkits.getBoxSizeToolkit().computeWidth(
                    box,
                    box.getMaxWidthLength(),
                    containerInlineSize,
                    cbWidthDefinite,
                    false,
                    -1
            );
            var maxHeightUsed = toolkits.getBoxSizeToolkit().resolveWidth(
                    box,
                    box.getMaxHeightLength(),
                    containerInlineSize,
                    cbWidthDefinite,
                    containerBlockSize,
                    cbHeightDefinite,
                    false,
                    true,
                    -1
            );
            // A negative result, from the -1 fallback, means no max size.
            maxWidthDefinite = maxWidthUsed >= 0;
            maxWidth = maxWidthDefinite ? maxWidthUsed : 0;
            maxHeightDefinite = maxHeightUsed >= 0;
            maxHeight = maxHeightDefinite ? maxHeightUsed : 0;
        }
        return new ItemSizing(
                sizing,
                widthDefinite, width, heightDefinite, height,
                minWidthDefinite, minWidth,
                minHeightDefinite, minHeight,
                maxWidthDefinite, maxWidth,
                maxHeightDefinite, maxHeight,
                containerInlineSize, containerBlockSize
        );
    }

    /**
     * Collects all layout child boxes that participate as grid items.
     *
     * @return sorted grid items for current layout pass
     */
    private ArrayList<GridItemBox> collectGridItems() {
        var items = new ArrayList<GridItemBox>();

        // Iterate over all layout twins of the layout box to collect each grid item inside.
        BlockBox twinBox = box.getFirstTwin();
        while (twinBox != null) {
            BlockBox contentBox = twinBox.getFirstChild();
            while (contentBox != null) {
                if (contentBox.isGridItem()) {
                    items.add((GridItemBox) contentBox);
                }
                contentBox = contentBox.getNextSibling();
            }
            twinBox = twinBox.getNextTwin();
        }

        items.sort(BoxComparators.orderComparator);
        return items;
    }

    /**
     * Creates the column track list for the placed grid area.
     *
     * @param area placed grid area
     * @return column track list
     */
    private GridTrackList createLeadingTrackSet(GridArea area) {
        return new GridTrackList(
                area.getColumnSpan(),
                gridData,
                true,
                availableSpace.isMinDefinite(true),
                -area.getColumnStart(),
                area.getRowStartLine(),
                gridData.isRightToLeft()
        );
    }

    /**
     * Creates the row track list for the placed grid area.
     *
     * @param area placed grid area
     * @return row track list
     */
    private GridTrackList createTrailingTrackSet(GridArea area) {
        return new GridTrackList(
                area.getRowSpan(),
                gridData,
                false,
                availableSpace.isMinDefinite(false),
                -area.getRowStart(),
                area.getColumnEndLine(),
                false
        );
    }

    /**
     * Distributes the remaining free space on a grid axis across the resolved
     * tracks according to the box's content-alignment properties.
     *
     * @param tracks track list of the current grid axis
     */
    private void distributeFreeSpace(GridTrackList tracks) {
        // Content alignment needs a definite size on this axis.
        if (!availableSpace.isDefinite(!tracks.isHorizontal())) {
            return;
        }

        if (tracks.getTrackCount() > 0) {
            float availableSize = availableSpace.getSize(!tracks.isHorizontal());
            float totalSize = tracks.getTotalSize();
            int visibleCount = tracks.getVisibleTrackCount();
            float freeSpace = availableSize - totalSize;
            var requestedAlignment = tracks.isHorizontal()
                    ? box.getUsedJustifyContent()
                    : box.getUsedAlignContent();
            var alignment = toolkits.getAlignmentToolkit().resolveOverflowFromOffset(requestedAlignment, freeSpace);
            var contentDistribution = tracks
                    .isHorizontal()
                            ? toolkits.getBoxSizeToolkit().resolveAlignSafety(box, alignment, false)
                            : toolkits.getBoxSizeToolkit().resolveJustifyStart(box, alignment);
            float filling = 0;
            float leadingExtent = 0;
            float trailingExtent = 0;

            // Values not listed leave all extents and filling at 0.
            switch (contentDistribution) {
                case SPACE_BETWEEN:
                    // One visible track leaves nothing between tracks to fill.
                    if (visibleCount > 1) {
                        filling = freeSpace / (visibleCount - 1);
                    }
                    break;

                case SPACE_AROUND:
                    if (visibleCount > 0) {
                        filling = freeSpace / visibleCount;
                        leadingExtent = filling / 2f;
                        trailingExtent = leadingExtent;
                    }
                    break;

                case SPACE_EVENLY:
                    if (visibleCount > 0) {
                        // 300 free over 2 tracks gives 100 before, between and after.
                        filling = freeSpace / (visibleCount + 1);
                        leadingExtent = filling;
                        trailingExtent = filling;
                    }
                    break;

                case START_UNSAFE:
                    trailingExtent = freeSpace;
                    break;

                case CENTER_UNSAFE:
                    leadingExtent = freeSpace / 2f;
                    trailingExtent = leadingExtent;
                    break;

                case END_UNSAFE:
                    leadingExtent = freeSpace;
                    break;
            }

            // A negative extent from overflowing content shifts the tracks instead of shrinking
            // the first or last track.
            if (leadingExtent >= 0) {
                tracks.getFirstTrack().addIncrease(leadingExtent);
            } else {
                tracks.setBasePosition(leadingExtent);
            }
            if (trailingExtent >= 0) {
                tracks.getLastTrack().addTrailingIncrease(trailingExtent);
            } else {
                tracks.setOffset(-trailingExtent);
            }
            tracks.distributeSpace(filling);
        }
    }

    /**
     * Runs the track sizing algorithm for one grid axis: fixed sizes,
     * intrinsic sizes, free space distribution, flexible tracks and stretching
     * of {@code auto} tracks.
     *
     * @param tracks current track list being sized
     */
    private void sizeTracks(GridTrackList tracks) {
        if (tracks.getTrackCount() == 0) {
            return;
        }

        resolveFixedSizes(tracks);
        resolveIntrinsicSizes(tracks);
        distributeMaxSize(tracks);
        maximizeTracks(tracks);
        distributeAutoAlignmentSpace(tracks);
    }

    /**
     * Seeds track base sizes and growth limits from the sizing functions.
     *
     * @param tracks the track list
     */
    private void resolveFixedSizes(GridTrackList tracks) {
        int count = tracks.getTrackCount();
        boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
        float availableSize = availableSpace.getMinSize(tracks.isHorizontal());

        for (int i = 0; i < count; i++) {
            GridTrack track = tracks.getTrack(i);
            var sizeFn = track.getLine();
            TrackBreadth2 minBreadth = sizeFn.resolveBreadth();
            TrackBreadth2 maxBreadth = sizeFn.getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
            var minBreadthType = minBreadth.resolveType(definite);

            // Only a definite length or percentage seeds the base size; intrinsic minimums start
            // at 0 and grow later.
            if (minBreadthType == TrackBreadth2.BreadthType.LENGTH_PERCENTAGE) {
                track.addBaseSize(minBreadth.resolveLength(availableSize));
            }

            var maxBreadthType = maxBreadth.resolveType(definite);
            if (maxBreadthType == TrackBreadth2.BreadthType.LENGTH_PERCENTAGE) {
                track.setLimit(maxBreadth.resolveLength(availableSize));
            } else if (maxBreadthType == TrackBreadth2.BreadthType.MIN_CONTENT
                    || maxBreadthType == TrackBreadth2.BreadthType.MAX_CONTENT
                    || maxBreadthType == TrackBreadth2.BreadthType.AUTO
                    || maxBreadthType == TrackBreadth2.BreadthType.FLEX) {
                track.setLimit(Float.POSITIVE_INFINITY);
            }
        }
    }

    /**
     * Detects grid tracks that still depend on percentage sizing against the grid container.
     *
     * @param tracks current row track list after one sizing pass
     */
    private boolean hasUnresolvedPercentages(GridTrackList tracks) {
        int count = tracks.getTrackCount();
        boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
        for (int i = 0; i < count; ++i) {
            var trackBreadth = tracks.getTrack(i).getLine();
            var base = trackBreadth.resolveBreadth();
            // A percentage counts as unresolved when it is not definite against the current min
            // size.
            if (base.isLengthPercentage() && !base.isDefinite(definite)) {
                return true;
            }
            var limit = trackBreadth.getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
            if (limit.isLengthPercentage() && !limit.isDefinite(definite)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares and runs the multi-step intrinsic track sizing for the current
     * axis.
     *
     * @param tracks the track list
     */
    private void resolveIntrinsicSizes(GridTrackList tracks) {
        resetAxisState();
        try {
            prepareGroups(tracks);
            // sortedItems stays null when the axis has no intrinsic tracks or no item spans one;
            // only the infinite-limit clamp runs then.
            if (sortedItems != null) {
                alignBaselineItems(tracks);
                growSpanningTracks(tracks);
                resolveGroups(tracks);
                resolveRemainingGroups(tracks);
            }
            // Any limit still infinite after intrinsic sizing falls back to the base size so later
            // free-space steps see finite room.
            clampInfiniteBaseSizes(tracks);
        } finally {
            resetAxisState();
        }
    }

    /**
     * Prepares item grouping for intrinsic axis sizing.
     *
     * @param tracks the track list
     */
    private void prepareGroups(GridTrackList tracks) {
        // Step 1: collect tracks with intrinsic size
        ArrayList<GridTrack> sizedTracks = collectIntrinsicTracks(tracks);
        if (sizedTracks == null) {
            return;
        }

        // Step 2: collect items spanning at least one intrinsic track of the current axis
        ArrayList<GridItemBox> itemsInAxis = collectItemsInAxis(tracks);
        if (itemsInAxis == null) {
            return;
        }

        // Step 3: sort items for the current axis
        itemsInAxis.sort(tracks.isHorizontal() ? GridItemBox.ROW_ORDER : GridItemBox.COLUMN_ORDER);

        // Step 4: create group keys
        int[] ends = computeGroupKeys(tracks, itemsInAxis);
        // Items spanning a single track form the first group when present; groupIndex is then its
        // end, otherwise 0 so the single-track pass is skipped.
        int start = ends[0] == 1 ? findGroupEnd(0, ends) : 0;

        axisTracks = sizedTracks;
        sortedItems = itemsInAxis;
        groupEnds = ends;
        groupIndex = start;
    }

    /**
     * @return list of all intrinsic sized tracks on the current axis, or {@code null}
     */
    private ArrayList<GridTrack> collectIntrinsicTracks(GridTrackList tracks) {
        ArrayList<GridTrack> result = null;
        boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            GridTrack track = tracks.getTrack(i);
            if (track.getLine().isIntrinsic(definite)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(track);
            }
        }
        return result;
    }

    /**
     * @return list of all grid items spanning any intrinsic sized track on the current axis, or {@code null}
     */
    private ArrayList<GridItemBox> collectItemsInAxis(GridTrackList tracks) {
        ArrayList<GridItemBox> result = null;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItemBox item = gridItems.get(i);
            int start;
            int end;
            if (tracks.isHorizontal()) {
                start = item.getGridItemData().getStartOffset();
                end = item.getGridItemData().getEndOffset();
            } else {
                start = item.getGridItemData().getOtherStartOffset();
                end = item.getGridItemData().getOtherEndOffset();
            }
            if (tracks.spansIntrinsic(start, end)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Builds the grouping key array used during spanning-item resolution.
     *
     * @param tracks the track list
     * @param items  the sorted items
     * @return span of each item in the current axis
     */
    private int[] computeGroupKeys(GridTrackList tracks, ArrayList<GridItemBox> items) {
        int[] result = new int[items.size()];

        for (int i = 0; i < result.length; ++i) {
            GridItemBox item = items.get(i);
            result[i] = tracks.isHorizontal() ? item.getGridItemData().getSpan() : item.getGridItemData().getOtherSpan();
        }
        return result;
    }

    /**
     * Finds the first index outside the group starting at {@code start}.
     *
     * @param start initial index of the group in the sorted item array
     * @param keys  grouping keys generated in {@link #computeGroupKeys(GridTrackList, ArrayList)}
     * @return the first index with a different key, or the array length
     */
    private int findGroupEnd(int start, int[] keys) {
        int key = keys[start];
        // Always advances at least one index, so a group is never empty and resolveGroups always
        // progresses.
        do {
            ++start;
        } while (start < keys.length && keys[start] == key);

        return start;
    }

    /**
     * Applies baseline alignment for items aligned to baselines.
     *
     * @param tracks the track list
     */
    private void alignBaselineItems(GridTrackList tracks) {
        // Baseline alignment only affects rows.
        if (tracks.isHorizontal()) {
            return;
        }

        ArrayList<GridItemBox> baselineItems = collectBaselineItems();
        if (baselineItems == null) {
            return;
        }

        // Lays out each baseline item once so its height is cached before grouping.
        baselineItems.forEach(this::getMarginBoxHeight);

        var firstAlignment = toolkits.getGridToolkit().filterSpanningItems(baselineItems, false, true);
        if (firstAlignment != null) {
            toolkits.getGridToolkit().alignItemGroups(firstAlignment, true);
        }

        var lastAlignment = toolkits.getGridToolkit().filterSpanningItems(baselineItems, false, false);
        if (lastAlignment != null) {
            toolkits.getGridToolkit().alignItemGroups(lastAlignment, false);
        }
    }

    /**
     * @return items aligned to baseline, or {@code null}
     */
    private ArrayList<GridItemBox> collectBaselineItems() {
        ArrayList<GridItemBox> result = null;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItemBox item = gridItems.get(i);
            if (item.resolveAlignSelf(false).isBaseline() || item.resolveAlignContent(false).isBaseline()) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Sizes the intrinsic tracks from the items that span only one track.
     *
     * @param tracks the track list
     */
    private void growSpanningTracks(GridTrackList tracks) {
        // 0 means no item spans a single track.
        if (groupIndex == 0) {
            return;
        }
        try {
            addGroupItemsToTracks(tracks);
            boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
            float availableSize = availableSpace.getMinSize(tracks.isHorizontal());
            for (int i = 0; i < axisTracks.size(); i++) {
                GridTrack track = axisTracks.get(i);
                ArrayList<GridItemBox> items = track.getItems();
                if (items == null) {
                    continue;
                }
                var sizeFn = track.getLine();
                var minBreadth = sizeFn.resolveBreadth();
                var minBreadthType = minBreadth.resolveType(definite);
                ContentSizeBasis minBasis = toContentBasis(minBreadthType, true);
                if (minBasis != null) {
                    track.addBaseSize(maxItemContribution(tracks, items, minBasis));
                }
                var limitBreadth = sizeFn.getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
                var limitBreadthType = limitBreadth.resolveType(definite);
                ContentSizeBasis limitBasis = toContentBasis(limitBreadthType, false);
                if (limitBasis != null) {
                    float limit = maxItemContribution(tracks, items, limitBasis);
                    // A limit from content never exceeds a definite track size.
                    if (sizeFn.isDefinite(definite)) {
                        float definiteSize = sizeFn.resolve(availableSize);
                        if (limit > definiteSize) {
                            limit = definiteSize;
                        }
                    }
                    track.setLimit(limit);
                }
            }
        } finally {
            for (int i = 0; i < tracks.getTrackCount(); i++) {
                tracks.getTrack(i).clearItems();
            }
        }
    }

    /**
     * Adds the items spanning a single track to that track.
     *
     * @param tracks the track list
     */
    private void addGroupItemsToTracks(GridTrackList tracks) {
        for (int i = 0; i < groupIndex; i++) {
            GridItemBox item = sortedItems.get(i);
            GridTrack track = tracks.getTrack(
                    tracks.isHorizontal() ? item.getGridItemData().getStartOffset() : item.getGridItemData().getOtherStartOffset()
            );

            track.addItem(item);
        }
    }

    /**
     * Translates a track breadth into the item content basis used by
     * contribution queries.
     *
     * @param breadth         track breadth type
     * @param useLimitedBasis whether the breadth is a minimum sizing function
     * @return corresponding {@link ContentSizeBasis}, or {@code null}
     */
    private ContentSizeBasis toContentBasis(TrackBreadth2.BreadthType breadth, boolean useLimitedBasis) {
        switch (breadth) {
            case MIN_CONTENT:
                return ContentSizeBasis.MIN_CONTENT;

            case MAX_CONTENT:
                return ContentSizeBasis.MAX_CONTENT;

            case AUTO:
                // Under a min-/max-content constraint an auto minimum uses the limited contribution.
                if (useLimitedBasis) {
                    // auto minimums use the limited contributions only when sizing for min- or
                    // max-content; otherwise the minimum contribution.
                    if (availableSpace.isMinContent()) {
                        return ContentSizeBasis.LIMITED_MIN_CONTENT;
                    }
                    if (availableSpace.isMaxContent()) {
                        return ContentSizeBasis.LIMITED_MAX_CONTENT;
                    }

                }
                return ContentSizeBasis.MINIMUM;

            default:
                return null;
        }
    }

    /**
     * Measures the largest positive, finite content contribution among the
     * given items for the requested basis.
     *
     * @param tracks       the track list
     * @param items        items considered for the current basis
     * @param contentBasis the content size basis
     * @return largest content contribution, or 0
     */
    private float maxItemContribution(GridTrackList tracks, ArrayList<GridItemBox> items, ContentSizeBasis contentBasis) {
        float result = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                GridItemBox item = items.get(i);
                float contribution = getContributionForBasis(item, contentBasis, tracks);
                // Non-positive and non-finite contributions are ignored, so the result is at least
                // 0.
                if (contribution > 0 && Float.isFinite(contribution)) {
                    result = Math.max(contribution, result);
                }
            }
        }
        return result;
    }

    /**
     * Resolves the span groups in ascending span order for items that do not
     * span a flexible track.
     *
     * @param tracks the track list
     */
    private void resolveGroups(GridTrackList tracks) {
        int start = groupIndex;

        while (start < groupEnds.length) {
            int end = findGroupEnd(start, groupEnds);

            boolean flexibleOnly = false;

            resolveMinIntrinsicStep(tracks, start, end, flexibleOnly);
            resolveMinOrMaxContentStep(tracks, start, end, flexibleOnly);
            resolveMinAutoOrMaxContentStep(tracks, start, end, flexibleOnly);
            resolveMaxIntrinsicStep(tracks, start, end, flexibleOnly);
            resolveMaxContentStep(tracks, start, end, flexibleOnly);
            start = end;
        }
    }

    /**
     * Resolves the remaining items that span at least one flexible track, all in one group.
     */
    private void resolveRemainingGroups(GridTrackList tracks) {
        if (groupIndex >= groupEnds.length) {
            return;
        }

        resolveGroupSteps(tracks, groupIndex, groupEnds.length, true);
    }

    /**
     * Executes the sizing steps in order for one contiguous item group.
     *
     * @param tracks       the track list
     * @param start        first item index of the group
     * @param end          end item index of the group
     * @param flexibleOnly whether only flexible tracks are resolved
     */
    private void resolveGroupSteps(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        resolveMinIntrinsicStep(tracks, start, end, flexibleOnly);
        resolveMinOrMaxContentStep(tracks, start, end, flexibleOnly);
        resolveMinAutoOrMaxContentStep(tracks, start, end, flexibleOnly);
        resolveMaxIntrinsicStep(tracks, start, end, flexibleOnly);
        resolveMaxContentStep(tracks, start, end, flexibleOnly);
    }

    /**
     * Grows tracks with intrinsic minimum sizes.
     */
    private void resolveMinIntrinsicStep(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        // Outside layout the limited min-content basis is used for intrinsic minimums; in layout
        // the minimum contribution.
        var basis = !availableSpace.isLayout() ? ContentSizeBasis.LIMITED_MIN_CONTENT : ContentSizeBasis.MINIMUM;

        resolveGroupRange(tracks, start, end, TrackSizingKind.MIN_TSF_INTRINSIC, basis, flexibleOnly);
    }

    /**
     * Grows tracks with {@code min-content} or {@code max-content} minimum sizes.
     */
    private void resolveMinOrMaxContentStep(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        resolveGroupRange(tracks, start, end, TrackSizingKind.MIN_TSF_MIN_OR_MAX_CONTENT, ContentSizeBasis.MIN_CONTENT, flexibleOnly);
    }

    /**
     * Grows tracks with {@code auto} (only under a max-content constraint) or
     * {@code max-content} minimum sizes.
     */
    private void resolveMinAutoOrMaxContentStep(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        // auto minimums grow to max-content contributions only under a max-content constraint.
        if (availableSpace.isMaxContent()) {
            resolveGroupRange(
                    tracks,
                    start,
                    end,
                    TrackSizingKind.MIN_TSF_AUTO_OR_MAX_CONTENT,
                    ContentSizeBasis.LIMITED_MAX_CONTENT,
                    flexibleOnly
            );

        }
        resolveGroupRange(
                tracks,
                start,
                end,
                TrackSizingKind.MIN_TSF_MAX_CONTENT,
                ContentSizeBasis.MAX_CONTENT,
                flexibleOnly
        );
    }

    /**
     * Grows the limits of tracks with intrinsic maximum sizes.
     */
    private void resolveMaxIntrinsicStep(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        resolveGroupRange(tracks, start, end, TrackSizingKind.MAX_TSF_INTRINSIC, ContentSizeBasis.MIN_CONTENT, flexibleOnly);
    }

    /**
     * Grows the limits of tracks with {@code max-content} maximum sizes.
     */
    private void resolveMaxContentStep(GridTrackList tracks, int start, int end, boolean flexibleOnly) {
        resolveGroupRange(tracks, start, end, TrackSizingKind.MAX_TSF_MAX_CONTENT, ContentSizeBasis.MAX_CONTENT, flexibleOnly);
    }

    /**
     * Computes the planned increases of one item group and applies them to
     * the tracks once all items of the group are processed.
     *
     * @param tracks       the track list
     * @param groupStart   first item index of the group
     * @param groupEnd     end item index of the group
     * @param kind         resolution kind
     * @param contentBasis item content contribution basis
     * @param flexibleOnly whether only flexible tracks are considered
     */
    private void resolveGroupRange(
            GridTrackList tracks,
            int groupStart,
            int groupEnd,
            TrackSizingKind kind,
            ContentSizeBasis contentBasis,
            boolean flexibleOnly
    ) {
        // first pass cleans all planned size from previous passes.
        for (int i = 0; i < axisTracks.size(); i++) {
            axisTracks.get(i).setPlannedSize(0);
        }

        for (int i = groupStart; i < groupEnd; i++) {
            GridItemBox item = sortedItems.get(i);
            int start;
            int end;
            if (tracks.isHorizontal()) {
                start = item.getGridItemData().getStartOffset();
                end = item.getGridItemData().getEndOffset();
            } else {
                start = item.getGridItemData().getOtherStartOffset();
                end = item.getGridItemData().getOtherEndOffset();
            }
            // Items spanning a flexible track are handled only in the final flexible pass, the
            // others only in the per-span passes.
            if (tracks.spansFlexible(start, end) != flexibleOnly) {
                continue;
            }
            // second pass calculates maximum planned size from current item.
            distributeToItemGroup(tracks, item, kind, contentBasis, flexibleOnly);
        }

        // third pass applies planned size to the corresponding tracks.
        for (int i = 0; i < axisTracks.size(); ++i) {
            GridTrack track = axisTracks.get(i);
            // Increases are applied after all items of the group are measured, so items of the
            // same span do not see each other's growth.
            if (track.getPlannedSize() > 0) {
                if (kind.isMin()) {
                    track.addBaseSize(track.getPlannedSize());
                } else {
                    // A limit grows from its effective value, so an infinite limit is first
                    // replaced by the base size.
                    track.setLimit(track.getEffectiveLimit() + track.getPlannedSize());
                }
            }
        }
    }

    /**
     * Distributes one item's contribution over the eligible tracks it spans
     * and keeps the largest pending increase of each track as its planned size.
     *
     * @param tracks       the track list
     * @param item         current item
     * @param kind         resolution kind
     * @param contentBasis item content contribution basis
     * @param flexibleOnly whether only flexible tracks are considered
     */
    private void distributeToItemGroup(GridTrackList tracks, GridItemBox item, TrackSizingKind kind, ContentSizeBasis contentBasis, boolean flexibleOnly) {
        var horizontal = tracks.isHorizontal();
        int start;
        int end;
        if (horizontal) {
            start = item.getGridItemData().getStartOffset();
            end = item.getGridItemData().getEndOffset();
        } else {
            start = item.getGridItemData().getOtherStartOffset();
            end = item.getGridItemData().getOtherEndOffset();
        }
        spanTracks.clear();
        float sum = 0;
        for (int i = start; i < end; i++) {
            GridTrack gridTrack = tracks.getTrack(i);
            // Pending increases are per item; the largest one per track is kept in the planned
            // size below.
            gridTrack.resetPendingIncrease();
            // The sum counts gaps and other increases only between spanned tracks, so the leading
            // increase of the first and trailing increase of the last track are left out.
            sum += (kind.isMax() ? gridTrack.getEffectiveLimit() : gridTrack.getBaseSize()) + gridTrack.getTotalIncrease(i != start, i != end - 1);
            if (matchesSizingKind(gridTrack, kind) && (!flexibleOnly || gridTrack.getLine().isFlexible())) {
                spanTracks.add(gridTrack);
            }
        }
        if (spanTracks.isEmpty()) {
            return;
        }
        float contribution = getContributionForBasis(item, contentBasis, tracks);
        // Only the part of the contribution not already covered by the spanned tracks is
        // distributed; nothing happens when it is covered or not finite.
        float available = contribution - sum;
        if (available <= 0 || !Float.isFinite(available)) {
            return;
        }
        float total = sumGrowthFactors(spanTracks, horizontal, kind, flexibleOnly);
        float leftover;
        // only applies if spanning flex tracks
        if (flexibleOnly && Float.isFinite(total) && total >= 0f && total < 1f) {
            float flexShare = available * total;
            float remainder = available - flexShare;
            leftover = growTracks(spanTracks, flexShare, GridTrack.SizingStep.ITEM_INCREASE);
            // Overwrites the fit limits set for the flex share so the remainder is split with
            // equal weight.
            sumGrowthFactors(spanTracks, horizontal, kind, false);
            leftover += growTracks(spanTracks, remainder,  GridTrack.SizingStep.ITEM_INCREASE);
        } else {
            leftover = growTracks(spanTracks, available, GridTrack.SizingStep.ITEM_INCREASE);
        }
        // distribute space left over after the eligible tracks reached their limits
        if (FloatUtils.isSignificantlyGreater(leftover, 0f)) {
            var candidates = filterCandidateTracks(tracks, spanTracks, kind);
            if (!candidates.isEmpty()) {
                boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
                float basis = availableSpace.getMinSize(tracks.isHorizontal());
                int count = candidates.size();
                for (int i = 0; i < count; i++) {
                    GridTrack track = candidates.get(i);
                    float contentLimit;
                    float growthLimit;
                    // A max-content track with a definite size may only grow up to that size.
                    if (kind == TrackSizingKind.MAX_TSF_MAX_CONTENT && track.getLine().isDefinite(definite)) {
                        float remaining = Math.max(track.getLine().resolve(basis) - track.getLimit(), 0);
                        contentLimit = growthLimit = remaining;
                    } else {
                        contentLimit = growthLimit = Float.POSITIVE_INFINITY;
                    }
                    track.setGrowthLimit(contentLimit);
                    track.setContentLimit(growthLimit);
                    track.setFitLimit(1f);
                }
                growTracks(candidates, leftover, GridTrack.SizingStep.ITEM_INCREASE);
            }
        }
        // copy largest planned increase back to each track
        for (int i = start; i < end; i++) {
            GridTrack gridTrack = tracks.getTrack(i);
            // Items of one group do not add up; each track takes the largest increase any single
            // item asked for.
            if (gridTrack.getPendingIncrease() > gridTrack.getPlannedSize()) {
                gridTrack.setPlannedSize(gridTrack.getPendingIncrease());
            }
        }
    }

    /**
     * @param track the track candidate
     * @param kind  resolution kind
     * @return {@code true} if the track's sizing function is grown by the given kind
     */
    private boolean matchesSizingKind(GridTrack track, TrackSizingKind kind) {
        if (kind.isMax()) {
            var finalMaxTrackBreadth = track.getLine().getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
            var type = finalMaxTrackBreadth.resolveType(track.getContext().isIntrinsicSized());
            switch (kind) {
                case MAX_TSF_INTRINSIC:
                    return type == TrackBreadth2.BreadthType.MIN_CONTENT
                            || type == TrackBreadth2.BreadthType.MAX_CONTENT
                            || type == TrackBreadth2.BreadthType.AUTO;

                case MAX_TSF_MAX_CONTENT:
                    return type == TrackBreadth2.BreadthType.MAX_CONTENT;
            }
        } else {
            var track2MinSizingFn = track.getLine().resolveBreadth();
            var type = track2MinSizingFn.resolveType(track.getContext().isIntrinsicSized());
            switch (kind) {
                case MIN_TSF_INTRINSIC:
                    return type == TrackBreadth2.BreadthType.MIN_CONTENT
                            || type == TrackBreadth2.BreadthType.MAX_CONTENT
                            || type == TrackBreadth2.BreadthType.AUTO;

                case MIN_TSF_MIN_OR_MAX_CONTENT:
                    return type == TrackBreadth2.BreadthType.MIN_CONTENT
                            || type == TrackBreadth2.BreadthType.MAX_CONTENT;

                case MIN_TSF_AUTO_OR_MAX_CONTENT:
                    return type == TrackBreadth2.BreadthType.AUTO
                            || type == TrackBreadth2.BreadthType.MAX_CONTENT;

                case MIN_TSF_MAX_CONTENT:
                    return type == TrackBreadth2.BreadthType.MAX_CONTENT;
            }
        }
        return false;
    }

    /**
     * Stores growth factors and limits for the current candidate set and returns
     * the total of the factors.
     *
     * @param tracks       the candidate tracks
     * @param horizontal   whether the axis is horizontal
     * @param kind         resolution kind
     * @param flexibleOnly uses the flex factor as growth factor
     * @return sum of the growth factors
     */
    private float sumGrowthFactors(ArrayList<GridTrack> tracks, boolean horizontal, TrackSizingKind kind, boolean flexibleOnly) {
        var minDefinite = availableSpace.isMinDefinite(horizontal);
        float minimumSize = availableSpace.getMinSize(horizontal);
        float total = 0f;
        for (int i = 0; i < tracks.size(); i++) {
            GridTrack track = tracks.get(i);
            float contentLimit;
            if (kind.isMax()) {
                // A limit already made finite gets no further room in a max-size step.
                if (track.getLimit() != Float.POSITIVE_INFINITY) {
                    contentLimit = 0;
                } else if (kind == TrackSizingKind.MAX_TSF_MAX_CONTENT && track.getLine().isDefinite(minDefinite)) {
                    contentLimit = Math.max(track.getLine().resolve(minimumSize) - track.getEffectiveLimit(), 0);
                } else {
                    contentLimit = Float.POSITIVE_INFINITY;
                }
            } else {
                contentLimit = track.getSpareSpace();
            }
            float fitLimit = flexibleOnly ? track.getLine().getFlex() : 1f;
            total += fitLimit;
            // A zero fit limit gets a zero growth limit so it sorts first in growTracks.
            track.setGrowthLimit(FloatUtils.isSignificantlyGreater(fitLimit, 0) ? contentLimit / fitLimit : 0);
            track.setContentLimit(contentLimit);
            track.setFitLimit(fitLimit);
        }
        return total;
    }

    /**
     * Filters the tracks that receive space left over from a minimum-size
     * distribution to those whose maximum sizing function matches the kind.
     *
     * @param tracks         the track list
     * @param eligibleTracks tracks that took part in the distribution
     * @param kind           resolution kind
     * @return the filtered tracks, or {@code eligibleTracks} if none match
     */
    private ArrayList<GridTrack> filterCandidateTracks(GridTrackList tracks, ArrayList<GridTrack> eligibleTracks, TrackSizingKind kind) {
        if (kind.isMax()) {
            return eligibleTracks;
        }
        filteredTracks.clear();
        boolean minDefinite = availableSpace.isMinDefinite(tracks.isHorizontal());
        for (int i = 0; i < eligibleTracks.size(); i++) {
            GridTrack track = eligibleTracks.get(i);
            TrackBreadth2 fallback = track.getLine().getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
            var breadthFallback = fallback.resolveType(minDefinite);
            switch (kind) {
                case MIN_TSF_INTRINSIC:
                case MIN_TSF_MIN_OR_MAX_CONTENT:
                    if (breadthFallback == TrackBreadth2.BreadthType.MIN_CONTENT || breadthFallback == TrackBreadth2.BreadthType.MAX_CONTENT || breadthFallback == TrackBreadth2.BreadthType.AUTO) {
                        filteredTracks.add(track);
                    }
                    break;

                case MIN_TSF_MAX_CONTENT:
                    if (breadthFallback == TrackBreadth2.BreadthType.MAX_CONTENT) {
                        filteredTracks.add(track);
                    }
                    break;

            }
        }

        // Falls back to all eligible tracks when none has a matching maximum sizing function.
        return !filteredTracks.isEmpty() ? filteredTracks : eligibleTracks;
    }

    /**
     * Sets remaining infinite growth limits back to the track base sizes.
     *
     * @param tracks the track list
     */
    private void clampInfiniteBaseSizes(GridTrackList tracks) {
        int count = tracks.getTrackCount();
        for (int i = 0; i < count; i++) {
            GridTrack track = tracks.getTrack(i);
            float limit = track.getLimit();
            if (!Float.isFinite(limit)) {
                track.setLimit(track.getBaseSize());
            }
        }
    }

    /**
     * Distributes extra space for the free-space-distribution step.
     *
     * @param tracks the track list
     */
    private void distributeMaxSize(GridTrackList tracks) {
        // Under a min-content constraint tracks keep their base sizes.
        if (availableSpace.isMinContent()) {
            return;
        }

        if (availableSpace.isMaxContent() || !availableSpace.isDefinite(!tracks.isHorizontal())) {
            // The total plus every finite remaining room is the size the tracks reach when fully
            // grown; if that exceeds a definite max, growth stops at the max.
            float sum = tracks.getTotalSize() + sumTrackBaseSizes(tracks);
            boolean maxDefinite = availableSpace.getMaxDefinite(!tracks.isHorizontal());
            float maxSize = availableSpace.getMaxSize(!tracks.isHorizontal());

            if (maxDefinite && sum > maxSize) {
                distributeSpace(tracks, maxSize);
            } else {
                ensureNonNegativeSizes(tracks);
            }
        } else {
            distributeSpace(tracks, getFreeSpace(tracks.isHorizontal()));
        }
    }

    /**
     * @param tracks track list to sum the growth room of
     * @return finite positive growth room beyond the current base sizes
     */
    private float sumTrackBaseSizes(GridTrackList tracks) {
        float result = 0f;
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            float limit = tracks.getTrack(i).getRemainingLimit();
            if (limit > 0 && Float.isFinite(limit)) {
                result += limit;
            }
        }
        return result;
    }

    /**
     * Grows each track by its finite positive remaining growth room.
     *
     * @param tracks the track list to modify
     */
    private void ensureNonNegativeSizes(GridTrackList tracks) {
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            GridTrack track = tracks.getTrack(i);
            float limit = track.getRemainingLimit();
            if (limit > 0 && Float.isFinite(limit)) {
                track.addBaseSize(limit);
            }
        }
    }

    /**
     * Distributes the space beyond the current total size across all tracks,
     * each capped by its remaining growth room.
     *
     * @param tracks    the track list
     * @param freeSpace the size to fill
     */
    private void distributeSpace(GridTrackList tracks, float freeSpace) {
        float available = getRemainingSpace(freeSpace, tracks);
        if (available > 0) {
            spanTracks.clear();
            tracks.addTracksTo(spanTracks);
            for (int i = 0; i < spanTracks.size(); i++) {
                GridTrack track = spanTracks.get(i);
                track.setGrowthLimit(track.getRemainingLimit());
                track.setContentLimit(track.getGrowthLimit());
                track.setFitLimit(1f);
            }
            growTracks(spanTracks, available, GridTrack.SizingStep.BASE_SIZE);
        }
    }

    /**
     * Expands flexible {@code fr} tracks.
     *
     * @param tracks the grid axis track list
     */
    private void maximizeTracks(GridTrackList tracks) {
        if (availableSpace.isMinContent()) {
            return;
        }

        // With a definite size in layout the flex fraction fills the free space; otherwise it
        // comes from base sizes and item contributions, then is clamped by the min and max limits.
        if (hasDefiniteFreeSpace(tracks.isHorizontal())) {
            float freeSpace = getFreeSpace(tracks.isHorizontal());
            if (getRemainingSpace(freeSpace, tracks) > 0) {
                applyFlexFraction(tracks, findFlexFraction(tracks, 0, tracks.getTrackCount(), freeSpace));
            }
        } else {
            float maxItemContribution = computeMaxFlexContribution(tracks);
            float maxItemContribution1 = computeMaxItemContribution(tracks);
            float total = tracks.getTotalSize()
                    + computeFlexShortfall(tracks, Math.max(maxItemContribution, maxItemContribution1));
            float minLimit = availableSpace.getMinLimit(!tracks.isHorizontal());

            if (total < minLimit) {
                applyFlexFraction(tracks, findFlexFraction(tracks, 0, tracks.getTrackCount(), minLimit));
            } else {
                boolean maxDefinite = availableSpace.getMaxDefinite(!tracks.isHorizontal());
                float maxSize = availableSpace.getMaxSize(!tracks.isHorizontal());
                if (maxDefinite && total > maxSize) {
                    applyFlexFraction(tracks, findFlexFraction(tracks, 0, tracks.getTrackCount(), maxSize));
                } else {
                    applyFlexFraction(tracks, Math.max(maxItemContribution, maxItemContribution1));
                }
            }
        }
    }

    /**
     * Computes the largest flex fraction needed by the base size of any flexible track.
     *
     * @param tracks the grid axis track list
     * @return largest flex fraction needed by a flexible track
     */
    private float computeMaxFlexContribution(GridTrackList tracks) {
        float max = 0;
        for (int i = 0; i < tracks.getTrackCount(); i++) {
            GridTrack track = tracks.getTrack(i);
            var sizeFn = track.getLine();
            if (sizeFn.isFlexible()) {
                float minimum = sizeFn.getFlex();
                float size = track.getBaseSize();
                // Flex factors below 1 do not divide, so a 0.5fr track with base 40 needs a
                // fraction of 40, not 80.
                if (minimum > 1) {
                    size /= minimum;
                }
                max = Math.max(size, max);
            }
        }
        return max;
    }

    /**
     * Computes the largest flex fraction needed by the max-content contribution
     * of any item spanning a flexible track of the current axis.
     *
     * @param tracks the grid axis track list
     * @return largest flex fraction needed by an item
     */
    private float computeMaxItemContribution(GridTrackList tracks) {
        float result = 0f;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItemBox item = gridItems.get(i);
            int start;
            int end;
            if (tracks.isHorizontal()) {
                start = item.getGridItemData().getStartOffset();
                end = item.getGridItemData().getEndOffset();
            } else {
                start = item.getGridItemData().getOtherStartOffset();
                end = item.getGridItemData().getOtherEndOffset();
            }
            if (tracks.spansFlexible(start, end)) {
                float contribution = getMaxContentSize(item, tracks.isHorizontal());
                float fr = findFlexFraction(tracks, start, end, contribution);
                result = Math.max(fr, result);
            }
        }

        return result;
    }

    /**
     * Finds the size of one flex fraction for a track range and space to fill.
     *
     * @param tracks    the grid axis track list
     * @param start     start index of the track range
     * @param end       end index of the track range
     * @param freeSpace the space to fill
     * @return flex fraction, or 0
     */
    private float findFlexFraction(GridTrackList tracks, int start, int end, float freeSpace) {
        if (tracks.isEmpty() || tracks.isInvalidRange(start, end) || !FloatUtils.isSignificantlyGreater(freeSpace, 0)) {
            return 0f;
        }
        ArrayList<GridTrack> flexTracks = null;
        float totalSize = 0f;
        float flexSum = 0f;
        float sum2 = 0;
        for (int i = start; i < end; i++) {
            GridTrack track = tracks.getTrack(i);
            TrackSize sizeFn = track.getLine();
            totalSize += track.getBaseSize() + track.getTotalIncrease(i != start, i != end - 1);
            if (!sizeFn.isFlexible()) {
                continue;
            }
            float base = track.getBaseSize();
            float maximum = sizeFn.getFlex();
            sum2 += base;
            flexSum += maximum;
            track.setFitLimit(maximum);
            // A zero flex factor gives an infinite growth limit, which sorts such tracks first and
            // makes them inflexible at once.
            track.setGrowthLimit(maximum != 0 ? base / maximum : Float.POSITIVE_INFINITY);
            if (flexTracks == null) {
                flexTracks = new ArrayList<>();
            }

            flexTracks.add(track);
        }
        if (flexTracks == null) {
            return 0f;
        }
        // No fraction is needed when the range already fills the requested space.
        if (!FloatUtils.isSignificantlyLess(totalSize, freeSpace)) {
            return 0f;
        }
        // Space taken by the inflexible tracks and increases; if that alone fills the space no
        // flex fraction is needed.
        float base2 = totalSize - sum2;
        if (!FloatUtils.isSignificantlyLess(base2, freeSpace)) {
            return 0f;
        }
        // Tracks with the largest base-size-per-flex come first, so the loop below drops the
        // tracks whose base already exceeds the candidate fraction before the others.
        flexTracks.sort(GridTrack.BY_GROWTH_LIMIT_DESC);
        int i = 0;
        int count = flexTracks.size();
        GridTrack track = flexTracks.get(i);

        while (true) {
            // Divides by at least 1 so a flex sum below 1 (e.g. 0.5fr) does not inflate the
            // fraction; with 300 free, 100 fixed base and flexSum 0.5 the fraction is 200, not
            // 400.
            float fraction = (freeSpace - base2) / Math.max(flexSum, 1f);
            if (FloatUtils.isNotSignificantlyLess(fraction, track.getGrowthLimit())) {
                return fraction;
            }
            // Tracks whose base size exceeds their share of the fraction are treated as inflexible.
            do {
                base2 += track.getBaseSize();
                flexSum -= track.getFitLimit();
                if (++i == count) {
                    return 0f;
                }
                track = flexTracks.get(i);
            } while (FloatUtils.isSignificantlyLess(fraction, track.getGrowthLimit()));
        }
    }

    /**
     * Computes how much the flexible tracks would grow with the given fraction.
     *
     * @param tracks the track list
     * @param factor flex fraction
     * @return sum of the positive finite increases of the flexible tracks
     */
    private float computeFlexShortfall(GridTrackList tracks, float factor) {
        float result = 0f;
        if (factor > 0) {
            for (int i = 0; i < tracks.getTrackCount(); i++) {
                GridTrack track = tracks.getTrack(i);
                var sizeFn = track.getLine();
                if (sizeFn.isFlexible()) {
                    float amount = factor * sizeFn.getFlex() - track.getBaseSize();
                    if (amount > 0 && Float.isFinite(amount)) {
                        result += amount;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Grows every flexible track to at least its share of the given fraction.
     *
     * @param tracks the grid axis track list
     * @param factor fraction used to expand flexible tracks
     */
    private void applyFlexFraction(GridTrackList tracks, float factor) {
        if (factor > 0) {
            for (int i = 0; i < tracks.getTrackCount(); i++) {
                GridTrack track = tracks.getTrack(i);
                var sizeFn = track.getLine();
                if (sizeFn.isFlexible()) {
                    float delta = factor * sizeFn.getFlex() - track.getBaseSize();
                    if (delta > 0 && Float.isFinite(delta)) {
                        track.addBaseSize(delta);
                    }
                }
            }
        }
    }

    /**
     * Stretches {@code auto} tracks equally over the remaining space when the
     * content alignment allows it.
     *
     * @param tracks the grid axis track list
     */
    private void distributeAutoAlignmentSpace(GridTrackList tracks) {
        var contentAlignment = tracks.isHorizontal() ? box.getUsedJustifyContent() : box.getUsedAlignContent();
        if (!contentAlignment.isStretch()) {
            return;
        }
        float size;
        if (hasDefiniteFreeSpace(tracks.isHorizontal())) {
            size = getFreeSpace(tracks.isHorizontal());
        } else {
            size = availableSpace.getMinLimit(!tracks.isHorizontal());
        }
        float freeSpace = getRemainingSpace(size, tracks);
        if (freeSpace > 0 && Float.isFinite(freeSpace)) {
            int count = tracks.getTrackCount();
            int autoCount = 0;
            for (int i = 0; i < count; i++) {
                // Only auto maximums share the space; 90 left over three auto tracks gives each
                // 30.
                if (tracks.getTrack(i).getLine().getBreadthFor(TrackSize.FallbackPolicy.ALLOW_AUTO).isAuto()) {
                    autoCount++;
                }
            }
            if (autoCount > 0) {
                float share = freeSpace / autoCount;
                for (int i = 0; i < count; i++) {
                    GridTrack track = tracks.getTrack(i);
                    if (track.getLine().getBreadthFor(TrackSize.FallbackPolicy.ALLOW_AUTO).isAuto()) {
                        track.addBaseSize(share);
                    }
                }
            }
        }
    }

    /**
     * Distributes space over the tracks in proportion to their fit limits,
     * each share capped by the track's content limit. Tracks are visited in
     * growth-limit order so capped shares go to the remaining tracks.
     *
     * @param eligibleTracks tracks eligible for growth
     * @param available      space to distribute
     * @param sizingStep     the step the increases are applied to
     * @return the space left undistributed
     */
    private float growTracks(ArrayList<GridTrack> eligibleTracks, float available, GridTrack.SizingStep sizingStep) {
        // Non-positive or non-finite space is returned unchanged as leftover.
        if (!Float.isFinite(available) || !FloatUtils.isSignificantlyGreater(available, 0)) {
            return available;
        }
        int count = eligibleTracks.size();

        // Sum the positive finite fit limits and the positive content limits.
        float freeSpaceFraction = 0, freeMaximalSpace = 0;
        for (int i = 0; i < count; i++) {
            GridTrack track = eligibleTracks.get(i);
            float currentWeight = track.getContentLimit();
            float currentMaximalValue = track.getFitLimit();
            if (Float.isFinite(currentMaximalValue) && FloatUtils.isSignificantlyGreater(currentMaximalValue, 0)) {
                freeSpaceFraction += currentMaximalValue;
            }

            if (FloatUtils.isSignificantlyGreater(currentWeight, 0)) {
                freeMaximalSpace += currentWeight;
            }
        }

        // With no weight or no room nothing can grow, so all space is leftover.
        if (!Float.isFinite(freeSpaceFraction) || !FloatUtils.isSignificantlyGreater(freeSpaceFraction, 0) || !FloatUtils.isSignificantlyGreater(freeMaximalSpace, 0)) {
            return available;
        }

        // Tracks that cap earliest go first, so their unused share stays in available for the
        // tracks after them.
        eligibleTracks.sort(GridTrack.BY_GROWTH_LIMIT);

        for (int i = 0; i < count; i++) {
            GridTrack track = eligibleTracks.get(i);
            float maximum = track.getContentLimit();
            float fraction = track.getFitLimit();

            if (FloatUtils.isSignificantlyGreater(maximum, 0) && Float.isFinite(fraction) && FloatUtils.isSignificantlyGreater(fraction, 0)) {
                // Share is proportional to remaining weight; with 90 over weights 1,2 the first
                // gets 30, capped tracks leave the rest for the next.
                float share = available * fraction / freeSpaceFraction;
                if (share > maximum) {
                    share = maximum;
                }
                track.applyStep(sizingStep, share);
                available -= share;
            }

            if (Float.isFinite(fraction) && FloatUtils.isSignificantlyGreater(fraction, 0)) {
                freeSpaceFraction -= fraction;
            }

            // Stop when no space or no weight is left.
            if (!Float.isFinite(available) || FloatUtils.isNotSignificantlyGreater(available, 0) || !Float.isFinite(freeSpaceFraction) || FloatUtils.isNotSignificantlyGreater(freeSpaceFraction, 0)) {
                break;
            }
        }

        return available;
    }

    /**
     * Returns the item's contribution for one content-size basis. The limited
     * bases are capped by the fixed sizes of the spanned tracks and raised to
     * the item's minimum contribution.
     *
     * @param item             current item
     * @param contentSizeBasis contribution basis to query
     * @param tracks           the grid axis track list
     * @return the contribution
     */
    private float getContributionForBasis(GridItemBox item, ContentSizeBasis contentSizeBasis, GridTrackList tracks) {
        float result = switch (contentSizeBasis) {
            case MINIMUM -> getSizeContribution(item, tracks);
            case MIN_CONTENT, LIMITED_MIN_CONTENT -> getMinContentSize(item, tracks.isHorizontal());
            case MAX_CONTENT, LIMITED_MAX_CONTENT -> getMaxContentSize(item, tracks.isHorizontal());
        };
        if (contentSizeBasis == ContentSizeBasis.LIMITED_MIN_CONTENT || contentSizeBasis == ContentSizeBasis.LIMITED_MAX_CONTENT) {
            // Limited contributions are capped by the spanned fixed lengths, then raised back to
            // the minimum contribution.
            float limit = sumSpanningLengths(tracks, item, TrackSize.FallbackPolicy.ALLOW_FIT_CONTENT);
            if (limit >= 0 && Float.isFinite(limit) && result > limit) {
                result = limit;
            }

            float marginAreaSize = getSizeContribution(item, tracks);
            if (marginAreaSize >= 0 && Float.isFinite(marginAreaSize) && result < marginAreaSize) {
                result = marginAreaSize;
            }
        }

        return result;
    }

    /**
     * @param item   current item
     * @param tracks the grid axis track list
     * @return the item's minimum contribution: for an {@code auto} size its
     *         specified or automatic minimum size plus margins, else its min-content contribution
     */
    private float getSizeContribution(GridItemBox item, GridTrackList tracks) {
        var horizontal = tracks.isHorizontal();
        CssValue cssLength = item.getSizeLength(!horizontal);
        // Only an auto preferred size uses the specified or automatic minimum size; any other size
        // uses the min-content contribution.
        if (cssLength.isAuto()) {
            float contribution = getSpecifiedMinSize(item, horizontal, Float.NaN);
            if (Float.isFinite(contribution)) {
                return contribution + this.getMarginAreaSize(item, !horizontal);
            }
            contribution = getAutoMinContribution(item, tracks, Float.NaN);
            if (Float.isFinite(contribution)) {
                return contribution + this.getMarginAreaSize(item, !horizontal);
            }
        }
        return getMinContentSize(item, horizontal);
    }

    /**
     * Resolves the automatic minimum size of an item with an {@code auto} minimum size.
     *
     * @param item   current item
     * @param tracks the grid axis track list
     * @param result value returned if the minimum size is not {@code auto}
     * @return the automatic minimum size
     */
    private float getAutoMinContribution(GridItemBox item, GridTrackList tracks, float result) {
        var horizontal = tracks.isHorizontal();
        CssValue cssLength = item.getMinSizeLength(!horizontal);
        if (cssLength.isAuto()) {
            // Items that cannot stretch, such as scroll containers, get an automatic minimum of 0.
            if (!canStretchItem(item, tracks)) {
                return 0;
            }
            result = getItemSize(item, horizontal);

            // Clamp by the fixed sizes of the spanned tracks.
            float fitContentLimit = Math.max(0, this.sumSpanningLengths(tracks, item, TrackSize.FallbackPolicy.DEFAULT_FALLBACK) - this.getMarginAreaSize(item, !horizontal));

            if (fitContentLimit >= 0 && Float.isFinite(fitContentLimit) && result > fitContentLimit) {
                result = fitContentLimit;
            }
        }
        return result;
    }

    /**
     * @param item   current item
     * @param tracks the grid axis track list
     * @return {@code true} if the item gets an automatic minimum size
     */
    private boolean canStretchItem(GridItemBox item, GridTrackList tracks) {
        if (item.isOverflowScrollContainer()) {
            return false;
        }
        int start;
        int end;
        if (tracks.isHorizontal()) {
            start = item.getGridItemData().getStartOffset();
            end = item.getGridItemData().getEndOffset();
        } else {
            start = item.getGridItemData().getOtherStartOffset();
            end = item.getGridItemData().getOtherEndOffset();
        }
        // An automatic minimum applies when an auto-minimum track is spanned and the item spans
        // one track or no flexible track.
        return tracks.spansMinAuto(start, end) && (end - start <= 1 || !tracks.spansFlexible(start, end));
    }

    /**
     * @param item       current item
     * @param horizontal whether the axis is horizontal
     * @return the specified size, the size transferred from a replaced element's ratio, or the minimum contribution
     */
    private float getItemSize(GridItemBox item, boolean horizontal) {
        float result = getPreferredSize(item, horizontal);
        if (!Float.isNaN(result)) {
            return result;
        }
        result = getReplacedPreferredSize(item, horizontal);
        if (!Float.isNaN(result)) {
            return result;
        }
        return getMinimumContribution(item, horizontal);
    }

    /**
     * @param item       current item
     * @param horizontal whether the axis is horizontal
     * @return the specified size, or NaN
     */
    private float getPreferredSize(GridItemBox item, boolean horizontal) {
        return getSpecifiedSize(item, horizontal, Float.NaN);
    }

    /**
     * @param item       current item
     * @param horizontal whether the axis is horizontal
     * @return the size transferred through the aspect ratio of a replaced element, or NaN
     */
    private float getReplacedPreferredSize(GridItemBox item, boolean horizontal) {
        // A finite specified size in the other axis is required before the ratio is applied.
        var result = getSpecifiedSize(item, !horizontal, Float.NaN);
        if (!Float.isFinite(result)) {
            return Float.NaN;
        }
        if (item.isReplacedElement()) {
            if (toolkits.getReplacedElementToolkit().hasIntrinsicSize(item)) {
                float replacedRatio = this.getReplacedAspectRatio(item, horizontal);
                // The cross-axis size limits are applied before the ratio, this axis's limits
                // after.
                float maxDimension = getSpecifiedMaxSize(item, !horizontal, Float.NaN);
                if (Float.isFinite(maxDimension)) {
                    if (result > maxDimension) {
                        result = maxDimension;
                    }
                }

                float minDimension = getSpecifiedMinSize(item, !horizontal, Float.NaN);
                if (Float.isFinite(minDimension)) {
                    if (result < minDimension) {
                        result = minDimension;
                    }
                }

                // For the vertical axis the ratio is inverted, so a 2:1 ratio turns 100 into 50.
                result *= replacedRatio;
                float limit = getSpecifiedMaxSize(item, horizontal, Float.NaN);
                if (Float.isFinite(limit)) {
                    if (result > limit) {
                        result = limit;
                    }
                }

                limit = getSpecifiedMinSize(item, horizontal, Float.NaN);
                if (Float.isFinite(limit)) {
                    if (result < limit) {
                        result = limit;
                    }
                }

                return result;
            }
        }

        return Float.NaN;
    }

    /**
     * @param item       current item
     * @param horizontal whether the axis is horizontal
     * @return the min-content size without margins, clamped through the aspect ratio of a replaced element
     */
    private float getMinimumContribution(GridItemBox item, boolean horizontal) {
        // Margins are subtracted because the min-content size is a margin-box size.
        float result = this.getMinContentSize(item, horizontal) - getMarginAreaSize(item, !horizontal);
        if (item.isReplacedElement()) {
            if (toolkits.getReplacedElementToolkit().hasIntrinsicSize(item)) {
                float replacedRatio = this.getReplacedAspectRatio(item, horizontal);
                float minLength = this.getSpecifiedMaxSize(item, horizontal, Float.NaN);
                float maxDimension;
                float tmp;
                if (Float.isFinite(minLength)) {
                    maxDimension = this.getSpecifiedMaxSize(item, !horizontal, Float.NaN);
                    if (Float.isFinite(maxDimension)) {
                        tmp = maxDimension * replacedRatio;
                        if (result > tmp) {
                            result = tmp;
                        }
                    }
                }

                minLength = this.getSpecifiedMinSize(item, horizontal, Float.NaN);
                if (Float.isFinite(minLength)) {
                    minLength = getSpecifiedMinSize(item, !horizontal, Float.NaN);
                    if (Float.isFinite(minLength)) {
                        maxDimension = minLength * replacedRatio;
                        if (result < maxDimension) {
                            result = maxDimension;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @return the cached {@code min-content} margin-box width, or the margin-box height
     */
    private float getMinContentSize(GridItemBox item, boolean horizontal) {
        if (horizontal) {
            Float minContent = minContentCache.get(item);
            if (minContent == null) {
                var minWidth = this.toolkits.getMinMaxWidthToolkit().computeWidth(item, 0f, true, BlockBox.BoxArea.MARGIN_BOX);
                minContentCache.put(item, minWidth);
                minContent = minWidth;
            }

            return minContent;
        } else {
            return this.getMarginBoxHeight(item);
        }
    }

    /**
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @return the cached {@code max-content} margin-box width, or the margin-box height
     */
    private float getMaxContentSize(GridItemBox item, boolean horizontal) {
        if (horizontal) {
            Float maxContent = maxContentCache.get(item);
            if (maxContent == null) {
                var maxWidth = this.toolkits.getMinMaxWidthToolkit().getBoxWidth(item, 0f, BlockBox.BoxArea.MARGIN_BOX);
                maxContentCache.put(item, maxWidth);
                maxContent = maxWidth;
            }

            return maxContent;
        } else {
            return this.getMarginBoxHeight(item);
        }
    }

    /**
     * Lays the item out once and caches its margin-box height.
     */
    private float getMarginBoxHeight(GridItemBox item) {
        var marginBoxHeight = marginBoxHeightCache.get(item);
        if (marginBoxHeight == null) {
            // Laying out the item is costly; the height is cached per call and cleared in
            // resetLayoutState.
            item.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
            try {
                // setPreLayout is reset in finally so a failing layout does not leave the item
                // marked.
                item.setPreLayout(true);
                this.toolkits.getCSSLayouter().layoutBox(item, 0f, 0f);
            } finally {
                item.setPreLayout(false);
            }
            marginBoxHeight = item.getMarginBoxHeight();
            marginBoxHeightCache.put(item, marginBoxHeight);
        }
        // The resolved offset is added on every read, outside the cache.
        return marginBoxHeight + item.getResolvedOffset();
    }

    /**
     * Sums the fixed lengths of the tracks spanned by the item plus the gaps
     * between them, or {@link Float#POSITIVE_INFINITY} if a track is not fixed.
     *
     * @param tracks         track list
     * @param item           current item
     * @param fallbackPolicy fallback policy kind
     * @return summed length
     */
    private float sumSpanningLengths(GridTrackList tracks, GridItemBox item, TrackSize.FallbackPolicy fallbackPolicy) {
        int start;
        int end;
        if (tracks.isHorizontal()) {
            start = item.getGridItemData().getStartOffset();
            end = item.getGridItemData().getEndOffset();
        } else {
            start = item.getGridItemData().getOtherStartOffset();
            end = item.getGridItemData().getOtherEndOffset();
        }
        boolean definite = availableSpace.isMinDefinite(tracks.isHorizontal());
        float basis = availableSpace.getMinSize(tracks.isHorizontal());
        float result = 0f;
        for (int i = start; i < end; i++) {
            var breadth = tracks.getTrack(i).getLine().getBreadthFor(fallbackPolicy);
            if (breadth.resolveType(definite) != TrackBreadth2.BreadthType.LENGTH_PERCENTAGE) {
                // One track without a fixed length makes the whole span unlimited.
                return Float.POSITIVE_INFINITY;
            }
            float trackLength = breadth.resolveLength(basis);
            if (trackLength >= 0 && Float.isFinite(trackLength)) {
                result += trackLength;
            }
        }

        int span = end - start;
        if (span > 1) {
            // Gaps between spanned tracks count; three tracks of 50 with gap 10 give 170.
            result += (tracks.isHorizontal() ? gridData.getColumnGap() : gridData.getRowGap()) * (span - 1);
        }
        return result;
    }

    /**
     * @param horizontal whether axis is horizontal
     * @return whether a definite space is available in the given axis during layout
     */
    private boolean hasDefiniteFreeSpace(boolean horizontal) {
        return availableSpace.isLayout() && availableSpace.isDefinite(!horizontal);
    }

    /**
     * @param horizontal whether axis is horizontal
     * @return the available size in the given axis
     */
    private float getFreeSpace(boolean horizontal) {
        return availableSpace.getSize(!horizontal);
    }

    /**
     * @param requestedSpace size to fill
     * @param tracks         track list
     * @return the non-negative space beyond the total track size
     */
    private float getRemainingSpace(float requestedSpace, GridTrackList tracks) {
        // Never negative, so overflowing tracks request no further space.
        return Math.max(0, requestedSpace - tracks.getTotalSize());
    }

    /**
     * Resolves the replaced-element aspect ratio for one sizing axis.
     *
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @return the ratio, inverted for the vertical axis
     */
    private float getReplacedAspectRatio(GridItemBox item, boolean horizontal) {
        float ratio = toolkits.getReplacedElementToolkit().getAspectRatio(item);
        return horizontal ? ratio : 1.0F / ratio;
    }

    /**
     * Resolves a specified width/height.
     *
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @param invalid    value returned if no such length is given
     * @return result
     */
    private float getSpecifiedSize(GridItemBox item, boolean horizontal, float invalid) {
        CssValue length = item.getSizeLength(!horizontal);
        if (length.isPixels()) {
            // In layout the item's used size is read instead of resolving the length again.
            if (availableSpace.isLayout()) {
                return item.getSize(!horizontal);
            }

            return this.toolkits.getBoxSizeToolkit().resolveWidth(
                    item, length,
                    0f, false,
                    0f, false,
                    false, !horizontal, invalid
            );
        }

        return invalid;
    }

    /**
     * Resolves a specified min-width/min-height.
     *
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @param invalid    value returned if no such length is given
     * @return result
     */
    private float getSpecifiedMinSize(GridItemBox item, boolean horizontal, float invalid) {
        CssValue length = item.getMinSizeLength(!horizontal);
        if (length.isPixels()) {
            if (availableSpace.isLayout()) {
                return item.getMinSize(!horizontal);
            }

            return this.toolkits.getBoxSizeToolkit().resolveWidth(
                    item, length,
                    0f, false,
                    0f, false,
                    false, !horizontal, invalid
            );
        }

        return invalid;
    }

    /**
     * Resolves a specified max-width/max-height.
     *
     * @param item       current item
     * @param horizontal whether axis is horizontal
     * @param invalid    value returned if no such length is given
     * @return result
     */
    private float getSpecifiedMaxSize(GridItemBox item, boolean horizontal, float invalid) {
        CssValue length = item.getMaxSizeLength(!horizontal);
        if (length.isPixels()) {
            if (availableSpace.isLayout()) {
                return item.getMaxSize(!horizontal);
            }

            return this.toolkits.getBoxSizeToolkit().resolveWidth(
                    item, length,
                    0f, false,
                    0f, false,
                    false, !horizontal, invalid
            );
        }

        return invalid;
    }

    /**
     * @param item       current item
     * @param horizontal whether the axis is horizontal
     * @return the size of the margins, borders and paddings of the item in the given axis
     */
    private float getMarginAreaSize(GridItemBox item, boolean horizontal) {
        float result = item.getSurroundingAreaSize(BlockBox.BoxArea.MARGIN_BOX, horizontal, 0f);
        if (horizontal) {
            // The resolved offset counts only toward the horizontal surrounding area.
            result += item.getResolvedOffset();
        }

        return result;
    }
}
