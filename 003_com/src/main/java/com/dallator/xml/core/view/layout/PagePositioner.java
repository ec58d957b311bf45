/*
 * Computes where a layout box sits relative to its parent box, and where page margin boxes sit on
 * the page. Horizontal and vertical offsets first pick a case: page margin boxes use
 * marginBoxOrigin, flex children use the flex alignment, children of a grid parent use their
 * parent's span, and all other boxes search for a neighbouring anchor box with findAnchor. From
 * that anchor the offsets are summed up the layout-parent chain by sumSpan or verticalSpan, and
 * the result is shifted back by the grid cell origin when the parent box is a grid container. It
 * also reports intrinsic and minimum sizes through the inherited content width calculator.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;

import java.awt.geom.Point2D;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Holds no fields of its own, so each call recomputes its result from the box tree; getContext and
 * getContentWidthCalculator are inherited from BoxContextHolder.
 */
public final class PagePositioner extends BoxContextHolder {

    public PagePositioner(ViewRoot viewRoot) {
        super(viewRoot);
    }

    /**
     * Offset of the box's left edge from its parent box's left edge.
     */
    final float leftOffset(LayoutBox box) {

        return horizontalOffset(box, true);
    }


    /**
     * Offset of the right edge, taken as the box's bounds width minus the offset measured from the
     * right; for example, a width of 500 and a right-measured offset of 120 give 380.
     */
    final float rightOffset(LayoutBox layoutBox) {
        return layoutBox.getBounds2().width
                                - horizontalOffset(layoutBox, false);
    }

    /**
     * The order of the checks matters: a page margin box is handled before box.getParent() is
     * read, so every other box must have a parent or this throws.
     */
    private float horizontalOffset(LayoutBox box, boolean fromLeft) {
        if (box.isPageMargin()) {
            Point2D.Float origin = marginBoxOrigin((PageMarginBox) box);
            return origin.x;
        }
        // A flex item is placed from its container's alignment instead of from a neighbour.
        if (box.getParent().isFlex()) {
            return alignedHorizontalOffset(box, fromLeft);
        }
        // A child of a grid parent takes the span of that parent, with no anchor search.
        if (box.getParent().isGrid()) {
            return marginSpan(box, fromLeft);
        }
        float x = 0;
        LayoutBox parentBox = box.getParentBox();
        boolean rtl = false;
        if (parentBox != null) {
            rtl = parentBox.isRtlContext();
            // An inline delegate parent returns its nearest scroll box's start width directly,
            // skipping the padding and the anchor search below.
            if (parentBox.isInlineDelegate()) {
                return parentBox.findNearestScrollBox().getOuterWidthStart();
            }
            // The parent's left padding is the base that every anchor sum below adds to.
            x += parentBox.getPaddingLeft();
        }
        // forWidth is true, so findNeighbor stops at block-level siblings and floats and looks
        // only at inline ones.
        AnchorResult anchorResult = findAnchor(box, true, rtl);
        LayoutBox anchor = anchorResult.anchor;
        // When measuring from the right and the anchor is the parent itself, the offset is the
        // padding plus the whole content width.
        if (anchor == parentBox && !fromLeft) {
            return x + anchor.getContentWidth();
        }
        // Sets which end of the anchor is measured: a next sibling is read forward unless flipped,
        // with the choice inverted in RTL; a previous sibling is read forward only in RTL; the
        // parent is read forward unless RTL.
        boolean forward = true;
        switch (anchorResult.direction) {
        case NEXT_SIBLING:
            forward = !anchorResult.flipped;
            if (rtl) {
                forward = !forward;
            }
            break;
        case PREVIOUS_SIBLING:
            forward = rtl;
            break;
        case PARENT:
            forward = !rtl;
            break;
        }
        // A sibling anchor skips its own start width (skipFirstContent is true), while a parent
        // anchor counts it.
        x += sumSpan(anchor,
                anchorResult.direction != AnchorResult.Direction.PARENT,
                parentBox, forward);

        // In a grid container the sum is made relative to the box's grid cell; for example, a sum
        // of 75 with padding 10 and a cell x of 40 gives 25.
        if (parentBox != null && parentBox.isGridContainer()) {
            GridLayout3 grid = parentBox.getGridData();
            if (grid != null) {
                x -= parentBox.getPaddingLeft()
                                        + grid.computeRectFor(parentBox,
                                                              box,
                                                              null,
                                                              false).x;
            }
        }

        return x;
    }

    /*
     * Sums the horizontal offsets of the box chain from the given child up
     * to, but not including, the parent. When not going forward, the first
     * box also contributes its width.
     */
    private float sumSpan(LayoutBox child,
            boolean skipFirstContent,
            LayoutBox parent,
            boolean forward) {
        // Running total; each box on the chain adds its start width and horizontal offset.
        float x = 0;
        // commonAncestor returns null once the parent's chain is left, so the walk ends either at
        // the given parent or at null.
        for (LayoutBox box = child; box != null && box != parent;
             box = commonAncestor(box, parent)) {
            // The first box's own start width is left out when skipFirstContent is set.
            if (box != child || !skipFirstContent) {
                x += box.getOuterWidthStart();
            }
            // A line-split inline is measured through its first fragment when going forward and
            // its last fragment otherwise.
            if (box.isInline() && ((InlineTextBox) box).isLineSplitted()) {
                InlineTextBox aggregate = (InlineTextBox) box;
                AbstractLayoutBox edgeFragment = forward
                                ? aggregate.getFirstFragment()
                                : aggregate.getLastFragment();
                x += edgeFragment.getHorizontalOffset();
                // Going backward adds the edge fragment's width once, and then forward is reset so
                // that ancestors add only their offsets.
                if (!forward) {
                    x += edgeFragment.getWidth();
                    forward = true;
                }
            } else {
                x += box.getHorizontalOffset();
                if (!forward) {
                    // Going backward, a sibling anchor adds its full outer width and a parent
                    // anchor only its content width; for example, an offset of 30 and an outer
                    // width of 50 give 80 for the first box.
                    if (skipFirstContent) {
                        x += box.getOuterWidth2();
                    } else {
                        x += box.getContentWidth();
                    }
                    forward = true;
                }
            }
        }
        return x;
    }

    /**
     * Vertical counterpart of horizontalOffset, measured from the parent box's top edge; here too,
     * every box that is not a page margin box needs a parent.
     */
    final float topOffset(LayoutBox box) {
        if (box.isPageMargin()) {
            Point2D.Float origin = marginBoxOrigin((PageMarginBox) box);
            return origin.y;
        }
        if (box.getParent().isFlex()) {
            return alignedVerticalOffset(box);
        }
        // A child of a grid parent takes the vertical span of that parent.
        if (box.getParent().isGrid()) {
            return inlineVerticalOffset(box);
        }
        float y = 0;
        LayoutBox parentBox = box.getParentBox();
        // An inline delegate parent returns its scroll box's top start plus its content offset,
        // with no anchor search.
        if (parentBox != null && parentBox.isInlineDelegate()) {
            LayoutBox scrollBox = parentBox.findNearestScrollBox();
            return scrollBox.getOuterHeightStart()
                                        + scrollBox.getContentOffsetY();
        }
        // forWidth is false, so block-level siblings can serve as the anchor.
        AnchorResult anchorResult = findAnchor(box,
                false,
                parentBox != null ? parentBox.isRtlContext() : false);
        LayoutBox anchor = anchorResult.anchor;
        // Only a next-sibling anchor counts as forward; previous siblings and parents are read
        // backward.
        boolean forward = anchorResult.direction
                                == AnchorResult.Direction.NEXT_SIBLING;

        if (parentBox != null) {
            y += parentBox.getPaddingTop();
        }
        // A parent anchor needs no adjustment, because its top is already the start point of the
        // sum.
        if (anchorResult.direction != AnchorResult.Direction.PARENT) {
            // A box with layout content weighs the anchor's margin according to the position of
            // the box's line box.
            if (box.hasLayoutContent()) {
                BubbleLine line = box.getLineBox();
                y = applyBoxOffset(line, anchor, y, forward);
            } else {
                // Subtracting the anchor's start and content offset cancels the amount
                // verticalSpan adds for the anchor, unless the anchor is an inline flow block. A
                // previous breakable anchor instead adds its computed height and getOuterWidth()
                // and removes its content offset.
                if (anchor.isBreakable()) {
                    if (forward) {
                        y -= anchor.getOuterHeightStart()
                                                + anchor.getContentOffsetY();
                    } else {
                        y = y + (anchor.getComputedHeight()
                                                + anchor.getOuterWidth())
                                                - anchor.getContentOffsetY();
                    }
                } else {
                    y -= anchor.getOuterHeightStart()
                                            + anchor.getContentOffsetY();
                }
            }
        }

        // Adds the anchor's offsets and those of its layout ancestors up to the parent box.
        y += verticalSpan(anchor, parentBox, forward);

        // As in horizontalOffset, a grid container's padding and cell y are removed so that the
        // result is relative to the cell.
        if (parentBox != null && parentBox.isGridContainer()) {
            GridLayout3 grid = parentBox.getGridData();
            if (grid != null) {
                y -= parentBox.getPaddingTop()
                                        + grid.computeRectFor(parentBox,
                                                              box,
                                                              null,
                                                              false).y;
            }
        }

        return y;
    }

    /*
     * Sums the vertical offsets of the box chain from the given child up
     * to, but not including, the parent.
     */
    private float verticalSpan(LayoutBox child,
            LayoutBox parent,
            boolean forward) {
        LayoutBox box;
        // Set when the chain passes through a page float area.
        boolean containsPageFloat = false;
        float y = 0;
        for (box = child; box != null && box != parent;
             box = commonAncestor(box, parent)) {
            // Inline flow blocks add no outer start or content offset, only their vertical offset.
            if (!box.isInlineFlowBlock()) {
                y += box.getOuterHeightStart()
                                        + box.getContentOffsetY();
            }
            // Split inlines use the fragment matching the direction; unlike sumSpan, forward is
            // never reset here.
            if (box.isInline() && ((InlineTextBox) box).isLineSplitted()) {
                y += (forward
                                        ? ((InlineTextBox) box).getFirstFragment()
                                        : ((InlineTextBox) box).getLastFragment()).getVerticalOffset();
            } else {
                // An absolutely positioned box adds its top value on top of its vertical offset.
                if (box.isAbsolutelyPositioned()) {
                    y += box.getTop();
                }
                y += box.getVerticalOffset();
            }
            if (box.isPageFloatArea()) {
                containsPageFloat = true;
            }
        }
        // the float offset applies only if no page float area was crossed
        if (!containsPageFloat && box != null && box.isPage2()) {
            y += ((Container2) box).getFloatTop();
        }
        return y;
    }

    /**
     * Horizontal offset for a child of a grid parent, measured from the parent's span rather than
     * from the child itself.
     */
    private float marginSpan(LayoutBox box, boolean fromLeft) {
        LayoutBox parent = box.getParent();
        // A positioned parent gives 0 from the left; from the right it gives the grid cell width
        // when grid data exists, or else the parent's content width.
        if (parent.isPositioned()) {
            if (fromLeft) {
                return 0;
            }
            GridLayout3 grid = parent.getGridData();
            if (grid != null) {
                return grid.computeRectFor(parent, box, null, false).width;
            }
            return parent.getContentWidth();
        }
        float x = 0;
        LayoutBox parentBox = box.getParentBox();
        // fromLeft is also passed as forward, so a right-side offset adds the parent's content
        // width in sumSpan, because skipFirstContent is false.
        x += parentBox.selectPaddingValue(false, fromLeft);
        x += sumSpan(parent, false, parentBox, fromLeft);
        return x;
    }

    /**
     * Vertical offset for a child of a grid parent: the parent box's top padding, unless the
     * parent is positioned, plus the parent's span read backward.
     */
    private float inlineVerticalOffset(LayoutBox box) {
        float y = 0;
        LayoutBox parent = box.getParent();
        LayoutBox parentBox = box.getParentBox();
        if (!parent.isPositioned()) {
            y += parentBox.getPaddingTop();
        }
        y += verticalSpan(parent, parentBox, false);
        return y;
    }

    /**
     * Vertical offset for a flex item, taken from the alignment on the vertical axis:
     * justify-content for a column container and the item alignment for a row container.
     */
    private float alignedVerticalOffset(LayoutBox box) {
        LayoutBox parent = box.getParent();
        FlexAlignmentResolver.AlignmentValue align = parent.getFlexData().isColumn()
                                ? parent.getResolvedJustifyContent()
                                : box.getItemsAlignment();
        LayoutBox parentBox = box.getParentBox();
        float y = parent.getPaddingTop();
        // Centred and space-around items add half the content height, and end items add all of it;
        // for example, padding 8 and content height 200 give 108 when centred, before the span.
        // Any other value adds nothing.
        switch (align) {
        case CENTER_UNSAFE:
        case SPACE_AROUND:
            y += parent.getContentHeight() / 2.0f;
            break;
        case END_UNSAFE:
        case FLEX_END_UNSAFE:
            y += parent.getContentHeight();
            break;
        }
        y += verticalSpan(parent, parentBox, false);
        return y;
    }

    /**
     * Horizontal offset for a flex item: item alignment in a column container and justify-content
     * in a row container.
     */
    private float alignedHorizontalOffset(LayoutBox box, boolean fromLeft) {
        LayoutBox parent = box.getParent();
        FlexAlignmentResolver.AlignmentValue align = parent.getFlexData().isColumn()
                                ? box.getItemsAlignment()
                                : parent.getResolvedJustifyContent();
        // Self alignments swap to the opposite end only when the item's direction differs from its
        // container's. Otherwise SELF_START stays at the start and SELF_END is handled with the
        // end cases.
        switch (align) {
        case SELF_START_UNSAFE:
            if (box.isLtrDirection() != parent.isLtrDirection()) {
                align = FlexAlignmentResolver.AlignmentValue.END_UNSAFE;
            }
            break;
        case SELF_END_UNSAFE:
            if (box.isLtrDirection() != parent.isLtrDirection()) {
                align = FlexAlignmentResolver.AlignmentValue.START_UNSAFE;
            }
            break;
        }
        LayoutBox parentBox = box.getParentBox();
        float x = parent.getPaddingLeft();
        switch (align) {
        case CENTER_UNSAFE:
        case SPACE_AROUND: {
            // An auto width is replaced by the preferred width within the parent's content width;
            // for example, content 300 and a width of 100 add 100.
            float w = box.getWidthLength().isAuto()
                                    ? getContentWidthCalculator().getPreferredWidth(box,
                                                parent.getContentWidth())
                                    : box.getComputedWidth();
            x += (parent.getContentWidth() - w) / 2.0f;
            break;
        }
        case END_UNSAFE:
        case FLEX_END_UNSAFE:
        case SELF_END_UNSAFE: {
            // End alignment puts the item's right edge at the content edge: content 300 minus a
            // width of 100 adds 200.
            float w = box.getWidthLength().isAuto()
                                    ? getContentWidthCalculator().getPreferredWidth(box,
                                                parent.getContentWidth())
                                    : box.getComputedWidth();
            x += parent.getContentWidth() - w;
            break;
        }
        }
        // The flex container's own span up to the parent box is added last.
        x += sumSpan(parent, false, parentBox, fromLeft);
        return x;
    }

    /*
     * Finds the neighbouring box that serves as the reference for
     * positioning the given box.
     */
    private AnchorResult findAnchor(LayoutBox box, boolean forWidth, boolean rtl) {
        // Whether the box is inline is read from its display property, not from the box type.
        boolean inline = BoxTreeBuilder.isInlineDisplay(box.getBoxInfo().getValue(CssProperty.RO_DISPLAY).getIdentValue());
        LayoutBox next = findNeighbor(box, forWidth, true, inline);
        LayoutBox previous;
        boolean flipped = false;
        // The previous neighbour is searched only for inline boxes or when no next neighbour
        // exists.
        if (next == null || inline) {
            previous = findNeighbor(box, forWidth, false, inline);
        } else {
            previous = null;
        }
        // flipped is set only when the next inline's edge fragment runs against the context
        // direction and the previous inline's other edge fragment runs the same way as the next
        // one's.
        if (next != null && next.isInline()) {
            boolean startDirRtl = !((InlineTextBox) next).getEdgeFragment(false).isLtrDirection();
             if (startDirRtl != rtl) {
                 LayoutBox neighbor = findNeighbor(box,
                                 forWidth,
                                 false,
                                 false);
                 if (neighbor != null
                                         && neighbor.isInline()
                                         && startDirRtl == !((InlineTextBox)
                                                                 neighbor).getEdgeFragment(true).isLtrDirection()) {
                     flipped = true;
                 }
             }
        }
        LayoutBox anchor = null;
        AnchorResult.Direction anchorDirection = null;
        // An inline next to a stacking context anchors to that context's last or first visible
        // child; the previous side is tried first.
        if (inline) {
            if (previous != null && previous.isStackingContext()) {
                anchor = previous.getLastVisibleChild();
                anchorDirection = AnchorResult.Direction.PREVIOUS_SIBLING;
            } else if (next != null && next.isStackingContext()) {
                anchor = next.getFirstVisibleChild();
                anchorDirection = AnchorResult.Direction.NEXT_SIBLING;
            }
        }
        // Otherwise the next neighbour is preferred over the previous one, and with neither the
        // search climbs the ancestors.
        if (anchor == null) {
            if (next != null) {
                anchor = next;
                anchorDirection = AnchorResult.Direction.NEXT_SIBLING;
            } else if (previous != null) {
                anchor = previous;
                anchorDirection = AnchorResult.Direction.PREVIOUS_SIBLING;
            } else {
                anchorDirection = AnchorResult.Direction.PARENT;
                LayoutBox parent = box.getParent();
                // The first ancestor that establishes a formatting context becomes the anchor
                // itself; below it, an ancestor's previous and then next neighbour is used. The
                // direction stays PARENT even when the anchor found is a neighbour of an ancestor.
                while (anchor == null && parent != null) {
                    if (parent.establishesFormattingContext()) {
                        anchor = parent;
                    } else {
                        anchor = findNeighbor(parent, false, false, false);
                        if (anchor == null) {
                            anchor = findNeighbor(parent,
                                    false,
                                    true,
                                    false);
                        }
                    }
                    parent = parent.getParent();
                }
                /*
                 * An anchor found further up the tree that is a skippable
                 * inline is replaced by a sibling anchor, if there is one.
                 */
                if (anchor != null && isSkippable(anchor)) {
                    // forWidth is passed as inlineRequired, so horizontal searches accept only
                    // inline candidates.
                    AnchorResult result = searchSiblingAnchor(anchor,
                            forWidth);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return new AnchorResult(anchor, anchorDirection, flipped);
    }

    /**
     * Starting at the anchor and moving up, it returns the first box that is inline or establishes
     * a formatting context (as PARENT), or the nearest usable sibling. Returns null when the root
     * is passed.
     */
    private AnchorResult searchSiblingAnchor(LayoutBox anchor,
            boolean inlineRequired) {
        // walk up until a box can serve as reference by itself
        LayoutBox parent = anchor;
        while (parent != null) {
            if (parent.isInline2() || parent.establishesFormattingContext()) {
                return new AnchorResult(parent, AnchorResult.Direction.PARENT, false);
            }
            LayoutBox prev = parent.getPrevVisibleSibling();
            LayoutBox post = parent.getNextVisibleSibling();
            // scan siblings on both sides for a non-empty candidate
            while (prev != null || post != null) {
                if (prev != null) {
                    if (!isSkippable(prev)) {
                        LayoutBox candidate = filterCandidate(prev, inlineRequired);
                        if (candidate != null) {
                            return new AnchorResult(candidate,
                                    AnchorResult.Direction.PREVIOUS_SIBLING,
                                    false);
                        }
                    }
                    prev = prev.getPrevVisibleSibling();
                }
                if (post != null) {
                    if (!isSkippable(post)) {
                        LayoutBox candidate = filterCandidate(post, inlineRequired);
                        if (candidate != null) {
                            return new AnchorResult(candidate,
                                    AnchorResult.Direction.NEXT_SIBLING,
                                    false);
                        }
                    }
                    post = post.getNextVisibleSibling();
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * A skippable box is an inline text box that is not split across lines and has no line break
     * state; non-inline boxes are never skippable.
     */
    private boolean isSkippable(LayoutBox box) {
        if (box.isInline()) {
            InlineTextBox text = (InlineTextBox) box;
            return !text.isLineSplitted()
                                    && (text.getLineBreakState() == null);
        }
        return false;
    }

    /*
     * Returns the nearest preceding or following sibling in normal flow.
     * Empty boxes of zero size are skipped.
     */
    private LayoutBox findNeighbor(LayoutBox box,
            boolean skipFloats,
            boolean forward,
            boolean includeAnchors) {
        // A box outside normal flow is first replaced by its sibling in the search direction; a
        // box in normal flow is itself the first candidate.
        if (box != null && !box.isNormalFlow()) {
            box = box.getSibling(forward);
        }
        while (box != null) {
            if (box.isNormalFlow()) {
                // With skipFloats, a block-level box ends the search with null, unless
                // includeAnchors is set and it is a stacking context, in which case its visible
                // child at the edge facing the search is returned.
                if (skipFloats && !box.isInline()) {
                    if (includeAnchors && box.isStackingContext()) {
                        return box.getEdgeVisibleChild(forward);
                    }
                    return null;
                }
                // An inline of zero inline width that no line holds (white space collapsed at the
                // end of a line) has no place in the flow, so it counts as empty.
                if (!box.isEmpty() && !(isSkippable(box) && box.getInlineWidth() == 0)) {
                    return box;
                }
                // An empty box stops the search, except for a zero-width inline or an anonymous
                // box of zero outer height, which are stepped over.
                if ((!box.isInline() || box.getInlineWidth() != 0)
                                        && (!box.isAnonymous()
                                                                || box.getOuterHeight2() != 0)) {
                    return null;
                }
                box = box.getSibling(forward);
            } else {
                // With skipFloats, an out-of-flow float ends the search; other out-of-flow boxes
                // are stepped over.
                if (skipFloats && box.isFloated()) {
                    return null;
                }
                box = box.getSibling(forward);
            }
        }
        return null;
    }

    /**
     * Rejects null and empty boxes, and also non-inline boxes when inlineRequired is set.
     */
    private LayoutBox filterCandidate(LayoutBox box,
            boolean inlineRequired) {
        if (box == null
                                || box.isEmpty()
                                || (inlineRequired && !box.isInline())) {
            return null;
        }
        return box;
    }

    /*
     * Returns the layout parent of the box, or null if the given ancestor
     * or the root is reached first along the box's parent chain.
     */
    private LayoutBox commonAncestor(LayoutBox box, LayoutBox ancestor) {
        LayoutBox layoutParent = box.getLayoutParent2();
        LayoutBox parent = box.getParent();
        // Climbs getParent until the layout parent is reached. When the layout parent is the
        // ancestor itself, the loop exits first and returns it, which ends the callers' loops
        // through their box != parent check.
        while (parent != layoutParent) {
            if (parent == null || parent == ancestor) {
                return null;
            }
            parent = parent.getParent();
        }
        return layoutParent;
    }

    /**
     * Adjusts y for a breakable anchor by a share of its margin set by the line's position: none
     * at TOP, all at BOTTOM and half otherwise. For example, a top margin of 20 adds 10 in the
     * default case.
     */
    private float applyBoxOffset(BubbleLine line,
            LayoutBox box,
            float y,
            boolean forward) {
        // As in topOffset, the subtraction cancels what verticalSpan later adds for the anchor.
        if (box.isBreakable()) {
            y -= box.getOuterHeightStart()
                                    + box.getContentOffsetY();
            float v;
            switch (line.getPosition()) {
            case TOP:
                v = 0;
                break;
            case BOTTOM:
                v = 1f;
                break;
            default:
                v = 0.5f;
                break;
            }
            if (forward) {
                y += box.getMarginTopValue() * v;
            } else {
                // Going backward, the anchor must be a BlockBox: it adds the outer height minus
                // the unused share of the bottom margin.
                y += box.getOuterHeight()
                                        - ((BlockBox) box).getMarginBottomValue()
                                        * (1f - v);
            }
        } else {
            y -= box.getOuterHeightStart()
                                    + box.getContentOffsetY();
        }
        // In a page-area-relative context, the page area's top padding is added to every result.
        return y
                                + (getContext().isPageAreaRelative()
                                                        ? box.getPageArea()
                                                                                .getPaddingTop()
                                                        : 0);
    }

    /**
     * Returns a margin box's area in the page's trim-box coordinates, built from the page margins
     * and the trim size; a null type throws.
     */
    public final FloatRect computeMarginBoxArea(PageMarginBox box) {
        PageBox pageArea = box.getPageArea();
        float x = 0;
        float y = 0;
        float width = 0;
        float height = 0;
        // Width between the side margins; for example, a trim width of 600 with margins of 50 and
        // 40 gives 510.
        float availWidth = pageArea.getTrimWidth()
                                - pageArea.getMarginLeftValue()
                                - pageArea.getMarginRightValue();
        float availHeight = pageArea.getTrimHeight()
                                - pageArea.getMarginTopValue()
                                - pageArea.getMarginBottomValue();
        CSSMarginRuleImpl.PageMarginType type = box.getPageMarginType();
        if (type == null) {
            throw new IllegalStateException("unknown page margin box type");
        }
        switch (type) {
        case AT_TOP_LEFT_CORNER:
            width = pageArea.getMarginLeftValue();
            height = pageArea.getMarginTopValue();
            break;
        case AT_TOP_LEFT:
        // The three top boxes share one strip between the corners; marginBoxOrigin then places
        // each one inside it.
        case AT_TOP_CENTER:
        case AT_TOP_RIGHT:
            x = pageArea.getMarginLeftValue();
            width = availWidth;
            height = pageArea.getMarginTopValue();
            break;
        // AT_TOP spans the whole trim width, corners included.
        case AT_TOP:
            width = pageArea.getTrimWidth();
            height = pageArea.getMarginTopValue();
            break;
        case AT_TOP_RIGHT_CORNER:
            x = pageArea.getTrimWidth()
                            - pageArea.getMarginRightValue();
            width = pageArea.getMarginRightValue();
            height = pageArea.getMarginTopValue();
            break;
        case AT_BOTTOM_LEFT_CORNER:
            y = pageArea.getTrimHeight()
                            - pageArea.getMarginBottomValue();
            width = pageArea.getMarginLeftValue();
            height = pageArea.getMarginBottomValue();
            break;
        case AT_BOTTOM_LEFT:
        case AT_BOTTOM_CENTER:
        case AT_BOTTOM_RIGHT:
            x = pageArea.getMarginLeftValue();
            y = pageArea.getTrimHeight()
                            - pageArea.getMarginBottomValue();
            width = availWidth;
            height = pageArea.getMarginBottomValue();
            break;
        case AT_BOTTOM:
            y = pageArea.getTrimHeight()
                            - pageArea.getMarginBottomValue();
            width = pageArea.getTrimWidth();
            height = pageArea.getMarginBottomValue();
            break;
        case AT_BOTTOM_RIGHT_CORNER:
            x = pageArea.getTrimWidth()
                            - pageArea.getMarginRightValue();
            y = pageArea.getTrimHeight()
                            - pageArea.getMarginBottomValue();
            width = pageArea.getMarginRightValue();
            height = pageArea.getMarginBottomValue();
            break;
        case AT_LEFT_TOP:
        case AT_LEFT_MIDDLE:
        case AT_LEFT_BOTTOM:
            y = pageArea.getMarginTopValue();
            width = pageArea.getMarginLeftValue();
            height = availHeight;
            break;
        case AT_RIGHT_TOP:
        case AT_RIGHT_MIDDLE:
        case AT_RIGHT_BOTTOM:
            x = pageArea.getTrimWidth()
                            - pageArea.getMarginRightValue();
            y = pageArea.getMarginTopValue();
            width = pageArea.getMarginRightValue();
            height = availHeight;
            break;
        // The bubble area covers the whole trim box.
        case RO_AT_BUBBLE_AREA:
            width = pageArea.getTrimWidth();
            height = pageArea.getTrimHeight();
            break;
        }
        return new FloatRect(x, y, width, height);
    }

    /**
     * Places the margin box inside its area: left or top boxes at the area's start, centred boxes
     * halfway, and right or bottom boxes at the far edge minus the box's outer size.
     * horizontalOffset reads only x and topOffset only y.
     */
    public final Point2D.Float marginBoxOrigin(PageMarginBox box) {
        FloatRect bounds = computeMarginBoxArea(box);
        CSSMarginRuleImpl.PageMarginType type = box.getPageMarginType();
        if (type == null) {
            throw new IllegalStateException("unknown page margin box type");
        }
        switch (type) {
        case AT_TOP_LEFT_CORNER:
            return new Point2D.Float(bounds.x, bounds.y);
        case AT_TOP_LEFT:
        case AT_TOP:
            return new Point2D.Float(bounds.x, bounds.y);
        // For example, an area at x 50 with width 510 and a box of outer width 110 give 50 + 255 -
        // 55 = 250.
        case AT_TOP_CENTER: {
            float x = bounds.x + bounds.width / 2
                            - box.getOuterWidth2() / 2;
            return new Point2D.Float(x, bounds.y);
        }
        case AT_TOP_RIGHT:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y);
        case AT_TOP_RIGHT_CORNER:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y);

        case AT_BOTTOM_LEFT_CORNER:
            // Bottom boxes rise by their outer height from the area's bottom edge.
            return new Point2D.Float(bounds.x, bounds.y
                            + bounds.height
                            - box.getOuterHeight());
        case AT_BOTTOM_LEFT:
        case AT_BOTTOM:
            return new Point2D.Float(bounds.x, bounds.y
                            + bounds.height
                            - box.getOuterHeight());
        case AT_BOTTOM_CENTER:
            return new Point2D.Float(bounds.x
                                            + bounds.width
                                            / 2
                                            - box.getOuterWidth2()
                                            / 2, bounds.y
                                            + bounds.height
                                            - box.getOuterHeight());
        case AT_BOTTOM_RIGHT:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(), bounds.y
                                            + bounds.height
                                            - box.getOuterHeight());
        case AT_BOTTOM_RIGHT_CORNER:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y + bounds.height
                                            - box.getOuterHeight());

        case AT_LEFT_TOP:
            return new Point2D.Float(bounds.x, bounds.y);
        case AT_LEFT_MIDDLE:
            // Vertical centring uses half the area height minus half the box's outer height.
            return new Point2D.Float(bounds.x,
                        bounds.y + bounds.height / 2
                                                - box.getOuterHeight() / 2);
        case AT_LEFT_BOTTOM:
            return new Point2D.Float(bounds.x, bounds.y
                            + bounds.height
                            - box.getOuterHeight());

        case AT_RIGHT_TOP:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y);
        case AT_RIGHT_MIDDLE:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y + bounds.height / 2
                                            - box.getOuterHeight() / 2);
        case AT_RIGHT_BOTTOM:
            return new Point2D.Float(
                    bounds.x
                                            + bounds.width
                                            - box.getOuterWidth2(),
                    bounds.y + bounds.height
                                            - box.getOuterHeight());
        case RO_AT_BUBBLE_AREA:
            // The bubble area's origin is the right edge of its area, at the top.
            return new Point2D.Float(bounds.x + bounds.width, bounds.y);

        // Any type not listed above throws, just as a null type does.
        default:
            throw new IllegalStateException(
                    "unknown page margin box type");
        }
    }

    /**
     * Immutable result of the anchor search: the reference box, how it relates to the positioned
     * box, and whether the reading direction was flipped. flipped can be true only when the result
     * comes from the end of findAnchor.
     */
    static final class AnchorResult {
        public final LayoutBox anchor;
        public final Direction direction;
        public final boolean flipped;

        enum Direction {
            PREVIOUS_SIBLING,
            NEXT_SIBLING,
            PARENT
        }

        public AnchorResult(LayoutBox anchor, Direction direction, boolean flipped) {
            super();
            this.anchor = anchor;
            this.direction = direction;
            this.flipped = flipped;
        }
    }



    /** The width the box takes without constraints: a replaced element's intrinsic width, else its max-content width. */
    public float getIntrinsicWidth(LayoutBox box) {
        // A replaced element's own intrinsic width wins when it has one.
        ReplacedElement replaced = box.getReplacedElement();
        if (replaced != null && replaced.hasIntrinsicWidth()) {
            return replaced.getIntrinsicWidth();
        }
        // The fallback is the max-content width of the content box, measured against the width of
        // getBoundsForHeight(true).
        return getContentWidthCalculator().getMaxContentWidth(box, box.getBoundsForHeight(true).width, LayoutBox.BoxArea.CONTENT_BOX);
    }

    /**
     * Uses the replaced element's intrinsic height when it has one, or else the box's computed
     * height.
     */
    public float getIntrinsicHeight(LayoutBox box) {
        ReplacedElement replaced = box.getReplacedElement();
        if (replaced != null && replaced.hasIntrinsicHeight()) {
            return replaced.getIntrinsicHeight();
        }
        return box.getComputedHeight();
    }

    /** The narrowest width the box can take: its min-content width. */
    public float getMinimumWidth(LayoutBox box) {
        // Uses the same available width and content-box area as the fallback in getIntrinsicWidth.
        return getContentWidthCalculator().getMinContentWidth(box, box.getBoundsForHeight(true).width, LayoutBox.BoxArea.CONTENT_BOX);
    }
}
