/*
 * Positions the left and right float boxes of one block container and answers how much width and
 * clearance those floats take from other boxes. placeFloat is the main path. It derives a start Y
 * (clearY) from earlier floats, the previous normal-flow sibling and clearance. It narrows
 * leftWidth and rightEdge to the floats at that Y, then steps down past floats until the float
 * fits. It records a FloatEntry in that side's list, kept in box order, and resolves a page split.
 * The lists, clearY, leftWidth, rightEdge and dirty are state shared across calls;
 * invalidateFloats and rebuildFloatLists reset or refill the lists, and the query methods read
 * them from the last entry backward.
 */
package com.dallator.xml.core.view.css.floats2;

import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.InlineFormatter;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A block box uses <code>FloatFormatter</code> to format its float boxes.
 */
public class FloatFormatter {

    /**
     * Outcome of one placeInPage step. FOUND means clearY moved below a blocking float. NEXT_PAGE
     * means that blocking float was split. NO_POSITION means nothing blocks at clearY and the
     * offsets were reset to full width.
     */
    private static enum PlacementResult {
        FOUND,
        NEXT_PAGE,
        NO_POSITION
    }

    /**
     * Shared "no floats" result returned by getFloatSpace: zero space on both sides, no side
     * flagged and zero clearance.
     */
    static final FloatSpace EMPTY = new FloatSpace(0.0f, 0.0f, false, false, 0.0f);

    private BlockBox container;
    /**
     * Entries in box order, null until rebuildFloatLists runs and again after invalidateFloats for
     * this container; several methods call isEmpty on them without a null check, so a rebuild must
     * come first.
     */
    private LinkedList<FloatEntry> leftFloats = null;
    private LinkedList<FloatEntry> rightFloats = null;
    /**
     * leftWidth is the width taken by left floats at clearY, measured from the parent's x origin;
     * rightEdge is the x where right floats begin, so the free width is rightEdge - leftWidth.
     */
    private float leftWidth;
    private float rightEdge;
    /**
     * Set whenever clearY changes so that updateFloatOffsets recomputes leftWidth and rightEdge;
     * updateFloatOffsets clears it.
     */
    private boolean dirty = true;
    /**
     * Candidate top of the float being placed, in the float parent's coordinates; entries are
     * compared against clearY + containerOffsets[1] to move into container coordinates.
     */
    private float clearY;
    private boolean changed = false;

    public FloatFormatter(final BlockBox container) {
        this.container = container;
    }

    /**
     * Returns the latest float preceding base that continues in a next fragment (has a next twin),
     * searching the sides selected by clear. A right candidate replaces a left one only if it
     * comes later in box order. Returns null for any other clear value or when nothing matches.
     */
    public FloatBox findClearanceTarget(final BlockBox base, final short clear) {
        boolean left = false;
        boolean right = false;
        switch (clear) {
        case 203: // both
            left = true;
            right = true;
            break;
        case 166: // left
            left = true;
            break;
        case 164: // right
            right = true;
            break;
        }
        FloatBox result = null;
        if (left && !CollectionUtils.isEmpty(leftFloats)) {
            for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                FloatBox candidate = floatEntry.box;
                // The candidate must both precede base and be split across fragments.
                if (candidate.hasNextTwin() && base.compareTo(candidate) > 0) {
                    result = candidate;
                    break;
                }
                // The backward scan stops at the first preceding entry that reaches the
                // container's edge on its side; entries before it are not examined.
                if (floatEntry.isBeyondBox(getContainer()) && base.compareTo(candidate) > 0) {
                    break;
                }
            }
        }
        if (right && !CollectionUtils.isEmpty(rightFloats)) {
            for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                FloatBox candidate = floatEntry.box;
                if (candidate.hasNextTwin() && base.compareTo(candidate) > 0) {
                    // Keep the left result unless the right candidate is later in box order.
                    if (result == null || result.compareTo(candidate) < 0) {
                        result = candidate;
                    }
                    break;
                }
                if (floatEntry.isBeyondBox(getContainer()) && base.compareTo(candidate) > 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Lists are dropped only when the argument is this formatter's own container. For any
     * container, its floated direct children are marked for layout, and clearY is reset on the
     * first one. width and height do not affect the result.
     */
    public void invalidateFloats(final BlockBox container, final float width, final float height) {
        changed = false;
        if (container == this.container) {
            leftFloats = null;
            rightFloats = null;
        }
        // Without floats in the view root the children are left untouched, although the lists may
        // already have been cleared.
        if (!container.getViewRoot().hasFloats()) {
            return;
        }
        boolean isFirst = true;
        for (BlockBox child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.isFloatedBox()) {
                child.setLayoutState(UpdateLevel.NEED_LAYOUT);
                if (isFirst) {
                    isFirst = false;
                    clearY = 0;
                    dirty = true;
                }
            }
        }
    }

    /**
     * Lays the float out only when it needs layout at availWidth and lies inside parent. Returns
     * true when its formatter then reports SPLIT_BEFORE or SPLIT_INSIDE; returns false when no
     * layout was done.
     */
    public boolean layoutFloatAndCheckSplit(final FloatBox floatBox,
            final BlockBox parent, final float availWidth, final float availHeight) {
        boolean result = false;
        if (floatBox.needsLayout(availWidth) && floatBox.isDescendantOf(parent)) {
            floatBox.getViewRoot().getCSSLayouter().layoutBox(floatBox, availWidth, availHeight);
            if (floatBox.getFormatter().getBreakPosition() == BreakPosition.SPLIT_BEFORE
                    || floatBox.getFormatter().getBreakPosition() == BreakPosition.SPLIT_INSIDE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns {x, y} of the float parent's content origin relative to the container. A direct
     * child gets the container's surrounding-area left and 0. Example: a parent at x 20 with
     * surrounding left 5 and y 40 gives {25, 40}.
     */
    private float[] getContainerOffsets(final FloatBox floatBox) {
        BlockBox parent = floatBox.getParent();
        if (parent == container) {
            return new float[] {
                    container.getSurroundingAreaLeft(),
                    0.0f
            };
        }
        return new float[] {
                parent.getXOffsetRelativeTo(container) + parent.getSurroundingAreaLeft(),
                parent.getYOffsetRelativeTo(container, true)
        };
    }

    /**
     * Places one float and returns the width still free for inline content. Floats whose side is
     * neither left nor right return availWidth unchanged. Floats that need no layout at
     * availWidthFull keep their position; only the lists are ensured. Otherwise clearY is raised
     * step by step, the float is moved down until it fits, placed, recorded and checked for a page
     * split.
     */
    public float placeFloat(final FloatBox floatBox, final float availHeight,
            float availWidth, final float availWidthFull, final float availHeightFull) {
        // The style is refreshed first so that getFloatSide reads the current float side.
        floatBox.updateStyle();
        boolean leftFloater;
        switch (floatBox.getFloatSide(true)) {
        case 164: // right
            leftFloater = false;
            break;
        case 166: // left
            leftFloater = true;
            break;
        default:
            return availWidth;
        }
        float[] containerOffsets = getContainerOffsets(floatBox);
        // Marking the float NEED_LAYOUT before rebuildFloatLists makes the rebuild drop any old
        // entry for this same float, since only NORMAL entries are kept.
        if (floatBox.needsLayout(availWidthFull)) {
            floatBox.setLayoutState(UpdateLevel.NEED_LAYOUT);
            float width = floatBox.computeFloatWidth(availWidthFull);
            rebuildFloatLists();
            // Inside a float container, clearY is only raised to that container's Y position.
            if (floatBox.getFloatContainer() != null) {
                float clearY = floatBox.getFloatContainer().getYPos();
                if (clearY > this.clearY) {
                    this.clearY = clearY;
                    dirty = true;
                }
            } else {
                // Sets clearY to the Y position of the last preceding float
                if (this.clearY == 0) {
                    // Only while clearY is still 0, the nearest earlier entry on each side may
                    // raise clearY from its top edge; each loop stops at the first entry that
                    // precedes the float.
                    boolean found = false;
                    if (leftFloats.size() > 0) {
                        for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); ) {
                            FloatEntry floatEntry = iterator.next();
                            if (floatEntry.box.compareTo(floatBox) < 0) {
                                found = true;
                                float clearY = floatEntry.getTopEdge();
                                if (clearY > this.clearY + containerOffsets[1]) {
                                    this.clearY = clearY - this.clearY - containerOffsets[1];
                                    dirty = true;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                    found = false;
                    if (rightFloats.size() > 0) {
                        for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); ) {
                            FloatEntry floatEntry = iterator.next();
                            if (floatEntry.box.compareTo(floatBox) < 0) {
                                found = true;
                                float clearY = floatEntry.getTopEdge();
                                if (clearY > this.clearY + containerOffsets[1]) {
                                    this.clearY = clearY - this.clearY - containerOffsets[1];
                                    dirty = true;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                }
                // availHeight is a lower bound for clearY: with availHeight 30 and clearY 12,
                // clearY becomes 30.
                if (availHeight > this.clearY) {
                    this.clearY = availHeight;
                    dirty = true;
                }
                // Check for previous normal flow sibling
                BlockBox sibling = floatBox.getPreviousNormalFlowSibling();
                // The float may not start above the end of its previous in-flow sibling. For an
                // inline sibling, the bottom of its last line is used (from the last fragment if
                // lines were split). Otherwise, or without line info, the sibling's Y plus its
                // margin height is used. Example: a line at y 50, height 16 gives clearY at least
                // 66.
                if (sibling != null) {
                    boolean done = false;
                    if (sibling.isInline()) {
                        InlineBox inx = (InlineBox) sibling;
                        LineBox lastLine;
                        if (inx.isLineSplitted()) {
                            lastLine = inx.getLastFragment().getFloatInfo();
                        } else {
                            lastLine = inx.getFloatInfo();
                        }
                        if (lastLine != null) {
                            done = true;
                            float clearY = lastLine.getYPos() + lastLine.getHeight();
                            if (clearY > this.clearY) {
                                this.clearY = clearY;
                                dirty = true;
                            }
                        }
                    }
                    if (!done) {
                        float y = sibling.getYOffsetRelativeTo(floatBox.getContainingBlockBox(), false);
                        float clearY = y + sibling.getMarginBoxHeight();
                        if (clearY > this.clearY) {
                            this.clearY = clearY;
                            dirty = true;
                        }
                    }
                }
            }
            // check for Clearance
            if (floatBox.isClearing()) {
                // A clearing float starts no higher than the bottom of the floats it clears.
                float clearance = computeClearanceBelow(floatBox);
                if (clearance > this.clearY) {
                    this.clearY = clearance;
                    dirty = true;
                }
            }
            BlockBox parent = floatBox.getParent();
            if (dirty) {
                // Recompute leftWidth and rightEdge for the new clearY before measuring the free
                // width.
                updateFloatOffsets(availWidthFull, containerOffsets, parent);
            }
            PageBreakResolver paginationToolkit =
                getContainer().getViewRoot().getPaginationToolkit();
            // The free width now comes from the offsets; the availWidth argument is discarded.
            availWidth = rightEdge - leftWidth;
            // Runs at most once per recorded float, so it ends even if nothing moves. Each attempt
            // moves clearY below the next blocking float while the float is still too wide.
            // Example: width 200, leftWidth 150, rightEdge 300 leaves 150, so the float steps
            // down. The update clause recomputes availWidth after each step.
            for (int attempts = leftFloats.size() + rightFloats.size()
                    ; attempts-- > 0 && FloatUtils.isSignificantlyGreater(width, availWidth)
                    ; availWidth = rightEdge - leftWidth) {
                PlacementResult pr = placeInPage(
                        availWidthFull,
                        containerOffsets,
                        floatBox,
                        parent);
                // Nothing blocks at clearY and the offsets are back at full width, so stop
                // searching.
                if (pr == PlacementResult.NO_POSITION) {
                    break;
                } else if (pr == PlacementResult.NEXT_PAGE) {
                    // The blocking float was split; a NEXT break is created for this float and the
                    // search ends.
                    BreakResult breakResult = paginationToolkit.createBreakFor(floatBox, BreakType.NEXT);
                    paginationToolkit.createBreakFragment(floatBox.getParent(), floatBox, BreakType.NEXT, breakResult);
                    break;
                }
            }
            // Outside a laid-out undividable container the float is not recorded; clearY may
            // already have moved.
            if (!floatBox.isInsideLayoutedUndividableContainer(BreakType.NEXT)) {
                return availWidth;
            }
            // place the float and update lists
            if (leftFloater) {
                // A left float sits at leftWidth; a right float sits so that its margin edge meets
                // rightEdge.
                floatBox.setBoxOffsetX(leftWidth);
            } else {
                floatBox.setBoxOffsetX(rightEdge - width);
            }
            floatBox.setBoxOffsetY(this.clearY);
            // A continuation fragment keeps the x of its previous fragment, overriding the
            // side-based x.
            if (floatBox.hasPreviousTwin()) {
                floatBox.setBoxOffsetX(floatBox.getPreviousTwin().getBoxOffsetX());
            }
            FloatEntry floatEntry;
            if (leftFloater) {
                // Walks backward from the end, decrementing idx past entries later in box order,
                // and stops at the first entry not after the float. Example: [A, C, D] with B
                // between A and C: idx goes 3, 2, 1 and B is inserted at 1, giving [A, B, C, D].
                int idx = leftFloats.size();
                for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); idx--) {
                    FloatEntry entry = iterator.next();
                    if (entry.box.compareTo(floatBox) <= 0) {
                        break;
                    }
                }
                // The entry snapshots the box offsets set just above; its height stays 0 until
                // setHeight below.
                floatEntry = new FloatEntry(true, floatBox, width, availWidthFull, containerOffsets[0], containerOffsets[1]);
                leftFloats.add(idx, floatEntry);
                // The next float in the same band is placed beside this one, because leftWidth
                // grows (or rightEdge shrinks) by the width.
                leftWidth += width;
            } else {
                int idx = rightFloats.size();
                for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); idx--) {
                    FloatEntry entry = iterator.next();
                    if (entry.box.compareTo(floatBox) <= 0) {
                        break;
                    }
                }
                rightEdge -= width;
                floatEntry = new FloatEntry(false, floatBox, width, availWidthFull, containerOffsets[0], containerOffsets[1]);
                rightFloats.add(idx, floatEntry);
            }
            availWidth -= width;
            // The box offsets have just changed.
            floatBox.invalidateAbsolutePosition();
            // Resolved before the height is read, because this may lay the float out again and
            // change its margin height.
            BreakPosition resolveSplitPosition = resolveSplitPosition(floatEntry, availWidthFull, availHeightFull);
            // The split result is applied only under the same break conditions that
            // resolveSplitPosition checks.
            if (!paginationToolkit.isBreakBlocked(parent) && paginationToolkit.isBreakAllowed(floatBox)) {
                switch (resolveSplitPosition) {
                case SPLIT_INSIDE:
                    // Marked so that a later placeInPage stopping at this entry returns NEXT_PAGE.
                    floatEntry.setSplit(true);
                    break;
                case SPLIT_BEFORE:
                    // SPLIT_BEFORE: the float moves after the break, so its reserved width is
                    // returned and its entry removed.
                    if (floatEntry.isLeft) {
                        leftWidth -= width;
                    } else {
                        rightEdge += width;
                    }
                    availWidth += width;
                    // The search runs from the end because the entry was inserted by box order
                    // among the latest entries.
                    for (Iterator<FloatEntry> iterator = floatEntry.isLeft ? leftFloats.descendingIterator() : rightFloats.descendingIterator();
                            iterator.hasNext(); ) {
                        FloatEntry entry = iterator.next();
                        if (entry == floatEntry) {
                            iterator.remove();
                            break;
                        }
                    }
                    break;
                }
            }
            // Read only after split resolution; until now the entry's bottom equals its top.
            float floatHeight = floatBox.getMarginBoxHeight();
            floatEntry.setHeight(floatHeight);
            // a float without height takes no horizontal space
            if (FloatUtils.isNotSignificantlyGreater(floatHeight, 0.0f) && resolveSplitPosition != BreakPosition.SPLIT_BEFORE) {
                if (leftFloater) {
                    leftWidth -= width;
                } else {
                    rightEdge += width;
                }
                availWidth += width;
            }
        } else {
            // check float lists when the float doesn't need layout
            if (leftFloats == null
                    || rightFloats == null) {
                rebuildFloatLists();
            }
        }
        return availWidth;
    }

    /**
     * First asks pagination for a break before the float when breaks are allowed and possible. If
     * there is none, it lays the float out and reports SPLIT_INSIDE when a next twin appears, else
     * computes a split break. A break result whose break box is not the topmost class A box is
     * applied and gives SPLIT_BEFORE; everything else gives SPLIT_NONE.
     */
    private BreakPosition resolveSplitPosition(
            final FloatEntry floatEntry, final float availWidth, final float maxHeight) {
        FloatBox floatBox = floatEntry.box;
        ViewRoot viewRoot = floatBox.getViewRoot();
        PageBreakResolver pkt = viewRoot.getPaginationToolkit();
        PageContainerBox.BreakType breakType = floatBox
                .getUndividableContainer(BreakType.NEXT).getBreakType();
        BreakResult breakResult = null;
        if (!pkt.isBreakBlocked(floatBox.getParent()) && pkt.isBreakAllowed(floatBox)) {
            if (pkt.isBreakPossible(floatBox, true)) {
                breakResult = pkt.createBreakFor(floatBox, breakType);
            }
        }
        if (breakResult == null) {
            floatBox.setLayoutState(UpdateLevel.NEED_LAYOUT);
            // layout the block and check for split
            viewRoot.getCSSLayouter().layoutBox(floatBox, availWidth, maxHeight + floatEntry.getY(true));
            // A next twin means layout divided the float into fragments.
            if (floatBox.hasNextTwin()) {
                return BreakPosition.SPLIT_INSIDE;
            }
            if (floatBox.isInsideLayoutedUndividableContainer(breakType)) {
                breakResult = pkt.computeSplitBreak(floatBox.getParent(), floatBox, maxHeight);
            }
        }
        // create page break
        if (breakResult != null) {
            // A break at the topmost class A box is not applied here and falls through to
            // SPLIT_NONE.
            if (!breakResult.getBreakBox().isTopMostClassABox(breakType)) {
                // The updater applies the break result to the page boxes.
                PageBoxUpdater pageBoxUpdater = new PageBoxUpdater(viewRoot);
                pageBoxUpdater.setAnalysisResult(breakResult);
                pageBoxUpdater.run();
                return BreakPosition.SPLIT_BEFORE;
            }
        }
        return BreakPosition.SPLIT_NONE;
    }

    /**
     * Finds, on the sides selected by the clear value, the lowest float bottom below the float's
     * own Y. The result is then converted into the coordinates of that float's parent and clamped
     * at 0. Other clear values return 0.
     */
    private float computeClearanceBelow(final FloatBox floatBox) {
        float y = floatBox.getYOffsetRelativeTo(getContainer(), true);
        float clearance = 0.0f;
        boolean forLeft = false;
        boolean foundLeft = false;
        boolean forRight = false;
        boolean foundRight = false;
        switch (floatBox.getClearValue()) {
        case 203: // both
            forLeft = true;
            forRight = true;
            break;
        case 166: // left
            forLeft = true;
            break;
        case 164: // right
            forRight = true;
            break;
        default:
            return 0.0f;
        }
        BlockBox lastRightFloat = null;
        if (forLeft && leftFloats != null && !leftFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                float floatY = floatEntry.getBottom(false);
                // Only floats reaching below the clearing float and lower than the best so far
                // count.
                if (floatY > y && floatY > clearance) {
                    foundLeft = true;
                    clearance = floatY;
                    lastRightFloat = floatEntry.box;
                }
                // After a match, the scan stops at the first entry touching the parent's edge.
                if (foundLeft && floatEntry.isBeyondBox(floatBox.getParent())) {
                    break;
                }
            }
        }
        if (forRight && rightFloats != null && !rightFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                float floatY = floatEntry.getBottom(false);
                if (floatY > y && floatY > clearance) {
                    foundRight = true;
                    clearance = floatY;
                    lastRightFloat = floatEntry.box;
                }
                if (foundRight && floatEntry.isBeyondBox(floatBox.getParent())) {
                    break;
                }
            }
        }
        if (lastRightFloat != null) {
            // Example: bottom 180 with that float's parent at y 100 gives 80; with the parent at
            // 200 it gives -20, clamped to 0.
            clearance -= lastRightFloat.getParent().getYOffsetRelativeTo(getContainer(), true);
            if (clearance < 0.0f) {
                clearance = 0.0f;
            }
            return clearance;
        }
        return clearance;
    }

    /**
     * Computes the maximum of floats for the specified viewBox regarding the specified clear value.
     */
    public float getMaxFloatBottom(final BlockBox viewBox, final float contentHeight, final short clearValue) {
        // Starts from contentHeight, so the result never falls below it. Only floats preceding
        // viewBox in DOM order on the selected sides count. Example: contentHeight 100 and a
        // preceding float bottom 140 give 140. An unknown clear value returns contentHeight.
        float result = contentHeight;
        boolean forLeft = false;
        boolean forRight = false;
        switch (clearValue) {
        case 203: // both
            forLeft = true;
            forRight = true;
            break;
        case 166: // left
            forLeft = true;
            break;
        case 164: // right
            forRight = true;
            break;
        }
        if (forLeft && leftFloats != null) {
            for (FloatEntry floatEntry : leftFloats) {
                FloatBox floatBox = floatEntry.box;
                if (floatBox.compareBoxDomOrder(viewBox) == -1) {
                    result = Math.max(floatEntry.getBottomEdge(), result);
                }
            }
        }
        if (forRight && rightFloats != null) {
            for (FloatEntry floatEntry : rightFloats) {
                FloatBox floatBox = floatEntry.box;
                if (floatBox.compareBoxDomOrder(viewBox) == -1) {
                    result = Math.max(floatEntry.getBottomEdge(), result);
                }
            }
        }
        return result;
    }

    /**
     * Determines the Y position of the next float-projection.
     *
     * @param containerHeight The Y position in this container's coordinates.
     * @param containerYOffset The Y offset of the <code>floatContainer</code>
     * 			in <code>BlockBox</code>'s coordinates.
     * @return The bottom edge of the float found at that position, relative to the
     * 			<code>containerYOffset</code>; if no such float exists, <code>containerHeight</code>.
     */
    public float getFloatBottomAt(final float containerHeight, final float containerYOffset) {
        // No base box is given, so entries are not filtered by box order.
        FloatEntry entry = findFloatAt(containerHeight, containerYOffset, null);
        // Example: a float bottom of 150 with containerYOffset 40 returns 110.
        return entry == null ? containerHeight : entry.getBottomEdge() - containerYOffset;
    }

    /**
     * Looks up the float covering y (shifted into container coordinates) on each side and returns
     * the one that ends first, or null if neither side has one.
     */
    private FloatEntry findFloatAt(final float y, final float containerYOffset, final BlockBox base) {
        FloatEntry floatEntry1 = findFloatInList(leftFloats, y + containerYOffset, base);
        FloatEntry floatEntry2 = findFloatInList(rightFloats, y + containerYOffset, base);
        // The right entry wins when its bottom is not significantly below the left one's,
        // including near-equal bottoms. Example: left bottom 120 and right bottom 100 return the
        // right entry.
        if (floatEntry2 != null && (floatEntry1 == null || FloatUtils.isNotSignificantlyGreater(floatEntry2.getBottomEdge(), floatEntry1.getBottomEdge()))) {
            return floatEntry2;
        }
        // The left entry is returned only when its bottom is significantly higher than the right
        // one's, or when there is no right entry.
        if (floatEntry1 != null && (floatEntry2 == null || FloatUtils.isSignificantlyLess(floatEntry1.getBottomEdge(), floatEntry2.getBottomEdge()))) {
            return floatEntry1;
        }
        return null;
    }

    /*
     * @param startY in container coordinates
     */
    private FloatEntry findFloatInList(final LinkedList<FloatEntry> floats,
            final float startY, final BlockBox base) {
        // Walks from the last entry. With a base, entries later than base in box order are skipped
        // until the first one at or before it. Returns the first entry whose bottom lies
        // significantly below startY. An entry touching the container edge that does not reach
        // that far ends the search with null.
        if (floats != null && !floats.isEmpty()) {
            Iterator<FloatEntry> iterator = floats.descendingIterator();
            boolean considerOrder = base != null;
            while (iterator.hasNext()) {
                FloatEntry floatEntry = iterator.next();
                if (considerOrder) {
                    if (floatEntry.box.compareTo(base) > 0) {
                        continue;
                    }
                    // The lists are kept in box order, so every earlier entry also precedes base.
                    considerOrder = false;
                }
                // return if the float reaches below the point
                if (FloatUtils.isSignificantlyGreater(floatEntry.getBottomEdge(), startY)) {
                    return floatEntry;
                }
                if (floatEntry.isOutOfRoom()) {
                    // stop at a float that touches the container's edge
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Looks for a float covering clearY among entries up to floatBox. With none, the offsets go
     * back to full width and NO_POSITION is returned. Otherwise clearY drops to that float's
     * bottom in parent coordinates and the offsets are recomputed. Example: a bottom of 220 with a
     * y offset of 40 gives clearY 180.
     */
    private PlacementResult placeInPage(final float availWidthFull, final float[] containerOffsets,
            final FloatBox floatBox, final BlockBox parent) {
        FloatEntry entry = findFloatAt(clearY, containerOffsets[1], floatBox);
        if (entry == null) {
            leftWidth = 0;
            rightEdge = availWidthFull;
            return PlacementResult.NO_POSITION;
        } else {
            clearY = entry.getBottomEdge() - containerOffsets[1];
            updateFloatOffsets(availWidthFull, containerOffsets, parent);
            if (entry.isSplit()) {
                return PlacementResult.NEXT_PAGE;
            }
            return PlacementResult.FOUND;
        }
    }

    /**
     * Rebuilds both float lists. In an existing list only the entries for floats that are
     * layouted and belong to this container are kept; a missing list is collected
     * from the box tree.
     */
    public void rebuildFloatLists() {
        // A local list stays null when the field exists, so collectFloats fills only the missing
        // lists and only those replace the fields below.
        LinkedList<FloatEntry> leftFloats = null;
        LinkedList<FloatEntry> rightFloats = null;
        if (this.leftFloats == null) {
            leftFloats = new LinkedList<FloatEntry>();
        } else {
            for (Iterator<FloatEntry> iterator = this.leftFloats.iterator(); iterator.hasNext(); ) {
                FloatEntry entry = iterator.next();
                // Entries survive only if their box is laid out (NORMAL) and belongs to this
                // container's block formatting context.
                if (entry.box.getLayoutState() != UpdateLevel.NORMAL ||
                        entry.box.getBlockFormattingContextRoot() != container) {
                    iterator.remove();
                }
            }
        }
        if (this.rightFloats == null) {
            rightFloats = new LinkedList<FloatEntry>();
        } else {
            for (Iterator<FloatEntry> iterator = this.rightFloats.iterator(); iterator.hasNext(); ) {
                FloatEntry entry = iterator.next();
                if (entry.box.getLayoutState() != UpdateLevel.NORMAL ||
                        entry.box.getBlockFormattingContextRoot() != container) {
                    iterator.remove();
                }
            }
        }
        collectFloats(container, leftFloats, rightFloats);
        if (leftFloats != null) {
            this.leftFloats = leftFloats;
        }
        if (rightFloats != null) {
            this.rightFloats = rightFloats;
        }
    }

    /**
     * Walks the box tree in document order from the container's first descendant up to the box
     * following its subtree. Subtrees of nested block formatting context roots are skipped.
     * Laid-out floats add entries; the first float in another state stops collection on that side.
     * Returns at once when no list is given or the container has no children.
     */
    private void collectFloats(final BlockBox container, final LinkedList<FloatEntry> leftFloats,
            final LinkedList<FloatEntry> rightFloats) {
        boolean searchLeft = leftFloats != null;
        boolean searchRight = rightFloats != null;
        if ((!searchLeft && !searchRight) || !container.hasChildren()) {
            return;
        }
        BlockBox boundBox = container.iterateNextBoxViewSkipSubtree();
        BlockBox box = container.iterateNextBoxView();
        while (box != null && box != boundBox) {
            if (box.isFloatedBox()) {
                FloatBox floatBox = (FloatBox) box;
                if (searchLeft && floatBox.isFloatedRight(false)) {
                    if (floatBox.getLayoutState() == UpdateLevel.NORMAL) {
                        leftFloats.add(new FloatEntry(true, floatBox));
                    } else {
                        searchLeft = false;
                    }
                } else if (searchRight && floatBox.isFloatedLeft(false)) {
                    if (floatBox.getLayoutState() == UpdateLevel.NORMAL) {
                        rightFloats.add(new FloatEntry(false, floatBox));
                    } else {
                        searchRight = false;
                    }
                }
            }
            if (!searchLeft && !searchRight) {
                return;
            }
            // A nested formatting context root's floats are not collected; its whole subtree is
            // skipped.
            if (box.isBlockFormattingContextRoot()) {
                box = box.iterateNextBoxViewSkipSubtree();
            } else {
                box = box.iterateNextBoxView();
            }
        }
    }

    /**
     * Both sides must be recomputed together because each resets its offset before narrowing it.
     */
    private void updateFloatOffsets(final float availWidth, final float[] containerOffsets,
            final BlockBox parent) {
        adjustSide(true, availWidth, containerOffsets, parent);
        adjustSide(false, availWidth, containerOffsets, parent);
        dirty = false;
    }

    /**
     * Resets the side to full width (leftWidth 0, rightEdge availWidth). Then, for entries whose
     * vertical extent spans clearY in container coordinates, it narrows the offset: leftWidth is
     * the largest right edge and rightEdge the smallest left edge, both minus the x offset.
     * Example: right edges 80 and 120 with x offset 20 give leftWidth 100.
     */
    private void adjustSide(final boolean left, final float availWidth,
            final float[] containerOffsets, final BlockBox parent) {
        LinkedList<FloatEntry> floats;
        if (left) {
            leftWidth = 0;
            floats = leftFloats;
        } else {
            rightEdge = availWidth;
            floats = rightFloats;
        }
        // With no entries the side keeps its full-width value; the list must not be null here.
        if (floats.isEmpty()) {
            return;
        }
        for (Iterator<FloatEntry> iterator = floats.descendingIterator(); iterator.hasNext(); ) {
            FloatEntry entry = iterator.next();
            if ((FloatUtils.isNotSignificantlyGreater(entry.getTopEdge(), clearY + containerOffsets[1]))
                    && (FloatUtils.isSignificantlyGreater(entry.getBottomEdge(), clearY + containerOffsets[1]))) {
                if (left) {
                    leftWidth = Math.max(leftWidth, (entry.getRightEdge() - containerOffsets[0]));
                } else {
                    rightEdge = Math.min(rightEdge, (entry.getLeftEdge() - containerOffsets[0]));
                }
            }
            // Entries before one at the parent's edge are not examined.
            if (entry.isBeyondBox(parent)) {
                break;
            }
        }
    }

    /**
     * Returns the lowest bottom edge over both lists. Each scan stops after the first entry
     * touching the container's edge. It is 0 when the view root has no floats or both lists are
     * empty or missing.
     */
    public float getFloatsBottom() {
        if (!container.getViewRoot().hasFloats()) {
            return 0;
        }
        float bottomY = 0;
        if (leftFloats != null && !leftFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                float y = floatEntry.getBottomEdge();
                bottomY = Math.max(bottomY, y);
                if (floatEntry.isBeyondBox(getContainer())) {
                    break;
                }
            }
        }
        if (rightFloats != null && !rightFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry region = iterator.next();
                float y = region.getBottomEdge();
                bottomY = Math.max(bottomY, y);
                if (region.isBeyondBox(getContainer())) {
                    break;
                }
            }
        }
        return bottomY;
    }

    /**
     * Computes the width that floats take beside base for a band from containerY plus base's Y,
     * boxHeight tall, in container coordinates. The clearance is the smaller side's distance to
     * that side's float bottom. All values are clamped at 0. Returns EMPTY when no float intrudes
     * on either side.
     */
    public FloatSpace getFloatSpace(final BlockBox base, final BlockBox parent,
            final float containerY, final float boxHeight) {
        if (!container.getViewRoot().hasFloats()) {
            return EMPTY;
        }
        float availWidth = base.getContentBoxWidth();
        // The band's top in container coordinates.
        float baseY = containerY + base.getYOffsetRelativeTo(container, true);
        float baseX = base.getXOffsetRelativeTo(container) + base.getSurroundingAreaLeft();
        boolean left = false;
        float leftSpace = 0;
        boolean right = false;
        float rightSpace = 0;
        float clearance = -1.0f;
        float[] result = getFreeSpaceSide(false, baseX, baseY, availWidth, boxHeight);
        if (result != null) {
            leftSpace = result[0];
            left = true;
            clearance = result[1];
        }
        result = getFreeSpaceSide(true, baseX, baseY, availWidth, boxHeight);
        if (result != null) {
            rightSpace = result[0];
            right = true;
            // The side whose floats end first sets the clearance: left 60 and right 40 give 40.
            if (!left || clearance > result[1]) {
                clearance = result[1];
            }
        }
        if (left || right) {
            leftSpace = Math.max(leftSpace, 0.0f);
            rightSpace = Math.max(rightSpace, 0.0f);
            clearance = Math.max(0.0f, clearance);
            return new FloatSpace(leftSpace, rightSpace, left, right, clearance);
        }
        return EMPTY;
    }

    /**
     * Scans from the last entry and measures how far each float intrudes into the range startX to
     * startX plus width within the band. It keeps the largest intrusion and the distance from
     * startY to that float's bottom. After a hit, it stops at a non-intruding entry touching the
     * container's edge. Returns null for an empty list or no intrusion.
     */
    private float[] getFreeSpaceSide(
            final boolean right, final float startX, final float startY, final float width, final float boxHeight) {
        LinkedList<FloatEntry> floats = right ? rightFloats : leftFloats;
        if (floats != null && !floats.isEmpty()) {
            // A zero height becomes 1 so that a float starting exactly at startY still overlaps
            // the band; the test needs top below startY plus height.
            float height = boxHeight == 0.0f ? 1.0f : boxHeight;
            float[] result = null;
            for (Iterator<FloatEntry> iterator = floats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry floatEntry = iterator.next();
                float space = floatEntry.computeClearance(startX, startY, width, height);
                if (space > 0) {
                    if (result == null || result[0] < space) {
                        if (result == null) {
                            result = new float[2];
                        }
                        result[0] = space;
                        result[1] = floatEntry.getBottomEdge() - startY;
                    }
                } else if (result != null && floatEntry.isOutOfRoom()) {
                    break;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Retrieves the free space at the position <code>y</code>
     * in the coordinate system of this container. Free space is the left and right space
     * taken by floats. The base box is the box for which the free
     * space shall be computed.
     * <p>This method only considers FloatBox objects
     * that have been processed by this FloatFormatter.
     *
     * @return The free space with the left space, the right space and
     * 			a clearance value
     */
    public final FloatSpace getFloatSpaceAt(final BlockBox box, final BlockBox parent, final float y) {
        // Height 0 makes getFreeSpaceSide test a band of height 1 at y.
        return getFloatSpace(box, parent, y, 0.0f);
    }

    /**
     * Returns the largest distance from box's Y in the container to the bottom of a float on the
     * selected sides. Only entries at or before box in box order count. Each scan stops after an
     * entry at the box parent's edge. It is 0 with no floats or when all of them lie above.
     * Example: bottom 300 with box y 260 gives 40.
     */
    private float getClearanceY(final BlockBox box, final boolean vertical, final short clear) {
        if (!box.getViewRoot().hasFloats()) {
            return 0.0f;
        }
        boolean forLeft = false;
        boolean forRight = false;
        if (clear == 203) { // both
            forLeft = true;
            forRight = true;
        } else if (clear == 166) { // left
            forLeft = true;
        } else if (clear == 164) { // right
            forRight = true;
        }
        float borderBottomOffset = box.getYOffsetRelativeTo(getContainer(), vertical);
        float result = 0.0f;
        boolean found = false;
        // The lists are built on demand before they are read.
        if (leftFloats == null) {
            rebuildFloatLists();
        }
        if (forLeft && !leftFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = leftFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry e = iterator.next();
                if (found || e.box.compareTo(box) <= 0) {
                    result = Math.max(result, e.getBottomEdge() - borderBottomOffset);
                    if (e.isBeyondBox(box.getParent())) {
                        break;
                    }
                }
            }
        }
        found = false;
        if (forRight && !rightFloats.isEmpty()) {
            for (Iterator<FloatEntry> iterator = rightFloats.descendingIterator(); iterator.hasNext(); ) {
                FloatEntry e = iterator.next();
                if (found || e.box.compareTo(box) <= 0) {
                    result = Math.max(result, e.getBottomEdge() - borderBottomOffset);
                    if (e.isBeyondBox(box.getParent())) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the distance which needs to be shifted the block creation context
     * to be below floats. When there are no floats, zero is returned. Floats
     * to the left and right of the content block are used.
     */
    public final float getFloatClearance(final BlockBox box, final boolean vertical) {
        // 203 selects both sides, as in the clear switches.
        return getClearanceY(box, vertical, (short) 203);
    }

    /**
     * Returns the distance which needs to be shifted the block creation context
     * to be below floats at the specified side.<br>
     * When there are no floats, zero is returned.
     */
    public final float getSideClearance(final BlockBox box, final short side) {
        // The box offset is taken with vertical set to false.
        return getClearanceY(box, false, side);
    }

    /**
     * Returns wether this <code>FloatFormatter</code> was changed during layout
     * of a block box.<br>
     * <code>FloatFormatter.invalidateFloats</code> sets this flag to <code>false</code>.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Checks if a line box of the box's inline content is narrower than the available
     * width, or if floats take space beside the box in its containing block.
     *
     * @param offsetY the current Y position in the block layout process
     */
    public boolean isBlockedByFloat(final BlockBox box, final float contentWidth,
            final float offsetY) {
        // Only boxes holding inline content in normal flow can be blocked this way.
        if (!box.isInlineFormattingContext() || box.isAbsolutelyPositioned()) {
            return false;
        }
        InlineFormatter ilf = (InlineFormatter) box.getFormatter();
        LineBox lb = box.getInlineFormattingData().getFirstLine();
        boolean first = true;
        while (lb != null) {
            float width = lb.getWidth();
            if (first) {
                width += ilf.getListIndentWidth();
            }
            if (width < ilf.getAvailableWidth()) {
                return true;
            }
            lb = lb.getNextLine();
            first = false;
        }
        BlockBox cbb = box.getContainingBlockBox();
        // Otherwise floats beside the box in its containing block decide, using the box's margin
        // height as the band; the view root is not checked.
        if (!cbb.isViewRoot()) {
            FloatSpace fs = getFloatSpace(cbb, box, offsetY, box.getMarginBoxHeight());
            return fs.getLeftSpace() + fs.getRightSpace() > 0;
        }
        return false;
    }

    public void finishLayout() {
        // intentionally empty
    }

    /**
     * Resets the offsets.
     */
    public void resetOffsets() {
        // A rightEdge of 0 gives zero free width until updateFloatOffsets or placeInPage sets it
        // again.
        clearY = 0.0f;
        leftWidth = 0.0f;
        rightEdge = 0.0f;
    }

    /**
     * Retrieves the container of this float formatter.
     *
     * @return container the <code>BlockBox</code> of this <code>FloatFormatter</code>
     */
    public BlockBox getContainer() {
        return container;
    }

    @Override
    public String toString() {
        return "FloatFormatter [" + container + "]";
    }

    // --- inner classes

    /**
     * Data object that contains the space taken by floats
     * in a BlockBox's available width.
     */
    public static final class FloatSpace {

        private final float leftSpace;
        private final float rightSpace;
        private final boolean hasLeft;
        private final boolean hasRight;
        /**
         * Distance from the band's top to the bottom of the floats on the side that ends first; 0
         * or more when built by getFloatSpace.
         */
        private final float clearance;

        public FloatSpace(final float leftSpace, final float rightSpace,
                final boolean hasLeft, final boolean hasRight, final float clearance) {
            this.leftSpace = leftSpace;
            this.rightSpace = rightSpace;
            this.hasLeft = hasLeft;
            this.hasRight = hasRight;
            this.clearance = clearance;
        }

        /**
         * Retrieves the space taken by floats at the left side.
         */
        public float getLeftSpace() {
            return leftSpace;
        }

        /**
         * Retrieves the space taken by floats at the right side.
         */
        public float getRightSpace() {
            return rightSpace;
        }

        /**
         * Indicates if <code>FloatSpace</code> has a left-floating <code>FloatBox</code>.
         */
        public boolean hasLeftFloat() {
            return hasLeft;
        }

        /**
         * Indicates if <code>FloatSpace</code> has a right-floating <code>FloatBox</code>.
         */
        public boolean hasRightFloat() {
            return hasRight;
        }

        /**
         * Retrieves the clearance.
         *
         * @see FloatSpace#getLeftSpace()
         * @see FloatSpace#getRightSpace()
         */
        public float getClearance() {
            return clearance;
        }
    }

    /**
     * Object that contains information about a floated box and its offsets.
     */
    private class FloatEntry {

        /**
         * offsetX and offsetY are the box offsets copied at creation, relative to the float's
         * parent. left and top are that parent's origin in the container, so edges in container
         * coordinates are offset plus left or top. Later moves of the box do not update the entry.
         */
        private final float offsetX;
        private final float offsetY;
        private final float width;
        private final float left;
        private final float top;
        /**
         * Width of the area the float was placed in; isOutOfRoom uses it for right floats.
         */
        private final float containerWidth;
        private final boolean isLeft;

        private final FloatBox box;
        /**
         * Zero for entries made while placing a float until placeFloat calls setHeight.
         */
        private float height;
        private boolean split = false;

        /**
         * Used for a float being placed; its offsets are read here, so they must already be set on
         * the box.
         */
        public FloatEntry(final boolean isLeft, final FloatBox box, final float width, final float containerWidth,
                final float left, final float top) {
            this.isLeft = isLeft;
            this.offsetX = box.getBoxOffsetX();
            this.offsetY = box.getBoxOffsetY();
            this.width = width;
            this.height = 0.0f;
            this.box = box;
            this.left = left;
            this.top = top;
            this.containerWidth = containerWidth;
        }

        /**
         * Used for a float already laid out and found in the box tree; the origin, width and
         * height come from its parent and margin box.
         */
        public FloatEntry(final boolean isLeft, final FloatBox floatBox) {
            this.isLeft = isLeft;
            this.box = floatBox;
            BlockBox parent = floatBox.getParent();
            this.left = parent.getXOffsetRelativeTo(getContainer()) + parent.getSurroundingAreaLeft();
            this.top = parent.getYOffsetRelativeTo(getContainer(), true);
            this.containerWidth = parent.getContentBoxWidth();
            this.offsetX = floatBox.getBoxOffsetX();
            this.offsetY = floatBox.getBoxOffsetY();
            this.width = floatBox.getMarginBoxWidth();
            this.height = floatBox.getMarginBoxHeight();
        }

        /**
         * Retrieves the left (relative) x offset of the <code>FloatBox</code> object,
         * relative to the float space.
         */
        public float getLeftEdge() {
            return getX(false);
        }

        /**
         * @param margin <code>true</code> to omit the offset of the float's parent
         */
        public float getX(final boolean margin) {
            // Example: offsetX 30 with parent origin 25 gives 55; with margin true it gives 30.
            if (margin) {
                return offsetX;
            }
            return offsetX + left;
        }

        /**
         * Retrieves the right (relative) x offset of the <code>FloatBox</code> object,
         * relative to the float space.
         */
        public float getRightEdge() {
            return getRightX(false);
        }

        /**
         * @param margin <code>true</code> to omit the offset of the float's parent
         */
        public float getRightX(final boolean margin) {
            return getX(margin) + width;
        }

        /**
         * Retrieves the top (relative) y offset of the
         * <code>FloatBox</code> object, relative to the float space.
         */
        public float getTopEdge() {
            return getY(false);
        }

        /**
         * @param margin <code>true</code> to omit the offset of the float's parent
         */
        public float getY(final boolean margin) {
            if (margin) {
                return offsetY;
            }
            return offsetY + top;
        }

        /**
         * Retrieves the bottom (relative) y offset of the
         * <code>FloatBox</code> object, relative to the float space.
         */
        public float getBottomEdge() {
            return getBottom(false);
        }

        /**
         * @param margin <code>true</code> to omit the offset of the float's parent
         */
        public float getBottom(final boolean margin) {
            return getY(margin) + height;
        }

        /**
         * Checks whether this float touches the edge of the container
         * in which it was placed.
         */
        public boolean isOutOfRoom() {
            // A left float touches at offsetX 0 or less. A right float touches when offsetX plus
            // width reaches containerWidth: containerWidth 400, offsetX 300 and width 100 give
            // true.
            if (isLeft) {
                return FloatUtils.isNotSignificantlyGreater(offsetX, 0.0f);
            }
            return FloatUtils.isNotSignificantlyLess(offsetX + width, containerWidth);
        }

        /**
         * Checks whether this float lies at or beyond the edge of the given box
         * on its floating side.
         */
        public boolean isBeyondBox(final BlockBox parent) {
            // For a left float, the float's x in the container is compared with the box's x in the
            // container. For a right float, offsetX plus width is compared with the box's content
            // width.
            if (isLeft) {
                float xOffsetRelativeBox = parent.getXOffsetRelativeTo(getContainer());
                return FloatUtils.isNotSignificantlyGreater(offsetX + this.left, xOffsetRelativeBox);

            }
            return FloatUtils.isNotSignificantlyLess(offsetX + width, parent.getContentBoxWidth());
        }

        public boolean isSplit() {
            return split;
        }

        public void setSplit(final boolean split) {
            this.split = split;
        }

        public void setHeight(final float height) {
            this.height = height;
        }

        /*
         * Computes the space of this float in the specified reference point and box
         * The box is specified through height
         */
        public float computeClearance(final float baseX, final float baseY, final float width, final float height) {
            // Zero unless the float overlaps the band from baseY to baseY plus height. A left
            // float intrudes by its right edge minus baseX: right edge 150 and baseX 100 give 50.
            // A right float intrudes by baseX plus width minus its left edge: baseX 100, width 300
            // and left edge 350 give 50.
            if (FloatUtils.isSignificantlyLess(getTopEdge(), baseY + height)
                    && FloatUtils.isSignificantlyGreater(this.getBottomEdge(), baseY)) {
                float xLeft = this.getLeftEdge();
                float xRight = this.getRightEdge();
                float clearance;
                if (this.isLeft) {
                    if (FloatUtils.isNotSignificantlyGreater(xRight, baseX)) {
                        clearance = 0;
                    } else {
                        clearance = xRight - baseX;
                    }
                } else {
                    float padding = width + baseX;
                    if (FloatUtils.isNotSignificantlyLess(xLeft, padding)) {
                        clearance = 0;
                    } else {
                        clearance = padding - xLeft;
                    }
                }
                return clearance;
            }
            return 0;
        }

    }
}
