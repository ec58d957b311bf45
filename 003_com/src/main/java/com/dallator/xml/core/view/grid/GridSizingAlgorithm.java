/*
 * Computes the sizes of the column and row tracks of one grid container box. resolveTrackSizes
 * collects the grid item children of the box and its twin chain, builds an ItemSizing from the
 * box's own lengths, and runs template resolution and item placement. It then builds a
 * GridTrackList for columns and then rows, runs resolveTrack on each, and applies content
 * alignment offsets. Columns, then rows, get a second pass when the items' min-content
 * contributions changed, and rows also get one when the block size was not definite. Per-call
 * state sits in fields that are cleared on entry and again in finally, so they hold values only
 * while a call is running.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.flex.FlexFormattingContext.SizingMode;
import com.dallator.xml.core.view.layout.LayoutComparators;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.WritingMode;
import com.dallator.xml.core.view.flex.FlexItem;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Bound to one container box for its whole life. Every other field is scratch state for a single
 * resolveTrackSizes call, or for one applyIntrinsicSizing call inside it.
 */
final class GridSizingAlgorithm {

    /**
     * Tells which half of a track a distribution step grows. distributeToTracks turns min
     * functions into addBaseSize and max functions into setGrowthLimit. matchesSizingFunction
     * picks the tracks for each constant by the breadth types of the track's min or max breadth.
     */
    enum TrackSizingFunction {
        MIN_TSF_INTRINSIC(true),
        MIN_TSF_MIN_OR_MAX_CONTENT(true),
        MIN_TSF_AUTO_OR_MAX_CONTENT(true),
        MIN_TSF_MAX_CONTENT(true),
        MAX_TSF_INTRINSIC(false),
        MAX_TSF_MAX_CONTENT(false);

        private final boolean min;

        TrackSizingFunction(boolean isMin) {
            this.min = isMin;
        }

        /**
         * @return True if min, false if max
         */
        public boolean isMin() {
            return min;
        }

        /**
         * @return True if max, false if min
         */
        public boolean isMax() {
            return !min;
        }
    }

    /**
     * Selects the item contribution that itemContribution computes. The two LIMITED_ variants also
     * cap the value at the spanned tracks' limit and then raise it to at least the minimum
     * contribution.
     */
    enum ContentSizeMode {
        MINIMUM,
        MIN_CONTENT,
        MAX_CONTENT,
        LIMITED_MIN_CONTENT,
        LIMITED_MAX_CONTENT,
    }

    /**
     * The grid container whose tracks are sized. It is never null, and it is the source of the
     * writing mode, grid data, alignment values and child items.
     */
    private final LayoutBox element;

    public GridSizingAlgorithm(LayoutBox element) {
        this.element = Objects.requireNonNull(element);
    }

    public ViewRoot getEngine() {
        return element.getLayoutContext();
    }

    /**
     * Returns null outside resolveTrackSizes, because resetLayoutState clears phase both on entry
     * and in finally.
     */
    public GridLayout.ResolvePass getPhase() {
        return phase;
    }

    /**
     * layout, sizing, gridItems and phase are set at the start of resolveTrackSizes. Most private
     * methods below read them without null checks, so they may only run inside that call.
     */
    private GridLayout3 layout;
    private ItemSizing sizing;
    private ArrayList<GridItem> gridItems;
    private GridLayout.ResolvePass phase;
    private final FloatRect zeroRect = new FloatRect();
    /**
     * Reused buffers that avoid allocation per item. scratchTracks is refilled by distributeToItem
     * and distributeToBaseSizes. filterTracksForFunction may return contentTracks itself, so a
     * caller must finish with that list before the next call that clears it.
     */
    private final ArrayList<GridTrack> scratchTracks = new ArrayList<GridTrack>();
    private final ArrayList<GridTrack> contentTracks = new ArrayList<GridTrack>();

    /**
     * Called on entry and in finally, so a call that throws still leaves no stale grid data or
     * items behind.
     */
    private void resetLayoutState() {
        layout = null;
        sizing = null;
        gridItems = null;
        phase = null;
        zeroRect.setRect(0f, 0f, 0f, 0f);
        scratchTracks.clear();
        contentTracks.clear();
    }

    /**
     * Span state for one axis. spanItems holds the items that cross intrinsic tracks, sorted by
     * span size. spanBounds holds the span size of each of those items at the same index.
     * boundIndex is the first index past the span-1 group, or 0 when the smallest span is larger
     * than 1.
     */
    private ArrayList<GridItem> spanItems;
    private ArrayList<GridTrack> tracks;
    private int[] spanBounds;
    private int boundIndex;

    private void resetSpanState() {
        spanItems = null;
        tracks = null;
        spanBounds = null;
        boundIndex = 0;
    }

    /**
     * The passes run in a fixed order: columns first, then rows, then a column recheck and a row
     * recheck. Rows are measured against column sizes that already exist, and the rechecks rebuild
     * a track list from scratch instead of adjusting it. A return when the box has no grid data
     * still goes through finally.
     */
    public void resolveTrackSizes(SizingMode space, float containerWidth, float containerHeight) {
        resetLayoutState();
        try {
            GridTemplateResolver templateResolver = getEngine().getContextGridTemplateResolver();
            layout = element.getGridData();
            if (layout == null) {
                return;
            }
            gridItems = collectItems();
            sizing = createConstraints(space, containerWidth, containerHeight);

            // The box size is applied before both track specs are resolved, because
            // resolveTrackLayout receives the same sizing and the layout it has just updated.
            layout.applyBoxSize(element, sizing);
            layout.setColumnTrackSpec(templateResolver.resolveTrackLayout(element, layout, true, sizing));
            layout.setRowTrackSpec(templateResolver.resolveTrackLayout(element, layout, false, sizing));
            // Placement runs over the sorted gridItems. Its result is stored through setPadding
            // and read back as the GridRegion that bounds both axes, including the start offsets
            // used to index tracks.
            layout.setPadding(templateResolver.getPlacement().layout(element, gridItems));
            GridRegion region = layout.getPadding();
            // Gives the engine a point to abort after placement and before any track sizing work
            // begins.
            getEngine().checkAborted();

            // phase is updated before each pass, so code that reads getPhase sees which pass is
            // running.
            phase = GridLayout.ResolvePass.RESOLVE_COLUMNS_1;
            layout.setHorizontalTracks(createColumnTracks(region));
            GridTrackList horizontal = layout.getHorizontalTracks();
            // The value passed here is the same one spanLimit adds once per inner boundary of a
            // span, as the gap between columns.
            horizontal.applyGutter(layout.getOriginX());
            resolveTrack(horizontal);
            applyJustifyContent(horizontal);
            // Records each item's min-content contribution along the columns in startInset.
            // columnsChanged later compares against it after rows are sized.
            if (horizontal.hasAutoOrIntrinsicFlag()) {
                sizeColumnsMin();
            }

            phase = GridLayout.ResolvePass.RESOLVE_ROWS_1;
            layout.setVerticalTracks(createRowTracks(region));
            GridTrackList vertical = layout.getVerticalTracks();
            vertical.applyGutter(layout.getOriginY());
            resolveTrack(vertical);
            applyJustifyContent(vertical);
            if (vertical.hasAutoOrIntrinsicFlag()) {
                sizeRowsMin();
            }

            phase = GridLayout.ResolvePass.RESOLVE_COLUMNS_2;
            // The && short-circuits, so items are re-measured only when the column list has auto
            // or intrinsic tracks.
            boolean columnsChanged = horizontal.hasAutoOrIntrinsicFlag() && columnsChanged();
            if (columnsChanged) {
                // A fresh list replaces the old one rather than being adjusted, and the box size
                // is applied again before the gutter and sizing steps run on it.
                layout.setHorizontalTracks(createColumnTracks(region));
                horizontal = layout.getHorizontalTracks();
                layout.applyBoxSize(element, sizing);
                horizontal.applyGutter(layout.getOriginX());
                resolveTrack(horizontal);
                applyJustifyContent(horizontal);
            }
            // The horizontal list holds the columns only in a horizontal writing mode. In a
            // vertical one the totals are stored the other way round.
            if (element.getWritingMode().isHorizontal()) {
                layout.setColumnGap(horizontal.getTotalSize());
                layout.setRowGap(vertical.getTotalSize());
            } else {
                layout.setColumnGap(vertical.getTotalSize());
                layout.setRowGap(horizontal.getTotalSize());
            }

            phase = GridLayout.ResolvePass.RESOLVE_ROWS_2;
            boolean rowsChanged = vertical.hasAutoOrIntrinsicFlag() && rowsChanged();
            boolean heightDefinite = sizing.isHeightDefinite();
            // With an indefinite height, sizing is clamped to the total of the block-axis track
            // list. The second row pass then works against a concrete size.
            if (!heightDefinite) {
                GridTrackList trackList = element.getWritingMode().isHorizontal() ? vertical : horizontal;
                sizing = sizing.clampTo(trackList.getTotalSize());
            }
            // Rows are rebuilt when an item's contribution changed, and also whenever the height
            // was indefinite, even if nothing changed. The rebuilt rows must see the clamped
            // sizing.
            boolean trackRecompute = rowsChanged || !heightDefinite;
            if (trackRecompute) {
                layout.setVerticalTracks(createRowTracks(region));
                GridTrackList trackList = layout.getVerticalTracks();
                layout.applyBoxSize(element, sizing);
                trackList.applyGutter(layout.getOriginY());
                resolveTrack(trackList);
                applyJustifyContent(trackList);
            }
        } finally {
            resetLayoutState();
        }
    }

    /**
     * Builds the ItemSizing for the container. Definite mode takes the box's already computed
     * width, height, minimums and maximums. The other mode resolves the length values through the
     * event bus, with fallbacks that mark unresolved results. The two min-size flags always come
     * from the first resolution, even when the definite branch later replaces the min values.
     */
    private ItemSizing createConstraints(SizingMode space, float containerWidth, float containerHeight) {
        boolean inlineDefinite = element.isSizeDefinite(false, false);
        boolean blockDefinite = element.isSizeDefinite(false, true);
        // NaN is the fallback, so a min length that cannot be resolved is detected by
        // Float.isFinite just below.
        float resolvedMinWidth = getEngine().getEventBus().resolveLength(element, element.getMinWidthLength(), containerWidth, inlineDefinite, false, Float.NaN);
        float resolvedMinHeight = getEngine().getEventBus().resolveLengthDetailed(element, element.getMinHeightLength(), containerWidth, inlineDefinite, containerHeight, blockDefinite, false, true, Float.NaN);
        boolean minWidthIsDefinite = Float.isFinite(resolvedMinWidth);
        // A non-finite minimum becomes 0, and the flag remembers that it was not definite.
        if (!minWidthIsDefinite) {
            resolvedMinWidth = 0f;
        }
        boolean minHeightIsDefinite = Float.isFinite(resolvedMinHeight);
        if (!minHeightIsDefinite) {
            resolvedMinHeight = 0f;
        }
        boolean isWidthDefinite;
        float resolvedWidth;
        boolean heightDefinite;
        float resolvedHeight;
        boolean hasMaxWidth;
        float maxWidth;
        boolean hasMaxHeight;
        float maxHeight;
        if (space.isDefinite()) {
            isWidthDefinite = true;
            resolvedWidth = element.getComputedWidth();
            heightDefinite = element.isDefiniteAlongAxis(true);
            // A horizontal flex item whose height is not definite along the axis resolves its
            // height length directly. A non-finite result becomes 0 rather than using
            // getComputedHeight.
            if (element.isFlexItemBox() && ((FlexItem) element).isHorizontal() && !heightDefinite) {
                float resolvedHeight2 = getEngine().getEventBus().resolveLengthDetailed(element, element.getHeightLength(), containerWidth, inlineDefinite, containerHeight, blockDefinite, true, true, Float.NaN);
                resolvedHeight = Float.isFinite(resolvedHeight2) ? resolvedHeight2 : 0f;
            } else {
                resolvedHeight = element.getComputedHeight();
            }
            resolvedMinWidth = element.getMinWidth();
            resolvedMinHeight = element.getMinHeight();
            hasMaxWidth = element.hasMaxWidth();
            maxWidth = element.getMaxWidth();
            hasMaxHeight = element.hasMaxHeight();
            maxHeight = element.getMaxHeight();
        } else {
            isWidthDefinite = element.isAutoSizeDefinite(false);
            // An unresolvable width falls back to 0, not NaN, so resolvedWidth is always a usable
            // number here.
            resolvedWidth = getEngine().getEventBus().resolveLength(element, element.getWidthLength(), containerWidth, inlineDefinite, false, 0f);
            heightDefinite = element.isDefiniteAlongAxis(false);
            float resolvedHeight2 = getEngine().getEventBus().resolveLengthDetailed(element, element.getHeightLength(), containerWidth, inlineDefinite, containerHeight, blockDefinite, false, true, Float.NaN);
            resolvedHeight = Float.isFinite(resolvedHeight2) ? resolvedHeight2 : 0f;
            // -1 is the fallback, and any negative result means no maximum. For example, maxMain
            // of -1 gives hasMaxWidth false and maxWidth 0.
            float maxMain = getEngine().getEventBus().resolveLength(element, element.getMaxWidthLength(), containerWidth, inlineDefinite, false, -1f);
            float maxCross = getEngine().getEventBus().resolveLengthDetailed(element, element.getMaxHeightLength(), containerWidth, inlineDefinite, containerHeight, blockDefinite, false, true, -1f);
            hasMaxWidth = maxMain >= 0f;
            maxWidth = hasMaxWidth ? maxMain : 0f;
            hasMaxHeight = maxCross >= 0f;
            maxHeight = hasMaxHeight ? maxCross : 0f;
        }
        return new ItemSizing(space, element.getWritingMode(), isWidthDefinite, resolvedWidth, heightDefinite, resolvedHeight, minWidthIsDefinite, resolvedMinWidth, minHeightIsDefinite, resolvedMinHeight, hasMaxWidth, maxWidth, hasMaxHeight, maxHeight, containerWidth, containerHeight);
    }

    /**
     * Walks every box in the twin chain that starts at getTwinHead and takes their direct children
     * that are grid item boxes. The result is sorted by LayoutComparators.defaultOrder. An empty
     * chain gives an empty list, not null.
     */
    private ArrayList<GridItem> collectItems() {
        ArrayList<GridItem> list = new ArrayList<>();
        for (LayoutBox twin = element.getTwinHead(); twin != null; twin = twin.getNextTwin()) {
            for (LayoutBox child = twin.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.isGridItemBox()) {
                    list.add((GridItem) child);
                }
            }
        }
        list.sort(LayoutComparators.defaultOrder);
        return list;
    }

    /**
     * The region's start is negated and passed as an offset, and the direction comes from
     * layout.isReversed.
     */
    private GridTrackList createColumnTracks(GridRegion region) {
        boolean reverse = layout.isReversed();
        return new GridTrackList(region.getColumnSize(), layout, true, sizing, -region.getColumnStart(), region.getColumnEnd(), reverse);
    }

    private GridTrackList createRowTracks(GridRegion region) {
        WritingMode writingMode = sizing.getDirection();
        // Rows are reversed only in a vertical writing mode that reports isVerticalRl. A
        // horizontal writing mode never reverses rows.
        boolean reverse = writingMode.isHorizontal() ? false : writingMode.isVerticalRl();
        return new GridTrackList(region.getRowSize(), layout, false, sizing, -region.getRowStart(), region.getRowEnd(), reverse);
    }

    /**
     * Spreads the free space of a definite axis over the tracks' first margin, last margin and
     * gutter. With free space 100 and 4 counted tracks: SPACE_BETWEEN gives a gutter of 100/3,
     * about 33.3. SPACE_AROUND gives a gutter of 25 and edges of 12.5. SPACE_EVENLY gives 20 for
     * each of the three. If the tracks overflow, free space is negative and the edge offsets go to
     * setOffsetStart and setOffsetEnd instead of margins.
     */
    private void applyJustifyContent(GridTrackList trackList) {
        if (!sizing.isDefinite(trackList.isHorizontal())) {
            return;
        }
        if (trackList.getTrackCount() > 0) {
            float freeSpace = sizing.getSize(trackList.isHorizontal()) - trackList.getTotalSize();
            // A free space within tolerance of zero is snapped to exactly 0, so rounding noise
            // produces no margins.
            if (FloatTolerance.isEqual(freeSpace, 0f)) {
                freeSpace = 0f;
            }
            FlexAlignmentResolver.AlignmentValue alignment = trackList.isHorizontal() ? element.getResolvedJustifyContent() : element.getResolvedAlignContent();

            // The free space is passed to the resolver, so the chosen alignment may depend on its
            // value.
            alignment = getEngine().getContextFlexAlignmentResolver().resolveAlignmentFromFloat(alignment, freeSpace);
            FlexAlignmentResolver.AlignmentValue jcValue = trackList.isHorizontal() ? getEngine().getEventBus().resolveStartAlignment(element, alignment, false) : getEngine().getEventBus().resolveEndAlignment(element, alignment, false);
            // The divisor is getNonEmptyTrackCount, not getTrackCount. Distributed spacing is
            // shared only by the tracks that count.
            int trackTotal = trackList.getNonEmptyTrackCount();
            float offsetStart = 0f;
            float offsetPart = 0f;
            float offsetEnd = 0f;

            switch (jcValue) {
                case START_UNSAFE:
                    offsetEnd = freeSpace;
                    break;
                case END_UNSAFE:
                    offsetStart = freeSpace;
                    break;
                case CENTER_UNSAFE:
                    offsetStart = freeSpace / 2f;
                    offsetEnd = offsetStart;
                    break;
                case SPACE_BETWEEN:
                    // With a single counted track, SPACE_BETWEEN leaves every offset at 0.
                    if (trackTotal > 1) {
                        offsetPart = freeSpace / (trackTotal - 1);
                    }
                    break;
                case SPACE_AROUND:
                    if (trackTotal > 0) {
                        offsetPart = freeSpace / trackTotal;
                        offsetStart = offsetPart / 2f;
                        offsetEnd = offsetStart;
                    }
                    break;
                case SPACE_EVENLY:
                    if (trackTotal > 0) {
                        offsetStart = freeSpace / (trackTotal + 1);
                        offsetEnd = offsetStart;
                        offsetPart = offsetStart;
                    }
                    break;
                default:
                    break;
            }
            // A non-negative offset becomes a margin on the outer track. A negative one is kept on
            // the list itself.
            if (offsetStart >= 0f) {
                trackList.getFirstTrack().addStartMargin(offsetStart);
            } else {
                trackList.setOffsetStart(offsetStart);
            }
            if (offsetEnd >= 0f) {
                trackList.getLastTrack().addEndMargin(offsetEnd);
            } else {
                trackList.setOffsetEnd(offsetEnd);
            }

            // Runs after the edge offsets are applied. The default branch leaves offsetPart at 0.
            trackList.applyGutter(offsetPart);
        }
    }

    private void sizeColumnsMin() {
        for (GridItem item : gridItems) {
            item.startInset = resolveBlockAlignmentOf(item, true);
        }
    }

    /**
     * Stores the row-axis min-content contribution in endInset. rowsChanged compares against it.
     */
    private void sizeRowsMin() {
        for (GridItem item : gridItems) {
            item.endInset = resolveBlockAlignmentOf(item, false);
        }
    }

    /**
     * In a horizontal writing mode, the cached min margin box is reset so resolveBlockAlignmentOf
     * measures again. Every item is visited even after a change is found, because |= has no early
     * exit, so every cache is refreshed.
     */
    private boolean columnsChanged() {
        boolean result = false;
        for (GridItem item : gridItems) {
            if (element.getWritingMode().isHorizontal()) {
                item.resetMinMarginBox();
            }
            result |= !FloatTolerance.isEqual(item.startInset, resolveBlockAlignmentOf(item, true));
        }
        return result;
    }

    /**
     * Mirrors columnsChanged. The cache reset here happens only in a vertical writing mode, and
     * the comparison uses endInset.
     */
    private boolean rowsChanged() {
        boolean result = false;
        for (GridItem item : gridItems) {
            if (!element.getWritingMode().isHorizontal()) {
                item.resetMinMarginBox();
            }
            result |= !FloatTolerance.isEqual(item.endInset, resolveBlockAlignmentOf(item, false));
        }
        return result;
    }

    /**
     * The order is required. Fixed breadths seed base sizes and growth limits, and item
     * contributions grow them. Base sizes are then grown toward the limits, flex tracks expand,
     * and auto tracks stretch. Each step reads what the previous one wrote. An empty list is left
     * untouched.
     */
    private void resolveTrack(GridTrackList trackList) {
        if (trackList.isEmpty()) {
            return;
        }
        applyFixedSizes(trackList);
        applyIntrinsicSizing(trackList);
        growBaseSizes(trackList);
        distributeMaxSizes(trackList);
        stretchAutoTracks(trackList);
    }

    /**
     * Fixed breadths only. A min breadth resolving to 50 adds 50 to the base size. A max breadth
     * resolving to 80 sets the growth limit to 80. A content-based, auto or flex max breadth sets
     * the limit to positive infinity so later steps can raise it. The flag given to
     * getResolvedType is whether the axis size is definite.
     */
    private void applyFixedSizes(GridTrackList trackList) {
        int trackCount = trackList.getTrackCount();
        boolean isInlineAxis = sizing.isDefinite(trackList.isHorizontal());
        float containerSize = sizing.getSize(trackList.isHorizontal());
        for (int i = 0; i < trackCount; i++) {
            GridTrack track = trackList.getTrack(i);
            TrackSize3 trackSize = track.getSize();
            TrackBreadth minBreadth = trackSize.getMinBreadth();
            TrackBreadth maxBreadth = trackSize.getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK);
            if (minBreadth.getResolvedType(isInlineAxis) == TrackBreadth.BreadthType.LENGTH_PERCENTAGE) {
                track.addBaseSize(minBreadth.resolve(containerSize));
            }
            TrackBreadth.BreadthType resolvedType = maxBreadth.getResolvedType(isInlineAxis);
            if (resolvedType == TrackBreadth.BreadthType.LENGTH_PERCENTAGE) {
                track.setGrowthLimit(maxBreadth.resolve(containerSize));
            } else if (resolvedType == TrackBreadth.BreadthType.MIN_CONTENT || resolvedType == TrackBreadth.BreadthType.MAX_CONTENT || resolvedType == TrackBreadth.BreadthType.AUTO || resolvedType == TrackBreadth.BreadthType.FLEX) {
                track.setGrowthLimit(Float.POSITIVE_INFINITY);
            }
        }
    }

    /**
     * stretchAuto runs even when no item spans intrinsic tracks. The span fields are cleared in
     * finally, so they never leak into the other axis's pass.
     */
    private void applyIntrinsicSizing(GridTrackList trackList) {
        resetSpanState();
        try {
            prepareSpanning(trackList);
            // prepareSpanning leaves spanItems null when either collection is empty. In that case
            // every span distribution is skipped.
            if (spanItems != null) {
                distributeSpanGrowth(trackList);
                distributeIntrinsic(trackList);
                distributeMinTracks(trackList);
                distributeFlexible(trackList);
            }
            stretchAuto(trackList);
        } finally {
            resetSpanState();
        }
    }

    /**
     * Fills the span fields only when both spanning items and intrinsic tracks exist. For bounds
     * [1,1,2,3], boundIndex becomes 2, so the two span-1 items go to distributeIntrinsic. For
     * bounds [2,2,3], boundIndex stays 0. nextBoundary only groups adjacent equal values, so the
     * comparator must keep equal span sizes together.
     */
    private void prepareSpanning(GridTrackList trackList) {
        ArrayList<GridItem> spanItems = collectSpanItems(trackList);
        if (spanItems == null) {
            return;
        }
        ArrayList<GridTrack> tracks = collectIntrinsicTracks(trackList);
        if (tracks == null) {
            return;
        }
        spanItems.sort(trackList.isHorizontal() ? GridItem.COLUMN_ORDER : GridItem.ROW_ORDER);
        int[] bounds = collectBoundaries(trackList, spanItems);
        int boundIndex;
        if (bounds[0] == 1) {
            boundIndex = nextBoundary(0, bounds);
        } else {
            boundIndex = 0;
        }
        this.spanItems = spanItems;
        this.tracks = tracks;
        this.spanBounds = bounds;
        this.boundIndex = boundIndex;
    }

    /**
     * Returns null rather than an empty list, so the caller tests for null. Tracks come in index
     * order through the list's INTRINSIC_TSF matching.
     */
    private ArrayList<GridTrack> collectIntrinsicTracks(GridTrackList trackList) {
        if (!trackList.hasAutoOrIntrinsicFlag()) {
            return null;
        }
        ArrayList<GridTrack> tracks = new ArrayList<>();
        for (int index = trackList.getFirstMatching(GridTrackList.SizingRule.INTRINSIC_TSF); index != -1; index = trackList.getNextMatching(index, GridTrackList.SizingRule.INTRINSIC_TSF)) {
            tracks.add(trackList.getTrack(index));
        }
        return !tracks.isEmpty() ? tracks : null;
    }

    /**
     * Keeps the items whose span isIntrinsicSpan reports true, in gridItems order. It returns null
     * when the list lacks the growable flag or no item qualifies.
     */
    private ArrayList<GridItem> collectSpanItems(GridTrackList trackList) {
        if (!trackList.hasGrowableFlag()) {
            return null;
        }
        ArrayList<GridItem> spanItems = null;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItem item = gridItems.get(i);
            int startTrack, endTrack;
            if (trackList.isHorizontal()) {
                startTrack = item.getAbsPosGridItemData().getPrimaryStart();
                endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
            } else {
                startTrack = item.getAbsPosGridItemData().getSecondaryStart();
                endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
            }
            if (trackList.isIntrinsicSpan(startTrack, endTrack)) {
                if (spanItems == null) {
                    spanItems = new ArrayList<>();
                }
                spanItems.add(item);
            }
        }
        return spanItems;
    }

    /**
     * The span size of each item along this axis, at the same index as in the sorted spanItems.
     */
    private int[] collectBoundaries(GridTrackList trackList, ArrayList<GridItem> spanItems) {
        int size = spanItems.size();
        int[] boundaries = new int[size];
        for (int i = 0; i < size; i++) {
            GridItem item = spanItems.get(i);
            boundaries[i] = trackList.isHorizontal() ? item.getAbsPosGridItemData().getPrimarySize() : item.getAbsPosGridItemData().getSecondarySize();
        }
        return boundaries;
    }

    /**
     * Returns the index just past the run of values equal to bounds[from], and always at least
     * from + 1. For [1,1,2,3]: from 0 gives 2, from 2 gives 3, and from 3 gives 4, the length,
     * which ends the callers' loops.
     */
    private int nextBoundary(int from, int[] bounds) {
        int value = bounds[from];
        do {
            from++;
        } while (from < bounds.length && bounds[from] == value);
        return from;
    }

    /**
     * Acts only for the row list. Baseline-aligned items are grouped by the template resolver
     * twice, once for each flag value, and each non-null group list is passed to alignTrackItems
     * with the matching flag.
     */
    private void distributeSpanGrowth(GridTrackList trackList) {
        if (trackList.isHorizontal()) {
            return;
        }
        ArrayList<GridItem> spanItems = collectSpanningItemsWithLimits();
        if (spanItems != null) {
            spanItems.forEach(this::outerSizeOf);
            ArrayList<GridItem> groups = getEngine().getContextGridTemplateResolver().itemsWithAlignment(spanItems, false, true);
            if (groups != null) {
                getEngine().getContextGridTemplateResolver().alignTrackItems(groups, true);
            }
            groups = getEngine().getContextGridTemplateResolver().itemsWithAlignment(spanItems, false, false);
            if (groups != null) {
                getEngine().getContextGridTemplateResolver().alignTrackItems(groups, false);
            }
        }
    }

    /**
     * Takes every grid item whose inline or block alignment resolves to baseline, whatever its
     * span. It returns null if there are none.
     */
    private ArrayList<GridItem> collectSpanningItemsWithLimits() {
        ArrayList<GridItem> spanItems = null;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItem item = gridItems.get(i);
            if (item.resolveInlineAlignment(false).isBaseline()
                    || item.resolveBlockAlignment(false).isBaseline()) {
                if (spanItems == null) {
                    spanItems = new ArrayList<>();
                }
                spanItems.add(item);
            }
        }
        return spanItems;
    }

    /**
     * Handles the span-1 items, indices below boundIndex. Each is attached to its single track. A
     * content-based min breadth raises the base size by the largest contribution. A content-based
     * max breadth sets the growth limit to it. The finally loop clears the items on every track,
     * so a later pass never sees stale attachments.
     */
    private void distributeIntrinsic(GridTrackList trackList) {
        if (boundIndex == 0) {
            return;
        }
        try {
            commitSpanItems(trackList);

            boolean isInlineAxis = sizing.isDefinite(trackList.isHorizontal());
            float containerSize = sizing.getSize(trackList.isHorizontal());

            for (int i = 0; i < tracks.size(); i++) {
                GridTrack track = tracks.get(i);
                ArrayList<GridItem> constraints = track.getItems();
                if (constraints == null) {
                    continue;
                }
                TrackSize3 trackSize = track.getSize();

                // min size
                ContentSizeMode sizeMode = toContentSizeMode(trackSize.getMinBreadth().getResolvedType(isInlineAxis), true);
                if (sizeMode != null) {
                    track.addBaseSize(largestItemSize(trackList, constraints, sizeMode));
                }

                // max size
                sizeMode = toContentSizeMode(trackSize.getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK).getResolvedType(isInlineAxis), false);
                if (sizeMode != null) {
                    float maxValue = largestItemSize(trackList, constraints, sizeMode);
                    // A track size with a resolvable length caps the limit. A largest contribution
                    // of 150 against a resolved 100 sets the growth limit to 100.
                    if (trackSize.isResolvableLength(isInlineAxis)) {
                        float resolved = trackSize.resolve(containerSize);
                        if (FloatTolerance.isNotLessThan(maxValue, resolved)) {
                            maxValue = resolved;
                        }
                    }
                    track.setGrowthLimit(maxValue);
                }
            }
        } finally {
            for (int i = 0; i < trackList.getTrackCount(); i++) {
                trackList.getTrack(i).clearItems();
            }
        }
    }

    /**
     * These items span exactly one track, so the start track is the only track they touch.
     */
    private void commitSpanItems(GridTrackList trackList) {
        for (int i = 0; i < boundIndex; i++) {
            GridItem item = spanItems.get(i);
            trackList.getTrack(trackList.isHorizontal() ? item.getAbsPosGridItemData().getPrimaryStart() : item.getAbsPosGridItemData().getSecondaryStart()).addItem(item);
        }
    }

    /**
     * Null means the breadth adds no content contribution, so fixed and flex breadths are skipped
     * by the caller. An auto min breadth becomes LIMITED_MIN_CONTENT or LIMITED_MAX_CONTENT under
     * min-content or max-content sizing, and MINIMUM otherwise. An auto max breadth is always
     * MINIMUM.
     */
    private ContentSizeMode toContentSizeMode(TrackBreadth.BreadthType breadthType, boolean isMin) {
        switch (breadthType) {
            case MIN_CONTENT:
                return ContentSizeMode.MIN_CONTENT;
            case MAX_CONTENT:
                return ContentSizeMode.MAX_CONTENT;
            case AUTO:
                if (isMin) {
                    if (sizing.isMinContent()) {
                        return ContentSizeMode.LIMITED_MIN_CONTENT;
                    }
                    if (sizing.isMaxContent()) {
                        return ContentSizeMode.LIMITED_MAX_CONTENT;
                    }
                }
                return ContentSizeMode.MINIMUM;
        }
        return null;
    }

    /**
     * Contributions that are not positive or not finite are ignored, so a null or empty list, or
     * all-infinite values, give 0.
     */
    private float largestItemSize(GridTrackList trackList, ArrayList<GridItem> items, ContentSizeMode sizeMode) {
        float largestSize = 0f;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                float size = itemContribution(items.get(i), sizeMode, trackList);
                if (FloatTolerance.isGreaterThan(size, 0f) && Float.isFinite(size)) {
                    largestSize = Math.max(size, largestSize);
                }
            }
        }
        return largestSize;
    }

    /**
     * Visits the groups of equal span size from boundIndex upward, smallest span first, each with
     * flexPass false. For bounds [1,1,2,2,3] with boundIndex 2, the groups are [2,4) and [4,5).
     */
    private void distributeMinTracks(GridTrackList trackList) {
        for (int i = boundIndex; i < spanBounds.length; ) {
            int next = nextBoundary(i, spanBounds);
            distributeRange(trackList, i, next, false);
            i = next;
        }
    }

    /**
     * Unlike the grouped loop, all multi-span items are handled in one range. Only those whose
     * span crosses a flexible track are accepted by distributeToTracks.
     */
    private void distributeFlexible(GridTrackList trackList) {
        if (boundIndex < spanBounds.length && trackList.hasFlexTrackFlag()) {
            distributeRange(trackList, boundIndex, spanBounds.length, true);
        }
    }

    /**
     * The min-function steps run before the max-function steps. Growth limits are then computed
     * against the base sizes this range has already raised.
     */
    private void distributeRange(GridTrackList trackList, int from, int to, boolean flexPass) {
        distributeMinIntrinsic(trackList, from, to, flexPass);
        distributeMinOrMaxContent(trackList, from, to, flexPass);
        distributeMaxContent(trackList, from, to, flexPass);
        distributeMaxIntrinsic(trackList, from, to, flexPass);
        distributeMaxMaxContent(trackList, from, to, flexPass);
    }

    private void distributeMinIntrinsic(GridTrackList trackList, int from, int to, boolean flexPass) {
        // Outside layout sizing the minimum is the limited min-content contribution. During layout
        // it is the MINIMUM contribution.
        ContentSizeMode sizeMode = !sizing.isLayout() ? ContentSizeMode.LIMITED_MIN_CONTENT : ContentSizeMode.MINIMUM;
        distributeToTracks(trackList, from, to, TrackSizingFunction.MIN_TSF_INTRINSIC, sizeMode, flexPass);
    }

    private void distributeMinOrMaxContent(GridTrackList trackList, int from, int to, boolean flexPass) {
        distributeToTracks(trackList, from, to, TrackSizingFunction.MIN_TSF_MIN_OR_MAX_CONTENT, ContentSizeMode.MIN_CONTENT, flexPass);
    }

    private void distributeMaxContent(GridTrackList trackList, int from, int to, boolean flexPass) {
        // The auto-or-max-content min step runs only under max-content sizing. The
        // max-content-only step always runs.
        if (sizing.isMaxContent()) {
            distributeToTracks(trackList, from, to, TrackSizingFunction.MIN_TSF_AUTO_OR_MAX_CONTENT, ContentSizeMode.LIMITED_MAX_CONTENT, flexPass);
        }
        distributeToTracks(trackList, from, to, TrackSizingFunction.MIN_TSF_MAX_CONTENT, ContentSizeMode.MAX_CONTENT, flexPass);
    }

    private void distributeMaxIntrinsic(GridTrackList trackList, int from, int to, boolean flexPass) {
        distributeToTracks(trackList, from, to, TrackSizingFunction.MAX_TSF_INTRINSIC, ContentSizeMode.MIN_CONTENT, flexPass);
    }

    private void distributeMaxMaxContent(GridTrackList trackList, int from, int to, boolean flexPass) {
        distributeToTracks(trackList, from, to, TrackSizingFunction.MAX_TSF_MAX_CONTENT, ContentSizeMode.MAX_CONTENT, flexPass);
    }

    /**
     * Planned increases are reset first. Each item in [from, to) then records its own increase per
     * track, and every track keeps the largest (see the loop after distributeExtraSpace). Changes
     * are applied only after all items are seen, so items of one span group do not see each
     * other's growth. Min functions pass the planned increase to addBaseSize. Max functions set
     * the growth limit to the effective limit plus the planned increase.
     */
    private void distributeToTracks(GridTrackList trackList, int from, int to, TrackSizingFunction sizingFunction, ContentSizeMode sizeMode, boolean flexPass) {
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).setPlannedIncrease(0f);
        }
        for (int i = from; i < to; i++) {
            GridItem item = spanItems.get(i);
            int startTrack, endTrack;
            if (trackList.isHorizontal()) {
                startTrack = item.getAbsPosGridItemData().getPrimaryStart();
                endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
            } else {
                startTrack = item.getAbsPosGridItemData().getSecondaryStart();
                endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
            }
            // The equality filters in both directions. The grouped passes skip items that cross a
            // flexible track, and the flex pass takes only those items.
            if (trackList.isFlexibleSpan(startTrack, endTrack) == flexPass) {
                distributeToItem(trackList, item, sizingFunction, sizeMode, flexPass);
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            GridTrack track = tracks.get(i);
            if (track.getPlannedIncrease() > 0f) {
                if (sizingFunction.isMin()) {
                    track.addBaseSize(track.getPlannedIncrease());
                } else {
                    track.setGrowthLimit(track.getEffectiveLimit() + track.getPlannedIncrease());
                }
            }
        }
    }

    /**
     * Computes one item's share for the tracks of its span. Take two matching tracks with base
     * sizes 30 and 20, no margins, and a contribution of 100. The extra space is 50, and with
     * weight 1 each and uncapped rooms each gets 25. The shares go through addByPhase with
     * ITEM_INCREASE and are read back with getPendingIncrease. The final loop raises each track's
     * planned increase only if this item asks for more.
     */
    private void distributeToItem(GridTrackList trackList, GridItem item, TrackSizingFunction sizingFunction, ContentSizeMode sizeMode, boolean flexPass) {
        boolean isHorizontal = trackList.isHorizontal();
        int startTrack, endTrack;
        if (isHorizontal) {
            startTrack = item.getAbsPosGridItemData().getPrimaryStart();
            endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
        } else {
            startTrack = item.getAbsPosGridItemData().getSecondaryStart();
            endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
        }

        scratchTracks.clear();

        float clampedSize = 0f;
        for (int i = startTrack; i < endTrack; i++) {
            GridTrack track = trackList.getTrack(i);
            // Pending increases are cleared per item, so the comparison at the end reflects this
            // item alone.
            track.clearPendingIncrease();
            // Max functions measure the span by effective limits, min functions by base sizes.
            // getMargin receives whether the track is not the first and not the last of the span,
            // so inner spacing is counted.
            clampedSize += (sizingFunction.isMax() ? track.getEffectiveLimit() : track.getBaseSize()) + track.getMargin(i != startTrack, i != endTrack - 1);
            // In the flex pass only flexible tracks can receive space, though all spanned tracks
            // still count toward clampedSize.
            if (matchesSizingFunction(track, sizingFunction) && (!flexPass || track.getSize().isFlexible())) {
                scratchTracks.add(track);
            }
        }
        if (scratchTracks.isEmpty()) {
            return;
        }
        float extraSpace = itemContribution(item, sizeMode, trackList);
        extraSpace = extraSpace - clampedSize;

        // Nothing is distributed when the item already fits or its contribution is infinite.
        if (FloatTolerance.isNotGreaterThan(extraSpace, 0f) || !Float.isFinite(extraSpace)) {
            return;
        }

        float growthTotal = sumGrowthFactors(scratchTracks, isHorizontal, sizingFunction, flexPass);
        // Near-zero and near-one totals are snapped so the flex split test below is stable.
        if (FloatTolerance.isNotGreaterThan(growthTotal, 0f)) {
            growthTotal = 0f;
        }
        if (FloatTolerance.isEqual(growthTotal, 1f)) {
            growthTotal = 1f;
        }
        float remaining;
        // Flex factors summing below 1 take only that fraction. With one flex track of factor 0.5
        // and extra space 100, 50 is spread by flex weights. The other 50 is spread after
        // sumGrowthFactors resets the weights to 1; its return value is not needed there.
        if (!flexPass || !Float.isFinite(growthTotal) || growthTotal < 0f || growthTotal >= 1f) {
            remaining = distributeExtraSpace(scratchTracks, extraSpace, GridTrack.SizingPhase.ITEM_INCREASE);
        } else {
            float extraFlex = extraSpace * growthTotal;
            float extraNonFlex = extraSpace - extraFlex;
            remaining = distributeExtraSpace(scratchTracks, extraFlex, GridTrack.SizingPhase.ITEM_INCREASE);

            sumGrowthFactors(scratchTracks, isHorizontal, sizingFunction, false);
            remaining += distributeExtraSpace(scratchTracks, extraNonFlex, GridTrack.SizingPhase.ITEM_INCREASE);
        }
        // Space left over when every cap is reached goes to candidate tracks with weight 1. Their
        // caps are unlimited except for the max-content max step on a track with a resolvable
        // length. That track may grow only up to that length, and never below zero.
        if (FloatTolerance.isGreaterThan(remaining, 0f)) {
            ArrayList<GridTrack> candidates = filterTracksForFunction(trackList, scratchTracks, sizingFunction);
            if (!candidates.isEmpty()) {
                boolean isInlineAxis = sizing.isDefinite(trackList.isHorizontal());
                float containerSize = sizing.getSize(trackList.isHorizontal());
                for (int i = 0, size = candidates.size(); i < size; i++) {
                    GridTrack track = candidates.get(i);
                    float sortKey;
                    float extraLimit;
                    if (sizingFunction == TrackSizingFunction.MAX_TSF_MAX_CONTENT && track.getSize().isResolvableLength(isInlineAxis)) {
                        sortKey = track.getSize().resolve(containerSize) - track.getGrowthLimit();
                        sortKey = Math.max(sortKey, 0f);
                        extraLimit = sortKey;
                    } else {
                        sortKey = Float.POSITIVE_INFINITY;
                        extraLimit = Float.POSITIVE_INFINITY;
                    }
                    track.setSortKey(sortKey);
                    track.setGrowthCap(extraLimit);
                    track.setExtraSpace(1f);
                }
                distributeExtraSpace(candidates, remaining, GridTrack.SizingPhase.ITEM_INCREASE);
            }
        }
        for (int i = startTrack; i < endTrack; i++) {
            GridTrack track = trackList.getTrack(i);
            if (track.getPendingIncrease() > track.getPlannedIncrease()) {
                track.setPlannedIncrease(track.getPendingIncrease());
            }
        }
    }

    /**
     * A max function is tested against the max breadth with DEFAULT_FALLBACK, a min function
     * against the min breadth. MAX_TSF_INTRINSIC and MIN_TSF_INTRINSIC accept min-content,
     * max-content and auto. Constants with no case return false.
     */
    private boolean matchesSizingFunction(GridTrack track, TrackSizingFunction sizingFunction) {
        if (sizingFunction.isMax()) {
            TrackBreadth.BreadthType resolved = track.getSize().getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK).getResolvedType(track.getGrid().isAutoRepeat());
            switch (sizingFunction) {
                case MAX_TSF_INTRINSIC:
                    return resolved == TrackBreadth.BreadthType.MIN_CONTENT
                            || resolved == TrackBreadth.BreadthType.MAX_CONTENT
                            || resolved == TrackBreadth.BreadthType.AUTO;
                case MAX_TSF_MAX_CONTENT:
                    return resolved == TrackBreadth.BreadthType.MAX_CONTENT;
            }
            return false;
        }

        TrackBreadth.BreadthType resolved = track.getSize().getMinBreadth().getResolvedType(track.getGrid().isAutoRepeat());
        switch (sizingFunction) {
            case MIN_TSF_INTRINSIC:
                return resolved == TrackBreadth.BreadthType.MIN_CONTENT
                        || resolved == TrackBreadth.BreadthType.MAX_CONTENT
                        || resolved == TrackBreadth.BreadthType.AUTO;
            case MIN_TSF_MIN_OR_MAX_CONTENT:
                return resolved == TrackBreadth.BreadthType.MIN_CONTENT
                        || resolved == TrackBreadth.BreadthType.MAX_CONTENT;
            case MIN_TSF_AUTO_OR_MAX_CONTENT:
                return resolved == TrackBreadth.BreadthType.AUTO
                        || resolved == TrackBreadth.BreadthType.MAX_CONTENT;
            case MIN_TSF_MAX_CONTENT:
                return resolved == TrackBreadth.BreadthType.MAX_CONTENT;
        }
        return false;
    }

    /**
     * Sets each track's weight, cap and sort key, and returns the sum of weights. For max
     * functions a finite growth limit means a cap of 0. A resolvable length under
     * MAX_TSF_MAX_CONTENT caps at the room up to it, and the rest are unlimited. Min functions cap
     * at getRemainingAfterPending. The sort key is the cap divided by the weight, so a cap of 40
     * with factor 2 gives 20. A track with zero weight gets key 0.
     */
    private float sumGrowthFactors(ArrayList<GridTrack> tracks, boolean isHorizontal, TrackSizingFunction sizingFunction, boolean allowFlex) {
        boolean sizeDefinite = sizing.isDefinite(isHorizontal);
        float containerSize = sizing.getSize(isHorizontal);
        float total = 0f;
        for (int i = 0; i < tracks.size(); i++) {
            GridTrack track = tracks.get(i);
            float sortKey;
            if (sizingFunction.isMax()) {
                if (track.getGrowthLimit() != Float.POSITIVE_INFINITY) {
                    sortKey = 0f;
                } else if (sizingFunction == TrackSizingFunction.MAX_TSF_MAX_CONTENT
                        && track.getSize().isResolvableLength(sizeDefinite)) {
                    sortKey = track.getSize().resolve(containerSize) - track.getEffectiveLimit();
                    sortKey = Math.max(sortKey, 0f);
                } else {
                    sortKey = Float.POSITIVE_INFINITY;
                }
            } else {
                sortKey = track.getRemainingAfterPending();
            }
            float growthFactor = allowFlex ? track.getSize().getFlexFactor() : 1f;
            total += growthFactor;
            track.setSortKey(FloatTolerance.isGreaterThan(growthFactor, 0f) ? sortKey / growthFactor : 0f);
            track.setGrowthCap(sortKey);
            track.setExtraSpace(growthFactor);
        }
        return total;
    }

    /**
     * Max functions keep the given tracks. Min functions prefer tracks whose max breadth is
     * content-based, or only max-content for MIN_TSF_MAX_CONTENT, and fall back to all tracks if
     * none match. MIN_TSF_AUTO_OR_MAX_CONTENT falls to default, which adds nothing, so it always
     * gets all tracks.
     */
    private ArrayList<GridTrack> filterTracksForFunction(GridTrackList trackList, ArrayList<GridTrack> tracks, TrackSizingFunction sizingFunction) {
        if (sizingFunction.isMax()) {
            return tracks;
        }

        contentTracks.clear();

        boolean isInlineAxis = sizing.isDefinite(trackList.isHorizontal());
        for (int i = 0; i < tracks.size(); i++) {
            GridTrack track = tracks.get(i);
            TrackBreadth maxBreadth = track.getSize().getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK);
            TrackBreadth.BreadthType resolved = maxBreadth.getResolvedType(isInlineAxis);
            switch (sizingFunction) {
                case MIN_TSF_INTRINSIC:
                case MIN_TSF_MIN_OR_MAX_CONTENT:
                    if (resolved == TrackBreadth.BreadthType.MIN_CONTENT
                            || resolved == TrackBreadth.BreadthType.MAX_CONTENT
                            || resolved == TrackBreadth.BreadthType.AUTO) {
                        contentTracks.add(track);
                    }
                    break;
                case MIN_TSF_MAX_CONTENT:
                    if (resolved == TrackBreadth.BreadthType.MAX_CONTENT) {
                        contentTracks.add(track);
                    }
                    break;
                default:
                    break;
            }
        }
        return !contentTracks.isEmpty() ? contentTracks : tracks;
    }

    /**
     * Runs only when the list has flex tracks. An infinite growth limit collapses to the base
     * size, so a track with base 40 and an unlimited limit ends with limit 40.
     */
    private void stretchAuto(GridTrackList trackList) {
        if (!trackList.hasFlexTracks()) {
            return;
        }

        int trackCount = trackList.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            GridTrack track = trackList.getTrack(i);
            if (!Float.isFinite(track.getGrowthLimit())) {
                track.setGrowthLimit(track.getBaseSize());
            }
        }
    }

    /**
     * Raises base sizes toward their limits, but only when flex tracks exist and sizing is not
     * min-content. Take a total of 200, remaining room of 150 and a maximum of 300. Since 350
     * reaches 300, only 100 is distributed. Below the maximum every track grows by its full room.
     * A definite axis in other sizing modes distributes up to the available size.
     */
    private void growBaseSizes(GridTrackList trackList) {
        if (sizing.isMinContent()) {
            return;
        }
        if (trackList.hasFlexTracks()) {
            if (sizing.isMaxContent() || !sizing.isDefinite(trackList.isHorizontal())) {
                float totalFixedSize = sumBaseSizes(trackList);
                // With no positive room anywhere there is nothing to grow.
                if (!FloatTolerance.isGreaterThan(totalFixedSize, 0f)) {
                    return;
                }
                float totalTracksSize = trackList.getTotalSize() + totalFixedSize;
                boolean hasMaxSize = sizing.isMaxFlagged(trackList.isHorizontal());
                float maxSize = sizing.getMaxValue(trackList.isHorizontal());
                if (hasMaxSize && FloatTolerance.isNotLessThan(totalTracksSize, maxSize)) {
                    distributeToBaseSizes(trackList, maxSize);
                } else {
                    clampBaseSizes(trackList);
                }
            } else {
                distributeToBaseSizes(trackList, availableSize(trackList.isHorizontal()));
            }
        }
    }

    /**
     * Despite its name, the sum is of each track's remaining growth, counting only positive finite
     * values.
     */
    private float sumBaseSizes(GridTrackList trackList) {
        float total = 0f;
        for (int i = 0; i < trackList.getTrackCount(); i++) {
            float size = trackList.getTrack(i).getRemainingGrowth();
            if (FloatTolerance.isGreaterThan(size, 0f) && Float.isFinite(size)) {
                total += size;
            }
        }
        return total;
    }

    /**
     * Every track with positive finite remaining growth gets all of it added to its base size. No
     * overall size bounds this step.
     */
    private void clampBaseSizes(GridTrackList trackList) {
        int trackCount = trackList.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            GridTrack track = trackList.getTrack(i);
            float basePadding = track.getRemainingGrowth();
            if (FloatTolerance.isGreaterThan(basePadding, 0f) && Float.isFinite(basePadding)) {
                track.addBaseSize(basePadding);
            }
        }
    }

    /**
     * Only tracks with room take part, each weighted 1 and capped at its room. They are sorted by
     * room, so small ones fill first. With free space 90 and rooms 10 and 100, the first share of
     * 45 is capped at 10. That leaves 80 for the second track, since the weight sum has dropped to
     * 1.
     */
    private void distributeToBaseSizes(GridTrackList trackList, float targetSize) {
        float freeSpace = freeSpace(targetSize, trackList);
        if (FloatTolerance.isGreaterThan(freeSpace, 0f)) {

            scratchTracks.clear();

            for (int i = 0; i < trackList.getTrackCount(); i++) {
                GridTrack track = trackList.getTrack(i);
                float basePadding = track.getRemainingGrowth();
                if (FloatTolerance.isGreaterThan(basePadding, 0f)) {
                    track.setSortKey(basePadding);
                    track.setGrowthCap(basePadding);
                    track.setExtraSpace(1f);
                    scratchTracks.add(track);
                }
            }

            if (!scratchTracks.isEmpty()) {
                distributeExtraSpace(scratchTracks, freeSpace, GridTrack.SizingPhase.BASE_SIZE);
            }
        }
    }

    /**
     * Expands flexible tracks. With a definite layout size, the fr size is chosen to fill the
     * available space when there is free space. Otherwise the fr size is the larger of the
     * track-based and item-based fractions. It is refitted to the minimum size if the grown total
     * does not exceed it, or to the maximum if a maximum exists and is reached.
     */
    private void distributeMaxSizes(GridTrackList trackList) {
        if (sizing.isMinContent() || !trackList.hasFlexTrackFlag()) {
            return;
        }
        if (hasDefiniteLayoutSize(trackList.isHorizontal())) {
            float available = availableSize(trackList.isHorizontal());
            if (FloatTolerance.isGreaterThan(freeSpace(available, trackList), 0f)) {
                applyFlexFraction(trackList, findFrSize(trackList, 0, trackList.getTrackCount(), available));
            }
        } else {
            float flexFraction = Math.max(flexFractionOfTracks(trackList), flexFractionOfItems(trackList));
            // flexGrowth predicts the total after growth without changing any track, so the bounds
            // can be checked first.
            float totalSize = trackList.getTotalSize() + flexGrowth(trackList, flexFraction);
            float minSize = sizing.getMinSize(trackList.isHorizontal());
            if (FloatTolerance.isNotGreaterThan(totalSize, minSize)) {
                applyFlexFraction(trackList, findFrSize(trackList, 0, trackList.getTrackCount(), minSize));
            } else {
                boolean hasMaxSize = sizing.isMaxFlagged(trackList.isHorizontal());
                float maxSize = sizing.getMaxValue(trackList.isHorizontal());
                if (hasMaxSize && FloatTolerance.isNotLessThan(totalSize, maxSize)) {
                    applyFlexFraction(trackList, findFrSize(trackList, 0, trackList.getTrackCount(), maxSize));
                } else {
                    applyFlexFraction(trackList, flexFraction);
                }
            }
        }
    }

    /**
     * Each flexible track's base size is divided by its flex factor only when the factor is above
     * 1. Base 60 with factor 3 gives 20, while base 60 with factor 0.5 gives 60. The result is the
     * largest such value, or 0 with no flexible tracks.
     */
    private float flexFractionOfTracks(GridTrackList trackList) {
        float result = 0f;
        for (int index = trackList.getFirstMatching(GridTrackList.SizingRule.FLEXIBLE_TSF); index != -1; index = trackList.getNextMatching(index, GridTrackList.SizingRule.FLEXIBLE_TSF)) {
            GridTrack track = trackList.getTrack(index);
            float flexFactor = track.getSize().getFlexFactor();
            float baseSize = track.getBaseSize();
            if (flexFactor > 1f) {
                baseSize /= flexFactor;
            }
            result = Math.max(baseSize, result);
        }
        return result;
    }

    /**
     * For each item that crosses a flexible track, computes the fr size that would fit its
     * max-content contribution over its own span. The result is the largest of these.
     */
    private float flexFractionOfItems(GridTrackList trackList) {
        float result = 0f;
        for (int i = 0; i < gridItems.size(); i++) {
            GridItem item = gridItems.get(i);
            int startTrack, endTrack;
            if (trackList.isHorizontal()) {
                startTrack = item.getAbsPosGridItemData().getPrimaryStart();
                endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
            } else {
                startTrack = item.getAbsPosGridItemData().getSecondaryStart();
                endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
            }
            if (trackList.isFlexibleSpan(startTrack, endTrack)) {
                result = Math.max(findFrSize(trackList, startTrack, endTrack, maxContentContribution(item, trackList.isHorizontal())), result);
            }
        }
        return result;
    }

    /**
     * Finds the size of one flex fraction so that the tracks in the range fill the given space,
     * treating tracks whose base size exceeds their share as inflexible.
     */
    private float findFrSize(GridTrackList trackList, int from, int to, float spaceToFill) {
        if (!trackList.isEmpty() && !trackList.isInvalidSpan(from, to) && FloatTolerance.isGreaterThan(spaceToFill, 0f)) {
            // If the range already fills or exceeds the space, no fr growth is needed and 0 is
            // returned.
            float spanSize = trackList.getSpanSize(from, to, true, true);
            if (!FloatTolerance.isLessThan(spanSize, spaceToFill)) {
                return 0f;
            }
            ArrayList<GridTrack> flexTracks = null;
            float flexBaseSizes = 0f;
            float flexFactorSum = 0f;
            float maxRatio = 0f;
            for (int i = from; i < to; i++) {
                GridTrack track = trackList.getTrack(i);
                TrackSize3 trackSize = track.getSize();
                if (trackSize.isFlexible()) {
                    float baseSize = track.getBaseSize();
                    float flexFactor = trackSize.getFlexFactor();
                    // A flex factor of 0 gives an infinite ratio. That track then has the largest
                    // sort key and is the first one treated as inflexible below.
                    float ratio = flexFactor != 0f ? baseSize / flexFactor : Float.POSITIVE_INFINITY;
                    flexBaseSizes += baseSize;
                    flexFactorSum += flexFactor;
                    maxRatio = Math.max(maxRatio, ratio);
                    track.setExtraSpace(flexFactor);
                    track.setSortKey(ratio);
                    if (flexTracks == null) {
                        flexTracks = new ArrayList<>();
                    }
                    flexTracks.add(track);
                }
            }
            if (flexTracks == null) {
                return 0f;
            }
            // The leftover is the space minus the non-flexible part of the span. With space 300,
            // span size 100 and flex base sizes 40, leftover is 240. With factors 1 and 2 the fr
            // size is 240/3 = 80, and it is returned if no track's base-to-factor ratio exceeds
            // 80.
            float leftover = spaceToFill - (spanSize - flexBaseSizes);
            if (!FloatTolerance.isGreaterThan(spaceToFill, 0f)) {
                return 0f;
            }
            // The divisor is at least 1, so factors summing below 1 never enlarge the fr size
            // beyond the leftover.
            float frSize = leftover / Math.max(flexFactorSum, 1f);
            if (FloatTolerance.isNotLessThan(frSize, maxRatio)) {
                return frSize;
            }
            // Tracks are taken largest ratio first. Each one is dropped as inflexible, keeping its
            // base size, and the fr size is recomputed from what remains. It is accepted once it
            // reaches the next track's ratio. If every track is dropped, the result is 0.
            flexTracks.sort(GridTrack.SORT_DESCENDING);
            int index = 0;
            int size = flexTracks.size();
            GridTrack track = flexTracks.get(index);
            while (true) {
                leftover -= track.getBaseSize();
                flexFactorSum -= track.getExtraSpace();
                if (++index == size) {
                    return 0f;
                }
                track = flexTracks.get(index);
                if (!FloatTolerance.isLessThan(frSize, track.getSortKey())) {
                    frSize = leftover / Math.max(flexFactorSum, 1f);
                    if (FloatTolerance.isNotLessThan(frSize, track.getSortKey())) {
                        return frSize;
                    }
                }
            }
        }
        return 0f;
    }

    /**
     * Sums the positive finite increases that the fraction would cause. A track already at or
     * above its share adds nothing.
     */
    private float flexGrowth(GridTrackList trackList, float flexFraction) {
        float growth = 0f;
        if (flexFraction > 0f) {
            for (int index = trackList.getFirstMatching(GridTrackList.SizingRule.FLEXIBLE_TSF); index != -1; index = trackList.getNextMatching(index, GridTrackList.SizingRule.FLEXIBLE_TSF)) {
                GridTrack track = trackList.getTrack(index);
                float increase = flexFraction * track.getSize().getFlexFactor() - track.getBaseSize();
                if (increase > 0f && Float.isFinite(increase)) {
                    growth += increase;
                }
            }
        }
        return growth;
    }

    /**
     * addBaseSize receives the increase (fr * factor - base), not the target size. Tracks already
     * at or above their share are not touched.
     */
    private void applyFlexFraction(GridTrackList trackList, float flexFraction) {
        // For example, a fraction of 50 on a track with factor 2 and base 60 adds 40. A fraction
        // of 0 or below changes nothing.
        if (flexFraction > 0f) {
            for (int index = trackList.getFirstMatching(GridTrackList.SizingRule.FLEXIBLE_TSF); index != -1; index = trackList.getNextMatching(index, GridTrackList.SizingRule.FLEXIBLE_TSF)) {
                GridTrack track = trackList.getTrack(index);
                float increase = flexFraction * track.getSize().getFlexFactor() - track.getBaseSize();
                if (increase > 0f && Float.isFinite(increase)) {
                    track.addBaseSize(increase);
                }
            }
        }
    }

    /**
     * Runs only when the list has auto tracks and the axis's content alignment is stretch. Free
     * space is measured against the definite layout size or, failing that, the minimum size, and
     * split equally. Free space 90 over 3 auto tracks adds 30 to each track whose breadth reports
     * auto.
     */
    private void stretchAutoTracks(GridTrackList trackList) {
        int autoTracks = trackList.getAutoTrackCount();
        if (autoTracks == 0) {
            return;
        }
        if (!(trackList.isHorizontal() ? element.getResolvedJustifyContent() : element.getResolvedAlignContent()).isStretch()) {
            return;
        }
        float available;
        if (hasDefiniteLayoutSize(trackList.isHorizontal())) {
            available = availableSize(trackList.isHorizontal());
        } else {
            available = sizing.getMinSize(trackList.isHorizontal());
        }
        float free = freeSpace(available, trackList);
        // Non-positive or infinite free space leaves the tracks unchanged.
        if (FloatTolerance.isNotGreaterThan(free, 0f) || !Float.isFinite(free)) {
            return;
        }
        int trackCount = trackList.getTrackCount();
        float share = free / autoTracks;
        for (int i = 0; i < trackCount; i++) {
            GridTrack track = trackList.getTrack(i);
            if (track.getSize().getBreadthFor(TrackSize3.FallbackMode.ALLOW_AUTO).isAuto()) {
                track.addBaseSize(share);
            }
        }
    }

    /**
     * Distributes the space over the tracks by their weights, capped per track.
     *
     * @return the space that could not be distributed
     */
    private float distributeExtraSpace(ArrayList<GridTrack> tracks, float space, GridTrack.SizingPhase sizingPhase) {
        // A non-finite or non-positive amount is returned unchanged without touching any track.
        if (Float.isFinite(space) && FloatTolerance.isGreaterThan(space, 0f)) {
            int size = tracks.size();
            float weightSum = 0f;
            float capSum = 0f;
            for (int i = 0; i < size; i++) {
                GridTrack track = tracks.get(i);
                float weight = track.getExtraSpace();
                float cap = track.getGrowthCap();
                if (Float.isFinite(weight) && FloatTolerance.isGreaterThan(weight, 0f)) {
                    weightSum += weight;
                }
                if (FloatTolerance.isGreaterThan(cap, 0f)) {
                    capSum += cap;
                }
            }
            // If no weight or no cap is positive, nothing moves and the whole amount is returned.
            if (Float.isFinite(weightSum) && FloatTolerance.isGreaterThan(weightSum, 0f) && FloatTolerance.isGreaterThan(capSum, 0f)) {
                // Sorts the caller's list in place. Each share is taken from the space still left
                // over the weight still left. Take 90 over three tracks of weight 1 with caps 10,
                // unlimited and unlimited. The first gets 30 capped to 10, then 80 over weight 2
                // gives 40 and 40.
                tracks.sort(GridTrack.SORT_ASCENDING);
                for (int i = 0; i < size; i++) {
                    GridTrack track = tracks.get(i);
                    float cap = track.getGrowthCap();
                    float weight = track.getExtraSpace();
                    if (FloatTolerance.isGreaterThan(cap, 0f) && Float.isFinite(weight) && FloatTolerance.isGreaterThan(weight, 0f)) {
                        float share = space * weight / weightSum;
                        if (share > cap) {
                            share = cap;
                        }
                        track.addByPhase(sizingPhase, share);
                        space -= share;
                    }
                    // The weight leaves the sum even when the cap was zero, so later tracks divide
                    // among themselves only.
                    if (Float.isFinite(weight) && FloatTolerance.isGreaterThan(weight, 0f)) {
                        weightSum -= weight;
                    }
                    if (!Float.isFinite(space) || FloatTolerance.isNotGreaterThan(space, 0f) || !Float.isFinite(weightSum) || FloatTolerance.isNotGreaterThan(weightSum, 0f)) {
                        break;
                    }
                }
            }
        }
        return space;
    }

    /**
     * Capping comes before the floor, so the floor wins. For the LIMITED modes, a max-content
     * value of 200 with a span limit of 150 becomes 150, then a minimum of 160 raises it to 160. A
     * non-positive span limit becomes 0, and the contribution is then capped at 0 before the floor
     * applies.
     */
    private float itemContribution(GridItem item, ContentSizeMode sizeMode, GridTrackList trackList) {
        float contribution;
        switch (sizeMode) {
            case MINIMUM:
                contribution = minimumContribution(item, trackList);
                break;
            case MIN_CONTENT:
            case LIMITED_MIN_CONTENT:
                contribution = resolveBlockAlignmentOf(item, trackList.isHorizontal());
                break;
            case MAX_CONTENT:
            case LIMITED_MAX_CONTENT:
                contribution = maxContentContribution(item, trackList.isHorizontal());
                break;
            default:
                contribution = 0f;
                break;
        }
        if (sizeMode == ContentSizeMode.LIMITED_MIN_CONTENT || sizeMode == ContentSizeMode.LIMITED_MAX_CONTENT) {
            float limit = spanLimit(trackList, item, true);
            if (FloatTolerance.isNotGreaterThan(limit, 0f)) {
                limit = 0f;
            }
            if (Float.isFinite(limit) && FloatTolerance.isNotLessThan(contribution, limit)) {
                contribution = limit;
            }
            float minimum = minimumContribution(item, trackList);
            if (FloatTolerance.isNotGreaterThan(minimum, 0f)) {
                minimum = 0f;
            }
            if (Float.isFinite(minimum) && FloatTolerance.isNotGreaterThan(contribution, minimum)) {
                contribution = minimum;
            }
        }
        return contribution;
    }

    /**
     * This path applies only when the item's length along this axis is auto. It first tries an
     * explicit min size plus the frame, then the automatic minimum plus the frame. Any other item,
     * or one where both are non-finite, falls back to its min-content contribution.
     */
    private float minimumContribution(GridItem item, GridTrackList trackList) {
        boolean horizontal = trackList.isHorizontal();
        if (item.getBlockLength(!horizontal).isAuto()) {
            float minSize = resolveMinSize(item, horizontal, Float.NaN);
            if (Float.isFinite(minSize)) {
                return minSize + frameSize(item, horizontal);
            }
            float automatic = automaticMinimum(item, trackList, Float.NaN);
            if (Float.isFinite(automatic)) {
                return automatic + frameSize(item, horizontal);
            }
        }
        return resolveBlockAlignmentOf(item, horizontal);
    }

    /**
     * Returns the fallback when the min length is not auto, and 0 when automatic minimums do not
     * apply. Otherwise it returns the size suggestion capped at the span's base-size limit minus
     * the item's frame, with a non-positive limit treated as 0.
     */
    private float automaticMinimum(GridItem item, GridTrackList trackList, float fallback) {
        boolean horizontal = trackList.isHorizontal();
        if (!item.getBlockMinLength(!horizontal).isAuto()) {
            return fallback;
        }
        if (!appliesAutomaticMinimum(item, trackList)) {
            return 0f;
        }
        float suggestion = automaticMinimumSize(item, horizontal);
        float limit = spanLimit(trackList, item, false) - frameSize(item, horizontal);
        if (FloatTolerance.isNotGreaterThan(limit, 0f)) {
            limit = 0f;
        }
        if (Float.isFinite(limit) && FloatTolerance.isNotLessThan(suggestion, limit)) {
            suggestion = limit;
        }
        return suggestion;
    }

    /**
     * Items with scroll overflow never get an automatic minimum. Otherwise the span must pass
     * isMinAutoSpan, and a span of more than one track must not cross a flexible track.
     */
    private boolean appliesAutomaticMinimum(GridItem item, GridTrackList trackList) {
        if (item.hasScrollOverflow()) {
            return false;
        }
        int startTrack, endTrack;
        if (trackList.isHorizontal()) {
            startTrack = item.getAbsPosGridItemData().getPrimaryStart();
            endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
        } else {
            startTrack = item.getAbsPosGridItemData().getSecondaryStart();
            endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
        }
        return trackList.isMinAutoSpan(startTrack, endTrack) && (endTrack - startTrack <= 1 || !trackList.isFlexibleSpan(startTrack, endTrack));
    }

    /**
     * The suggestions are tried in order, with NaN meaning unavailable. A specified size wins over
     * a transferred one, and the content-based suggestion is the last resort.
     */
    private float automaticMinimumSize(GridItem item, boolean horizontal) {
        float specified = specifiedSizeSuggestion(item, horizontal);
        if (!Float.isNaN(specified)) {
            return specified;
        }
        float transferred = transferredSizeSuggestion(item, horizontal);
        if (!Float.isNaN(transferred)) {
            return transferred;
        }
        return contentSizeSuggestion(item, horizontal);
    }

    private float specifiedSizeSuggestion(GridItem item, boolean horizontal) {
        return resolveSize(item, horizontal, Float.NaN);
    }

    /**
     * Applies only to fixed-size replaced items with a finite cross size and a usable ratio. The
     * cross size is clamped by the cross max and then the cross min, multiplied by the ratio, and
     * clamped by this axis's max and then min. A cross size of 100 with ratio 1.5 gives 150, and a
     * max of 120 brings it to 120.
     */
    private float transferredSizeSuggestion(GridItem item, boolean horizontal) {
        float size = resolveSize(item, !horizontal, Float.NaN);
        if (Float.isFinite(size) && getEngine().getReplacedElementFactory().hasFixedSize(item)) {
            float ratio = aspectRatioOf(item, horizontal, Float.NaN);
            if (Float.isFinite(ratio)) {
                float crossMax = resolveMaxSize(item, !horizontal, Float.NaN);
                if (Float.isFinite(crossMax) && FloatTolerance.isNotLessThan(size, crossMax)) {
                    size = crossMax;
                }
                float crossMin = resolveMinSize(item, !horizontal, Float.NaN);
                if (Float.isFinite(crossMin) && FloatTolerance.isNotGreaterThan(size, crossMin)) {
                    size = crossMin;
                }
                float transferred = size * ratio;
                float max = resolveMaxSize(item, horizontal, Float.NaN);
                if (Float.isFinite(max) && FloatTolerance.isNotLessThan(transferred, max)) {
                    transferred = max;
                }
                float min = resolveMinSize(item, horizontal, Float.NaN);
                if (Float.isFinite(min) && FloatTolerance.isNotGreaterThan(transferred, min)) {
                    transferred = min;
                }
                return transferred;
            }
        }
        return Float.NaN;
    }

    /**
     * Starts from the min-content contribution minus the frame. For a fixed-size replaced item
     * with a ratio, it is capped at the cross max times the ratio when this axis has a finite max.
     * It is raised to the cross min times the ratio when this axis has a finite min.
     */
    private float contentSizeSuggestion(GridItem item, boolean horizontal) {
        float size = resolveBlockAlignmentOf(item, horizontal) - frameSize(item, horizontal);
        if (getEngine().getReplacedElementFactory().hasFixedSize(item)) {
            float ratio = aspectRatioOf(item, horizontal, Float.NaN);
            if (Float.isFinite(ratio)) {
                if (Float.isFinite(resolveMaxSize(item, horizontal, Float.NaN))) {
                    float crossMax = resolveMaxSize(item, !horizontal, Float.NaN);
                    if (Float.isFinite(crossMax)) {
                        float transferred = crossMax * ratio;
                        if (FloatTolerance.isNotLessThan(size, transferred)) {
                            size = transferred;
                        }
                    }
                }
                if (Float.isFinite(resolveMinSize(item, horizontal, Float.NaN))) {
                    float crossMin = resolveMinSize(item, !horizontal, Float.NaN);
                    if (Float.isFinite(crossMin)) {
                        float transferred = crossMin * ratio;
                        if (FloatTolerance.isNotGreaterThan(size, transferred)) {
                            size = transferred;
                        }
                    }
                }
            }
        }
        return size;
    }

    /**
     * Min-content contribution of the item along the given axis.
     */
    private float resolveBlockAlignmentOf(GridItem item, boolean horizontal) {
        // Along the axis that matches the writing mode's orientation, the cached min margin box is
        // used. The orthogonal axis uses outerSizeOf.
        if (horizontal == element.getWritingMode().isHorizontal()) {
            return item.getMinMarginBox();
        }
        return outerSizeOf(item);
    }

    /**
     * Same split as resolveBlockAlignmentOf, but reading the max margin box on the matching axis.
     */
    private float maxContentContribution(GridItem item, boolean horizontal) {
        if (horizontal == element.getWritingMode().isHorizontal()) {
            return item.getMaxMarginBox();
        }
        return outerSizeOf(item);
    }

    /**
     * Gives 0 unless the sizing mode is definite. Otherwise it is the item's layout height plus
     * its base size.
     */
    private float outerSizeOf(GridItem item) {
        if (!sizing.getSizing().isDefinite()) {
            return 0f;
        }
        return item.getLayoutHeight() + item.getBaseSize();
    }

    /**
     * Returns infinity when the span contains a track that makes the limit unbounded, which is
     * tested separately for the growth-limit and base-size forms. Otherwise it sums the span's
     * sizes and adds the axis gap once per inner boundary. Three tracks of 40 with a gap of 10
     * give 120 + 20 = 140.
     */
    private float spanLimit(GridTrackList trackList, GridItem item, boolean growthLimit) {
        int startTrack, endTrack;
        if (trackList.isHorizontal()) {
            startTrack = item.getAbsPosGridItemData().getPrimaryStart();
            endTrack = item.getAbsPosGridItemData().getPrimaryEnd();
        } else {
            startTrack = item.getAbsPosGridItemData().getSecondaryStart();
            endTrack = item.getAbsPosGridItemData().getSecondaryEnd();
        }
        if (growthLimit ? trackList.isMaxFitSpan(startTrack, endTrack) : trackList.isMaxNoFitSpan(startTrack, endTrack)) {
            return Float.POSITIVE_INFINITY;
        }
        float size = trackList.getSpanBaseSize(startTrack, endTrack, growthLimit);
        int span = endTrack - startTrack;
        if (span > 1) {
            // add the gaps between the spanned tracks
            size += (trackList.isHorizontal() ? layout.getOriginX() : layout.getOriginY()) * (span - 1);
        }
        return size;
    }

    private boolean hasDefiniteLayoutSize(boolean horizontal) {
        return sizing.isLayout() && sizing.isDefinite(horizontal);
    }

    private float availableSize(boolean horizontal) {
        return sizing.getSize(horizontal);
    }

    /**
     * Never negative, so overflowing tracks read as no free space.
     */
    private float freeSpace(float size, GridTrackList trackList) {
        return Math.max(0f, size - trackList.getTotalSize());
    }

    /**
     * The ratio is inverted for the axis orthogonal to the writing mode, so 2 becomes 0.5. A
     * non-positive or non-finite result, or an item without a fixed size, yields the fallback.
     */
    private float aspectRatioOf(GridItem item, boolean horizontal, Float fallback) {
        if (getEngine().getReplacedElementFactory().hasFixedSize(item)) {
            float ratio = getEngine().getReplacedElementFactory().getIntrinsicRatio(item);
            if (horizontal != element.getWritingMode().isHorizontal()) {
                ratio = 1f / ratio;
            }
            if (FloatTolerance.isGreaterThan(ratio, 0f) && Float.isFinite(ratio)) {
                return ratio;
            }
        }
        return fallback;
    }

    /**
     * Keyword-only lengths give the fallback. During layout the item's already resolved value is
     * read. Otherwise the length is resolved with zero container sizes marked indefinite, passing
     * the fallback along.
     */
    private float resolveSize(GridItem item, boolean horizontal, float fallback) {
        LengthValue length = item.getBlockLength(!horizontal);
        if (!length.isKeywordOnly()) {
            if (sizing.isLayout()) {
                return item.getBlockValue(!horizontal);
            }
            boolean crossAxis = horizontal != element.getWritingMode().isHorizontal();
            return getEngine().getEventBus().resolveLengthDetailed(item, length, 0f, false, 0f, false, false, crossAxis, fallback);
        }
        return fallback;
    }

    private float resolveMinSize(GridItem item, boolean horizontal, float fallback) {
        LengthValue length = item.getBlockMinLength(!horizontal);
        if (!length.isKeywordOnly()) {
            if (sizing.isLayout()) {
                return item.getBlockMinValue(!horizontal);
            }
            boolean crossAxis = horizontal != element.getWritingMode().isHorizontal();
            return getEngine().getEventBus().resolveLengthDetailed(item, length, 0f, false, 0f, false, false, crossAxis, fallback);
        }
        return fallback;
    }

    private float resolveMaxSize(GridItem item, boolean horizontal, float fallback) {
        LengthValue length = item.getBlockMaxLength(!horizontal);
        if (!length.isKeywordOnly()) {
            if (sizing.isLayout()) {
                return item.getBlockMaxValue(!horizontal);
            }
            boolean crossAxis = horizontal != element.getWritingMode().isHorizontal();
            return getEngine().getEventBus().resolveLengthDetailed(item, length, 0f, false, 0f, false, false, crossAxis, fallback);
        }
        return fallback;
    }

    /**
     * Margin box edges along the axis. For the axis orthogonal to the writing mode, the item's
     * base size is added as well.
     */
    private float frameSize(GridItem item, boolean horizontal) {
        boolean crossAxis = horizontal != element.getWritingMode().isHorizontal();
        float size = item.getEdgeSize(LayoutBox.BoxArea.MARGIN_BOX, crossAxis, 0f);
        return crossAxis ? size + item.getBaseSize() : size;
    }

    /**
     * True when the list's axis orientation differs from that of the sizing direction.
     */
    private boolean isOrthogonal(GridTrackList trackList) {
        return trackList.isHorizontal() != sizing.getDirection().isHorizontal();
    }
}
