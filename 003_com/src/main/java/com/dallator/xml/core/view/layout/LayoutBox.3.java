package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.awt.Color;

/**
 * A box of the layout tree.
 */
public abstract class LayoutBox implements Comparable<LayoutBox> {

    public enum Overflow {
        VISIBLE, HIDDEN, CLIP, AUTO, SCROLL
    }

    public enum Visibility {VISIBLE, HIDDEN, COLLAPSE}

    private int order;
    private float computedWidth;
    private float computedHeight;
    private Visibility visibility = Visibility.VISIBLE;
    private CssKeyword fontWeight = CssKeyword.NORMAL;
    private FontResolver lineBox;

    public final boolean isInFlowBlock() {
        return hasFlag(BoxFlag.IS_IN_FLOW_BLOCK);
    }

    public final boolean hasLayoutContent() {
        return getLineBox() != null;
    }

    public final boolean hasContainingBlock() {
        return getContainingBlock() != null;
    }

    /**
     * The nearest ancestor or self with a line box. The base getLineBox returns null, so only
     * subclasses that override it can qualify.
     */
    public final LayoutBox getContainingBlock() {
        return findAncestorOrSelf(LayoutBox::hasLayoutContent, true);
    }

    public BubbleLine getLineBox() {
        return null;
    }

    public boolean hasContinuationMarker() {
        return hasFlag(BoxFlag.HAS_CONTINUATION_MARKER_STYLE);
    }

    public boolean isReplaced2() {
        return false;
    }

    public final boolean isDirectionLtr() {
        return !hasFlag(BoxFlag.IS_DIRECTION_RTL);
    }

    public final CssKeyword getUnicodeBidi() {
        return fontWeight;
    }

    /**
     * Only the listed keywords survive, and anything else becomes NORMAL.
     */
    private CssKeyword computeUnicodeBidi() {
        final CssKeyword keyword = getIdentValueOrInitial(CssProperty.UNICODE_BIDI);
        switch (keyword) {
            case EMBED:
            case ISOLATE:
            case BIDI_OVERRIDE:
            case ISOLATE_OVERRIDE:
            case PLAINTEXT:
                return keyword;
            default:
                return CssKeyword.NORMAL;
        }
    }

    public boolean isLtrDirection() {
        return isDirectionLtr();
    }

    /**
     * @return {@code true} if the inline context should be treated as
     * RTL, {@code false} otherwise.
     */
    public final boolean isRtlContext() {
        if (isParentRtl2()) {
            // When isParentRtl2 holds, the primary parent's direction decides. Without a primary
            // parent the box falls back to its own direction.
            final LayoutBox parent = getPrimaryParent();
            if (parent != null) {
                return !parent.isDirectionLtr();
            }
        } else if (isFloated2()) {
            // A floated box takes the RTL context of its floating parent, recursively.
            return getFloatingParent().isRtlContext();
        }

        return !isDirectionLtr();
    }

    /**
     * Whether the parent box is left-to-right; this box decides when there
     * is no parent or the parent is the view root.
     */
    public final boolean isParentRtl() {
        final LayoutBox parent = getParentBox();
        if (parent != null && !parent.isViewRoot()) {
            return parent.isDirectionLtr();
        }
        return isDirectionLtr();
    }

    public final boolean matchesDirection(final boolean rtl) {
        return rtl == isLtrDirection();
    }

    /**
     * Hidden and collapse both report false.
     */
    public final boolean isVisible() {
        return visibility == Visibility.VISIBLE;
    }

    /**
     * Any keyword other than hidden or collapse counts as visible.
     */
    private Visibility computeVisibility() {
        final CssKeyword keyword = getIdentValueOrInitial(CssProperty.VISIBILITY);
        switch (keyword) {
            case HIDDEN:
                return Visibility.HIDDEN;
            case COLLAPSE:
                return Visibility.COLLAPSE;
            default:
                return Visibility.VISIBLE;
        }
    }

    public final int getOrder() {
        return order;
    }

    protected final void setWidthLength(final LengthValue length) {
        // A null or auto width clears the stored length and the computed width. A percentage is
        // stored but computes to 0 until it is resolved later: 50% gives 0, while 120px gives 120.
        if ((length == null || length.isAutoWidth())) {
            setProperty(LayoutDataKey.WIDTH_LENGTH, (Object) null);
            setComputedWidth(0);
        } else {
            setProperty(LayoutDataKey.WIDTH_LENGTH, length);
            setComputedWidth(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.WIDTH_LENGTH);
    }

    public final void setComputedWidth(final float computedWidth) {
        this.computedWidth = computedWidth;
    }

    public final float getComputedWidth() {
        return computedWidth;
    }

    private boolean isEmptyBox() {
        return !isViewRoot2() && !isTableRow2() && !isTableRowGroup2();
    }

    protected final void setHeightLength(final LengthValue length) {
        if (length == null || length.isAutoHeight()) {
            setProperty(LayoutDataKey.HEIGHT_LENGTH, (Object) null);
            setComputedHeight(0);
        } else {
            setProperty(LayoutDataKey.HEIGHT_LENGTH, length);
            setComputedHeight(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.HEIGHT_LENGTH);
        // The shared auto value is compared by identity and returned as it is.
        if (length == LengthValue.autoHeightValue) {
            return length;
        }

        // A flex item with a frozen main size reports an auto height, whatever length is stored.
        if (isFlexItemBox() && ((FlexItem) this).isMainFrozen(true)) {
            return LengthValue.autoHeightValue;
        }

        // A length for which isHeightResolvable holds is reported as auto, and any other stored
        // length is returned unchanged.
        return !isHeightResolvable(length) ? length : LengthValue.autoHeightValue;
    }

    public final void setComputedHeight(final float computedHeight) {
        this.computedHeight = computedHeight;
    }

    public final float getComputedHeight() {
        return computedHeight;
    }

    private boolean isNotInline() {
        return !isViewRoot2();
    }

    public final void setMinWidthLength(final LengthValue length) {
        if (length == null || length.isAutoMinWidth()) {
            setProperty(LayoutDataKey.MIN_WIDTH_LENGTH, (Object) null);
            setMinWidth(0);
        } else {
            setProperty(LayoutDataKey.MIN_WIDTH_LENGTH, length);
            setMinWidth(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getMinWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.MIN_WIDTH_LENGTH);
    }

    public final void setMinWidth(final float minWidth) {
        setFloatProperty(LengthProperty.MIN_WIDTH, minWidth);
    }

    public final float getMinWidth() {
        return getFloatProperty(LengthProperty.MIN_WIDTH);
    }

    public final void setHasMaxWidth(final boolean hasMaxWidth) {
        setFlagValue(BoxFlag.HAS_MAX_WIDTH, hasMaxWidth);
    }

    public final boolean hasMaxWidth() {
        return hasFlag(BoxFlag.HAS_MAX_WIDTH);
    }

    public final void setMaxWidthLength(final LengthValue length) {
        // None clears the max width entirely. hasMaxWidth is set only for pixel lengths, so a
        // percentage maximum is stored with a max of 0 and the flag off.
        if (length == null || length.isNoneMaxWidth()) {
            setProperty(LayoutDataKey.MAX_WIDTH_LENGTH, (Object) null);
            setMaxWidth(0);
            setHasMaxWidth(false);
        } else {
            setProperty(LayoutDataKey.MAX_WIDTH_LENGTH, length);
            setMaxWidth(!length.isPercentLike() ? length.value : 0);
            setHasMaxWidth(length.isPixel());
        }
    }

    public final LengthValue getMaxWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.MAX_WIDTH_LENGTH);
    }

    public final void setMaxWidth(final float maxWidth) {
        setFloatProperty(LengthProperty.MAX_WIDTH, maxWidth);
    }

    public final float getMaxWidth() {
        return getFloatProperty(LengthProperty.MAX_WIDTH);
    }

    public final void setMinHeightLength(final LengthValue length) {
        if (length == null || length.isAutoMinHeight()) {
            setProperty(LayoutDataKey.MIN_HEIGHT_LENGTH, (Object) null);
            setMinHeight(0);
        } else {
            setProperty(LayoutDataKey.MIN_HEIGHT_LENGTH, length);
            setMinHeight(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getMinHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.MIN_HEIGHT_LENGTH);
        // Same pattern as getHeightLength, with the shared auto min-height value as the fallback.
        if (length == LengthValue.autoMinHeightValue) {
            return length;
        }

        return !isHeightResolvable(length) ? length : LengthValue.autoMinHeightValue;
    }

    public final void setMinHeight(final float minHeight) {
        setFloatProperty(LengthProperty.MIN_HEIGHT, minHeight);
    }

    public final float getMinHeight() {
        return getFloatProperty(LengthProperty.MIN_HEIGHT);
    }

    public final void setHasMaxHeight(final boolean hasMaxHeight) {
        setFlagValue(BoxFlag.HAS_MAX_HEIGHT, hasMaxHeight);
    }

    public final boolean hasMaxHeight() {
        return hasFlag(BoxFlag.HAS_MAX_HEIGHT);
    }

    /**
     * Same rules as for max width: none clears everything, and only a pixel value sets
     * hasMaxHeight.
     */
    public final void setMaxHeightLength(final LengthValue length) {
        if (length == null || length.isNoneMaxHeight()) {
            setProperty(LayoutDataKey.MAX_HEIGHT_LENGTH, (Object) null);
            setMaxHeight(0);
            setHasMaxHeight(false);
        } else {
            setProperty(LayoutDataKey.MAX_HEIGHT_LENGTH, length);
            setMaxHeight(!length.isPercentLike() ? length.value : 0);
            setHasMaxHeight(length.isPixel());
        }
    }

    public final LengthValue getMaxHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.MAX_HEIGHT_LENGTH);
        // Same pattern, with the shared none max-height value as the fallback.
        if (length == LengthValue.noneMaxHeightValue) {
            return length;
        }

        return !isHeightResolvable(length) ? length : LengthValue.noneMaxHeightValue;
    }

    public final void setMaxHeight(final float maxHeight) {
        setFloatProperty(LengthProperty.MAX_HEIGHT, maxHeight);
    }

    public final float getMaxHeight() {
        return getFloatProperty(LengthProperty.MAX_HEIGHT);
    }

    public final LengthValue getBlockLength(final boolean vertical) {
        return vertical ? getHeightLength() : getWidthLength();
    }

    public final LengthValue getInlineLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getWidthLength() : getHeightLength();
        }
        return vertical ? getHeightLength() : getWidthLength();
    }

    public final float getBlockValue(final boolean vertical) {
        return vertical ? getComputedHeight() : getComputedWidth();
    }

    public final float getInlineValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getComputedWidth() : getComputedHeight();
        }
        return vertical ? getComputedHeight() : getComputedWidth();
    }

    public final void setAxisValue(final float value, final boolean vertical) {
        if (vertical) {
            setComputedHeight(value);
        } else {
            setComputedWidth(value);
        }
    }

    public final LengthValue getBlockMinLength(final boolean vertical) {
        return vertical ? getMinHeightLength() : getMinWidthLength();
    }

    public final LengthValue getInlineMinLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMinWidthLength() : getMinHeightLength();
        }
        return vertical ? getMinHeightLength() : getMinWidthLength();
    }

    public final float getBlockMinValue(final boolean vertical) {
        return vertical ? getMinHeight() : getMinWidth();
    }

    public final float getInlineMinValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMinWidth() : getMinHeight();
        }
        return vertical ? getMinHeight() : getMinWidth();
    }

    public final LengthValue getBlockMaxLength(final boolean vertical) {
        return vertical ? getMaxHeightLength() : getMaxWidthLength();
    }

    public final LengthValue getInlineMaxLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMaxWidthLength() : getMaxHeightLength();
        }
        return vertical ? getMaxHeightLength() : getMaxWidthLength();
    }

    public final boolean hasBlockMax(final boolean vertical) {
        return vertical ? hasMaxHeight() : hasMaxWidth();
    }

    public final boolean hasInlineMax(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? hasMaxWidth() : hasMaxHeight();
        }
        return vertical ? hasMaxHeight() : hasMaxWidth();
    }

    public final float getBlockMaxValue(final boolean vertical) {
        return vertical ? getMaxHeight() : getMaxWidth();
    }

    public final float getInlineMaxValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMaxWidth() : getMaxHeight();
        }
        return vertical ? getMaxHeight() : getMaxWidth();
    }

    /**
     * Definiteness is checked in a fixed order, and the first case that matches decides. Grid
     * items and border boxes inside grid items go first, then table cells and rows, caption-side
     * mismatches, absolute positioning, and finally the adjusted parent. Moving a case changes
     * which rule wins for boxes that match several.
     */
    public final boolean isSizeDefinite(final boolean yAxis, final boolean recursive) {
        if (isGridItemBox()) {
            return isResolvedInGrid((GridItem) this, yAxis, recursive);
        }

        if (isBorderBox()) {
            final LayoutBox parent = getParentBox();
            if (parent != null && parent.isGridItemBox()) {
                return isResolvedInGrid((GridItem) parent, yAxis, recursive);
            }
        }

        if (isTableCell() && recursive) {
            return ((TableCell2) this).getTableGrid().isDefiniteAlongAxis(yAxis);
        }

        if (isTableRow2() && recursive) {
            final RowGroupBox rowGroup = ((TableRow) this).getLayout();
            final LengthValue length = rowGroup.getHeightLength();
            if (length.isPixel()) {
                return true;
            }
            if (length.isPercentLike()) {
                return rowGroup.isSizeDefinite(yAxis, true);
            }
            return ((TableRow) this).getTableGrid().isDefiniteAlongAxis(yAxis);
        }

        if (isCaptionSideMismatch2()) {
            // In recursive mode a caption-side mismatch is never definite. In non-recursive mode
            // only the y axis counts as definite.
            return recursive ? false : yAxis;
        }

        // An absolutely positioned box is treated as definite on both axes, whatever its own
        // lengths are.
        if (isAbsolutelyPositioned()) {
            return true;
        }

        final LayoutBox parent = getAdjustedParent(true);
        if (parent == null) {
            // With no adjusted parent there is nothing to resolve against, so the size is
            // indefinite.
            return false;
        }

        if (parent.isTableCell()) {
            // Inside a table cell, a recursive y-axis query is definite when the cell has a pixel
            // height. Otherwise it depends on the table grid height being a pixel or a percentage.
            if (recursive && yAxis) {
                if (parent.getHeightLength().isPixel()) {
                    return true;
                }
                final LengthValue length = ((TableCell2) parent).getTableGrid().getHeightLength();
                return length.isPixel() || length.isPercentLike();
            }
            if (yAxis && !isEmptyBoxStretch()) {
                return true;
            }
        }

        // A flex item parent whose main size is frozen makes its children's sizes indefinite.
        if (parent.isFlexItemBox() && ((FlexItem) parent).isMainFrozen(recursive)) {
            return false;
        }

        // A column parent is skipped, and the column's own parent answers instead.
        if (parent.isColumn()) {
            return parent.getParent().isSizeDefiniteOn(yAxis, recursive);
        }

        return parent.isSizeDefiniteOn(yAxis, recursive);
    }

    /**
     * The y axis always counts as resolved for a grid item. The x axis depends on the grid's
     * current resolve pass: RESOLVE_COLUMNS_2 for recursive queries and RESOLVE_ROWS_2 otherwise.
     * An item whose parent is not a grid is never resolved.
     */
    public final boolean isResolvedInGrid(final GridItem item, final boolean yAxis, final boolean recursive) {
        if (yAxis) {
            return true;
        }

        final LayoutBox parent = item.getParent();
        if (parent != null && parent.isGrid()) {
            final GridLayout.ResolvePass pass = ((GridLayout) parent.getLayoutNode()).getResolvePass();
            return recursive ? pass == GridLayout.ResolvePass.RESOLVE_COLUMNS_2
                    : pass == GridLayout.ResolvePass.RESOLVE_ROWS_2;
        }

        return false;
    }

    public final boolean isSizeDefiniteOn(final boolean vertical, final boolean verticalRecursive) {
        return verticalRecursive ? isDefiniteAlongAxis(vertical) : isAutoSizeDefinite(vertical);
    }

    public final boolean isAutoSizeDefinite(final boolean size) {
        // On the x axis, table cells and tables are never definite here.
        if (!size && (isTableCell() || isTable())) {
            return false;
        }

        final LengthValue length = getWidthLength();
        if (length.isPixel()) {
            return true;
        }

        if (length.isPercentLike()) {
            return isSizeDefinite(size, false);
        }

        // An auto width walks up the ancestors until it reaches a container root, and the first
        // ancestor without an auto width decides. A pixel width gives true. A percentage asks that
        // ancestor non-recursively. Any other keyword gives the axis flag. If no container root is
        // found, box ends as null, which isFlexBasisDefinite treats as definite.
        if (length.isAuto()) {
            LayoutBox box = this;

            // A box that is itself a container root skips the walk and is judged directly.
            if (!box.isContainerRoot()) {
                box = box.getParent();

                while (box != null && !box.isContainerRoot()) {
                    final LengthValue next = box.getWidthLength();
                    if (next.isPixel()) {
                        return true;
                    }

                    if (next.isPercentLike()) {
                        return box.isSizeDefinite(size, false);
                    }

                    if (!next.isAuto()) {
                        return size;
                    }

                    box = box.getParent();
                }
            }

            return isFlexBasisDefinite(box, size);
        }

        // Normal, max-content and fit-content count as definite only on the y axis. Every other
        // length kind is indefinite.
        if (length.isNormal() || length.isMaxContent() || length.isFitContent()) {
            return size;
        }

        return false;
    }

    private boolean isFlexBasisDefinite(final LayoutBox containerRoot, final boolean yAxis) {
        // Running out of ancestors means the walk reached the top of the tree, which counts as
        // definite.
        if (containerRoot == null) {
            return true;
        }

        if (!yAxis && (containerRoot.isTableCell() || containerRoot.isTable())) {
            return false;
        }

        if (!containerRoot.getWidthLength().isAuto()) {
            return true;
        }

        // The && binds tighter than ||. This reads as "a float or page that is not region flow
        // content", or else the view root.
        if (containerRoot.isAnyFloatOrPage() && !containerRoot.isRegionFlowContent() || containerRoot.isViewRoot()) {
            return true;
        }

        if (containerRoot.isAbsolutelyPositioned()) {
            // An absolutely positioned root is definite on the y axis. Otherwise it needs an
            // explicit width or both left and right insets set.
            return yAxis || !containerRoot.getWidthLength().isAuto() || (!containerRoot.getLeftLength().isAuto() && !containerRoot.getRightLength().isAuto());
        }

        if (containerRoot.isInlineFlowBlock() || containerRoot.isFloated()) {
            return yAxis;
        }

        if (containerRoot.isFlexItemBox()) {
            final FlexItem item = (FlexItem) containerRoot;
            if (item.isHorizontal()) {
                // A horizontal flex item is definite when it is stretched inside a flex container
                // whose flex data is not none and whose auto size is definite. Otherwise it falls
                // back to the container check for the cross-size prelayout phase.
                if (item.getItemsAlignment() == Paginator.AlignmentValue.STRETCH
                        && !item.getParent().getFlexData().isNone()
                        && item.getParent().isAutoSizeDefinite(yAxis)) {
                    return true;
                }
                return item.getContainerOfType(FlexItem.LayoutPhase.S3_CROSS_SIZE_PRELAYOUT_SIZE);
            } else {
                return item.isSizeResolved(false);
            }
        } else if (containerRoot.isGridItemBox()) {
            return yAxis;
        } else {
            return containerRoot.isBlock2() || containerRoot.isInline()
                    || containerRoot.isFlex() || containerRoot.isGrid()
                    || containerRoot.isSidenote();
        }
    }

    /**
     * This query reads the height length whatever axis is passed. Pages are always definite, and a
     * pixel height is always definite.
     */
    public final boolean isDefiniteAlongAxis(final boolean vertical) {
        if (isPage2()) {
            return true;
        }

        final LengthValue length = getHeightLength();
        if (length.isPixel()) {
            return true;
        }

        if (length.isPercentLike()) {
            // A percentage height on a positioned box is indefinite for the x axis, and also when
            // the box stretches. Otherwise the percentage is definite only if the containing size
            // is, checked recursively.
            if (this.isPositioned2() && (!vertical || isEmptyBoxStretch())) {
                return false;
            }
            return isSizeDefinite(vertical, true);
        }

        if (isAbsolutelyPositioned()) {
            // The && binds tighter than ||: a non-auto height, or else both top and bottom insets
            // non-auto.
            return !getHeightLength().isAuto() || !getTopLength().isAuto() && !getBottomLength().isAuto();
        }

        if (length.isAuto()) {
            if (isFlexItemBox()) {
                final FlexItem item = (FlexItem) this;
                if (item.isHorizontal()) {
                    // A grid inside a horizontal flex item is definite once its size is resolved.
                    // While the grid is still laying out, it must report indefinite.
                    if (item.isGrid()) {
                        if (item.isSizeResolved(true)) {
                            return true;
                        }
                        final GridLayout grid = (GridLayout) item.getLayoutNode();
                        if (grid.isLayingOut()) {
                            return false;
                        }
                    }

                    // With flex-grow and flex-shrink both 0 and a pixel basis, the item keeps
                    // exactly its basis, so the size is fixed.
                    if (item.getFlexGrow() == 0 && item.getFlexShrink() == 0 && item.getEffectiveBasis(false, vertical).isPixel()) {
                        return true;
                    }

                    // In every other case the item needs some grow or shrink, a definite parent,
                    // and a resolved size.
                    if (!(item.getFlexGrow() > 0) && !(item.getFlexShrink() > 0) || !item.getParent().isDefiniteAlongAxis(vertical) || !item.isSizeResolved(true)) {
                        return false;
                    }
                    return true;
                }
                // A non-horizontal flex item that is not breakable is never definite.
                if (!item.isBreakable3()) {
                    return false;
                }

                if (item.getParent().getFlexData().isAnyBoxType() && item.getParent().isDefiniteAlongAxis(vertical)) {
                    return true;
                }

                return item.isSizeResolved(true);
            } else {
                // A table counts as a grid item when its wrapper box is one, so wrapped tables
                // follow the grid rules below.
                GridItem gridItem = null;
                if (isGridItemBox()) {
                    gridItem = (GridItem) this;
                } else if (isTable()) {
                    final LayoutBox wrapper = getWrapperBox();
                    if (wrapper.isGridItemBox()) {
                        gridItem = (GridItem) wrapper;
                    }
                }

                if (gridItem != null) {
                    // A grid item that cannot stretch has no definite auto size. On the y axis it
                    // becomes definite once prelayout is over.
                    if (!gridItem.isStretchable()) {
                        return false;
                    }

                    if (vertical) {
                        return !gridItem.isPreLayout2();
                    }
                    return gridItem.isSizeDefinite(false, true);
                }
            }
        }

        return false;
    }

    public final boolean isBoxSizingBorderBox() {
        return hasFlag(BoxFlag.IS_BOX_SIZING_BOX);
    }

    public final float toContentSize(final float size, final boolean vertical) {
        if (isBoxSizingBorderBox()) {
            // Under border-box sizing the offset is subtracted and the result is clamped at 0. A
            // size of 10 with an offset of 14 gives 0, not -4.
            return Math.max(size - getBoxSizingOffset(vertical), 0);
        }
        return size;
    }

    public final float toContentSizeAdjusted(final float size, final boolean vertical, final float margin) {
        if (isBoxSizingBorderBox()) {
            return Math.max(size - getPaddingAndBorder(vertical, margin), 0);
        }
        return size;
    }

    public final float getBoxSizingOffset(final boolean vertical) {
        if (vertical) {
            return getStartMargin() + getPaddingTop() + getPaddingBottom() + getEndMargin();
        }
        return getBeforeMargin() + getPaddingLeft() + getPaddingRight() + getAfterMargin();
    }

    /**
     * referenceLength is the base for percentage paddings. With a reference of 200, a 5% padding
     * resolves to 10.
     */
    public final float getPaddingAndBorder(final boolean vertical, final float referenceLength) {
        if (vertical) {
            return getStartMargin() + getPaddingTopLength().resolve(referenceLength) + getEndMargin() + getPaddingBottomLength().resolve(referenceLength);
        }
        return getBeforeMargin() + getPaddingLeftLength().resolve(referenceLength) + getAfterMargin() + getPaddingRightLength().resolve(referenceLength);
    }

    public final float getLayoutOffset() {
        // For a replaced element the offset is the outer height minus the image height. For
        // example, 60 minus 48 gives 12.
        if (isReplacedElement()) {
            return getOuterHeight() - getReplacedElementImage().getHeight();
        }

        if (isViewRoot()) {
            return 0;
        }

        if (isTableRow2()) {
            // Highest offset among the baseline-aligned cells of the row
            float baseline = 0;
            // If no cell is baseline-aligned the row offset stays 0.
            for (TableCell2 cell = ((TableRow) this).getFirstCell(); cell != null; cell = cell.getNextCell()) {
                if (cell.getResolvedAlignContent().isBaseline()) {
                    baseline = Math.max(baseline, cell.getLayoutOffset());
                }
            }
            return baseline;
        }

        return getTextMetricsOrCreate().getBaseline();
    }

    private float getLineBoxOffset() {
        // The line is taken from the nearest ancestor that is not inline-level, and only when that
        // ancestor is inline. Otherwise the offset is 0.
        final LayoutBox parent = findAncestor(box -> !box.isInlineLevel2());

        if (parent != null && parent.isInline()) {
            final LineBox line = parent.getInlineFormattingData().findLine(true);
            if (line != null) {
                // The shift that puts this box's offset on the line's baseline. A baseline of 14
                // and an offset of 10 give 4.
                return line.getBaseline() - getLayoutOffset();
            }
        }

        return 0;
    }

    private void resolveAlignmentProperties() {
        // All six alignment values are resolved through the paginator and cached together. The
        // getters below return only these cached values.
        setProperty(LayoutDataKey.JUSTIFY_CONTENT, getLayoutContext().getPaginator().resolveJustifyContent(this));
        setProperty(LayoutDataKey.ALIGN_CONTENT, getLayoutContext().getPaginator().resolveAlignContent(this));
        setProperty(LayoutDataKey.JUSTIFY_SELF, getLayoutContext().getPaginator().resolveJustifySelf(this));
        setProperty(LayoutDataKey.ALIGN_SELF, getLayoutContext().getPaginator().resolveAlignSelf(this));
        setProperty(LayoutDataKey.JUSTIFY_ITEMS, getLayoutContext().getPaginator().resolveJustifyItems(this));
        setProperty(LayoutDataKey.ALIGN_ITEMS, getLayoutContext().getPaginator().resolveAlignItems(this));
    }

    final Paginator.AlignmentValue getJustifyContent() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_CONTENT);
    }

    final Paginator.AlignmentValue getAlignContent() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_CONTENT);
    }

    final Paginator.AlignmentValue getJustifySelf() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_SELF);
    }

    final Paginator.AlignmentValue getAlignSelf() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_SELF);
    }

    final Paginator.AlignmentValue getJustifyItems() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_ITEMS);
    }

    final Paginator.AlignmentValue getAlignItems() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_ITEMS);
    }

    public final Paginator.AlignmentValue getResolvedJustifyContent() {
        return getPaginator().resolveJustifySelfDefault(this);
    }

    public final Paginator.AlignmentValue getResolvedAlignContent() {
        return getPaginator().resolveVerticalAlign(this);
    }

    public final Paginator.AlignmentValue getResolvedAlignment(final boolean block) {
        // Self alignment is used when the container's horizontal writing mode differs from the
        // requested axis, and items alignment is used otherwise.
        final boolean snap1 = getContainerWritingMode().isHorizontal();
        return (snap1 != block) ? getSelfAlignment() : getItemsAlignment();
    }

    public final Paginator.AlignmentValue getSelfAlignment() {
        return getPaginator().resolveAlignSelfCompat(this);
    }

    public final Paginator.AlignmentValue getItemsAlignment() {
        return getPaginator().resolveAlignItemsCompat(this);
    }

    /**
     * Whether both insets along the block axis are either auto or not auto.
     *
     * @return {@code true} if the block axis insets are symmetrical,
     * {@code false} otherwise.
     */
    public final boolean hasSymmetricInsetsBlock() {
        // The block axis is the opposite of the container's horizontal flag, so the inline check
        // below passes the flag as is.
        final boolean snap1 = !getContainerWritingMode().isHorizontal();
        final boolean snap2 = selectInsetLength(snap1, true).isAuto();
        final boolean snap3 = selectInsetLength(snap1, false).isAuto();
        return snap2 == snap3;
    }

    /**
     * Whether both insets along the inline axis are either auto or not auto.
     *
     * @return {@code true} if the inline axis insets are symmetrical,
     * {@code false} otherwise.
     */
    public final boolean hasSymmetricInsetsInline() {
        final boolean snap1 = getContainerWritingMode().isHorizontal();
        final boolean snap2 = selectInsetLength(snap1, true).isAuto();
        final boolean snap3 = selectInsetLength(snap1, false).isAuto();
        return snap2 == snap3;
    }

    public final boolean hasTextMetrics() {
        return lineBox != null;
    }

    /**
     * Created lazily on first use. hasTextMetrics and getFontMetrics never create it, and
     * getFontMetrics returns null until then.
     */
    public final FontResolver getTextMetricsOrCreate() {
        if (lineBox == null) {
            lineBox = new FontResolver(this);
        }
        return lineBox;
    }

    /**
     * Gets the current font metrics for this box.
     *
     * @return The font metrics for this box, or {@code null} if none exist.
     */
    public final RenderableFont getFontMetrics() {
        return lineBox != null ? lineBox.getFont() : null;
    }

    public final void setFontFallback(final boolean value) {
        // Stored inverted, so an unset flag means fallback is enabled.
        setFlagValue(BoxFlag.FONT_FALLBACK_DISABLED, !value);
    }

    public final boolean isFontFallbackEnabled() {
        return !hasFlag(BoxFlag.FONT_FALLBACK_DISABLED);
    }

    public final Color getTextDecorationColor() {
        final Color background = getLayoutContext().getBackgroundColor();

        if (background != null) {
            return background;
        }

        final Color decoration = (Color) getProperty(LayoutDataKey.TEXT_DECORATION_COLOR);
        if (decoration != null) {
            return decoration;
        }

        return hasPseudoContent() ? getPseudoContent().getColor() : null;
    }

    public final CssKeyword getTextDecorationStyle() {
        return getPropertyOrDefault(LayoutDataKey.TEXT_DECORATION_STYLE);
    }

    public final float getTextDecorationThickness() {
        return getFloatProperty(LengthProperty.TEXT_DECORATION_THICKNESS);
    }

    private void computeTextDecoration() {
        setProperty(LayoutDataKey.TEXT_DECORATION_COLOR, computeTextDecorationColor());
        setProperty(LayoutDataKey.TEXT_DECORATION_STYLE, computeTextDecorationStyle());
        setFloatProperty(LengthProperty.TEXT_DECORATION_THICKNESS, computeTextDecorationThickness());
    }

    private Color computeTextDecorationColor() {
        final ComputedValue computedValue = getCssValue(CssProperty.TEXT_DECORATION_COLOR);
        // Currentcolor is stored as null rather than as a resolved color.
        if (!computedValue.isIdentValue(CssKeyword.CURRENTCOLOR)) {
            return computeColor(computedValue);
        }
        return null;
    }

    /**
     * Only double, dotted and dashed are kept. Every other style, including solid and wavy,
     * becomes null.
     */
    private CssKeyword computeTextDecorationStyle() {
        final CssKeyword value = getIdentValueOrInitial(CssProperty.TEXT_DECORATION_STYLE);
        switch (value) {
            case DOUBLE:
                return CssKeyword.DOUBLE;
            case DOTTED:
                return CssKeyword.DOTTED;
            case DASHED:
                return CssKeyword.DASHED;
        }
        return null;
    }

    private float computeTextDecorationThickness() {
        final ComputedValue textDecorationThickness = getCssValue(CssProperty.TEXT_DECORATION_THICKNESS);
        if (textDecorationThickness.isLengthOrPercentage() || textDecorationThickness.isCalcFunction()) {
            final LengthValue length = getCounters().resolveLength(textDecorationThickness);
            if (length.isPixel()) {
                // The thickness is clamped to at least 0.1. A percentage resolves against the font
                // size, so 10% of 16 gives 1.6.
                return Math.max(length.value, 0.1F);
            }
            if (length.isPercentLike()) {
                return Math.max(length.resolve(getTextMetricsOrCreate().getFontSize()), 0.1F);
            }
        }
        // -1 marks any thickness that is neither a length, a percentage nor a calc, or that
        // resolves to something else.
        return -1;
    }

    public float getPaddingTopBottomSpan() {
        return getMarginTopValue() + getStartMargin() + getPaddingTop();
    }

    public float getOuterWidthEnd() {
        return getMarginBottomValue() + getEndMargin() + getPaddingBottom();
    }

    public float getOuterHeightStart() {
        return getMarginLeftValue() + getBeforeMargin() + getPaddingLeft();
    }

    public float getOuterHeightEnd() {
        return getMarginRightValue() + getAfterMargin() + getPaddingRight();
    }
}
