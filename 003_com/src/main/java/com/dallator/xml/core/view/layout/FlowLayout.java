/*
 * Resolves the geometry of layout boxes as a LayoutObserver. When a box starts, layoutBox reads
 * its containing block, resets the box, resolves margins, padding, min/max limits and (for
 * positioned boxes) insets, then sizes it by kind, mostly through distributeSpace, which places
 * the width first, then the height, and re-runs each placement after a min/max clamp. Placement
 * dispatches on box kind (float, page margin box, block, shrink-wrapped, absolutely positioned,
 * flex, grid, table part) and ends by turning an alignment keyword and the free space into an
 * offset. When a box finishes, grid items, replaced elements and containers get their last
 * margins, sizes and content offsets. The class has no fields; all geometry is written onto the
 * boxes through their setters.
 */
package com.dallator.xml.core.view.layout;


import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver.AlignmentValue;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.table2.WidthSolver;
import com.dallator.xml.replacedElements.ReplacedElement;

public final class FlowLayout extends BoxContextHolder implements LayoutObserver {

    public FlowLayout(ViewRoot context) {
        super(context);
    }

    /** A box's layout starts: its edges and sizes are resolved against its containing block. */
    @Override
    public void boxLayoutStarted(LayoutBox box) {
        layoutBox(box);
    }

    /** A box and its descendants are laid out: its final sizes and content offset are applied. */
    @Override
    public void boxLayoutFinished(LayoutBox box) {
        finishLayout(box);
    }

    /**
     * The last parameter is handed on as the fallback, not as a secondary reference: the secondary
     * reference is 0 and not definite, and intrinsicOrInherit is false. A percentage therefore
     * resolves against containingLength only when referenceIsDefinite holds. Any other unresolved
     * value returns the given fallback, so alignAbsoluteBox passes NaN and tests for it.
     */
    public float resolveLength(LayoutBox element, LengthValue value, float containingLength, boolean referenceIsDefinite, boolean horizontal, float secondaryReference) {
        return resolveLengthDetailed(element, value, containingLength, referenceIsDefinite, 0.0f, false, horizontal, false, secondaryReference);
    }

    public float resolveLengthDetailed(LayoutBox element, LengthValue value, float containingLength, boolean referenceIsDefinite, float secondaryReference, boolean secondaryReferenceIsDefinite, boolean horizontal, boolean intrinsicOrInherit, float inheritedFallback) {
        if (value.isLength()) {
            // A fixed length needs no reference size; pickLengthIfFlagged still receives both
            // references and the flag, and its result goes to toContentSizeAdjusted with the raw
            // length.
            float sizeLength = element.pickLengthIfFlagged(containingLength, referenceIsDefinite, secondaryReference, secondaryReferenceIsDefinite, intrinsicOrInherit);
            return element.toContentSizeAdjusted(value.value, intrinsicOrInherit, sizeLength);
        } else if (value.isPercentLike() && (intrinsicOrInherit ? secondaryReferenceIsDefinite : referenceIsDefinite)) {
            return element.toContentSizeAdjusted(value.resolve(intrinsicOrInherit ? secondaryReference : containingLength), intrinsicOrInherit, element.pickLengthIfFlagged(containingLength, referenceIsDefinite, secondaryReference, secondaryReferenceIsDefinite, intrinsicOrInherit));
        }
        // Reached for auto and keyword values, and for a percentage whose chosen reference is not
        // definite.
        return inheritedFallback;
    }

    /**
     * Turns a width or height value into a content-box size; applyMargins calls it with main false
     * for the width and main true for the height. Auto gives 0, so an auto axis starts from zero
     * and the placement code that follows sizes it.
     */
    public float resolveBaseSize(LayoutBox element, LengthValue flexBasis, float containingLength, boolean main) {
        if (flexBasis.isAuto()) {
            return 0.0f;
        } else if (flexBasis.isLength()) {
            return element.toContentSize(flexBasis.value, main);
        } else if (flexBasis.isPercentLike()) {
            // Percentages on the main flag resolve against containingLength; otherwise the box's
            // own percentage reference width is used, with containingLength as its fallback.
            float percentReference = main ? containingLength : element.percentageReferenceWidthOr(containingLength);
            if (element.isTableCell() && main) {
                // Table cells on the main flag skip toContentSize and only subtract the box-sizing
                // offset, floored at 0. For example, 50% of 200 with an offset of 12 gives max(100
                // - 12, 0) = 88.
                return Math.max(flexBasis.resolve(percentReference) - element.getBoxSizingOffset(true), 0);
            }
            return element.toContentSize(flexBasis.resolve(percentReference), main);
        }
        // Content keywords resolve with a definite reference and 0 as the fallback.
        return resolveContentSize(element, flexBasis, containingLength, true, main, 0.0f);
    }

    /**
     * Resolves a min or max limit. applyDimensions passes NaN as nonAuto, so auto, none and any
     * percentage or keyword that cannot resolve come back non-finite and mean that the limit is
     * unset.
     */
    public float resolveSizeOrDefault(LayoutBox element, LengthValue value, float containingLength, boolean referenceIsDefinite, boolean horizontal, float nonAuto) {
        if (value.isAuto() || value.isNone()) {
            return nonAuto;
        } else if (value.isLength()) {
            return element.toContentSize(value.value, horizontal);
        } else if (value.isPercentLike()) {
            // A percentage limit needs a definite reference size on its axis; otherwise it counts
            // as unset.
            if (element.isSizeDefinite(referenceIsDefinite, horizontal)) {
                return element.toContentSize(value.resolve(horizontal ? containingLength : element.percentageReferenceWidthOr(containingLength)), horizontal);
            }
            return nonAuto;
        }
        return resolveContentSize(element, value, containingLength, referenceIsDefinite, horizontal, nonAuto);
    }

    /**
     * Resolves min-content, max-content and fit-content. Replaced elements use their intrinsic
     * size. Other boxes are measured by the ContentWidthCalculator only when the reference is
     * definite and horizontal is false. Every other case, including any keyword on a call with
     * horizontal set, returns the fallback.
     */
    private float resolveContentSize(LayoutBox element, LengthValue value, float containingLength, boolean referenceIsDefinite, boolean horizontal, float fallback) {
        if (value.isMinContent()) {
            if (element.isReplacedElement()) {
                return resolveReplacedSize(element, horizontal, fallback);
            } else if (referenceIsDefinite && !horizontal) {
                return getContentWidthCalculator().getMinContentWidth(element, containingLength, LayoutBox.BoxArea.CONTENT_BOX);
            }
        } else if (value.isMaxContent()) {
            if (element.isReplacedElement()) {
                return resolveReplacedSize(element, horizontal, fallback);
            } else if (referenceIsDefinite && !horizontal) {
                return getContentWidthCalculator().getMaxContentWidth(element, containingLength, LayoutBox.BoxArea.CONTENT_BOX);
            }
        } else if (value.isFitContent()) {
            if (referenceIsDefinite && !horizontal) {
                return getContentWidthCalculator().getPreferredWidth(element, containingLength);
            }
        }
        return fallback;
    }

    /**
     * With horizontal set it returns the intrinsic height, otherwise the intrinsic width; a box
     * without a replaced element, or one lacking that intrinsic dimension, returns the fallback.
     */
    private float resolveReplacedSize(LayoutBox element, boolean horizontal, float fallback) {
        ReplacedElement replacedElement = element.getReplacedElement();
        if (replacedElement != null) {
            if (horizontal) {
                return replacedElement.hasIntrinsicHeight() ? replacedElement.getIntrinsicHeight() : fallback;
            }
            return replacedElement.hasIntrinsicWidth() ? replacedElement.getIntrinsicWidth() : fallback;
        }
        return fallback;
    }

    public void layoutBox(LayoutBox element) {
        // A suppressed box is left exactly as it was: nothing is reset or resolved.
        if (element.isLayoutSuppressed()) {
            return;
        }
        // The containing block's width and height serve as the reference for every percentage and
        // for the stretch sizes computed below.
        FloatRect containingBlock = element.getBoundsForHeight(true);
        float containingWidth = containingBlock.width;
        float containingHeight = containingBlock.height;
        // The box is reset before anything is resolved, so the steps below start from the reset
        // state rather than from the values of an earlier run.
        element.resetDimensions();
        // Edges come first because later steps such as applyFallbackWidth and placeByAlignment
        // read the resolved margins and insets.
        applyBoxEdges(element, containingWidth, containingHeight);
        applyDimensions(element, containingWidth, containingHeight);
        // Only positioned boxes get their insets resolved, before sizing, because the absolute
        // placement code reads getLeft, getRight, getTop and getBottom.
        if (element.isPositioned()) {
            applyHorizontalPositions(element, containingWidth, containingHeight);
        }
        if (element.isReplacedElement()) {
            // A width counts as definite when it is not auto, and when it is a percentage only if
            // the reference size is definite; the height test mirrors it. For example, width 50%
            // in an indefinite container with height auto leaves both false.
            boolean widthDefinite = !element.getWidthValue().isAuto() && (!element.getWidthValue().isPercentage() || element.isSizeDefinite(true, false));
            boolean heightDefinite = !element.getHeightValue().isAuto() && (!element.getHeightValue().isPercentage() || element.isSizeDefinite(true, true));
            if (!widthDefinite && !heightDefinite) {
                // With neither size definite the replaced box is sized from its intrinsic data and
                // ratio; with either one definite it takes the general path.
                layoutInFlow(element, containingWidth, containingHeight);
            } else {
                distributeSpace(element, containingWidth, containingHeight);
            }
        } else if (element.isPageLevel() && !element.isPageFlowContent()) {
            if (element.isPageBox()) {
                // finishLine gives the page box the page's own size and resets its areas.
                finishLine((PageBox) element);
            } else if (element.isPageArea() || element.isPageRegion() || element.isPageSheet()) {
                applyFallbackWidth(element, containingWidth);
            } else if (element.isSidenoteArea()) {
                // A sidenote area takes its width from its anchor's margin and fills the
                // containing height less its vertical insets, floored at 0.
                alignAbsoluteBox((SidenoteArea) element);
                element.setHeight(Math.max(containingHeight - element.getVerticalInsets(), 0));
            }
        } else if (element.isContinuous() || element.isColumn() || element.isContentContainer()) {
            // the continuous container, a column and a content container are as wide as they are laid out
            element.setWidth(element.getExtraWidth());
        } else {
            // The general path: resolve width and height values, then place and clamp each axis.
            distributeSpace(element, containingWidth, containingHeight);
        }
        // A box whose content is laid out takes back the height its content gave it (an auto
        // height resolved to 0 above): that layout, which sets it, does not run again.
        if (element.isLayouted()) {
            element.setScrollOffsetY(element.getScrollOffsetY());
        }
    }

    /**
     * Resolves a flex item's margins, padding and min/max sizes against the container's size,
     * before its base size is computed.
     */
    public void prepareItem(LayoutBox item, float containingWidth, float containingHeight) {
        applyBoxEdges(item, containingWidth, containingHeight);
        applyDimensions(item, containingWidth, containingHeight);
    }

    public void applyBoxEdges(LayoutBox element, float containingWidth, float containingHeight) {
        // Vertical margins and padding of the page box resolve against the containing height; for
        // every other box all four edges resolve against the width. For example, margin-top 10% in
        // a container 600 wide gives 60, while a page box 800 high gets 80.
        float edgeRefL = element.isPageBox() ? containingHeight : containingWidth;
        element.setMarginTop(element.getMarginTop().resolve(edgeRefL));
        element.setMarginBottom(element.getMarginBottom().resolve(edgeRefL));
        element.setMarginLeft(element.getMarginLeft().resolve(containingWidth));
        element.setMarginRight(element.getMarginRight().resolve(containingWidth));
        // A box that ignores padding keeps whatever padding values it already holds.
        if (!element.ignoresPadding()) {
            element.setPaddingTop(element.getPaddingTopLength().resolve(edgeRefL));
            element.setPaddingBottom(element.getPaddingBottomLength().resolve(edgeRefL));
            element.setPaddingLeft(element.getPaddingLeftLength().resolve(containingWidth));
            element.setPaddingRight(element.getPaddingRightLength().resolve(containingWidth));
        }
    }

    public void applyDimensions(LayoutBox element, float containingWidth, float containingHeight) {
        // flowWidth and flowHeight hold the min limits and the max... values the max limits; NaN
        // stands for an unset limit.
        float flowWidth = resolveSizeOrDefault(element, element.getMinWidthValue(), containingWidth, true, false, Float.NaN);
        float maxFlowWidth = resolveSizeOrDefault(element, element.getMaxWidthValue(), containingWidth, true, false, Float.NaN);
        float flowHeight = resolveSizeOrDefault(element, element.getMinHeightValue(), containingHeight, true, true, Float.NaN);
        float maxFlowHeight = resolveSizeOrDefault(element, element.getMaxHeightValue(), containingHeight, true, true, Float.NaN);

        // A fixed-size replaced element carries a missing limit over from the other axis through
        // its aspect ratio, unless its own size on that axis is definite.
        if (element.isReplacedElement() && getReplacedElementFactory().hasFixedSize(element)) {
            // A min width comes from the min height and is capped by any max width.
            if (!Float.isFinite(flowWidth) && Float.isFinite(flowHeight) && !element.isWidthDefinite(true)) {
                flowWidth = getReplacedElementFactory().aspectScale(element.getReplacedElement(), flowHeight);
                if (Float.isFinite(maxFlowWidth)) {
                    flowWidth = Math.min(flowWidth, maxFlowWidth);
                }
            }
            // A max width comes from the max height and is kept at least the min width.
            if (!Float.isFinite(maxFlowWidth) && Float.isFinite(maxFlowHeight) && !element.isWidthDefinite(true)) {
                maxFlowWidth = getReplacedElementFactory().aspectScale(element.getReplacedElement(), maxFlowHeight);
                if (Float.isFinite(flowWidth)) {
                    maxFlowWidth = Math.max(maxFlowWidth, flowWidth);
                }
            }
            // Runs after the width transfers, so a min width derived just above can produce the
            // min height.
            if (!Float.isFinite(flowHeight) && Float.isFinite(flowWidth) && !element.isHeightDefinite(true)) {
                flowHeight = getReplacedElementFactory().inverseAspectScale(element.getReplacedElement(), flowWidth);
                if (Float.isFinite(maxFlowHeight)) {
                    flowHeight = Math.min(flowHeight, maxFlowHeight);
                }
            }
            // The max height follows from the max width and is kept at least the min height.
            if (!Float.isFinite(maxFlowHeight) && Float.isFinite(maxFlowWidth) && !element.isHeightDefinite(true)) {
                maxFlowHeight = getReplacedElementFactory().inverseAspectScale(element.getReplacedElement(), maxFlowWidth);
                if (Float.isFinite(flowHeight)) {
                    maxFlowHeight = Math.max(maxFlowHeight, flowHeight);
                }
            }
        }

        // An unset min stores 0. A max below the min is raised to it, e.g. min-width 100 with
        // max-width 50 stores a max of 100; an unset max stores 0 with hasMaxWidth false, so
        // readers must check the flag.
        element.setMinWidth(Float.isFinite(flowWidth) ? flowWidth : 0);
        if (Float.isFinite(maxFlowWidth)) {
            element.setMaxWidth(Math.max(maxFlowWidth, element.getMinWidth()));
            element.setHasMaxWidth(true);
        } else {
            element.setMaxWidth(0);
            element.setHasMaxWidth(false);
        }
        element.setMinHeight(Float.isFinite(flowHeight) ? flowHeight : 0);
        if (Float.isFinite(maxFlowHeight)) {
            element.setMaxHeight(Math.max(maxFlowHeight, element.getMinHeight()));
            element.setHasMaxHeight(true);
        } else {
            element.setMaxHeight(0);
            element.setHasMaxHeight(false);
        }
    }


    /**
     * Max is applied before min, so min wins a conflict: computed 500 with max 300 and min 350
     * gives 350.
     */
    private float clampedWidth(LayoutBox element) {
        float w = element.getComputedWidth();

        if (element.hasMaxWidth()) {
            w = Math.min(w, element.getMaxWidth());
        }

        return Math.max(w, element.getMinWidth());
    }

    /**
     * Same clamp for the height, min again winning over max.
     */
    private float clampedHeight(LayoutBox element) {
        float w = element.getComputedHeight();

        if (element.hasMaxHeight()) {
            w = Math.min(w, element.getMaxHeight());
        }

        return Math.max(w, element.getMinHeight());
    }

    /**
     * Resolves all four insets: top and bottom against the containing height, left and right
     * against the width.
     */
    private void applyHorizontalPositions(LayoutBox element, float containingWidth, float containingHeight) {
        element.setTop(element.getTopValue().resolve(containingHeight));
        element.setBottom(element.getBottomValue().resolve(containingHeight));
        element.setLeft(element.getLeftValue().resolve(containingWidth));
        element.setRight(element.getRightValue().resolve(containingWidth));
    }

    /**
     * Sets width and height from their values through resolveBaseSize rather than touching
     * margins. An in-flow page margin box skips an axis whose value is auto, keeping the size it
     * already has there; every other box gets 0 for an auto axis.
     */
    private void applyMargins(LayoutBox element, float containingWidth, float containingHeight) {
        boolean skipAuto = element.isPageMarginBox() && !element.isAbsolutelyPositioned();
        LengthValue mainStart = element.getWidthValue();
        LengthValue crossStart = element.getHeightValue();
        if (!skipAuto || !mainStart.isAuto()) {
            element.setWidth(resolveBaseSize(element, mainStart, containingWidth, false));
        }
        if (!skipAuto || !crossStart.isAuto()) {
            element.setHeight(resolveBaseSize(element, crossStart, containingHeight, true));
        }
    }

    private void distributeSpace(LayoutBox element, float containingWidth, float containingHeight) {
        applyMargins(element, containingWidth, containingHeight);
        // main and cross record whether width and height are auto; placement sizes an auto axis
        // from content or available space.
        boolean main = element.getWidthValue().isAuto();
        boolean cross = element.getHeightValue().isAuto();
        // The width is placed first because the height placement of replaced elements derives a
        // height from the clamped width.
        placeVertically(element, containingWidth, main);
        // A width above the max is clamped and placed again with autoWidth false, so the branches
        // do not replace it with a content width, and main turns false so the height placement
        // treats the width as given.
        if (element.hasMaxWidth() && element.getWidth() > element.getMaxWidth() && !element.isWidthLocked()) {
            element.setWidth(element.getMaxWidth());
            placeVertically(element, containingWidth, false);
            main = false;
        }
        // Checked after the max clamp, so min wins: width 400 with max 300 and min 350 goes to
        // 300, then to 350.
        if (element.getWidth() < element.getMinWidth() && !element.isWidthLocked()) {
            element.setWidth(element.getMinWidth());
            placeVertically(element, containingWidth, false);
            main = false;
        }
        // The height is placed with the auto flags; the clamps below re-run placement with
        // shouldStretch false.
        placeVerticallyCross(element, containingHeight, main, cross);
        if (element.hasMaxHeight() && element.getHeight() > element.getMaxHeight() && !element.isHeightLocked()) {
            element.setHeight(element.getMaxHeight());
            placeVerticallyCross(element, containingHeight, main, false);
        }
        if (element.getHeight() < element.getMinHeight() && !element.isHeightLocked()) {
            element.setHeight(element.getMinHeight());
            placeVerticallyCross(element, containingHeight, main, false);
        }
    }

    /**
     * Places the box on the horizontal axis. The first matching branch wins, so the order of tests
     * is part of the behaviour; a box matching none keeps the width applyMargins gave it.
     */
    private void placeVertically(LayoutBox element, float containingWidth, boolean autoWidth) {
        if (element.isTableWrapper()) {
            TableBox table = element.getTableGrid();
            // A wrapper moved on to the next page after its table went to its continuation is
            // sized before it takes the table back: the table there gives its width.
            if (table == null && element.hasContinuation()) {
                table = element.getNextTwin().getTableGrid();
            }
            if (table != null) {
                element.setWidth(table.getSharedData().getPreferredWidthOf(element, containingWidth));
                // A table wrapper is as wide as its table, whose width comes from the table layout.
                // Clearing autoWidth keeps the branches below from replacing it with a content-based width.
                autoWidth = false;
            }
        }
        // A float without fit-content width that is not replaced keeps its applyMargins width.
        if (element.isFloat()) {
            if (element.usesFitContentWidth()) {
                if (autoWidth) {
                    element.setWidth(getContentWidthCalculator().getPreferredWidth(element, containingWidth));
                }
            } else if (element.isReplacedElement()) {
                applyIntrinsicWidth(element, autoWidth);
            }
        } else if (element.isPageMarginBox() && !element.isAbsolutelyPositioned()) {
            // An in-flow margin box keeps the width its row of the page margin gave it. It is page
            // flow content too, so it is tested before the block branch, which would stretch it.
            alignEdgeBox((PageMarginBox) element, containingWidth);
        } else if (element.isInlineLevel() && element.isInlineBlock() || element.isAnonymousBlock() || element.isPageFlowContent() || element.isBlockLevel() || element.isFlowRootBlock()) {
            placeVerticallyCross(element, containingWidth, autoWidth, false, element.getJustifySelf());
        } else if (element.isShrinkWrapped() || element.isAtomicInline()) {
            if (!element.isReplacedElement()) {
                if (autoWidth) {
                    element.setWidth(getContentWidthCalculator().getPreferredWidth(element, containingWidth));
                }
            } else {
                applyIntrinsicWidth(element, autoWidth);
            }
        } else if (element.isAbsolutelyPositioned()) {
            placeInlineContent(element, containingWidth, autoWidth);
        } else if (element.isFlexItem()) {
            applyFlexCross((FlexItem) element, containingWidth, autoWidth);
        } else if (element.isGridItem()) {
            placeReplacedVertically((GridItem) element, containingWidth, autoWidth);
        } else if (element.isTableCell()) {
            // A table cell's width is getContentHeight4 less its horizontal insets.
            element.setWidth(((TableCell2) element).getContentHeight4() - element.getHorizontalInsets());
        } else if (element.isTableRow()) {
            WidthSolver ts = ((TableRow) element).getLayout().getTableGrid().getSharedData().getWidthSolver();
            // The column spacing is subtracted twice when the table has at least one column and
            // once otherwise, e.g. table width 500, spacing 2 and 3 columns give 496.
            int borderCount = ts.getColumnCount() >= 1 ? 2 : 1;
            element.setWidth(ts.getTableWidth() - borderCount * ts.getColumnSpacing());
        } else if (element.isTableRowGroup()) {
            WidthSolver ts = ((RowGroupBox) element).getTableGrid().getSharedData().getWidthSolver();
            int borderCount = ts.getColumnCount() >= 1 ? 2 : 1;
            element.setWidth(ts.getTableWidth() - borderCount * ts.getColumnSpacing());
        }
    }

    /**
     * Places the box on the vertical axis by kind; a box matching no branch keeps its current
     * height.
     */
    private void placeVerticallyCross(LayoutBox element, float containingHeight, boolean autoWidth, boolean shouldStretch) {
        if (element.isFlexItem()) {
            applyFlexCross((FlexItem) element, containingHeight, autoWidth, shouldStretch);
        } else if (element.isGridItem()) {
            placeReplacedBlock((GridItem) element, containingHeight, autoWidth, shouldStretch);
        } else if (element.isReplacedElement() && (element.isFloat() || element.isAtomicInline() || element.isShrinkWrapped() || element.isBlockLevel())) {
            applyIntrinsicHeight(element, autoWidth, shouldStretch);
        } else if (element.isAbsolutelyPositioned()) {
            placeCrossAxis(element, containingHeight, autoWidth, shouldStretch);
        } else if (element.isPageMarginBox()) {
            placeMarginBoxSide((PageMarginBox) element, containingHeight);
        } else if (element.fillsContainingHeight()) {
            // The box fills what remains below its block-start offset, with no floor at 0:
            // containing height 800, offset 100 and insets 20 give 680.
            element.setHeight(containingHeight - element.getBlockStartOffset() - element.getVerticalInsets());
        }
    }

    /**
     * Places a box along the inline axis by its justify-self alignment, then sets its horizontal
     * offset.
     */
    private void placeVerticallyCross(LayoutBox element, float containingHeight, boolean autoWidth, boolean shouldStretch, AlignmentValue alignment) {

        if (element.isReplacedElement() && !shouldStretch) {
            // A stretched replaced box with auto width, non-auto margins and, if absolutely
            // positioned, both insets set fills the space less its insets; otherwise it takes its
            // intrinsic width.
            if (isCenteredSafe(element, alignment, autoWidth)) {
                element.setWidth(containingHeight - element.getHorizontalInsets());
            } else {
                applyIntrinsicWidth(element, autoWidth);
            }
            placeByAlignment(element, containingHeight, alignment);
        } else {
            // A table's width comes from its shared table data, and autoWidth is cleared so
            // alignment, not stretching, places it.
            if (element.isTableBox()) {
                TableBox table = (TableBox) element;
                element.setWidth(table.getSharedData().getTablePreferredWidth(table, containingHeight));
                autoWidth = false;
            }
            // auto and normal behave as stretch for a non-replaced box, save an inline-block,
            // which shrinks to fit its content.
            boolean stretch = alignment.isStretch() || (alignment.isAuto() || alignment.isNormal()) && !element.isInlineBlock();
            // A box that does not stretch shrinks to its preferred width; clearing autoWidth sends
            // it to the alignment step instead of the stretch fill.
            if (!stretch && autoWidth) {
                element.setWidth(getContentWidthCalculator().getPreferredWidth(element, containingHeight));
                autoWidth = false;
            }

            // Only a stretched box with a still-auto width fills the available space.
            if (autoWidth) {
                applyFallbackWidth(element, containingHeight);
            } else {
                placeByAlignment(element, containingHeight, alignment);
            }
        }
        // The offset is applied on every path; applyBaselineTop itself returns early for flex
        // items.
        applyBaselineTop(element, alignment, containingHeight);
    }

    /**
     * Sizes a replaced element whose width and height are both indefinite: width first, then
     * height from it, then the aspect-ratio clamp.
     */
    private void layoutInFlow(LayoutBox element, float containingWidth, float containingHeight) {
        ReplacedElement replacedElement = element.getReplacedElement();
        boolean autoWidth = true;
        // With no intrinsic width or height but a ratio, the box fills the available width and its
        // height then follows from that width.
        if (!replacedElement.hasIntrinsicWidth() && !replacedElement.hasIntrinsicHeight() && replacedElement.hasIntrinsicRatio()) {
            applyFallbackWidth(element, containingWidth);
            autoWidth = false;
        } else {
            placeVertically(element, containingWidth, autoWidth);
            // A flex item whose width is fixed by the container or its flex basis no longer counts
            // as auto for the height step.
            if (element.isFlexItem()) {
                FlexItem item = (FlexItem) element;
                if (usesContainerWidth(item) || resolveFlexWidth(item, containingWidth) != null) {
                    autoWidth = false;
                }
            }
        }
        placeVerticallyCross(element, containingHeight, autoWidth, true);
        applyAspectRatio(element);
        // the width may have changed: auto margins are placed again for it, as distributeSpace does
        placeVertically(element, containingWidth, false);
    }

    /**
     * Only fixed-size replaced elements are clamped; the box's computed size and limits are copied
     * into SizeConstraints, clamped and written back as the width and height.
     */
    void applyAspectRatio(LayoutBox element) {
        if (!getReplacedElementFactory().hasFixedSize(element)) {
            return;
        }
        SizeConstraints constraints = new SizeConstraints();
        constraints.width = element.getComputedWidth();
        constraints.height = element.getComputedHeight();
        constraints.minWidth = element.getMinWidth();
        constraints.minHeight = element.getMinHeight();
        constraints.hasMaxWidth = element.hasMaxWidth();
        constraints.hasMaxHeight = element.hasMaxHeight();
        constraints.maxWidth = element.getMaxWidth();
        constraints.maxHeight = element.getMaxHeight();
        constraints.hasRatio = true;
        constraints.ratio = getReplacedElementFactory().getIntrinsicRatio(element);
        constrainSize(constraints);
        element.setWidth(constraints.width);
        element.setHeight(constraints.height);
    }

    // clamps width and height to their min/max limits while keeping the aspect ratio
    public void constrainSize(SizeConstraints constraints) {
        // Without a ratio the constraints are left unchanged.
        if (!constraints.hasRatio) {
            return;
        }
        float width = constraints.width;
        float height = constraints.height;
        float minWidth = constraints.minWidth;
        // A missing max becomes the effectively unbounded limit 2.1474836E09F, so the comparisons
        // below need no extra flag tests.
        float maxWidthLimit = constraints.hasMaxWidth ? constraints.maxWidth : 2.1474836E09F;
        float minHeight = constraints.minHeight;
        float maxHeightLimit = constraints.hasMaxHeight ? constraints.maxHeight : 2.1474836E09F;
        // A max below its min is raised to it, so the min limit wins.
        float maxWidth = Math.max(minWidth, maxWidthLimit);
        float maxHeight = Math.max(minHeight, maxHeightLimit);
        // Both sides too large: the smaller scale factor is applied to both, keeping the ratio.
        // For example 800x400 with max 400x300 gives scales 0.5 and 0.75, so 400x200, the height
        // floored at the min height.
        if (width > maxWidth && height > maxHeight) {
            // A zero width or height is left as it is, avoiding a division by zero in the scale
            // factors.
            if (FloatTolerance.notEqual(width, 0.0f) && FloatTolerance.notEqual(height, 0.0f)) {
                float widthScale = maxWidth / width;
                float heightScale = maxHeight / height;
                if (widthScale <= heightScale) {
                    constraints.width = maxWidth;
                    constraints.height = Math.max(minHeight, widthScale * height);
                } else if (widthScale > heightScale) {
                    constraints.width = Math.max(minWidth, heightScale * width);
                    constraints.height = maxHeight;
                }
            }
        } else if (width < minWidth && height < minHeight) {
            if (FloatTolerance.notEqual(width, 0.0f) && FloatTolerance.notEqual(height, 0.0f)) {
                float widthScale = minWidth / width;
                float heightScale = minHeight / height;
                if (widthScale <= heightScale) {
                    constraints.width = Math.min(maxWidth, heightScale * width);
                    constraints.height = minHeight;
                } else {
                    constraints.width = minWidth;
                    constraints.height = Math.min(maxHeight, widthScale * height);
                }
            }
        } else if (width < minWidth) {
            constraints.width = minWidth;
            if (height > maxHeight) {
                constraints.height = maxHeight;
            } else {
                constraints.height = Math.min(minWidth / (constraints.ratio != 0.0f ? constraints.ratio : Float.POSITIVE_INFINITY), maxHeight);
            }
        } else if (width > maxWidth) {
            constraints.width = maxWidth;
            if (height < minHeight) {
                constraints.height = minHeight;
            } else {
                constraints.height = Math.max(maxWidth / (constraints.ratio != 0.0f ? constraints.ratio : Float.POSITIVE_INFINITY), minHeight);
            }
        } else if (height > maxHeight) {
            constraints.width = Math.max(maxHeight * constraints.ratio, minWidth);
            constraints.height = maxHeight;
        } else if (height < minHeight) {
            constraints.width = Math.min(minHeight * constraints.ratio, maxWidth);
            constraints.height = minHeight;
        }
    }

    /**
     * Sets the auto width of a replaced element: its intrinsic width when the height is auto, else
     * width from the ratio and the clamped height, else a default of 300 converted by toPixels; in
     * any other case the width is left unchanged.
     */
    private void applyIntrinsicWidth(LayoutBox element, boolean autoWidth) {
        if (autoWidth) {
            ReplacedElementFactory factory = getReplacedElementFactory();
            ReplacedElement replacedElement = element.getReplacedElement();
            boolean heightAuto = element.getHeightValue().isAuto();
            // A flex item stretched on its cross axis has its height set by the container, so its
            // height does not count as auto here.
            if (heightAuto && element.isFlexItem()) {
                heightAuto = !((FlexItem) element).isStretched(true);
            }
            if (heightAuto && replacedElement.hasIntrinsicWidth()) {
                element.setWidth(factory.getIntrinsicWidth(element));
            } else if (!heightAuto && replacedElement.hasIntrinsicRatio() || heightAuto && !replacedElement.hasIntrinsicWidth() && replacedElement.hasIntrinsicHeight() && replacedElement.hasIntrinsicRatio()) {
                element.setWidth(factory.aspectScale(replacedElement, clampedHeight(element)));
            } else if (!factory.hasIntrinsicSize(replacedElement)) {
                // default width of a replaced element without intrinsic size
                element.setWidth(getContext().toPixels(300.0f));
            }
        }
    }

    /**
     * Sets an auto height: the intrinsic height when the second argument is set and one exists,
     * else height from the ratio and clamped width, else a default of 150 converted by toPixels.
     * Returns false once a height is set, otherwise autoHeight, and placeReplacedBlock keeps that
     * result as its stretch flag.
     */
    private boolean applyIntrinsicHeight(LayoutBox element, boolean shouldStretch, boolean autoHeight) {
        if (autoHeight) {
            ReplacedElementFactory factory = getReplacedElementFactory();
            ReplacedElement replacedElement = element.getReplacedElement();
            if (shouldStretch && replacedElement.hasIntrinsicHeight()) {
                element.setHeight(factory.getIntrinsicHeight(element));
                return false;
            }
            if (replacedElement.hasIntrinsicRatio() && (!shouldStretch || !replacedElement.hasIntrinsicHeight() && replacedElement.hasIntrinsicWidth())) {
                element.setHeight(factory.inverseAspectScale(replacedElement, clampedWidth(element)));
                return false;
            }
            if (!factory.hasIntrinsicSize(replacedElement)) {
                // default height of a replaced element without intrinsic size
                element.setHeight(getContext().toPixels(150.0f));
                return false;
            }
        }
        return autoHeight;
    }

    /**
     * Sets the width of a flex item. Table parts are left alone.
     */
    private void applyFlexCross(FlexItem element, float containingWidth, boolean autoWidth) {
        if (element.isTablePart()) {
            return;
        }
        // A width fixed by the flex algorithm or the flex basis is applied regardless of
        // autoWidth.
        Float resolvedWidth = resolveFlexWidth(element, containingWidth);
        if (resolvedWidth != null) {
            element.setWidth(resolvedWidth.floatValue());
        } else if (autoWidth) {
            if (usesContainerWidth(element)) {
                applyFallbackWidth(element, containingWidth);
            } else if (element.isReplacedElement()) {
                applyIntrinsicWidth(element, autoWidth);
            } else {
                // A non-replaced auto-width item takes its preferred width, but no more than the
                // container width less its insets, floored at 0: preferred 500, container 400 and
                // insets 20 give 380.
                element.setWidth(Math.min(getContentWidthCalculator().getPreferredWidth(element, containingWidth), Math.max(containingWidth - element.getHorizontalInsets(), 0.0f)));
            }
        }
        // A column flex item in the S2_MAIN_SIZE_FLEXED phase completes its main size once its
        // width is set.
        if (element.isColumnFlex() && element.getPhase() == FlexItem.LayoutPhase.S2_MAIN_SIZE_FLEXED) {
            element.finishMainSize();
        }
    }

    /**
     * Returns the width already fixed for a flex item, or null when none is known yet.
     */
    private Float resolveFlexWidth(FlexItem element, float containingWidth) {
        if (hasResolvedWidth(element)) {
            return element.getResolvedWidth();
        }
        // While the item is in flex layout and getContainerOfType reports false for
        // S1_BASE_SIZE_DETERMINED, a non-auto effective basis is resolved against the container
        // width, converted to a content size and floored at 0.
        if (element.isInFlexLayout() && !element.getContainerOfType(FlexItem.LayoutPhase.S1_BASE_SIZE_DETERMINED)) {
            LengthValue mainSize = element.getEffectiveBasis(false, true);
            if (!mainSize.isAuto()) {
                return Math.max(element.toContentSize(mainSize.resolve(containingWidth), false), 0.0f);
            }
        }
        return null;
    }

    /**
     * True only for a column flex item with a fixed-length basis, a parent whose align-items is
     * alignable, and a definite main size.
     */
    private boolean usesContainerWidth(FlexItem element) {
        return element.isColumnFlex() && element.getFlexBasisValue().isLength() && element.getParent().getAlignItems().isAlignable() && element.hasDefiniteMainSize();
    }

    /**
     * A column flex item's width is known from the S4_CROSS_SIZE_BASE phase on, a row item's from
     * S1_BASE_SIZE_DETERMINED.
     */
    private boolean hasResolvedWidth(FlexItem element) {
        if (element.isColumnFlex()) {
            return element.getContainerOfType(FlexItem.LayoutPhase.S4_CROSS_SIZE_BASE);
        }
        return element.getContainerOfType(FlexItem.LayoutPhase.S1_BASE_SIZE_DETERMINED);
    }

    /**
     * Sets the height of a flex item. A height already fixed by the flex algorithm is taken as is;
     * otherwise a replaced item may take an intrinsic height.
     */
    private void applyFlexCross(FlexItem element, float containingHeight, boolean canExtend, boolean shouldStretch) {

        if (element.isColumnFlex()) {
            if (element.getContainerOfType(FlexItem.LayoutPhase.S1_BASE_SIZE_DETERMINED)) {
                element.setHeight(element.getResolvedHeight());
                canExtend = false;
            } else if (element.isReplacedElement()) {
                applyIntrinsicHeight(element, canExtend, shouldStretch);
            }
        } else {
            if (element.getContainerOfType(FlexItem.LayoutPhase.S4_CROSS_SIZE_BASE)) {
                element.setHeight(element.getResolvedHeight());
                canExtend = false;
            } else {
                LayoutBox flex = element.getParent();
                // A stretched item in a container with alignable items and a definite height takes
                // the container's full height, less its own margins and insets.
                if (flex.getAlignItems().isAlignable() && element.isStretchAligned() && flex.isHeightDefinite(true)) {
                    // For example, a container 300 high with margins 10 and 10 and vertical insets
                    // 4 gives 276.
                    element.setHeight(flex.getHeight() - element.getMarginTopValue() - element.getMarginBottomValue() - element.getVerticalInsets());
                    canExtend = false;
                } else if (element.isReplacedElement()) {
                    applyIntrinsicHeight(element, canExtend, shouldStretch);
                }
            }
        }

    }

    /**
     * A grid item with its own justify-self stretches unless it is a fixed-size replaced element;
     * without one, it stretches.
     */
    private void placeReplacedVertically(GridItem element, float containingWidth, boolean canExtend) {
        if (element.hasSelfAlignment(false)) {
            placeVerticallyCross(element, containingWidth, canExtend, !(element.isReplacedElement() && getReplacedElementFactory().hasFixedSize(element)), element.getResolvedAlignment(false));
        } else {
            placeVerticallyCross(element, containingWidth, canExtend, true, element.getResolvedAlignment(false));
        }
    }

    /**
     * Sets a grid item's height. A stretchable item fills the containing height less its insets; a
     * replaced one that cannot stretch takes its intrinsic height.
     */
    private void placeReplacedBlock(GridItem element, float containingHeight, boolean canExtend, boolean shouldStretch) {
        if (element.isReplacedElement()) {
            if (shouldStretch) {
                if (element.isStretchable()) {
                    element.setHeight(containingHeight - element.getVerticalInsets());
                    shouldStretch = false;
                } else {
                    shouldStretch = applyIntrinsicHeight(element, canExtend, shouldStretch);
                }
            }
        } else {
            if (shouldStretch) {
                if (element.isStretchable()) {
                    element.setHeight(containingHeight - element.getVerticalInsets());
                    shouldStretch = false;
                }
            } else {
                // A non-stretched, non-replaced grid item resolves its auto vertical margins
                // against the containing height.
                applyAutoVerticalMargins(element, containingHeight);
            }
        }

        // While shouldStretch is still set, the center and end offsets are not applied.
        applyReplacedBaseline(element, element.getInlineAlignment(), containingHeight, shouldStretch);
    }

    /**
     * Places an absolutely positioned box on the horizontal axis, then sets its horizontal offset.
     */
    private void placeInlineContent(LayoutBox element, float containingWidth, boolean canExtend) {
        AlignmentValue alignment = element.getResolvedAlignment(false);

        if (!element.isReplacedElement()) {
            placeStartAligned(element, containingWidth, canExtend, alignment);
        } else {
            // A stretched replaced box with both insets and both margins set fills the space
            // between the insets.
            if (isCenteredSafe(element, alignment, canExtend)) {
                element.setWidth(containingWidth - element.getHorizontalInsets() - element.getLeft() - element.getRight());
                canExtend = false;
            }
            // The start-alignment flag decides whether an over-constrained box gives up its end
            // inset.
            placeCenteredContent(element, containingWidth, canExtend, alignment, alignment.isStart());
        }

        placeBottomAligned(element, alignment, containingWidth);
    }

    private void placeStartAligned(LayoutBox element, float containingWidth, boolean canExtend, AlignmentValue alignment) {
        // Determine width
        if (!alignment.isStretch() && canExtend) {
            canExtend = false;
            float preferredSize = containingWidth - element.getLeft() - element.getRight();
            element.setWidth(getContentWidthCalculator().clampWidth(element, containingWidth, preferredSize));
        }

        boolean isStartAligned = element.getLeftValue().isAuto();
        boolean isEndAligned = element.getRightValue().isAuto();

        // canExtend still set means a stretched auto width: the width is fitted to the space left
        // by the known insets and the other inset takes the rest.
        if (canExtend) {
            if (isStartAligned) {
                if (isEndAligned) {
                    // With both insets auto the box sits at its static position on the side
                    // isStartAnchored picks. For example, container 500 and static left 100 give
                    // space 400, and the right inset becomes 400 less the outer width.
                    if (isStartAnchored(element)) {
                        float cs = element.getStaticLeft();
                        float space = containingWidth - cs;
                        element.setLeft(cs);
                        element.setWidth(getContentWidthCalculator().clampWidth(element, containingWidth, space));
                        element.setRight(space - element.getOuterWidth2());
                    } else {
                        float space = containingWidth - element.getStaticRight();
                        element.setRight(element.getStaticRight());
                        element.setWidth(getContentWidthCalculator().clampWidth(element, containingWidth, space));
                        element.setLeft(space - element.getOuterWidth2());
                    }
                } else {
                    float space = containingWidth - element.getRight();
                    element.setWidth(getContentWidthCalculator().clampWidth(element, containingWidth, space));
                    element.setLeft(space - element.getOuterWidth2());
                }
            } else if (isEndAligned) {
                float space = containingWidth - element.getLeft();
                element.setWidth(getContentWidthCalculator().clampWidth(element, containingWidth, space));
                element.setRight(space - element.getOuterWidth2());
            } else {
                // Both insets set: applyFallbackWidth fills the space between them.
                applyFallbackWidth(element, containingWidth);
            }
        } else {
            if (isStartAligned) {
                if (isEndAligned) {
                    // Both insets auto: start-anchored boxes, or any of the explicit positional
                    // alignments, keep their static left; the others keep their static right.
                    if (isStartAnchored(element) || isAlignmentSafe(alignment)) {
                        element.setLeft(element.getStaticLeft());
                        element.setRight(containingWidth - element.getOuterWidth2() - element.getLeft());
                    } else {
                        element.setRight(element.getStaticRight());
                        element.setLeft(containingWidth - element.getOuterWidth2() - element.getRight());
                    }
                } else {
                    element.setLeft(containingWidth - element.getOuterWidth2() - element.getRight());
                }
            } else if (isEndAligned) {
                element.setRight(containingWidth - element.getOuterWidth2() - element.getLeft());
            } else {
                // Neither inset auto: the auto margins or, when stretching, the end inset take up
                // the remaining space.
                placeHorizontalMargins(element, containingWidth, alignment.isStretch());
            }
        }
    }

    /**
     * Places an absolutely positioned replaced box horizontally: width first if still open, then
     * insets or margins.
     */
    private void placeCenteredContent(LayoutBox element, float containingWidth, boolean canExtend, AlignmentValue alignment, boolean isOverflow) {
        boolean isStartAligned = element.getLeftValue().isAuto();
        boolean isEndAligned = element.getRightValue().isAuto();
        boolean isAbsStartAuto = element.getMarginLeft().isAuto();
        boolean isAbsEndAuto = element.getMarginRight().isAuto();

        // An open width comes from the intrinsic width when the height is auto, else from the
        // ratio and the clamped height.
        if (canExtend) {
            if (element.getHeightValue().isAuto()) {
                element.setWidth(getReplacedElementFactory().getIntrinsicWidth(element));
            } else {
                element.setWidth(getReplacedElementFactory().aspectScale(element.getReplacedElement(), clampedHeight(element)));
            }
        }

        // With both insets auto one side is pinned to the static position, leaving the other as
        // the only auto inset.
        if (isStartAligned && isEndAligned) {
            if (isStartAnchored(element) || isAlignmentSafe(alignment)) {
                element.setLeft(element.getStaticLeft());
                isStartAligned = false;
            } else {
                element.setRight(element.getStaticRight());
                isEndAligned = false;
            }
        }

        // While an inset is auto it absorbs the free space, so auto margins are not resolved and
        // keep their current values.
        if (isStartAligned || isEndAligned) {
            isAbsStartAuto = false;
            isAbsEndAuto = false;
        }

        // Both margins auto: they share the free space. For example, space 100 gives 50 each; a
        // negative space of -40 goes entirely to the right margin in left-to-right text and to the
        // left margin otherwise.
        if (isAbsStartAuto && isAbsEndAuto) {
            float space = containingWidth - element.getLeft() - element.getRight() - element.getBorderBoxWidth();
            if (space >= 0) {
                element.setMarginRight(space / 2);
                element.setMarginLeft(space - element.getMarginRightValue());
            } else {
                boolean writingOffset = element.isLeftToRight();
                if (writingOffset) {
                    element.setMarginRight(space);
                } else {
                    element.setMarginLeft(space);
                }
            }
        } else if (isStartAligned) {
            element.setLeft(containingWidth - element.getRight() - element.getOuterWidth2());
        } else if (isEndAligned) {
            element.setRight(containingWidth - element.getLeft() - element.getOuterWidth2());
        } else if (isAbsStartAuto) {
            element.setMarginLeft(containingWidth - element.getLeft() - element.getRight() - element.getMarginRightValue() - element.getBorderBoxWidth());
        } else if (isAbsEndAuto) {
            element.setMarginRight(containingWidth - element.getLeft() - element.getRight() - element.getMarginLeftValue() - element.getBorderBoxWidth());
        } else if (isOverflow) {
            if (element.isLeftToRight()) {
                element.setRight(Math.max(containingWidth - element.getLeft() - element.getOuterWidth2(), 0));
            } else {
                element.setLeft(Math.max(containingWidth - element.getRight() - element.getOuterWidth2(), 0));
            }
        }
    }

    /**
     * Decides whether a box anchors at its start side. In a parent that is an alignment context, a
     * horizontal writing mode uses the parent's direction and a vertical one counts as start
     * unless it is vertical-rl.
     */
    private boolean isStartAnchored(LayoutBox element) {
        LayoutBox item = element.getParent();
        if (item != null && item.isAlignmentContext()) {
            WritingMode mode = item.getLayoutWritingMode();
            if (mode.isHorizontal()) {
                return item.isDirectionLtr();
            }
            return !mode.isVerticalRl();
        }

        // nearest ancestor that is a root box or a block container
        item = element.getParent();
        while (item != null) {
            if (item.isViewRoot() || item.isBlockContainer()) {
                break;
            }
            item = item.getParent();
        }
        // No such ancestor, or only the view root: the element's own direction decides.
        if (item == null || item.isViewRoot()) {
            return element.isDirectionLtr();
        }
        return item.isDirectionLtr();
    }

    /**
     * Places an absolutely positioned box on the vertical axis, then sets its vertical offset.
     */
    void placeCrossAxis(LayoutBox element, float containingHeight, boolean shouldStretch, boolean autoHeight) {
        AlignmentValue alignment = element.getResolvedAlignment(true);

        if (!element.isReplacedElement()) {
            // A box that does not stretch has its height fixed, so only its insets and margins are
            // solved.
            if (!alignment.isStretch() && autoHeight) {
                autoHeight = false;
            }
            placeHorizontalCross(element, containingHeight, autoHeight, alignment.isStretch());
        } else {
            // A stretched replaced box with both margins and both insets set fills the space
            // between its insets.
            if (isAlignmentOverflowingCross(element, alignment, autoHeight)) {
                element.setHeight(containingHeight - element.getVerticalInsets() - element.getTop() - element.getBottom());
                autoHeight = false;
            }
            placeEndAligned(element, containingHeight, shouldStretch, autoHeight, alignment.isStart());
        }

        applyBaselineBottom(element, alignment, containingHeight);
    }

    /**
     * Solves the vertical insets, height or margins of an absolutely positioned non-replaced box.
     */
    private void placeHorizontalCross(LayoutBox element, float containingHeight, boolean autoHeight, boolean canAlign) {

        boolean isStartAligned = element.getTopValue().isAuto();
        boolean isEndAligned = element.getBottomValue().isAuto();

        if (autoHeight) {
            if (isStartAligned) {
                // Both insets auto: the top goes to the static top and the bottom inset takes the
                // rest.
                if (isEndAligned) {
                    element.setTop(element.getStaticTop());
                    element.setBottom(containingHeight - element.getTop() - element.getOuterHeight());
                } else {
                    element.setTop(containingHeight - element.getOuterHeight() - element.getBottom());
                }
            } else if (isEndAligned) {
                element.setBottom(containingHeight - element.getOuterHeight() - element.getTop());
            } else {
                // Both insets set with an auto height: the height fills the gap, e.g. 600 - 10
                // insets - 50 top - 40 bottom = 500.
                element.setHeight(containingHeight - element.getVerticalInsets() - element.getTop() - element.getBottom());
            }
        } else {
            if (isStartAligned) {
                if (isEndAligned) {
                    element.setTop(element.getStaticTop());
                    element.setBottom(containingHeight - element.getOuterHeight() - element.getTop());
                } else {
                    element.setTop(containingHeight - element.getOuterHeight() - element.getBottom());
                }
            } else if (isEndAligned) {
                element.setBottom(containingHeight - element.getOuterHeight() - element.getTop());
            } else {
                // Fixed height and both insets set: auto margins share the space, e.g. space 100
                // with both auto gives 50 and 50.
                float space = containingHeight - element.getTop() - element.getBorderBoxHeight() - element.getBottom();
                if (element.getMarginTop().isAuto()) {
                    if (element.getMarginBottom().isAuto()) {
                        element.setMarginBottom(space / 2);
                    }
                    element.setMarginTop(space - element.getMarginBottomValue());
                } else {
                    // A non-auto bottom margin is still rewritten when canAlign is set, taking the
                    // remainder floored at 0.
                    if (element.getMarginBottom().isAuto() || canAlign) {
                        element.setMarginBottom(Math.max(space - element.getMarginTopValue(), 0));
                    }
                }
            }
        }
    }

    /**
     * Solves the vertical placement of an absolutely positioned replaced box: height first if
     * auto, then insets, then margins.
     */
    private void placeEndAligned(LayoutBox element, float containingHeight, boolean shouldStretch, boolean autoHeight, boolean canAlign) {
        boolean isStartAligned = element.getTopValue().isAuto();
        boolean isEndAligned = element.getBottomValue().isAuto();

        if (autoHeight) {
            // An auto height is the intrinsic height when shouldStretch is set, else derived from
            // the clamped width through the ratio.
            if (shouldStretch) {
                element.setHeight(getReplacedElementFactory().getIntrinsicHeight(element));
            } else {
                element.setHeight(getReplacedElementFactory().inverseAspectScale(element.getReplacedElement(), clampedWidth(element)));
            }
        }

        // Both insets auto: the top is pinned to the static top and the bottom stays the auto
        // inset.
        if (isStartAligned && isEndAligned) {
            element.setTop(element.getStaticTop());
            isStartAligned = false;
        }

        boolean isEdgeStartAligned = element.getMarginTop().isAuto();
        boolean isEdgeEndAligned = element.getMarginBottom().isAuto();

        // An auto bottom inset absorbs the space, so the margins are not treated as auto.
        if (isEndAligned) {
            isEdgeStartAligned = false;
            isEdgeEndAligned = false;
        }

        if (isEdgeStartAligned && isEdgeEndAligned) {
            // Both margins auto share the free space between the insets.
            float space = containingHeight - element.getTop() - element.getBottom() - element.getBorderBoxHeight();
            element.setMarginBottom(space / 2);
            element.setMarginTop(space - element.getMarginBottomValue());
        } else {
            if (isStartAligned) {
                element.setTop(containingHeight - element.getOuterHeight() - element.getBottom());
            } else if (isEndAligned) {
                element.setBottom(containingHeight - element.getOuterHeight() - element.getTop());
            } else {
                if (isEdgeStartAligned) {
                    element.setMarginTop(containingHeight - element.getBorderBoxHeight() - element.getMarginBottomValue() - element.getTop() - element.getBottom());
                } else if (isEdgeEndAligned) {
                    element.setMarginBottom(containingHeight - element.getBorderBoxHeight() - element.getMarginTopValue() - element.getTop() - element.getBottom());
                } else {
                    // Over-constrained: the bottom inset takes the rest, floored at 0, only when
                    // canAlign is set.
                    if (canAlign) {
                        element.setBottom(Math.max(containingHeight - element.getOuterHeight() - element.getTop(), 0));
                    }
                }
            }
        }
    }

    /**
     * Fills the given size with the box's margin box. A wrapped box first loses its wrapper's
     * insets and an absolutely positioned one its left and right insets.
     */
    private void applyFallbackWidth(LayoutBox element, float crossAxisSize) {
        float preferredSize = crossAxisSize;
        if (element.isWrappedBox()) {
            preferredSize -= element.getWrapperBox().getHorizontalInsets();
        } else if (element.isAbsolutelyPositioned()) {
            preferredSize -= element.getLeft() + element.getRight();
        }
        // When the box is limited by its min-content width, that width is the floor. For example,
        // 600 less margins 20 and 20 and insets 10 gives 550 unless the min-content width is
        // larger.
        float minWidth = 0.0f;
        if (element.isMinContentLimited()) {
            minWidth = getContentWidthCalculator().getMinContentWidth(element, preferredSize, LayoutBox.BoxArea.CONTENT_BOX);
        }
        // The margin box fills the size: the margins, borders and paddings are taken off.
        element.setWidth(Math.max(preferredSize - element.getMarginLeftValue() - element.getMarginRightValue() - element.getHorizontalInsets(), minWidth));
    }


    /**
     * Resolves auto horizontal margins for a box whose width is already known. Wrapped and
     * anonymous boxes are left unchanged.
     */
    private void placeByAlignment(LayoutBox element, float containingWidth, AlignmentValue alignment) {

        if (element.isWrappedBox() || element.isAnonymousBlock()) {
            return;
        }

        boolean absStartAuto;
        boolean absEndAuto;


        // A box wider than its container ignores its auto margins, so it is not centred into
        // negative space.
        if (FloatTolerance.isGreaterThan(element.getOuterWidth2(), containingWidth)) {
            absStartAuto = false;
            absEndAuto = false;
        } else {
            absStartAuto = element.getMarginLeft().isAuto();
            absEndAuto = element.getMarginRight().isAuto();
        }

        if (absStartAuto) {
            if (absEndAuto) {
                // Both margins auto share the space: container 500 and border box 300 give 100
                // each.
                float space = containingWidth - element.getBorderBoxWidth();
                element.setMarginLeft(space / 2);
                element.setMarginRight(space - element.getMarginLeftValue());
            } else {
                element.setMarginLeft(containingWidth - element.getBorderBoxWidth() - element.getMarginRightValue());
            }
        } else if (absEndAuto) {
            element.setMarginRight(containingWidth - element.getBorderBoxWidth() - element.getMarginLeftValue());
        } else if (!isAlignmentOverflowing(element, alignment)) {
            WritingMode writingMode = element.getWritingMode();
            boolean swap;
            if (writingMode.isHorizontal()) {
                swap = element.isLeftToRight();
            } else {
                swap = writingMode.isVerticalLr();
            }
            if (swap) {
                element.setMarginRight(Math.max(0, containingWidth - element.getMarginLeftValue() - element.getBorderBoxWidth()));
            } else {
                element.setMarginLeft(Math.max(0, containingWidth - element.getBorderBoxWidth() - element.getMarginRightValue()));
            }
        }
    }

    /**
     * Resolves auto vertical margins against the containing height, ignoring them when the box is
     * taller than it.
     */
    private void applyAutoVerticalMargins(LayoutBox element, float containingHeight) {
        boolean topAuto;
        boolean bottomAuto;
        if (FloatTolerance.isGreaterThan(element.getOuterHeight(), containingHeight)) {
            topAuto = false;
            bottomAuto = false;
        } else {
            topAuto = element.getMarginTop().isAuto();
            bottomAuto = element.getMarginBottom().isAuto();
        }
        if (topAuto) {
            if (bottomAuto) {
                float space = containingHeight - element.getBorderBoxHeight();
                element.setMarginTop(space / 2);
                element.setMarginBottom(space - element.getMarginTopValue());
            } else {
                element.setMarginTop(containingHeight - element.getBorderBoxHeight() - element.getMarginBottomValue());
            }
        } else if (bottomAuto) {
            element.setMarginBottom(containingHeight - element.getBorderBoxHeight() - element.getMarginTopValue());
        }
    }

    /**
     * Solves auto margins between two set insets. Both auto share the space; a negative space goes
     * to the right margin in left-to-right text and to the left margin otherwise. A single auto
     * margin takes the rest.
     */
    private void placeHorizontalMargins(LayoutBox element, float containingWidth, boolean stretch) {
        boolean startAuto = element.getMarginLeft().isAuto();
        boolean endAuto = element.getMarginRight().isAuto();
        float space = containingWidth - element.getLeft() - element.getBorderBoxWidth() - element.getRight();
        if (startAuto) {
            if (endAuto) {
                if (space >= 0) {
                    element.setMarginRight(space / 2);
                    element.setMarginLeft(space - element.getMarginRightValue());
                } else if (element.isLeftToRight()) {
                    element.setMarginRight(space);
                } else {
                    element.setMarginLeft(space);
                }
            } else {
                element.setMarginLeft(space - element.getMarginRightValue());
            }
        } else if (endAuto) {
            element.setMarginRight(space - element.getMarginLeftValue());
        } else if (stretch) {
            float remaining = space - element.getMarginLeftValue() - element.getMarginRightValue();
            if (element.isLeftToRight()) {
                element.setRight(remaining + element.getRight());
            } else {
                element.setLeft(remaining + element.getLeft());
            }
        }
    }

    /**
     * Sets a block-level box's horizontal offset from its free inline space and alignment. Flex
     * items are skipped.
     */
    private void applyBaselineTop(LayoutBox element, AlignmentValue alignment, float containingWidth) {

        if (element.isFlexItem()) {
            return;
        }

        // Grid items measure from their start margin, other boxes from their containing block's
        // start.
        float baseline = element.isGridItem() ? ((GridItem) element).getStartMargin2() : element.getContainingBlockStart();

        float space = subtractBlockMargin(element, containingWidth);
        // resolveAlignmentFromFloat picks the alignment to apply for this amount of free space,
        // which may be negative.
        AlignmentValue next = getFlexAlignmentResolver().resolveAlignmentFromFloat(alignment, space);

        // Center adds half the space and end adds all of it. For example, a start of 20 with space
        // 100 gives 70 for center and 120 for end.
        if (next.isCenter()) {
            element.setHorizontalOffset(baseline + space / 2);
        } else if (!resolveAlignment(element, next, false).isEnd()) {
            element.setHorizontalOffset(baseline);
        } else {
            element.setHorizontalOffset(baseline + space);
        }
    }

    /**
     * Sets an absolutely positioned box's horizontal offset from the free space between its
     * insets; no start base is added.
     */
    private void placeBottomAligned(LayoutBox element, AlignmentValue alignment, float containingWidth) {
        float space = availableHeight(element, containingWidth);
        AlignmentValue aligned = getFlexAlignmentResolver().resolveAlignmentFromFloat(alignment, space);

        if (aligned.isCenter()) {
            element.setHorizontalOffset(space / 2);
        } else if (!resolveAlignment(element, aligned, false).isEnd()) {
            element.setHorizontalOffset(0);
        } else {
            element.setHorizontalOffset(space);
        }
    }

    /**
     * Sets an absolutely positioned box's vertical offset the same way, from the free space
     * between its top and bottom insets.
     */
    private void applyBaselineBottom(LayoutBox element, AlignmentValue alignment, float containingHeight) {
        float space = availableInlineSize(element, containingHeight);
        AlignmentValue aligned = getFlexAlignmentResolver().resolveAlignmentFromFloat(alignment, space);

        if (aligned.isCenter()) {
            element.setVerticalOffset(space / 2);
        } else if (!resolveAlignment(element, aligned, true).isEnd()) {
            element.setVerticalOffset(0);
        } else {
            element.setVerticalOffset(space);
        }
    }

    /**
     * Sets a grid item's vertical offset from its end margin plus an alignment share of the free
     * height. While canExtend is set, center and end keep their current offset.
     */
    private void applyReplacedBaseline(GridItem element, AlignmentValue alignment, float containingHeight, boolean canExtend) {
        float baseline = element.getEndMargin2();

        float space = remainingHeight(element, containingHeight);
        AlignmentValue aligned = getFlexAlignmentResolver().resolveAlignmentFromFloat(alignment, space);

        if (aligned.isCenter()) {
            if (!canExtend) {
                element.setVerticalOffset(baseline + space / 2);
            }
        } else if (!resolveAlignment(element, aligned, true).isEnd()) {
            element.setVerticalOffset(baseline);
        } else if (!canExtend) {
            element.setVerticalOffset(baseline + space);
        }
    }

    /**
     * Applies first- and last-baseline alignment to a grid item. A first baseline shifts it down
     * by its base size; a last baseline aligns its bottom to the free height less the base size.
     */
    public void alignReplacedContent(GridItem element) {
        AlignmentValue align = element.resolveInlineAlignment(false);
        if (align.isFirstBaseline()) {
            element.setVerticalOffset(element.getEndMargin2() + element.getBaseSize());
        } else if (align.isLastBaseline()) {
            element.setVerticalOffset(element.getEndMargin2() + remainingHeight(element, element.getInnerSize()) - element.getBaseSize());
        }
        if (!element.isReplacedElement()) {
            align = element.resolveBlockAlignment(false);
            // A non-replaced item with baseline block alignment is shifted inside its padding
            // rather than moved, so its content meets the baseline.
            if (align.isBaseline()) {
                FloatRect containing = element.resolveBounds(null, false);
                if (align.isFirstBaseline()) {
                    element.setPaddingTop(element.getPaddingTopLength().resolve(containing.height) + element.getBaseSize());
                    // An auto-height stretchable item is refilled, floored at 0, because the extra
                    // padding changes its insets.
                    if (element.getHeightValue().isAuto() && element.isStretchable()) {
                        element.setHeight(Math.max(0, containing.height - element.getVerticalInsets()));
                    }
                } else if (align.isLastBaseline()) {
                    element.setPaddingBottom(element.getPaddingBottomLength().resolve(containing.height) + element.getBaseSize());
                    element.setVerticalOffset(element.getEndMargin2() + remainingHeight(element, containing.height));
                }
            }
        }
    }


    public void applyContentOffset(LayoutBox element) {
        // Sets where content starts inside a container, based on its content alignment.
        element.setContentOffset(computeVerticalOffset(element));
    }

    private float computeVerticalOffset(LayoutBox element) {
        // Returns how far content is pushed down inside a box, floored at 0.
        float offVCL = 0;

        AlignmentValue type = element.getContentAlignment();
        if (type.isFirstBaseline()) {
            if (element.isPageMarginBox() && element.isBaselineAligned()) {
                // The offset aligns this margin box's baseline with the first baseline-aligned
                // sibling; for that first box itself it is 0.
                offVCL = element.getBaselineOffset() - baselineReference(element).getBaselineOffset();
            } else if (element.isTableCell()) {
                offVCL = getFlexAlignmentResolver().getBaselineShift((TableCell2) element);
            }
        } else if (type.isCenter()) {
            // The free space is the height less getScrollOffsetY. For example, height 200 and 120
            // give 40 for center and 80 for end, when the alignment is kept.
            float space = element.getHeight() - element.getScrollOffsetY();
            AlignmentValue align = getFlexAlignmentResolver().resolveAlignmentFromFloat(type, space);
            if (align.isCenterKept()) {
                offVCL = space / 2;
            }
        } else if (type.isEnd()) {
            float space = element.getHeight() - element.getScrollOffsetY();
            AlignmentValue align = getFlexAlignmentResolver().resolveAlignmentFromFloat(type, space);
            if (align.isEndKept()) {
                offVCL = space;
            }
        }

        return Math.max(offVCL, 0);
    }

    /** The first baseline-aligned margin box of the same page: the others align to its baseline. */
    private static LayoutBox baselineReference(LayoutBox element) {
        LayoutBox parent = element.getParent();
        LayoutBox first = parent != null ? parent.findFirstChild(box -> box.isPageMarginBox() && box.isBaselineAligned()) : null;
        return first != null ? first : element;
    }

    private float subtractBlockMargin(LayoutBox element, float containingWidth) {
        // The free inline space may be negative; the alignment resolver then decides what to do
        // with it.
        return containingWidth - element.getOuterWidth();
    }

    /**
     * Free horizontal space for an absolutely positioned box: the parent's inner width when it
     * uses the parent's inline size, else the space between its insets.
     */
    private float availableHeight(LayoutBox element, float containingWidth) {
        if (element.usesParentInlineSize()) {
            return containingBlockWidth(element, containingWidth) - element.getOuterWidth();
        }
        return containingWidth - element.getOuterWidth() - element.getLeft() - element.getRight();
    }

    /**
     * Free vertical space of a grid item within the given size.
     */
    private float remainingHeight(GridItem element, float containingWidth) {
        return containingWidth - element.getOuterHeight();
    }

    /**
     * Free vertical space for an absolutely positioned box, mirroring availableHeight on the other
     * axis.
     */
    private float availableInlineSize(LayoutBox element, float containingHeight) {
        if (element.usesParentBlockSize()) {
            return containingBlockHeight(element, containingHeight) - element.getOuterHeight();
        }
        return containingHeight - element.getOuterHeight() - element.getTop() - element.getBottom();
    }

    /**
     * Gives 0 without a parent, or when the parent is neither a sizing nor an alignment context. A
     * positioned alignment context uses the containing width passed in.
     */
    private float containingBlockWidth(LayoutBox element, float containingWidth) {
        float crossLength = 0;
        LayoutBox box = element.getParent();
        if (box != null) {
            if (box.isSizingContext()) {
                crossLength = box.getInnerWidth();
            } else if (box.isAlignmentContext()) {
                crossLength = box.isPositioned() ? containingWidth : box.getInnerWidth();
            }
        }
        return crossLength;
    }

    /**
     * Same rules as containingBlockWidth, for heights.
     */
    private float containingBlockHeight(LayoutBox element, float containingHeight) {
        float crossLength = 0;
        LayoutBox box = element.getParent();
        if (box != null) {
            if (box.isSizingContext()) {
                crossLength = box.getInnerHeight();
            } else if (box.isAlignmentContext()) {
                crossLength = box.isPositioned() ? containingHeight : box.getInnerHeight();
            }
        }
        return crossLength;
    }

    private AlignmentValue resolveAlignment(LayoutBox element, AlignmentValue type, boolean horizontal) {
        // Resolves through the start-side rules when the writing mode's horizontality differs from
        // the axis flag, otherwise through the end-side rules; both are asked to resolve.
        return element.getWritingMode().isHorizontal() != horizontal ? resolveStartAlignment(element, type, true) : resolveEndAlignment(element, type, true);
    }

    /**
     * Maps logical keywords to START or END, keeping the safe/unsafe flag. Start and end are
     * flipped when the start-side alignment container is not left-to-right; self-start and
     * self-end follow prefersStart; left maps to start and right to end.
     */
    public AlignmentValue resolveStartAlignment(LayoutBox element, AlignmentValue type, boolean shouldResolve) {
        if (type.isStart()) {
            if (shouldResolve && !isEdgeSafe(element, shouldResolve)) {
                return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
            }
            return type;
        } else if (type.isEnd()) {
            if (shouldResolve && !isEdgeSafe(element, shouldResolve)) {
                return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
            }
            return type;
        } else if (type.isSelfStart()) {
            if (prefersStart(element)) {
                return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
            }
            return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
        } else if (type.isSelfEnd()) {
            if (prefersStart(element)) {
                return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
            }
            return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
        } else if (type.isLeft()) {
            return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
        } else if (type.isRight()) {
            return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
        }
        // Any other value, such as center or stretch, passes through unchanged.
        return type;
    }

    /**
     * Like resolveStartAlignment, but start and end flip when the end-side container lays out
     * vertical-rl, self values follow prefersEnd, and left and right pass through unchanged.
     */
    public AlignmentValue resolveEndAlignment(LayoutBox element, AlignmentValue type, boolean shouldResolve) {
        if (type.isStart()) {
            if (shouldResolve && !isEndSafeOverflow(element, shouldResolve)) {
                return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
            }
            return type;
        } else if (type.isEnd()) {
            if (shouldResolve && !isEndSafeOverflow(element, shouldResolve)) {
                return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
            }
            return type;
        } else if (type.isSelfStart()) {
            if (prefersEnd(element)) {
                return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
            }
            return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
        } else if (type.isSelfEnd()) {
            if (prefersEnd(element)) {
                return type.isSafe() ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
            }
            return type.isSafe() ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
        }
        return type;
    }

    private boolean isEdgeSafe(LayoutBox element, boolean useInlineAxis) {
        LayoutBox container = findAlignmentContainer(element, true, useInlineAxis);
        // Without a container the edge counts as safe.
        return container == null || container.isDirectionLtr();
    }

    /**
     * For a horizontal box: its own direction in a horizontal layout, vertical-lr in a vertical
     * one. For a vertical box: true in a horizontal layout, else its own direction.
     */
    private boolean prefersStart(LayoutBox element) {
        WritingMode mode = element.getWritingMode();
        WritingMode other = element.getLayoutWritingMode();
        if (mode.isHorizontal()) {
            return other.isHorizontal() ? element.isDirectionLtr() : other.isVerticalLr();
        }
        return other.isHorizontal() ? true : element.isDirectionLtr();
    }

    private boolean prefersEnd(LayoutBox element) {
        // Boxes that are neither grid items nor absolutely positioned prefer the end side
        // unconditionally.
        if (!element.isGridItem() && !element.isAbsolutelyPositioned()) {
            return true;
        }
        WritingMode mode = element.getWritingMode();
        WritingMode other = element.getLayoutWritingMode();
        if (mode.isHorizontal()) {
            return other.isHorizontal() ? true : element.isDirectionLtr();
        }
        return other.isHorizontal() ? element.isDirectionLtr() : other.isVerticalLr();
    }

    private boolean isEndSafeOverflow(LayoutBox element, boolean useInlineAxis) {
        LayoutBox container = findAlignmentContainer(element, false, useInlineAxis);
        // Without a container no flip is needed.
        return container == null || !container.getLayoutWritingMode().isVerticalRl();
    }

    /**
     * Finds the box whose direction or writing mode decides a logical alignment, or null when none
     * applies.
     */
    private LayoutBox findAlignmentContainer(LayoutBox element, boolean startSide, boolean inlineAxis) {
        if (startSide) {
            if (inlineAxis) {
                if (element.isAbsolutelyPositioned()) {
                    LayoutBox owner = element.getParent();
                    if (owner != null && owner.isInsetReference()) {
                        boolean inlineHorizontal = owner.getLayoutWritingMode().isHorizontal();
                        // An absolutely positioned box whose two insets on the relevant axis are
                        // both auto sits at its static position, so its parent, not its containing
                        // box, decides.
                        if (element.getInsetValue(!inlineHorizontal, true).isAuto() && element.getInsetValue(!inlineHorizontal, false).isAuto()) {
                            return element.getParent();
                        }
                    }
                    return element.getContainingBox();
                }
                if (element.isFixedPositioned()) {
                    return element.getContainingBox();
                }
                if (element.isGridItem()) {
                    return element.getParent();
                }
            } else {
                if (element.isFlexContainer() || element.isGridContainer()) {
                    return element;
                }
            }
        } else {
            if (inlineAxis) {
                if (element.isAbsolutelyPositioned()) {
                    LayoutBox owner = element.getParent();
                    if (owner != null && owner.isInsetReference()) {
                        boolean inlineHorizontal = owner.getLayoutWritingMode().isHorizontal();
                        if (element.getInsetValue(inlineHorizontal, true).isAuto() && element.getInsetValue(inlineHorizontal, false).isAuto()) {
                            return element.getParent();
                        }
                    }
                    return element.getContainingBox();
                }
                if (element.isGridItem()) {
                    return element.getParent();
                }
            } else {
                if (element.isBlockContainer() || element.isFlexContainer() || element.isGridContainer()) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * True for the explicit positional keywords (left, right, start, end, self-start, self-end,
     * center) in both safe and unsafe forms; false for every other value, such as NORMAL and
     * STRETCH.
     */
    private boolean isAlignmentSafe(AlignmentValue alignment) {
        return switch (alignment) {
            case RIGHT_UNSAFE,
                    RIGHT_SAFE,
                    LEFT_UNSAFE,
                    LEFT_SAFE,
                    SELF_END_UNSAFE,
                    SELF_END_SAFE,
                    SELF_START_UNSAFE,
                    SELF_START_SAFE,
                    END_SAFE,
                    END_UNSAFE,
                    START_SAFE,
                    START_UNSAFE,
                    CENTER_UNSAFE,
                    CENTER_SAFE -> true;
            default -> false;
        };
    }

    /**
     * True only for a stretched auto width with both horizontal margins set and, for an absolutely
     * positioned box, both horizontal insets set too.
     */
    private boolean isCenteredSafe(LayoutBox element, AlignmentValue alignment, boolean autoWidth) {
        return alignment.isStretch() && autoWidth && !element.getMarginLeft().isAuto() && !element.getMarginRight().isAuto() && (!element.isAbsolutelyPositioned() || (!element.getLeftValue().isAuto() && !element.getRightValue().isAuto()));
    }

    /**
     * True only for a stretched auto height with both vertical margins and both vertical insets
     * set.
     */
    private boolean isAlignmentOverflowingCross(LayoutBox element, AlignmentValue alignment, boolean autoHeight) {
        return alignment.isStretch() && autoHeight && !element.getMarginTop().isAuto() && !element.getMarginBottom().isAuto() && !element.getTopValue().isAuto() && !element.getBottomValue().isAuto();
    }

    /**
     * True when both the box's own self-alignment and the given alignment are something other than
     * NORMAL or STRETCH. A vertical writing mode reads justify-self and a horizontal one
     * align-self.
     */
    private boolean isAlignmentOverflowing(LayoutBox element, AlignmentValue alignment) {
        AlignmentValue block;

        if (!element.getWritingMode().isHorizontal()) {
            block = getFlexAlignmentResolver().resolveJustifySelf(element);
        } else {
            block = getFlexAlignmentResolver().resolveAlignSelf(element);
        }

        if (block == AlignmentValue.NORMAL || block == AlignmentValue.STRETCH) {
            return false;
        } else if (alignment == AlignmentValue.NORMAL || alignment == AlignmentValue.STRETCH) {
            return false;
        }

        return true;
    }

    private void finishLine(PageBox page) {
        // The page box takes the page's own size whatever its width and height values are.
        page.setWidth(page.getPageWidth());
        page.setHeight(page.getPageHeight());
        page.resetAreas();
    }

    private void alignEdgeBox(PageMarginBox box, float containingWidth) {
        // Only corner margin boxes are resolved on the horizontal axis here.
        if (box.isCornerBox()) {
            resolvePageMarginBoxAxis(box, false);
        }
    }

    private void placeMarginBoxSide(PageMarginBox box, float containingHeight) {
        // Only horizontal-edge margin boxes are resolved on the vertical axis here.
        if (box.isHorizontalEdge()) {
            resolvePageMarginBoxAxis(box, true);
        }
    }

    // resolves auto margins and the auto size of a page margin box along one axis
    private void resolvePageMarginBoxAxis(PageMarginBox box, boolean vertical) {
        boolean startSide = box.isOnSide(vertical);
        LengthValue startMarginValue = box.getMarginForEdge(vertical, startSide);
        LengthValue endMarginValue = box.getMarginForEdge(vertical, !startSide);
        float startMargin = box.getMarginValueForEdge(vertical, startSide);
        float endMargin = box.getMarginValueForEdge(vertical, !startSide);
        boolean startAuto = startMarginValue.isAuto();
        boolean endAuto = endMarginValue.isAuto();
        LengthValue startBorderValue = box.getBorderForEdge(vertical, startSide);
        LengthValue endBorderValue = box.getBorderForEdge(vertical, !startSide);
        float startBorder = box.getBorderForEdge(vertical, startSide).value;
        float endBorder = box.getBorderForEdge(vertical, !startSide).value;
        LengthValue startPaddingValue = box.selectPaddingLength(vertical, startSide);
        LengthValue endPaddingValue = box.selectPaddingLength(vertical, !startSide);
        float startPadding = box.selectPaddingValue(vertical, startSide);
        float endPadding = box.selectPaddingValue(vertical, !startSide);
        LengthValue sizeValue = box.getBlockLength(vertical);
        float size = box.getBlockValue(vertical);
        float available = box.getDimension(vertical);
        // When the fixed margins, borders and padding alone exceed the available size, auto
        // margins drop to 0.
        if (0.0f + (!startAuto ? startMargin : 0.0f) + (!endAuto ? endMargin : 0.0f) + (!startBorderValue.isAuto() ? startBorder : 0.0f) + (!endBorderValue.isAuto() ? endBorder : 0.0f)
                + (!startPaddingValue.isAuto() ? startPadding : 0.0f) + (!endPaddingValue.isAuto() ? endPadding : 0.0f) > available) {
            if (startAuto) {
                box.setMarginValueForEdge(vertical, startSide, 0.0f);
                startMargin = 0.0f;
                startAuto = false;
            }
            if (endAuto) {
                box.setMarginValueForEdge(vertical, !startSide, 0.0f);
                endMargin = 0.0f;
                endAuto = false;
            }
        }
        // Over-constrained with no auto part: the start margin is treated as auto, so it absorbs
        // the difference.
        if (!sizeValue.isAuto() && !startAuto && !endAuto) {
            startAuto = true;
        }
        int autoCount = 0;
        if (sizeValue.isAuto()) {
            autoCount++;
        }
        if (startAuto) {
            autoCount++;
        }
        if (endAuto) {
            autoCount++;
        }
        // One auto part takes what the others leave; the size is floored at 0, margins are not.
        // For example, available 200, size 100 and end margin 20 give a start margin of 80.
        if (autoCount == 1) {
            if (sizeValue.isAuto()) {
                box.setAxisValue(Math.max(available - startMargin - startBorder - startPadding - endPadding - endBorder - endMargin, 0.0f), vertical);
            } else if (startAuto) {
                float margin = available - startBorder - startPadding - size - endPadding - endBorder - endMargin;
                box.setMarginValueForEdge(vertical, startSide, margin);
            } else if (endAuto) {
                float margin = available - startMargin - startBorder - startPadding - size - endPadding - endBorder;
                box.setMarginValueForEdge(vertical, !startSide, margin);
            }
        } else if (sizeValue.isAuto()) {
            if (startAuto) {
                box.setMarginValueForEdge(vertical, startSide, 0.0f);
                startMargin = 0.0f;
                startAuto = false;
            }
            if (endAuto) {
                box.setMarginValueForEdge(vertical, !startSide, 0.0f);
                endMargin = 0.0f;
                endAuto = false;
            }
            box.setAxisValue(Math.max(available - startMargin - startBorder - startPadding - endPadding - endBorder - endMargin, 0.0f), vertical);
        } else {
            // Both margins auto with a fixed size: they split the remainder, the start margin
            // getting remaining - remaining / 2. For example, 101 gives 50.5 to each.
            float remaining = available - startBorder - startPadding - size - endPadding - endBorder;
            box.setMarginValueForEdge(vertical, startSide, remaining - remaining / 2.0f);
            box.setMarginValueForEdge(vertical, !startSide, remaining / 2.0f);
        }
    }

    /**
     * Sizes a sidenote area's width within its anchor box's margin on the area's side.
     */
    private void alignAbsoluteBox(SidenoteArea area) {

        LengthValue maxD = area.getWidthValue();
        float limit = area.isLeftSide() ? area.getAnchorBox().getMarginLeftValue() : area.getAnchorBox().getMarginRightValue();

        if (!maxD.isAuto()) {
            // A percentage resolves against that margin (width 50% of 150 gives 75 before the
            // content-size adjustment); NaN marks a value that could not resolve, and the area
            // then fills the margin.
            float crossLength = resolveLength(area, maxD, limit, true, true, Float.NaN);
            if (!Float.isNaN(crossLength)) {
                area.setWidth(Math.max(crossLength, 0));
                return;
            }
        }

        applyFallbackWidth(area, limit);
    }

    /**
     * Decides whether the box's width is given by the layout. The tests run in order, so an
     * absolutely positioned box is judged before the table checks.
     */
    boolean isHorizontallyFixed(LayoutBox e) {
        if (e.isAbsolutelyPositioned()) {
            // An absolutely positioned box qualifies when its width is auto, unless it is
            // stretched between two set insets.
            return e.getWidthValue().isAuto() && (!e.getResolvedAlignment(false).isStretch() || e.getLeftValue().isAuto() || e.getRightValue().isAuto());
        }
        if (e.isTableWrapper() || e.isTableBox()) {
            return false;
        }
        if (e.isInlineNonReplaced()) {
            return true;
        }
        if (e.isFixedPositioned()) {
            return false;
        }
        if (e.isGridItem() || e.isTableColumnBox() || e.isPageMarginBox()) {
            return false;
        }
        if (e.isFlexLayoutItem()) {
            if (e.isTablePart()) {
                return false;
            }
            FlexItem item = (FlexItem) e;
            if (item.isInFlexLayout()) {
                // Inside flex layout, the width counts as given until the S2_MAIN_SIZE_FLEXED
                // phase.
                return !item.getContainerOfType(FlexItem.LayoutPhase.S2_MAIN_SIZE_FLEXED);
            }
        }
        if (e.isPageLevel() && (e.isPageBox() || e.isPageArea() || e.isPageFlowContent() || e.isSidenoteArea())) {
            return false;
        }
        // Every remaining box qualifies exactly when its width is auto.
        return e.getWidthValue().isAuto();
    }

    /**
     * Table boxes are always vertically fixed. Flex items are not once the flex layout has resolved
     * their height; before that column flex items always are, and row flex items are when their
     * height is auto or a percentage of an indefinite size.
     */
    boolean isVerticallyFixed(LayoutBox e) {
        if (e.isTableWrapper() || e.isTableBox()) {
            return true;
        }
        if (e.isAbsolutelyPositioned()) {
            // An absolutely positioned box qualifies when its height is auto, unless it is
            // stretched between two set insets.
            return e.getHeightValue().isAuto() && (!e.getResolvedAlignment(true).isStretch() || e.getTopValue().isAuto() || e.getBottomValue().isAuto());
        }
        if (e.isFixedPositioned()) {
            return e.getHeightValue().isAuto();
        }
        if (e.isFlexLayoutItem()) {
            FlexItem item = (FlexItem) e;
            if (item.isSizeResolved(true)) {
                return false;
            }
            if (item.isColumnFlex()) {
                return true;
            }
            LengthValue maxE = e.getHeightValue();
            if (maxE.isAuto()) {
                return true;
            }
            if (maxE.isPercentage()) {
                if (e.isSizeDefinite(true, true)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        if (e.isGridItem()) {
            // A grid item qualifies only with an auto height and when it cannot stretch.
            return e.getHeightValue().isAuto() && !((GridItem) e).isStretchable();
        }
        if (e.isPageLevel()) {
            if (e.isPageBox()) {
                return false;
            }
            if (e.isPageSheet()) {
                return true;
            }
        }
        // The default is an auto height, except for page margin boxes and sidenote areas.
        return e.getHeightValue().isAuto() && !e.isPageMarginBox() && !e.isSidenoteArea();
    }

    /**
     * For a growing box with auto height, the content area's top offset becomes the computed
     * height when it exceeds the content height or the height.
     */
    public void growToContent(LayoutBox element) {
        if (element.growsToContent() && element.getHeightValue().isAuto()) {
            float contentExtent = element.getContentArea().getTopOffset();
            if (contentExtent > element.getContentHeight() || contentExtent > element.getHeight()) {
                element.setComputedHeight(contentExtent);
            }
        }
    }

    /**
     * Runs once a box's descendants are laid out and sets what depends on their size.
     */
    public void finishLayout(LayoutBox element) {
        if (element.isGridItem()) {
            GridItem item = (GridItem) element;
            if (item.getHeightValue().isAuto() && !item.isStretchable()) {
                // An auto-height grid item that cannot stretch resolves its auto margins now that
                // its height is known.
                applyAutoVerticalMargins(item, item.resolveBounds(null, false).height);
            }
            // canExtend is false here, so every alignment, center and end included, sets the
            // offset.
            applyReplacedBaseline(item, item.getInlineAlignment(), item.resolveBounds(null, false).height, false);
        } else if (element.isReplacedElement() && element.getWidthValue().isAuto() && element.getHeightValue().isAuto() && getReplacedElementFactory().hasIntrinsicSize(element.getReplacedElement())) {
            // An auto-sized replaced element with an intrinsic size takes that size as its
            // computed width and height.
            element.setComputedWidth(element.getReplacedElement().getIntrinsicWidth());
            element.setComputedHeight(element.getReplacedElement().getIntrinsicHeight());
            // the intrinsic size is brought within min/max again, as layoutInFlow did
            applyAspectRatio(element);
        }
        // Block containers, grid containers and page margin boxes get a content offset; table
        // cells get none here.
        if ((element.isBlockContainer() || element.isGridContainer() || element.isPageMarginBox()) && !element.isTableCell()) {
            applyContentOffset(element);
        }
    }


    /** Resolves the height of the box against its containing block's height. */
    public void computeHeight(LayoutBox element, float containingHeight, boolean autoWidth, boolean autoHeight) {
        // Delegates straight to the vertical placement, so the same flags and dispatch rules
        // apply.
        placeVerticallyCross(element, containingHeight, autoWidth, autoHeight);
    }

    /** Sizes a replaced element with auto width and height from its intrinsic data. */
    public void layoutReplaced(LayoutBox element) {
        // Takes the same containing block as layoutBox, but does no reset, edge or limit
        // resolution first.
        FloatRect containingBlock = element.getBoundsForHeight(true);
        layoutInFlow(element, containingBlock.width, containingBlock.height);
    }

    /** Whether the box's width is given by the layout (so a width found for it is applied). */
    public boolean acceptsWidth(LayoutBox element) {
        return isHorizontallyFixed(element);
    }

    public boolean acceptsHeight(LayoutBox element) {
        // Mirrors acceptsWidth for the height through isVerticallyFixed.
        return isVerticallyFixed(element);
    }
}
