/*
 * Represents one child of a grid container during layout, and carries the GridPlacement that the
 * auto-placement pass fills with line ranges. Its geometry queries go to the parent's grid data,
 * and when the parent is not a grid container they fall back to 0 or null. Min-content and
 * max-content margin-box widths and a pre-layout height are computed lazily and kept until a reset
 * or a change in their inputs. Alignment is resolved from the writing mode, the margins and
 * whether the item's tracks are intrinsic or flexible.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Comparator;

import org.w3c.dom.Element;

public final class GridItem extends LayoutBox {
    /**
     * Both comparators sort by span size first and then by start line, ascending: COLUMN_ORDER on
     * the primary axis and ROW_ORDER on the secondary axis.
     */
    static final Comparator<GridItem> COLUMN_ORDER = new ColumnComparator();
    static final Comparator<GridItem> ROW_ORDER = new RowComparator();
    /**
     * There is one placement per item, and it is handed out by getAbsPosGridItemData, so the
     * placement pass writes its lines straight into this object.
     */
    private final GridPlacement placement = new GridPlacement(true);
    private float baseSize;
    /**
     * Each cached width has a validity flag beside it, because 0 is a legal cached value and
     * cannot mark an empty cache.
     */
    private float cachedMinMarginBox;
    private boolean minMarginBoxValid;
    private float cachedMaxMarginBox;
    private boolean maxMarginBoxValid;
    /**
     * These hold the pre-layout height and the width, extra size and base size it was measured
     * with. The height is reused only while all three inputs still match.
     */
    private float layoutHeight;
    private boolean layoutHeightValid;
    private float cachedWidth;
    private float cachedExtra;
    private float cachedBaseSize;
    float startInset;
    float endInset;

    public GridItem(ViewRoot renderContext, Element dom, PseudoClassCombination combination) {
        super(renderContext, dom, combination);
    }

    @Override
    public BoxType2 getBoxType() {
        return BoxType2.GRID_ITEM;
    }

    @Override
    public GridPlacement getAbsPosGridItemData() {
        return placement;
    }

    @Override
    protected void resetBoxState(boolean measurementsOnly) {
        super.resetBoxState(measurementsOnly);
        // Cached margins are dropped only on the first twin, and the layout height only for a
        // measurement-only reset.
        if (isFirstTwin()) {
            if (measurementsOnly) {
                layoutHeightValid = false;
            }
            minMarginBoxValid = false;
            maxMarginBoxValid = false;
        }
    }

    public void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
    }

    public float getBaseSize() {
        return baseSize;
    }

    /**
     * Returns false while the box is in pre-layout, so during getLayoutHeight's measuring pass the
     * item never reports itself as stretchable. An auto top or bottom margin also rules out
     * stretching.
     */
    public boolean isStretchable() {
        return getInlineAlignment().isStretch()
                && !getMarginTop().isAuto()
                && !getMarginBottom().isAuto()
                && !isPreLayout();
    }

    public LayoutBox getContainerBox() {
        return getParent();
    }

    /**
     * Each of these four getters delegates to the parent's grid data with this item, and returns 0
     * when there is no grid container.
     */
    public float getStartMargin2() {
        GridLayout3 container = getGridContainer();
        return container != null ? container.getOffsetX(this) : 0f;
    }

    public float getEndMargin2() {
        GridLayout3 container = getGridContainer();
        return container != null ? container.getOffsetY(this) : 0f;
    }

    public float getOuterSize() {
        GridLayout3 container = getGridContainer();
        return container != null ? container.getWidth(this) : 0f;
    }

    public float getInnerSize() {
        GridLayout3 container = getGridContainer();
        return container != null ? container.getHeight(this) : 0f;
    }

    /**
     * Unlike the size getters, this returns null rather than a default value when the parent is
     * not a grid container.
     */
    public FloatRect resolveBounds(FloatRect value, boolean flag) {
        GridLayout3 container = getGridContainer();
        return container != null ? container.computeRect(this, value, flag) : null;
    }

    /**
     * Returns non-null only when a parent exists and reports itself as a grid container.
     */
    private GridLayout3 getGridContainer() {
        LayoutBox container = getParent();
        return container != null && container.isGridContainer() ? container.getGridData() : null;
    }

    void resetMinMarginBox() {
        minMarginBoxValid = false;
    }

    /**
     * Computes the margin-box minimum width once and keeps it until resetMinMarginBox or a
     * first-twin resetBoxState. NaN, infinite and negative results are stored as 0, so a result of
     * -3.5 is cached as 0.
     */
    float getMinMarginBox() {
        if (!minMarginBoxValid) {
            float value = getContextContentWidthCalculator().getMinWidthWithinBox(this, 0f, LayoutBox.BoxArea.MARGIN_BOX);
            if (!Float.isFinite(value) || value < 0f) {
                value = 0f;
            }
            cachedMinMarginBox = value;
            minMarginBoxValid = true;
        }
        return cachedMinMarginBox;
    }

    void resetMaxMarginBox() {
        maxMarginBoxValid = false;
    }

    /**
     * Computes and caches the max-content width in the same way as getMinMarginBox. An infinite
     * result is stored as 0.
     */
    float getMaxMarginBox() {
        if (!maxMarginBoxValid) {
            float value = getContextContentWidthCalculator().getMaxContentWidth(this, 0f, LayoutBox.BoxArea.MARGIN_BOX);
            if (!Float.isFinite(value) || value < 0f) {
                value = 0f;
            }
            cachedMaxMarginBox = value;
            maxMarginBoxValid = true;
        }
        return cachedMaxMarginBox;
    }

    /**
     * Lays the item out at its current outer size to measure its height, and returns the cached
     * height while the width, base size and extra size match the last run within FloatTolerance.
     * For example, if only the base size changes from 20 to 30, the item is laid out again.
     */
    float getLayoutHeight() {
        float width = getOuterSize();
        float baseSize = getBaseSize();
        float extra = getOuterHeight2();
        boolean unchanged = layoutHeightValid
                && FloatTolerance.isEqual(baseSize, cachedBaseSize)
                && FloatTolerance.isEqual(width, cachedWidth)
                && FloatTolerance.isEqual(extra, cachedExtra);
        if (!unchanged) {
            // Invalidating the subtree first makes layoutBox recompute the item and its
            // descendants instead of reusing earlier results.
            invalidateLayoutRecursive();
            // The finally block clears the pre-layout flag even if layoutBox throws. Without it,
            // isStretchable would keep returning false.
            try {
                setPreLayout(true);
                getContextLayoutEngine().layoutBox(this, width, 0f);
            } finally {
                setPreLayout(false);
            }
            float heightValue = getOuterHeight();
            if (!Float.isFinite(heightValue) || heightValue < 0f) {
                heightValue = 0f;
            }
            layoutHeight = heightValue;
            layoutHeightValid = true;
            cachedWidth = width;
            cachedExtra = extra;
            cachedBaseSize = baseSize;
        }
        return layoutHeight;
    }

    /** Whether the item's default self-alignment on the axis of its writing mode is normal. */
    public boolean hasSelfAlignment(boolean vertical) {
        // Vertical writing modes consult resolveDefaultAlignment, and horizontal ones consult
        // resolveDefaultAlignSelf.
        if (getInheritedWritingMode().isVertical()) {
            return getContextFlexAlignmentResolver().resolveDefaultAlignment(this).isNormal();
        }
        return getContextFlexAlignmentResolver().resolveDefaultAlignSelf(this).isNormal();
    }

    public FlexAlignmentResolver.AlignmentValue getInlineAlignment() {
        // In a horizontal writing mode the self-alignment is used directly. Only vertical modes go
        // through resolveInlineAlignment.
        if (!getInheritedWritingMode().isVertical()) {
            return getSelfAlignment();
        }
        return resolveInlineAlignment(false);
    }

    /**
     * A non-baseline items alignment is returned unchanged. When base is true, a baseline becomes
     * a self-safe baseline only if the top margin is auto. When base is false, it becomes one
     * unless hasConflictingTrack holds.
     */
    public FlexAlignmentResolver.AlignmentValue resolveInlineAlignment(boolean base) {
        FlexAlignmentResolver.AlignmentValue alignment = getItemsAlignment();
        if (!alignment.isBaseline()) {
            return alignment;
        }
        if (base) {
            if (getMarginTop().isAuto()) {
                return FlexAlignmentResolver.toSelfSafeBaseline(alignment);
            }
            return alignment;
        }
        if (hasConflictingTrack()) {
            return alignment;
        }
        return FlexAlignmentResolver.toSelfSafeBaseline(alignment);
    }

    /**
     * Starts from the resolved align-content value and returns it unchanged when it is not a
     * baseline. With a conflicting track, a baseline items value gives START_UNSAFE. A first
     * baseline is kept for stretch, start or self-start items, and a last baseline is kept for end
     * or self-end items. Every other case becomes a safe baseline.
     */
    public FlexAlignmentResolver.AlignmentValue resolveBlockAlignment(boolean default_) {
        FlexAlignmentResolver.AlignmentValue resolved = getResolvedAlignContent();
        if (!resolved.isBaseline()) {
            return resolved;
        }
        if (hasConflictingTrack()) {
            FlexAlignmentResolver.AlignmentValue items = getItemsAlignment();
            if (items.isBaseline()) {
                return FlexAlignmentResolver.AlignmentValue.START_UNSAFE;
            }
            if (resolved.isFirstBaseline()) {
                if (items.isStretch() || items.isStart() || items.isSelfStart()) {
                    return resolved;
                }
            } else if (resolved.isLastBaseline()) {
                if (items.isEnd() || items.isSelfEnd()) {
                    return resolved;
                }
            }
        }
        return FlexAlignmentResolver.toSafeBaseline(resolved);
    }

    /**
     * An auto top margin always gives false. A definite height in a vertical writing mode gives
     * true. Otherwise the result is true only when the item's secondary span over the vertical
     * tracks is neither intrinsic nor flexible, for example a span over fixed-length tracks.
     */
    public boolean hasConflictingTrack() {
        if (getMarginTop().isAuto()) {
            return false;
        }
        if (!getHeightLength().isAuto() && getWritingMode().isVertical()) {
            return true;
        }
        GridLayout3 container = getGridContainer();
        if (container == null) {
            return false;
        }
        GridTrackList tracks = container.getVerticalTracks();
        GridPlacement placement = getAbsPosGridItemData();
        int start = placement.getSecondaryStart();
        int end = placement.getSecondaryEnd();
        return !tracks.isIntrinsicSpan(start, end) && !tracks.isFlexibleSpan(start, end);
    }

    static final class ColumnComparator implements Comparator<GridItem> {
        @Override
        public int compare(GridItem left, GridItem right) {
            // Items with the same size and the same start compare as equal.
            int diff = left.getAbsPosGridItemData().getPrimarySize() - right.getAbsPosGridItemData().getPrimarySize();
            return diff != 0 ? diff : left.getAbsPosGridItemData().getPrimaryStart() - right.getAbsPosGridItemData().getPrimaryStart();
        }
    }

    static final class RowComparator implements Comparator<GridItem> {
        @Override
        public int compare(GridItem left, GridItem right) {
            int diff = left.getAbsPosGridItemData().getSecondarySize() - right.getAbsPosGridItemData().getSecondarySize();
            return diff != 0 ? diff : left.getAbsPosGridItemData().getSecondaryStart() - right.getAbsPosGridItemData().getSecondaryStart();
        }
    }
}
