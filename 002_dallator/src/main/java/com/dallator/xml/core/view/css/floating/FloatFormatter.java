package com.dallator.xml.core.view.css.floating;

import com.dallator.util.RangeList;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.fragmentation.Fragmenter;
import com.dallator.xml.core.view.css.fragmentation.PageBreakInfo;
import com.dallator.xml.core.view.css.floats.FloatFilters;
import com.dallator.xml.core.view.css.floats.FloatTracker;
import com.dallator.xml.core.view.css.traverse.IteratorCursor;
import com.dallator.xml.core.view.css.traverse.NodeCursor;
import com.dallator.xml.core.view.css.traverse.NodeVerdict;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * A formatter for float boxes.
 */
public class FloatFormatter {

    /**
     * Constant Clearance object for no clearance:
     */
    static final Clearance NO_CLEARANCE = new Clearance(0, 0);

    /**
     * Box for which we compute the float layout.
     */
    private BoxView rootBox;

    /**
     * Range of floats for <code>rootBox</code>.
     */
    RangeList floats;

    /**
     * Invalidator registered at the float cache.
     */
    private FloatCacheListener cacheListener;

    /**
     * The horizontal position of the last float.
     */
    private int offsetX;

    /**
     * The vertical position of the current float.
     */
    private int floatHeight;

    /**
     * Set by layoutFloats when a laid-out float's formatter reports break type 1 or 2; reset at
     * the start of every call.
     */
    private boolean adjusted = false;

    /**
     * Creates a new float formatter.
     *
     * @param rootBox the box for which we compute the float layout
     */
    public FloatFormatter(BoxView rootBox) {
        this.rootBox = rootBox;
    }

    /**
     * Creates a cursor over the floats following <code>baseBox</code>
     * (direction 1) or preceding it in reverse order (any other direction).
     */
    NodeCursor createFloatCursor(Box baseBox, short direction,
                                 NodeVerdict filter) {
        // The float list is built lazily; it stays null when the root has no following box or the
        // cache has no floats, which both yield an empty cursor.
        initFloatList();

        if (floats == null || floats.isEmpty())
            return NodeCursor.EMPTY;

        ListIterator iterator;
        boolean reversed = false;

        // Forward cursors start at the box after baseBox so baseBox itself is never returned;
        // backward cursors start at baseBox and walk toward earlier floats.
        if (direction == 1) {
            Box next = baseBox.iterateNextBoxViewNode();
            if (next == null)
                return NodeCursor.EMPTY;
            iterator = floats.listIteratorAt(next);
        } else {
            reversed = true;
            iterator = floats.listIteratorAt(baseBox);
        }

        // An iterator with nothing in the chosen direction is replaced by NodeCursor.EMPTY so
        // callers never wrap an exhausted iterator.
        if (!(reversed ? iterator.hasPrevious() : iterator.hasNext()))
            return NodeCursor.EMPTY;

        return new IteratorCursor(reversed ? new ReverseListIterator(iterator)
                : iterator, filter);
    }

    /**
     * Returns the next laid-out float that is in the same formatting context.
     *
     * @param cursor a cursor over floats
     * @param box    the box for which the formatting context is defined
     * @param all    <code>true</code>, if floats of other formatting
     *               contexts shall be taken into account, too
     * @return the next float in <code>cursor</code>
     */
    static BoxView nextFloat(NodeCursor cursor, BoxView box,
                             boolean all) {
        BoxView another;
        BoxView bfContext = box.getBlockFormattingContext();

        for (another = (BoxView) cursor.next(); another != null; another = (BoxView) cursor.next()) {
            // Only floats with layout state 0 are returned; any float whose state is 1 or higher
            // is skipped as needing relayout. With all false, the float must also share the block
            // formatting context of box.
            if (
                    // floats which require relayout
                    // are ignored
                    (another.getLayoutState() < 1
                            && (all // process all floats
                            // not just of this context
                            || another.getBlockFormattingContext() == bfContext))
            )
                return another;
        }
        return null;
    }

    /**
     * Restricts the document-wide float range to the subtree of rootBox: from the first box after
     * rootBox up to, excluding, the first box after its subtree. With no box after the subtree,
     * the tail of the range is used.
     */
    private void initFloatList() {
        if (this.floats != null)
            return;

        Box first = this.rootBox.iterateNextBoxViewNode();

        if (first == null)
            return;

        FloatTracker cache = this.rootBox.getViewRoot().getFloatCache();
        RangeList floats = cache.getFloats();

        if (floats == null)
            return;

        // add listener to invalidate float range:
        if (this.cacheListener == null) {
            this.cacheListener = new FloatCacheListener();
            cache.addListener(this.cacheListener);
        }

        Box end = rootBox.iterateNextBoxViewNodeSkipSubtree();
        if (end == null) {
            this.floats = (RangeList) floats.tailSet(first);
        } else {
            this.floats = (RangeList) floats.subSet(first, end);
        }
    }

    /**
     * Lays out the floated children of <code>start</code> which require
     * layout.
     *
     * @param start  the box whose floated children get laid out
     * @param pass   the layout pass
     * @param width2 maximum width for floats
     */
    void layoutFloats(BoxView start, int pass, int width2) {
        // Cleared before the early return so a stale value from an earlier pass never survives a
        // call on a tree without floats.
        this.adjusted = false;

        if (!start.getViewRoot().hasFloats()) {
            return;
        }

        offsetX = 0;
        floatHeight = 0;

        for (Box current = start.getFirstChild(); current != null; current = current
                .getNextSibling()) {
            if (!current.isFloatedBoxView())
                continue;

            FloatBox f = (FloatBox) current;

            // Only float type 1 is laid out here; other floated views are left untouched.
            if (f.getFloatType(true) != 1)
                continue;

            // the second condition prevents layouting the
            // floats which were shifted to another tree
            if ((f.getClearSide() == 2 || f.needsLayout(pass))
                    && f.isDescendantOf(start)) {
                f
                        .setClearSide((short) 2);
                f.getViewRoot().getCSSLayouter().layoutFloat(
                        f, pass, width2);
                if (f.getFormatter().getBreakType() == 1
                        || f.getFormatter().getBreakType() == 2)
                    this.adjusted = true;
            }
            // Runs for every type-1 float, laid out or not, so each one reaches placeFloat in the
            // unplaced state.
            f
                    .setClearSide((short) 1);

        }
    }

    /**
     * This method places the passed, floated <code>BoxView</code>
     * within its formatting context. But before this is tried, layout is
     * performed if it is necessary.
     * <p>
     * After placement, the width left for line boxes is returned.
     */
    public int placeFloat(FloatBox f, int maxLineLength, int lineBoxWidth,
                          int width2, int pageIndex) {
        // sanity check:
        if (f == null) {
            return lineBoxWidth;
        }

        ViewRoot viewRoot = f.getViewRoot();

        // floatHeight never moves above the current line extent; a float may not be placed higher
        // than content already laid out.
        if (maxLineLength > floatHeight) {
            floatHeight = maxLineLength;
        }

        // layout if state >= 2
        if (f.getLayoutState() >= 2) {
            viewRoot.getCSSLayouter().completeLayout(
                    f, width2);
        } else if (f.isRegionBoxSemantic()
                && f.getLayoutState() == 1) {
            // region floats are laid out before they are placed
            viewRoot.getCSSLayouter().completeLayout(
                    f, width2);

        }

        // Only floats with clear side 1 (laid out, unplaced) are positioned; already placed floats
        // return the width unchanged.
        if (f.getClearSide() == 1) {
            // check if we can place the box here, otherwise move it downward:

            // take the vertical position from the content style:
            if (f.getContentStyle() != null)
                floatHeight = f.getContentStyle().getYPos();

            Clearance clear = this.computeClearanceAt(
                    f.getContainingBlockBox(), f, floatHeight);
            // compute free lineBoxWidth:
            int left = clear.getLeft();
            int right = clear.getRight();

            // page floats:
            if (f.isPageFloat()) {
                short floatSide = f.getPageFloatSide();

                if (f.isFloatLeft(true)) {
                    offsetX = 0; // left
                } else if (f.isFloatRight(true)) {
                    offsetX = width2 - f.getWidth(); // right
                }

                // Page floats with side 160, 162 or 184 are pushed below the extent of earlier
                // floats of that side; other sides keep the current height.
                switch (floatSide) {
                    case 160: // goto next
                    case 162: // goto next
                    case 184:
                        floatHeight = Math.max(
                                floatHeight,
                                this.getFloatExtentFor(
                                        f, floatSide));
                        break;
                    default:
                        break;
                }

                if (maxLineLength > floatHeight) {
                    floatHeight = maxLineLength;
                }

            }
            // does it fit into free space?
            else if ((width2 - f.getWidth() - left - right) >= 0) {
                lineBoxWidth = width2 - f.getWidth() - left
                        - right;
                offsetX = left;

                if (f.isFloatRight(true)) {
                    offsetX += lineBoxWidth;
                } else {
                    assert f.isFloatLeft(true);
                }

            } else {
                // ok, move it down to its new position
                assert viewRoot.hasFloats();
                BoxView lastf = this.findLowestFloat(f);
                NodeCursor floats = null;
                if (lastf != null) {
                    floats = createFloatCursor(f, (short) -1,
                            FloatFilters.PLAIN_FILTER);
                }

                if (f.isFloatLeft(true)) {
                    // if last float within same formatting context
                    // then assign left float to its right
                    if (lastf != null && lastf != nextFloat(floats, f, true)) {
                        offsetX = lastf.getBoxOffset().x + lastf.getWidth();
                        // A left float that would overflow the containing block after the lowest
                        // float wraps back to the left edge.
                        if (offsetX + f.getWidth() > f.getContainingBlock().width) {
                            // too far, place at left edge
                            offsetX = 0;
                        }
                    } else {
                        offsetX = 0;
                    }
                } else if (f.isFloatRight(true)) {
                    // if last float within same formatting context
                    // then assign right float to its left
                    if (lastf != null && lastf != nextFloat(floats, f, true)) {
                        offsetX = lastf.getBoxOffset().x - f.getWidth();
                    } else {
                        // place at right edge:
                        offsetX = (width2 - f.getWidth());
                    }
                }

                // After moving down, only the float's own width is subtracted, since the
                // clearances at the old height no longer apply.
                lineBoxWidth = width2 - f.getWidth();
            }

            // resolve vertical clearance against overlapping floats:
            floatHeight = Math.max(floatHeight, this
                    .verticalClearance(offsetX, f));

            f.getBoxOffset().x = offsetX;
            f.getBoxOffset().y = floatHeight;

            // a following twin takes the horizontal position of its
            // previous twin:
            if (f.hasPreviousTwin()) {
                assert f.getViewRoot().isPagedMedia()
                        || f.getColumnBox() != null;
                BoxView prev = (BoxView) f.getPreviousTwin();
                f.getBoxOffset().x = prev.getBoxOffset().x;
            }

            // float position resolved:
            f
                    .setClearSide((short) 0);
            f.invalidateComputedPosition();
            f.decreaseLayoutState((short) 0);

            // now test if this float still fits into
            // the page context :
            if (viewRoot.getPaginationToolkit().needsPageBreakCheck(f)) {
                PageBreakInfo pbi = viewRoot.getPaginationToolkit()
                        .computePageBreak(f, this.rootBox, floatHeight, width2,
                                pageIndex);
                // apply the page break, if there is one
                if (pbi != null) {
                    assert pbi.isBreakRequired();
                    Fragmenter fragmenter = new Fragmenter(viewRoot);
                    fragmenter.addBreak(pbi);
                    fragmenter.apply();
                }
            }

        }
        return lineBoxWidth;
    }

    /**
     * Returns the vertical distance from the given x coordinate to the
     * bottom of the lowest float that overlaps this x coordinate.
     *
     * @param x   the horizontal offset of the box
     * @param obx the box to layout
     * @return the vertical clearance, or 0, if there are no floats that
     * overlap this horizontal position
     */
    private int verticalClearance(int x, BoxView obx) {
        if (!this.rootBox.getViewRoot().hasFloats()) {
            return 0;
        }

        NodeCursor clips = createFloatCursor(obx, (short) -1,
                FloatFilters.PLAIN_FILTER);

        // All coordinates are converted to be relative to rootBox so floats from different
        // ancestors can be compared; the result is the distance below the box's own top, never
        // negative.
        int y = obx.getYDistanceTo(this.rootBox);
        int bestY = y;
        int stretchedX = x + obx.getXDistanceTo(this.rootBox);
        int right = stretchedX + obx.getWidth();
        BoxView anotherBox;

        for (anotherBox = nextFloat(clips, obx, false); anotherBox != null; anotherBox = nextFloat(
                clips, obx, false)) {
            // examine relationship between offsets:
            int clipX = anotherBox.getXDistanceTo(this.rootBox)
                    + anotherBox.getBoxOffset().x;
            int clipRight = clipX + anotherBox.getBoxSize().width;
            // test for intersection with floats
            if (anotherBox.getLayoutState() >= 1) {
                this.rootBox.getViewRoot().getLog().finer(
                        "Float Formatter: Invalid layout state for float: "
                                + anotherBox);
            } else if (clipX < right && clipRight > stretchedX) {
                // Horizontal overlap uses half-open intervals, so floats that only touch at an
                // edge do not push the box down.
                bestY = Math
                        .max(
                                bestY,
                                anotherBox
                                        .getYDistanceTo(this.rootBox)
                                        + anotherBox.getBoxOffset().y
                                        + anotherBox.getBoxSize().height);
            }
        }

        return bestY - y;
    }

    /**
     * Determines the vertical position of the bottom border edge of the
     * lowest float box following the root box, relative to
     * <code>box2</code>. Floats that are not laid out yet get laid out.
     *
     * @param box2 the box to which the position is relative
     * @return the bottom border edge of the lowest float box, or 0, if
     * there are no floats
     */
    public int getFloatBottom(BoxView box2) {
        if (!rootBox.getViewRoot().hasFloats()) {
            return 0;
        }

        NodeCursor floats = createFloatCursor(this.rootBox,
                (short) 1, FloatFilters.PLAIN_FILTER);

        int yOffset;
        int yEnd = 0;
        FloatBox bx;

        for (bx = (FloatBox) nextFloat(floats, this.rootBox, true); bx != null; bx = (FloatBox) nextFloat(
                floats, this.rootBox, true)) {
            // Unlike the other traversals, a float with layout state 1 or more here is laid out on
            // the spot so its height can be measured.
            if (bx.getLayoutState() >= 1) {
                this.rootBox.getViewRoot().getLog().finer(
                        "FloatFormatter trying to operate on floated box, "
                                + "which not has been laid out yet: " + bx);
                bx.getViewRoot().getCSSLayouter().forceLayout(bx);
            }

            // The margin-collapsing offset of the float relative to rootBox is added so the bottom
            // matches the collapsed position.
            yOffset = bx.getYOffsetRelativeTo(box2, true)
                    + bx.getHeight() + MarginCollapser
                    .getTopOffset(this.rootBox, bx);

            if (yOffset > yEnd) {
                yEnd = yOffset;
            }
        }

        return yEnd;
    }

    /**
     * Returns the float with the highest bottom coordinate.
     *
     * @param obx the box whose preceding floats are examined
     * @return float with highest bottom
     */
    private BoxView findLowestFloat(BoxView obx) {
        if (!this.rootBox.getViewRoot().hasFloats()) {
            return null;
        }

        NodeCursor clips = this.createFloatCursor(obx, (short) -1,
                FloatFilters.PLAIN_FILTER);

        BoxView anotherBox;
        BoxView bottomBox = null;

        int y = 0;

        // Floats of every formatting context count here; the lowest is the one with the largest
        // bottom offset, and the first such float wins ties. Floats with a bottom of 0 or less are
        // never chosen.
        for (anotherBox = nextFloat(clips, obx, true); anotherBox != null; anotherBox = nextFloat(
                clips, obx, true)) {
            if (anotherBox.getBoxOffset().y + anotherBox.getHeight() > y) {
                bottomBox = anotherBox;
                y = anotherBox.getBoxOffset().y
                        + anotherBox.getHeight();
            }
        }

        return bottomBox;
    }

    /**
     * Determines the clearances at the given positions.
     * <p>
     * All vertical (y-) coordinates are relative to
     * <code>baseBox</code>.
     *
     * @param baseBox    the box whose content area is cleared
     * @param currentBox the box from which the preceding floats are traversed
     * @param lineY2     begin of clear area relative to <code>baseBox</code>
     * @param height     height of clear area
     * @return the clearances at the given position in
     * <code>Clearance</code> encapsulation
     */
    public Clearance computeClearance(BoxView baseBox,
                                      BoxView currentBox, int lineY2, int height) {

        if (!rootBox.getViewRoot().hasFloats()) {
            return NO_CLEARANCE;
        }

        int x;
        int y;
        int clearLeft = 0;
        int clearRight = 0;

        // The filter with side 184 keeps preceding floats of both sides in the same float ancestor
        // and column that do not contain currentBox.
        NodeCursor floats = createFloatCursor(currentBox,
                (short) -1, new FloatFilter(baseBox,
                        (short) 184));

        FloatBox anotherBox = (FloatBox) nextFloat(floats,
                currentBox, false);

        if (anotherBox != null) {
            // top of the clear area in absolute coordinates:
            int top = lineY2 + baseBox.getYOffsetRelativeTo(null, true);

            // left content edge of baseBox in absolute coordinates:
            int left = baseBox.getXOffsetRelativeTo(null)
                    + baseBox.getSurroundingAreaLeft();

            do {
                // assert relative positions of baseBox and anotherBox:
                assert top == (lineY2 + baseBox
                        .getYOffsetRelativeTo(null, true));

                // only check laid-out floats which are already placed:
                if (anotherBox.getLayoutState() <= 1
                        && anotherBox.getClearSide() == 0) {

                    y = anotherBox.getYOffsetRelativeTo(null, false);

                    // only check floats which overlap the clear area vertically:
                    if (y + anotherBox.getHeight() > top
                            && y <= top + height) {

                        // assert relative positions of baseBox and anotherBox:
                        assert left == baseBox.getXOffsetRelativeTo(null)
                                + baseBox.getSurroundingAreaLeft();

                        x = anotherBox.getXOffsetRelativeTo(null);

                        switch (anotherBox.getFloatSide(true)) {
                            case 160: {
                                // Side 160 narrows from the right: the distance from the float's
                                // left edge to the right content edge of baseBox. The largest
                                // value among overlapping floats wins.
                                int clearRight2 = left + baseBox.getWidth()
                                        - baseBox.getSurroundingAreaWidth() - x;
                                if (clearRight < clearRight2) {
                                    clearRight = clearRight2;
                                }
                                break;
                            }
                            case 162: {
                                // Side 162 narrows from the left: the distance from the left
                                // content edge to the float's right edge.
                                int clearLeft2 = x + anotherBox.getWidth() - left;
                                if (clearLeft < clearLeft2) {
                                    clearLeft = clearLeft2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                anotherBox = (FloatBox) nextFloat(floats, currentBox, false);
            } while (anotherBox != null);
        }

        return new Clearance(clearLeft, clearRight);
    }

    /**
     * Computes the clearances for the given <code>box</code> at
     * <code>top</code> with a clear area of height 0.
     *
     * @param box   the box for which to compute clearances
     * @param level the box from which the preceding floats are traversed
     * @param top   the vertical position relative to <code>box</code>
     * @return the float clearances.
     */
    final Clearance computeClearanceAt(BoxView box,
                                       BoxView level, int top) {
        return this.computeClearance(box, level, top, 0);
    }

    /**
     * Returns the maximal distance from the parent of
     * <code>ancestor</code> to the outer bottom edge of the preceding
     * floats selected by <code>filter</code>.
     *
     * @param ancestor             the layout level for which the float extent is computed
     * @param ignoreFloatsBelowBtm flag passed to the vertical offset computations
     * @param filter               a filter that selects floats to include in computation
     * @return the float extent of this container
     */
    private int maxFloatExtent(BoxView ancestor,
                               boolean ignoreFloatsBelowBtm, NodeVerdict filter) {

        if (!ancestor.getViewRoot().hasFloats()) {
            return 0;
        }

        NodeCursor floats = createFloatCursor(ancestor, (short) -1,
                filter);

        FloatBox floatBox;
        BoxView commonBlockContentAncestor_ = null;
        int maxExtent = 0;

        for (floatBox = (FloatBox) nextFloat(floats, ancestor,
                false); floatBox != null; floatBox = (FloatBox) nextFloat(
                floats, ancestor, false)) {
            // Float and ancestor are measured in their common block content ancestor, and the
            // result is taken relative to the ancestor's parent. The parent is cast to BoxView
            // without a check, so the ancestor must have a BoxView parent.
            commonBlockContentAncestor_ = ancestor
                    .getCommonBlockContentAncestor(floatBox);
            int achievedFlowExtent = floatBox
                    .getYOffsetRelativeTo(
                            commonBlockContentAncestor_,
                            ignoreFloatsBelowBtm)
                    + floatBox.getMarginBoxHeight();

            // unless ancestor is laid out, floats ending above its
            // top are ignored:
            if (ancestor.getLayoutState() != 0
                    && ancestor.getYOffsetRelativeTo(
                    commonBlockContentAncestor_,
                    ignoreFloatsBelowBtm) > achievedFlowExtent + 1) {
                continue;
            }

            maxExtent = Math.max(maxExtent, achievedFlowExtent
                    - ((BoxView) ancestor.getParent())
                    .getYOffsetRelativeTo(
                            commonBlockContentAncestor_,
                            ignoreFloatsBelowBtm));
        }

        return maxExtent;
    }

    /**
     * Wrapper method of
     * {@link #maxFloatExtent(BoxView, boolean, NodeVerdict)}.
     *
     * @param ancestor                a box for which the float extent is computed
     * @param ignoreFloatBelowBottom_ flag passed to the vertical offset computations
     * @return the float extent for both float sides.
     */
    final int getFloatExtent(BoxView ancestor,
                             boolean ignoreFloatBelowBottom_) {
        return this.maxFloatExtent(ancestor,
                ignoreFloatBelowBottom_, FloatFilters.PLAIN_FILTER);
    }

    /**
     * Wrapper method of
     * {@link #maxFloatExtent(BoxView, boolean, NodeVerdict)}.
     *
     * @param ancestor                 a box for which the float extent is computed
     * @param ignoreFloatBelowBottom__ flag passed to the vertical offset computations
     * @return the float extent for left float side.
     */
    private final int getLeftFloatExtent(BoxView ancestor,
                                         boolean ignoreFloatBelowBottom__) {
        // Left extent uses the screen filter and right extent the page filter; getFloatExtentFor
        // maps side 162 and 160 to these.
        return this.maxFloatExtent(ancestor,
                ignoreFloatBelowBottom__, FloatFilters.SCREEN_FILTER);
    }

    /**
     * Wrapper method of
     * {@link #maxFloatExtent(BoxView, boolean, NodeVerdict)}.
     *
     * @param ancestor                  a box for which the float extent is computed
     * @param ignoreFloatBelowBottom___ flag passed to the vertical offset computations
     * @return the float extent for right float side.
     */
    private final int getRightFloatExtent(BoxView ancestor,
                                          boolean ignoreFloatBelowBottom___) {
        return this.maxFloatExtent(ancestor,
                ignoreFloatBelowBottom___, FloatFilters.PAGE_FILTER);
    }

    /**
     * Returns the float extent for the given location in the flow model.
     *
     * @param box     the location for which the float extent is computed.
     * @param floatRo the float side that shall be used to compute the float
     *                extent
     * @return the float extent
     */
    final int getFloatExtentFor(BoxView box,
                                short floatRo) {
        // Side 160 maps to the right extent and 162 to the left; any side other than 160, 162 or
        // 184 yields 0.
        switch (floatRo) {
            case 160:
                return this.getRightFloatExtent(box, false);
            case 162:
                return this.getLeftFloatExtent(box, false);
            case 184:
                return this.getFloatExtent(box, false);
            default:
                // do nothing
        }
        return 0;
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    public boolean isBlockedByFloats(BoxView box, int offset, int height) {
        // Absolutely positioned boxes are taken out of the flow and never narrowed by floats.
        if (box.isAbsolutePositioned()) {
            return false;
        }

        // Don't consider positioned boxes, since they never get blocked by
        // floats.

        if (box.isContentInline()) {
            // For inline boxes there are two tests:
            // 1. If there are line boxes, that don't fit into the line box
            // width.
            // 2. If the containing block is blocked by floats.
            InlineFormatter inlf = (InlineFormatter) box.getFormatter();
            LineBox lb = box.getInlineData().getLastLine();

            boolean first = true;
            while (lb != null) {
                // Lines are scanned from last to first; only the last line includes the leading
                // space. Any line narrower than the available width counts as being blocked by
                // floats.
                if ((first ? inlf.getLeadingSpace() : 0) + lb.getWidth2() < inlf
                        .getAvailableWidth())
                    return true; // at least one line
                // box has space left
                lb = lb.getPreviousLine();
                first = false;
            }

            BoxView cb = box.getContainingBlockBox();
            // Without a containing box that is not the view root, an inline box whose lines all
            // fill the width is reported as not blocked.
            if (cb.isBoxView() && !cb.isViewRoot()) {
                Clearance c = computeClearance(cb, box, height,
                        box.getMarginBoxHeight());
                return (c.getLeft() + c.getRight()) > 0;
            }
            return false;

        }
        return false;
    }

    public void releaseFloatListener() {
        if (this.cacheListener != null) {
            this.rootBox.getViewRoot().getFloatCache().removeListener(this.cacheListener);
            this.cacheListener = null;
        }
    }

    /**
     * Returns the current state of the float formatter.
     *
     * @return a description of the current state
     */
    @Override
    public String toString() {
        return "FloatFormatter [" +
                this.rootBox + "]";
    }

    // helper class to invalidate the float list of the formatter:
    final class FloatCacheListener implements FloatTracker.Invalidator {

        @Override
        public void run() {
            // Dropping the cached list forces initFloatList to rebuild the range on its next call.
            FloatFormatter.this.floats = null;
        }

    }


    /**
     * Helper class for propagating clearance values.
     */
    public static final class Clearance {
        /**
         * Clearance at the left side.
         */
        private final int left;

        /**
         * Clearance at the right side.
         */
        private final int right;

        /**
         * Creates a new Clearance object.
         */
        public Clearance(int l, int r) {
            this.left = l;
            this.right = r;

        }

        /**
         * Returns the clearance at the left side.
         *
         * @return the left clearance
         */
        public int getLeft() {
            return left;
        }

        /**
         * Returns the clearance at the right side.
         *
         * @return the right clearance
         */
        public int getRight() {
            return right;
        }
    }

    /**
     * Filter used for traversing only those sibling floats of the same
     * formatting context.
     */
    static final class FloatFilter implements NodeVerdict {
        private final BoxView subject;

        private final FloatBox floatAncestor;

        /**
         * Float side for which the floats shall be traversed. If it is
         * 184, both sides will be traversed.
         */
        private final short floatSide;

        /**
         * Constructs a new FloatFilter.
         *
         * @param box       the box for which the filter is created
         * @param floatSide the float side
         */
        FloatFilter(BoxView box, short floatSide) {
            this.subject = box;
            this.floatSide = floatSide;

            // A box that is itself a type-1 float acts as its own float ancestor; otherwise the
            // nearest type-1 float ancestor is used, which may be null.
            if (box.getFloatType(true) == 1) {
                this.floatAncestor = (FloatBox) box;
            } else {
                this.floatAncestor = box
                        .getFloatAncestor((short) 1);
            }

        }

        @Override
        public short evaluate(Box box) {

            // Returning 2 for boxes outside the float ancestor's subtree lets the cursor treat
            // them differently from rejected boxes, which get 1.
            if (floatAncestor != null) {
                if (!box.isDescendantOf(floatAncestor)) {
                    return 2;
                }
            }

            // only floats of the same float ancestor and column which do
            // not contain the subject are accepted:
            if (box.getFloatType(true) == 1
                    && (floatSide == 184 || ((FloatBox) box).getFloatSide(true) == floatSide)
                    && ((BoxView) box).getFloatAncestor((short) 1) == floatAncestor
                    && !subject.isDescendantOf(box)
                    && subject.getColumnBox() == box.getColumnBox()
                    // this places floats which lie in different
                    // underlying flow boxes to different
                    // lists, regardless whether floats have already
                    // been layouted:
                    && subject.getCommonBlockContentAncestor(box) != null) {

                return 0;
            }

            return 1;
        }

    }


    /**
     * Adapter to turn a list iterator outside-in, so it runs from end to
     * start.
     */
    static final class ReverseListIterator implements Iterator {

        final ListIterator iterator;

        ReverseListIterator(ListIterator iterator) {
            super();
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasPrevious();
        }

        @Override
        public Object next() {
            return this.iterator.previous();
        }

        @Override
        public void remove() {
            this.iterator.remove();
        }
    }

}
