/*
 * Derives where a box sits relative to its containing block: a left offset, a right offset and a
 * top offset, plus the rectangle and position of page margin boxes. Page margin boxes, flex items
 * and grid items each take their own branch. Every other box is placed next to an anchor, which
 * findAnchor picks from nearby siblings or ancestors. The offset is then summed by walking from
 * that anchor up through containing blocks to the box's containing block, adding the anchor's
 * width or height once so the box lands before or after it. The class holds no fields, so each
 * call reads the box tree as it stands.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.stylesheet.property.DisplayProperty;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.grid.GridStyle;

import java.awt.geom.Point2D;

/**
 * Computes horizontal (X) and vertical (Y) offsets of a box relative to a local coordinate system computed from its
 * containing block.
 * <p>
 * The left offset describes the horizontal distance to the left border of the containing block, the right offset
 * describes the distance to the right border of the containing block.
 */
public class CssBoxOffsets {

    /**
     * Passes true, so an anchor that is the containing block itself yields its left edge rather
     * than the end of its content box.
     */
    final float getLeftOffset(BlockBox box) {
        return computeHorizontalOffset(box, true);
    }

    /**
     * Runs computeHorizontalOffset with false and subtracts the result from the containing block
     * width. For example, a width of 500 and a measured 420 give a right offset of 80.
     */
    final float getRightOffset(BlockBox box) {
        return box.getContainingBlock().width - computeHorizontalOffset(box, false);
    }

    /**
     * The boolean is true for getLeftOffset and false for getRightOffset. Outside the flex and
     * grid branches it matters only when the anchor is the containing block, where false returns
     * its left padding plus content width. Page margin boxes, flex items and grid items return
     * before any anchor is searched.
     */
    private float computeHorizontalOffset(BlockBox box, boolean marginBox) {
        if (box.isPageMarginBox()) {
            return getPageMarginBoxPosition((MarginBox) box).x;
        }
        if (box.getParent().isFlexFormattingContext()) {
            return getFlexLeftOffset(box, marginBox);
        }
        if (box.getParent().isGridFormattingContext()) {
            return getGridLeftOffset(box, marginBox);
        }
        float offset = 0.0F;
        BlockBox containingBlockBox = box.getContainingBlockBox();
        boolean directionFlag = false;
        // Without a containing block the offset starts at zero and the direction defaults to
        // left-to-right. The grid check further down also skips this case.
        if (containingBlockBox != null) {
            directionFlag = containingBlockBox.isRTLContext();
            // An inline delegate containing block answers at once with the surrounding left area
            // of its inline formatting context, skipping the anchor search.
            if (containingBlockBox.isInlineDelegateFormattingContext()) {
                return containingBlockBox.getInlineFormattingContext().getSurroundingAreaLeft();
            }
            offset += containingBlockBox.getPaddingLeft();
        }
        AnchorResult anchor = findAnchor(box, true, directionFlag);
        BlockBox anchorBox = anchor.anchorBox;
        // With the containing block as anchor and false, the answer is its left padding plus
        // content width, the far end of its content box.
        if (anchorBox == containingBlockBox && !marginBox) {
            return offset + anchorBox.getContentBoxWidth();
        }
        // This value reaches accumulateLeftOffset as rightToLeft, where false means the anchor's
        // width is added once. In a left-to-right context (directionFlag false), a previous
        // sibling gets false, so the box starts after it. A parent gets true, so the box starts at
        // the parent's left edge. A next sibling gets true unless it is inline adjacent, when it
        // is treated like a previous sibling. A right-to-left context inverts each case.
        boolean rtlDirection = true;
        switch (anchor.side) {
            case PARENT:
                rtlDirection = !directionFlag;
                break;
            case PREVIOUS_SIBLING:
                rtlDirection = directionFlag;
                break;
            case NEXT_SIBLING:
                if (anchor.inlineAdjacent) {
                    rtlDirection = directionFlag;
                } else {
                    rtlDirection = !directionFlag;
                }
        }
        // A sibling anchor passes true, so its own surrounding left area is skipped and its margin
        // box width is the width added. A parent anchor passes false, which adds its surrounding
        // left area and content width.
        float result = offset + accumulateLeftOffset(anchorBox, anchor.side != AnchorResult.AnchorSide.PARENT, containingBlockBox, rtlDirection);
        // In a grid container the left padding and the x of the grid area from placeAndGetBounds
        // are subtracted. For example, 130 − (10 + 100) = 20.
        if (containingBlockBox != null && containingBlockBox.isGridContainer()) {
            GridStyle gridData = containingBlockBox.getGridData();
            if (gridData != null) {
                float x = gridData.placeAndGetBounds(containingBlockBox, box, null, false).x;
                return result - (containingBlockBox.getPaddingLeft() + x);
            }
        }
        return result;
    }

    /**
     * Sums horizontal offsets from box up through successive containing blocks until stop, or
     * until findContainingAncestor returns null. A width is added only at the first step that runs
     * with rightToLeft false; rightToLeft is then forced true, so no later ancestor adds its
     * width. flag skips the first box's surrounding left area and selects margin box width over
     * content box width.
     */
    private float accumulateLeftOffset(BlockBox box, boolean flag, BlockBox stop, boolean rightToLeft) {
        float offset = 0.0F;

        for (BlockBox current = box; current != null && current != stop; current = findContainingAncestor(current, stop)) {
            if (current != box || !flag) {
                offset += current.getSurroundingAreaLeft();
            }

            // A line-split inline has no single x. rightToLeft true uses the first fragment's x;
            // false uses the last fragment's x plus its inline width, the end of that last line
            // piece.
            if (current.isInline() && ((InlineBox)current).isLineSplitted()) {
                BaseFragment fragment = rightToLeft ? ((InlineBox)current).getFirstFragment() : ((InlineBox)current).getLastFragment();
                offset += fragment.getXPos();
                if (!rightToLeft) {
                    offset += fragment.getInlineWidth();
                    rightToLeft = true;
                }
            } else {
                offset += current.getBoxOffsetX();
                if (!rightToLeft) {
                    if (flag) {
                        offset += current.getMarginBoxWidth();
                    } else {
                        offset += current.getContentBoxWidth();
                    }

                    rightToLeft = true;
                }
            }
        }

        return offset;
    }

    /**
     * Follows the branch order of computeHorizontalOffset, measured on the vertical axis.
     */
    final float getTopOffset(BlockBox box) {
        if (box.isPageMarginBox()) {
            return getPageMarginBoxPosition((MarginBox) box).y;
        }
        if (box.getParent().isFlexFormattingContext()) {
            return getFlexTopOffset(box);
        }
        if (box.getParent().isGridFormattingContext()) {
            return getGridTopOffset(box);
        }
        BlockBox containingBlockBox = box.getContainingBlockBox();
        // An inline delegate containing block answers with its inline formatting context's
        // surrounding top area plus content y offset.
        if (containingBlockBox != null && containingBlockBox.isInlineDelegateFormattingContext()) {
            BlockBox inlineFormattingContext = containingBlockBox.getInlineFormattingContext();
            return inlineFormattingContext.getSurroundingAreaTop() + inlineFormattingContext.getContentOffsetY();
        }
        AnchorResult anchor = findAnchor(box, false, containingBlockBox != null ? containingBlockBox.isRTLContext() : false);
        BlockBox anchorBox = anchor.anchorBox;
        // plain marks a next-sibling anchor. It also makes accumulateTopOffset read a split
        // inline's first fragment instead of its last.
        boolean plain = anchor.side == AnchorResult.AnchorSide.NEXT_SIBLING;
        float paddingTop = containingBlockBox.getPaddingTop();
        if (anchor.side != AnchorResult.AnchorSide.PARENT) {
            if (box.isBubble()) {
                paddingTop = alignedTopOffset(box.getBubbleData(), anchorBox, paddingTop, plain);
            } else if (anchorBox.isBlockBoxView()) {
                // For a next sibling, the anchor's surrounding top and content y are subtracted;
                // accumulateTopOffset adds them back, leaving its box y offset, so the box starts
                // at the anchor's top. For a previous sibling, adding height plus surrounding
                // bottom minus content y leaves boxOffsetY + surroundingTop + height +
                // surroundingBottom, the anchor's bottom edge. For example, 0 + 5 + 40 + 5 = 50.
                if (plain) {
                    paddingTop -= anchorBox.getSurroundingAreaTop() + anchorBox.getContentOffsetY();
                } else {
                    paddingTop = paddingTop + (anchorBox.getHeight() + anchorBox.getSurroundingAreaBottom()) - anchorBox.getContentOffsetY();
                }
            } else {
                // Non-block-view anchors always take the cancelling form, so the box starts at
                // their top.
                paddingTop -= anchorBox.getSurroundingAreaTop() + anchorBox.getContentOffsetY();
            }
        }

        float result = paddingTop + accumulateTopOffset(anchorBox, containingBlockBox, plain);
        // As on the horizontal axis, a grid container subtracts its top padding plus the grid
        // area's y.
        if (containingBlockBox.isGridContainer()) {
            GridStyle gridData = containingBlockBox.getGridData();
            if (gridData != null) {
                float y1 = gridData.placeAndGetBounds(containingBlockBox, box, null, false).y;
                return result - (containingBlockBox.getPaddingTop() + y1);
            }
        }
        return result;
    }

    /**
     * Sums vertical offsets from box up through containing blocks until stop. Independent inlines
     * skip their surrounding top and content y. directionFlag true reads a split inline's first
     * fragment baseline offset; false reads its last. Absolutely positioned boxes add their top as
     * well as their box y offset.
     */
    private float accumulateTopOffset(BlockBox box, BlockBox stop, boolean directionFlag) {
        int pageFloatFound = 0;
        float offset = 0.0F;

        while (box != null && box != stop) {
            if (!box.isIndependentInline()) {
                offset += box.getSurroundingAreaTop() + box.getContentOffsetY();
            }

            if (box.isInline() && ((InlineBox)box).isLineSplitted()) {
                offset += (directionFlag ? ((InlineBox)box).getFirstFragment() : ((InlineBox)box).getLastFragment()).getBaselineOffset();
            } else {
                if (box.isAbsolutelyPositioned()) {
                    offset += box.getTop();
                }
                offset += box.getBoxOffsetY();
            }

            if (box.isPageFloatArea()) {
                pageFloatFound = 1;
            }
            box = findContainingAncestor(box, stop);
        }

        // After the loop, box is null or stop. If it is a page box and no page float area was
        // crossed on the way up, the page container's float area top is added.
        if (pageFloatFound == 0 && box != null && box.isPageBox()) {
            offset += ((PageContainerBox)box).getFloatAreaTop();
        }

        return offset;
    }

    /**
     * With a positioned parent the result comes straight from the parent. The left edge is zero;
     * the right edge is the width of the item's placed grid area, or the parent's content width
     * when there is no grid data. Otherwise containing block padding is added, and the walk from
     * the parent passes marginBox as rightToLeft, so only the right-edge call adds the parent's
     * content width.
     */
    private float getGridLeftOffset(BlockBox box, boolean marginBox) {
        BlockBox parent = box.getParent();
        if (parent.isPositioned()) {
            if (marginBox) {
                return 0.0F;
            }
            GridStyle gridData = parent.getGridData();
            if (gridData != null) {
                return gridData.placeAndGetBounds(parent, box, null, false).width;
            }
            return parent.getContentBoxWidth();
        }
        float offset = 0.0F;
        BlockBox containingBlockBox = box.getContainingBlockBox();
        offset += containingBlockBox.getPadding(false, !marginBox);
        return offset + accumulateLeftOffset(parent, false, containingBlockBox, marginBox);
    }

    /**
     * Gives the parent's top edge from the walk, plus containing block top padding only when the
     * parent is not positioned.
     */
    private float getGridTopOffset(BlockBox box) {
        float offset = 0.0F;
        BlockBox parent = box.getParent();
        BlockBox containingBlockBox = box.getContainingBlockBox();
        if (!parent.isPositioned()) {
            offset += containingBlockBox.getPaddingTop();
        }
        return offset + accumulateTopOffset(parent, containingBlockBox, false);
    }

    /**
     * The vertical axis is the main axis of a column container (justify-content) and the cross
     * axis of a row container (align-self). Center and space-around add half the parent's content
     * height, so 300 adds 150; end and flex-end add all of it. Other values start at the top
     * padding.
     */
    private float getFlexTopOffset(BlockBox box) {
        BlockBox parent = box.getParent();
        AlignmentResolver.Alignment alignment;
        if (!parent.getFlexData().isRow()) {
            alignment = parent.getUsedJustifyContent();
        } else {
            alignment = box.getUsedAlignSelf();
        }
        BlockBox containingBlockBox = box.getContainingBlockBox();
        float paddingTop = parent.getPaddingTop();
        switch (alignment) {
            case CENTER_UNSAFE:
            case SPACE_AROUND:
                paddingTop += parent.getContentBoxHeight() / 2.0F;
                break;
            case END_UNSAFE:
            case FLEX_END_UNSAFE:
                paddingTop += parent.getContentBoxHeight();
        }
        return paddingTop + accumulateTopOffset(parent, containingBlockBox, false);
    }

    /**
     * The horizontal axis is the main axis of a row container (justify-content) and the cross axis
     * of a column container (align-self).
     */
    private float getFlexLeftOffset(BlockBox box, boolean marginBox) {
        BlockBox parent = box.getParent();
        AlignmentResolver.Alignment alignment;
        if (!parent.getFlexData().isRow()) {
            alignment = box.getUsedAlignSelf();
        } else {
            alignment = parent.getUsedJustifyContent();
        }
        // When the item's text direction differs from the parent's, self-start becomes end and
        // self-end becomes start. Otherwise self-end is handled as end, and self-start adds
        // nothing beyond the padding.
        switch (alignment) {
            case SELF_START_UNSAFE:
                if (box.isLeftToRightTextDirection() != parent.isLeftToRightTextDirection()) {
                    alignment = AlignmentResolver.Alignment.END_UNSAFE;
                }
                break;
            case SELF_END_UNSAFE:
                if (box.isLeftToRightTextDirection() != parent.isLeftToRightTextDirection()) {
                    alignment = AlignmentResolver.Alignment.START_UNSAFE;
                }
        }
        BlockBox containingBlockBox = box.getContainingBlockBox();
        float paddingLeft = parent.getPaddingLeft();
        // Centering and end alignment need the item's width. An auto width uses the preferred
        // width from the min/max toolkit against the parent's content width; otherwise the set
        // width is used. For example, with content width 400 and width 100, center adds 150 and
        // end adds 300.
        switch (alignment) {
            case CENTER_UNSAFE:
            case SPACE_AROUND: {
                ViewRoot viewRoot = box.getViewRoot();
                float width = box.getWidthLength().isAuto()
                        ? viewRoot.getMinMaxWidthToolkit().getPreferredWidth(box, parent.getContentBoxWidth())
                        : box.getWidth();
                paddingLeft += (parent.getContentBoxWidth() - width) / 2.0F;
                break;
            }
            case END_UNSAFE:
            case FLEX_END_UNSAFE:
            case SELF_END_UNSAFE: {
                ViewRoot viewRoot = box.getViewRoot();
                float width = box.getWidthLength().isAuto()
                        ? viewRoot.getMinMaxWidthToolkit().getPreferredWidth(box, parent.getContentBoxWidth())
                        : box.getWidth();
                paddingLeft += parent.getContentBoxWidth() - width;
            }
        }
        // Passing marginBox as rightToLeft adds the parent's content width only for the right-edge
        // call.
        return paddingLeft + accumulateLeftOffset(parent, false, containingBlockBox, marginBox);
    }

    /**
     * flag is true for horizontal offsets and false for vertical ones; directionFlag is the
     * containing block's right-to-left state. A block-level box searches both sides. Any other box
     * searches the previous side only when no next candidate exists.
     */
    private AnchorResult findAnchor(BlockBox box, boolean flag, boolean directionFlag) {
        boolean blockLevel = DisplayProperty.isBlockLike(box.getComputedStyle().getOriginalDisplayValue());
        BlockBox nextCandidate = findCandidate(box, flag, true, blockLevel);
        BlockBox previousCandidate = null;
        boolean inlineAdjacent = false;
        if (nextCandidate == null || blockLevel) {
            previousCandidate = findCandidate(box, flag, false, blockLevel);
        }
        // inlineAdjacent is set only under three conditions. The next candidate is inline, and its
        // fragment's direction differs from directionFlag. The candidate on the other side is also
        // inline, with the same direction as the next one.
        if (nextCandidate != null && nextCandidate.isInline()) {
            boolean otherRtl = !((InlineBox)nextCandidate).getFirstOrLastFragment(false).isLeftToRightTextDirection();
            if (otherRtl != directionFlag) {
                BlockBox candidate = findCandidate(box, flag, false, false);
                if (candidate != null && candidate.isInline()) {
                    boolean otherRtl2 = !((InlineBox)candidate).getFirstOrLastFragment(true).isLeftToRightTextDirection();
                    if (otherRtl == otherRtl2) {
                        inlineAdjacent = true;
                    }
                }
            }
        }
        BlockBox anchorBox = null;
        AnchorResult.AnchorSide side = null;
        // A block-level box beside an anonymous inline formatting context anchors on that
        // context's line content. This is the last normal-flow child of one before it, or else the
        // first normal-flow child of one after it.
        if (blockLevel) {
            if (previousCandidate != null && previousCandidate.isAnonymous() && previousCandidate.isInlineFormattingContext()) {
                anchorBox = previousCandidate.getLastNormalFlowChild();
                side = AnchorResult.AnchorSide.PREVIOUS_SIBLING;
            } else if (nextCandidate != null && nextCandidate.isAnonymous() && nextCandidate.isInlineFormattingContext()) {
                anchorBox = nextCandidate.getFirstNormalFlowChild();
                side = AnchorResult.AnchorSide.NEXT_SIBLING;
            }
        }
        if (anchorBox == null) {
            if (nextCandidate != null) {
                anchorBox = nextCandidate;
                side = AnchorResult.AnchorSide.NEXT_SIBLING;
            } else if (previousCandidate != null) {
                anchorBox = previousCandidate;
                side = AnchorResult.AnchorSide.PREVIOUS_SIBLING;
            } else {
                // With no sibling, ancestors are climbed. A block formatting context root becomes
                // the anchor; otherwise findCandidate is tried on the ancestor, previous side
                // first, then next side. The side stays PARENT whatever is found, and anchorBox
                // stays null if the climb reaches the top.
                side = AnchorResult.AnchorSide.PARENT;
                BlockBox parent = box.getParent();
                while (anchorBox == null && parent != null) {
                    if (parent.isBlockFormattingContextRoot()) {
                        anchorBox = parent;
                    } else {
                        anchorBox = findCandidate(parent, false, false, false);
                        if (anchorBox == null) {
                            anchorBox = findCandidate(parent, false, true, false);
                        }
                    }
                    parent = parent.getParent();
                }
                // For a plain inline anchor, findFlowAnchor looks for another anchor; if it
                // returns null, the plain inline is kept.
                if (anchorBox != null && isPlainInline(anchorBox)) {
                    AnchorResult flowAnchor = findFlowAnchor(anchorBox, flag);
                    if (flowAnchor != null) {
                        return flowAnchor;
                    }
                }
            }
        }
        return new AnchorResult(anchorBox, side, inlineAdjacent);
    }

    /**
     * Climbs from box and returns the first inline formatting context or block formatting context
     * root as a PARENT anchor. At each level it scans outwards, one step per side per round with
     * the previous side first. It skips plain inlines and returns the first sibling
     * filterCandidate accepts. It returns null only when the climb passes the root.
     */
    private AnchorResult findFlowAnchor(BlockBox box, boolean flag) {
        for (BlockBox current = box; current != null; current = current.getParent()) {
            BlockBox found;
            if (current.isInlineFormattingContext() || current.isBlockFormattingContextRoot()) {
                return new AnchorResult(current, AnchorResult.AnchorSide.PARENT, false);
            }
            BlockBox previousSibling = current.getPreviousNormalFlowSibling();
            BlockBox nextSibling = current.getNextNormalFlowSibling();
            while (previousSibling != null || nextSibling != null) {
                if (previousSibling != null) {
                    if (!isPlainInline(previousSibling)) {
                        found = filterCandidate(previousSibling, flag);
                        if (found != null) {
                            return new AnchorResult(found, AnchorResult.AnchorSide.PREVIOUS_SIBLING, false);
                        }
                    }
                    previousSibling = previousSibling.getPreviousNormalFlowSibling();
                }
                if (nextSibling != null) {
                    if (!isPlainInline(nextSibling)) {
                        found = filterCandidate(nextSibling, flag);
                        if (found != null) {
                            return new AnchorResult(found, AnchorResult.AnchorSide.NEXT_SIBLING, false);
                        }
                    }
                    nextSibling = nextSibling.getNextNormalFlowSibling();
                }
            }
        }
        return null;
    }

    /**
     * Plain means inline, not split across lines, and without float info.
     */
    private boolean isPlainInline(BlockBox box) {
        if (box.isInline()) {
            InlineBox inline = (InlineBox)box;
            return !inline.isLineSplitted() && inline.getFloatInfo() == null;
        }
        return false;
    }

    /**
     * flag1 is the horizontal mode, flag2 the direction handed to getSibling, and flag3 whether
     * the box is block level. A start box outside normal flow is stepped past first; one in normal
     * flow is examined itself.
     */
    private BlockBox findCandidate(BlockBox box, boolean flag1, boolean flag2, boolean flag3) {
        if (box != null && !box.isNormalFlow()) {
            box = box.getSibling(flag2);
        }
        while (box != null) {
            // Out-of-flow boxes are skipped, but in horizontal mode a floated box ends the search
            // with null.
            if (!box.isNormalFlow()) {
                if (!flag1 || !box.isFloatedBox()) {
                    box = box.getSibling(flag2);
                } else {
                    return null;
                }
            } else if (!flag1 || box.isInline()) {
                // A non-empty box is returned. An empty box is skipped only when it is inline with
                // zero surrounding width or a block with zero surrounding height. Any other empty
                // box ends the search with null.
                if (!box.isEmptyFormattingContext()) {
                    return box;
                }
                if ((!box.isInline() || box.getSurroundingAreaWidth() != 0.0F) && (!box.isBlock() || box.getSurroundingAreaHeight() != 0.0F)) {
                    return null;
                }
                box = box.getSibling(flag2);
            } else {
                // In horizontal mode a normal-flow box that is not inline stops the search. With
                // flag3 set, an anonymous inline formatting context instead yields its normal-flow
                // child on the search side.
                if (flag3) {
                    if (box.isAnonymous() && box.isInlineFormattingContext()) {
                        return box.getNormalFlowChild(flag2);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Rejects null and empty boxes, and in horizontal mode any box that is not inline.
     */
    private BlockBox filterCandidate(BlockBox box, boolean flag) {
        if (box == null) {
            return null;
        }
        if (box.isEmptyFormattingContext()) {
            return null;
        }
        return (flag && !box.isInline()) ? null : box;
    }

    /**
     * Returns box's containing block, or null when the parent chain hits stop or null first; null
     * ends the callers' walks. When the containing block is stop itself it is returned, because
     * the loop ends before that comparison.
     */
    private BlockBox findContainingAncestor(BlockBox box, BlockBox stop) {
        BlockBox ancestor = box.getContainingBlockBox();
        for (BlockBox parent = box.getParent(); parent != ancestor; parent = parent.getParent()) {
            if (parent != null && parent != stop) continue;
            return null;
        }
        return ancestor;
    }

    /**
     * Holds findAnchor's result: the anchor box, which side it lies on, and the inline adjacency
     * flag. computeHorizontalOffset reads the flag only for NEXT_SIBLING. anchorBox may be null
     * when the ancestor climb finds nothing.
     */
    static final class AnchorResult {
        public final BlockBox anchorBox;
        public final AnchorSide side;
        public final boolean inlineAdjacent;
        enum AnchorSide {
            PREVIOUS_SIBLING,
            NEXT_SIBLING,
            PARENT;
        }

        public AnchorResult(BlockBox anchorBox, AnchorSide side, boolean inlineAdjacent) {
            this.anchorBox = anchorBox;
            this.side = side;
            this.inlineAdjacent = inlineAdjacent;
        }
    }

    /**
     * Builds a page-space rectangle from the sheet size and page margins. A code not listed leaves
     * a zero rectangle at the origin. pageContentWidth is the sheet width minus both side margins,
     * e.g. 600 − 50 − 50 = 500; pageContentHeight is derived the same way.
     */
    public final BoxRect getPageMarginBoxRect(MarginBox marginBox) {
        PageBox pageBox = marginBox.getPageBox();
        float x = 0.0F;
        float y = 0.0F;
        float width = 0.0F;
        float height = 0.0F;

        float pageContentWidth = pageBox.getSheetWidth() - pageBox.getMarginLeft() - pageBox.getMarginRight();
        float pageContentHeight = pageBox.getSheetHeight() - pageBox.getMarginTop() - pageBox.getMarginBottom();

        // cases are the page margin box type identifiers
        switch (marginBox.getMarginCode()) {
            case 417:
                width = pageBox.getSheetWidth();
                height = pageBox.getMarginTop();
                break;
            case 418:
                width = pageBox.getMarginLeft();
                height = pageBox.getMarginTop();
                break;
            // These three codes share one strip, the top margin across the content width;
            // getPageMarginBoxPosition then places each inside it.
            case 419:
            case 420:
            case 421:
                x = pageBox.getMarginLeft();
                width = pageContentWidth;
                height = pageBox.getMarginTop();
                break;
            case 422:
                x = pageBox.getSheetWidth() - pageBox.getMarginRight();
                width = pageBox.getMarginRight();
                height = pageBox.getMarginTop();
                break;
            // These three codes share the left margin column beside the content height.
            case 423:
            case 424:
            case 425:
                y = pageBox.getMarginTop();
                width = pageBox.getMarginLeft();
                height = pageContentHeight;
                break;
            // These three codes share the right margin column beside the content height.
            case 426:
            case 427:
            case 428:
                x = pageBox.getSheetWidth() - pageBox.getMarginRight();
                y = pageBox.getMarginTop();
                width = pageBox.getMarginRight();
                height = pageContentHeight;
                break;
            case 429:
                y = pageBox.getSheetHeight() - pageBox.getMarginBottom();
                width = pageBox.getSheetWidth();
                height = pageBox.getMarginBottom();
                break;
            case 430:
                y = pageBox.getSheetHeight() - pageBox.getMarginBottom();
                width = pageBox.getMarginLeft();
                height = pageBox.getMarginBottom();
                break;
            // These three codes share the bottom margin strip across the content width.
            case 431:
            case 432:
            case 433:
                x = pageBox.getMarginLeft();
                y = pageBox.getSheetHeight() - pageBox.getMarginBottom();
                width = pageContentWidth;
                height = pageBox.getMarginBottom();
                break;
            case 434:
                x = pageBox.getSheetWidth() - pageBox.getMarginRight();
                y = pageBox.getSheetHeight() - pageBox.getMarginBottom();
                width = pageBox.getMarginRight();
                height = pageBox.getMarginBottom();
                break;
            // This rectangle covers the whole sheet.
            case 578:
                width = pageBox.getSheetWidth();
                height = pageBox.getSheetHeight();
                break;
        }

        return new BoxRect(x, y, width, height);
    }

    /**
     * Places a margin box of known size at the start, centre or end of its rectangle on each axis,
     * depending on its code; some codes then go through alignVertically. For example, centring a
     * 100-wide box in a rectangle at x 50 with width 500 gives 50 + 250 − 50 = 250. Any unlisted
     * code throws IllegalStateException.
     */
    public final Point2D.Float getPageMarginBoxPosition(MarginBox marginBox) {
        BoxRect rect = getPageMarginBoxRect(marginBox);
        switch (marginBox.getMarginCode()) {
            case 417:
            case 419:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x, rect.y));
            case 418:
                return new Point2D.Float(rect.x, rect.y);
            case 420:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x + rect.width / 2.0F - marginBox.getMarginBoxWidth() / 2.0F, rect.y));
            case 421:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y));
            case 422:
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y);
            case 423:
                return new Point2D.Float(rect.x, rect.y);
            case 424:
                return new Point2D.Float(rect.x, rect.y + rect.height / 2.0F - marginBox.getMarginBoxHeight() / 2.0F);
            case 425:
                return new Point2D.Float(rect.x, rect.y + rect.height - marginBox.getMarginBoxHeight());
            case 426:
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y);
            case 427:
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y + rect.height / 2.0F - marginBox.getMarginBoxHeight() / 2.0F);
            case 428:
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y + rect.height - marginBox.getMarginBoxHeight());
            case 429:
            case 431:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x, rect.y + rect.height - marginBox.getMarginBoxHeight()));
            case 430:
                return new Point2D.Float(rect.x, rect.y + rect.height - marginBox.getMarginBoxHeight());
            case 432:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x + rect.width / 2.0F - marginBox.getMarginBoxWidth() / 2.0F, rect.y + rect.height - marginBox.getMarginBoxHeight()));
            case 433:
                return alignVertically(marginBox, rect, new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y + rect.height - marginBox.getMarginBoxHeight()));
            case 434:
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y + rect.height - marginBox.getMarginBoxHeight());
            case 578:
                // Type 578 ends at the right sheet edge, in the strip by which the sheet is widened.
                return new Point2D.Float(rect.x + rect.width - marginBox.getMarginBoxWidth(), rect.y);
        }
        throw new IllegalStateException("unknown page margin box type");
    }

    /**
     * A top or bottom box is as tall as its content, so its vertical-align (top, middle or bottom)
     * places it within the height of its margin; any other value keeps the edge's position.
     */
    private static Point2D.Float alignVertically(MarginBox marginBox, BoxRect rect, Point2D.Float position) {
        switch (marginBox.getVerticalAlign()) {
            case 163:
                position.y = rect.y;
                break;
            case 399:
                // For example, a rectangle at y 0 of height 50 holding a box 20 tall puts it at
                // 15.
                position.y = rect.y + (rect.height - marginBox.getMarginBoxHeight()) / 2.0F;
                break;
            case 165:
                position.y = rect.y + rect.height - marginBox.getMarginBoxHeight();
                break;
        }
        return position;
    }

    /**
     * adjustByMargin is true for a next-sibling anchor. The anchor's surrounding top and content y
     * are cancelled as in getTopOffset, so accumulateTopOffset then leaves the anchor's top edge
     * before any margin share is added.
     */
    private float alignedTopOffset(BubbleData bubble, BlockBox anchorBox, float currentOffset, boolean adjustByMargin) {
        float paddingTop;
        if (anchorBox.isBlockBoxView()) {
            paddingTop = currentOffset - (anchorBox.getSurroundingAreaTop() + anchorBox.getContentOffsetY());
            float position;
            // fraction of the adjoining margin to skip, chosen by the bubble's position identifier
            switch (bubble.getPosition()) {
                case 163:
                    position = 0.0F;
                    break;
                case 165:
                    position = 1.0F;
                    break;
                default:
                    position = 0.5F;
                    break;
            }
            // For a next sibling, the box moves down by that fraction of the anchor's top margin.
            // Otherwise it moves to the anchor's margin box height minus the unskipped part of its
            // bottom margin, e.g. 80 − 20 × 0.5 = 70.
            if (adjustByMargin) {
                paddingTop += anchorBox.getMarginTop() * position;
            } else {
                paddingTop += anchorBox.getMarginBoxHeight() - anchorBox.getMarginBottom() * (1.0F - position);
            }
        } else {
            paddingTop = currentOffset - (anchorBox.getSurroundingAreaTop() + anchorBox.getContentOffsetY());
        }
        // In paged media, the top padding of the anchor's page box is added too.
        paddingTop += anchorBox.getViewRoot().isPagedMedia() ? anchorBox.getPageBox().getPaddingTop() : 0.0F;
        return paddingTop;
    }

}
