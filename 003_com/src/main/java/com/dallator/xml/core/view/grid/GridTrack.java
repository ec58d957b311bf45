/*
 * One track of a GridTrackList during sizing: its TrackSize3, base size, growth limit, margins,
 * the items it holds, and scratch values that the sizing steps set and read. Every addition keeps
 * the grid's shared state in step: base size and margins are added to grid.totalSize, and
 * grid.flexCount counts tracks whose growth limit exceeds the base size. Position getters combine
 * startOffset and endOffset with the grid's offsets and direction. Reading a track not yet laid
 * out calls grid.markGrowthFlagsUpTo, and growing a laid-out one calls grid.clearGrowthFlagsFrom.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.FloatTolerance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

public final class GridTrack {

    static enum SizingPhase {

        BASE_SIZE, ITEM_INCREASE

    }

    public static final GridTrack[] EMPTY = new GridTrack[0];

    /**
     * Orders by sortKey, which callers set with setSortKey before sorting.
     */
    static final Comparator<GridTrack> SORT_ASCENDING = (t1, t2) -> Float.compare(t1.getSortKey(), t2.getSortKey());

    static final Comparator<GridTrack> SORT_DESCENDING = SORT_ASCENDING.reversed();

    private final TrackSize3 size;

    private final GridTrackList grid;

    private final int index;

    private final boolean fixed;

    private float baseSize;

    private float growthLimit;

    private float remainingGrowth;

    private float startMargin;

    private float endMargin;

    /**
     * Not assigned in this class; it selects which grid notification a size change or a position
     * read triggers.
     */
    boolean laidOut;

    float startOffset;

    float endOffset;

    private ArrayList<GridItem> items;

    private float frozenSize;

    private float pendingIncrease;

    private float sortKey;

    private float fixedSize;

    private float extraSpace;

    private float growthCap;

    private float plannedIncrease;

    GridTrack(GridTrackList grid, int index, TrackSize3 size, boolean fixed) {
        this.grid = Objects.requireNonNull(grid);
        this.index = index;
        this.size = Objects.requireNonNull(size);
        this.fixed = fixed;
    }

    public GridTrackList getGrid() {
        return grid;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFirst() {
        return index == 0;
    }

    public boolean isLast() {
        return index == grid.getTrackCount() - 1;
    }

    public TrackSize3 getSize() {
        return size;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Only positive finite amounts count, so a track never shrinks here. The same amount goes into
     * grid.totalSize, and the growth limit is raised if the base now exceeds it.
     */
    public void addBaseSize(float baseSize) {
        if (baseSize > 0 && Float.isFinite(baseSize)) {
            this.baseSize += baseSize;
            grid.totalSize += baseSize;
            updateRemainingGrowth();
            if (laidOut) {
                grid.clearGrowthFlagsFrom(index);
            }
        }
    }

    public float getBaseSize() {
        return baseSize;
    }

    public float getRemainingGrowth() {
        return remainingGrowth;
    }

    public void setGrowthLimit(float growthLimit) {
        // Negative and NaN limits are ignored; positive infinity is accepted and means unbounded.
        if (growthLimit >= 0 && !Float.isNaN(growthLimit)) {
            this.growthLimit = growthLimit;
            updateRemainingGrowth();
        }
    }

    public float getGrowthLimit() {
        return growthLimit;
    }

    /**
     * An infinite limit reports the base size instead: base 40 with limit ∞ gives 40.
     */
    public float getEffectiveLimit() {
        return (growthLimit != Float.POSITIVE_INFINITY) ? growthLimit : baseSize;
    }

    /**
     * Keeps growthLimit ≥ baseSize and updates flexCount when remaining growth crosses zero under
     * FloatTolerance. Example: base 10 with limit 30 gives remaining 20 and counts the track if it
     * had none. Adding 25 to the base raises the limit to 35, remaining becomes 0 and the count
     * drops. growthLimit starts at 0, so a base added before any setGrowthLimit also becomes the
     * limit.
     */
    private void updateRemainingGrowth() {
        if (baseSize > growthLimit) {
            growthLimit = baseSize;
        }
        float oldRemainingGrowth = remainingGrowth;
        remainingGrowth = growthLimit - baseSize;
        if (FloatTolerance.isGreaterThan(remainingGrowth, 0)) {
            if (FloatTolerance.isNotGreaterThan(oldRemainingGrowth, 0)) {
                grid.flexCount++;
            }
        } else if (FloatTolerance.isNotGreaterThan(remainingGrowth, 0)) {
            if (FloatTolerance.isGreaterThan(oldRemainingGrowth, 0)) {
                grid.flexCount--;
            }
        }
    }

    public void addItem(GridItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    /**
     * Null until the first addItem, and again after clearItems.
     */
    public ArrayList<GridItem> getItems() {
        return items;
    }

    public void clearItems() {
        items = null;
    }

    public void setFrozenSize(float frozenSize) {
        this.frozenSize = frozenSize;
    }

    public float getFrozenSize() {
        return frozenSize;
    }

    public void clearPendingIncrease() {
        pendingIncrease = 0;
    }

    /**
     * Non-positive, NaN and infinite increases are ignored.
     */
    public void addPendingIncrease(float increase) {
        if (increase > 0 && Float.isFinite(increase)) {
            pendingIncrease += increase;
        }
    }

    public float getPendingIncrease() {
        return pendingIncrease;
    }

    /**
     * Goes negative when pending increases exceed the remaining growth.
     */
    public float getRemainingAfterPending() {
        return getRemainingGrowth() - pendingIncrease;
    }

    public void setSortKey(float sortKey) {
        this.sortKey = sortKey;
    }

    public float getSortKey() {
        return sortKey;
    }

    public void setFixedSize(float fixedSize) {
        this.fixedSize = fixedSize;
    }

    public float getFixedSize() {
        return fixedSize;
    }

    public void setExtraSpace(float extraSpace) {
        this.extraSpace = extraSpace;
    }

    public float getExtraSpace() {
        return extraSpace;
    }

    public void setGrowthCap(float growthCap) {
        this.growthCap = growthCap;
    }

    public float getGrowthCap() {
        return growthCap;
    }

    public void setPlannedIncrease(float plannedIncrease) {
        this.plannedIncrease = plannedIncrease;
    }

    public float getPlannedIncrease() {
        return plannedIncrease;
    }

    /**
     * A null phase does nothing; BASE_SIZE changes the real size, while ITEM_INCREASE only
     * accumulates a pending increase.
     */
    public void addByPhase(SizingPhase phase, float delta) {
        if (phase != null) {
            switch (phase) {
                case BASE_SIZE:
                    this.addBaseSize(delta);
                    break;
                case ITEM_INCREASE:
                    addPendingIncrease(delta);
                    break;
            }
        }
    }

    public void addStartMargin(float startMargin) {
        // Only positive margins count; unlike addBaseSize there is no finiteness check. Updates
        // the same totals and sends the same notification as a base size change.
        if (startMargin > 0) {
            this.startMargin += startMargin;
            grid.totalSize += startMargin;
            if (laidOut) {
                grid.clearGrowthFlagsFrom(index);
            }
        }
    }

    public float getStartMargin() {
        return startMargin;
    }

    public void addEndMargin(float endMargin) {
        if (endMargin > 0) {
            this.endMargin += endMargin;
            grid.totalSize += endMargin;
            if (laidOut) {
                grid.clearGrowthFlagsFrom(index);
            }
        }
    }

    public float getEndMargin() {
        return endMargin;
    }

    /**
     * With overall true, the start side carries both margins and the end side carries the end
     * margin. With overall false, only the start margin is reported, on the start side.
     */
    public float getMargin(boolean start, boolean overall) {
        if (start) {
            return overall ? startMargin + endMargin : startMargin;
        } else {
            return overall ? endMargin : 0;
        }
    }

    float getOuterSize() {
        return startMargin + baseSize + endMargin;
    }

    public float getEdge(boolean negative) {
        return (negative) ? getOuterEnd() : getStartPosition();
    }

    public float getOppositeEdge(boolean negative) {
        return (negative) ? getOuterStart() : getEndPosition();
    }

    public float getStartPosition() {
        if (!laidOut) {
            grid.markGrowthFlagsUpTo(index);
        }
        // A reversed grid mirrors positions across grid.totalSize: with totalSize 100 and offsets
        // 10..30, the track starts at 70 and ends at 90, each plus grid.offsetEnd.
        if (grid.reversed) {
            return grid.totalSize - endOffset + grid.offsetEnd;
        } else {
            return grid.offsetStart + startOffset;
        }
    }

    public float getEndPosition() {
        if (!laidOut) {
            grid.markGrowthFlagsUpTo(index);
        }
        if (grid.reversed) {
            return grid.totalSize - startOffset + grid.offsetEnd;
        } else {
            return grid.offsetStart + endOffset;
        }
    }

    public float getOuterEdge(boolean negative) {
        return (negative) ? getOuterEnd() : getOuterStart();
    }

    public float getOuterEnd() {
        // Adds to the start position the margin that comes first in the current direction;
        // getOuterStart subtracts the trailing margin from the end position.
        float margin = grid.reversed ? getEndMargin() : getStartMargin();
        return getStartPosition() + margin;
    }

    public float getOuterStart() {
        float margin = grid.reversed ? getStartMargin() : getEndMargin();
        return getEndPosition() - margin;
    }

    @Override
    public String toString() {
        // Reads positions, so on a track not yet laid out this calls grid.markGrowthFlagsUpTo.
        StringBuilder sb = new StringBuilder();
        sb.append(getIndex());
        sb.append("=[");
        sb.append(getSize());
        sb.append(", ");
        sb.append(getBaseSize());
        sb.append(", ");
        sb.append(getGrowthLimit());
        sb.append(", ");
        sb.append(getOuterEnd());
        sb.append(", ");
        sb.append(getOuterStart());
        sb.append("]");
        return sb.toString();
    }

}
