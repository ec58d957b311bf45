package com.dallator.xml.core.view.floating;

import com.dallator.css.CssKeyword;
import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manages the formatting of floats inside a given formatting context.
 *
 */
public final class FloatFormatter {

    /**
     * Result states for the search algorithm that finds room for a float.
     */
    private enum SearchResult {
        /**
         * A position for the float could be found in the current page.
         */
        FOUND,

        /**
         * No position could be found in the current page but later. The float
         * needs to be shifted to the next page.
         */
        NEXT_PAGE,

        /**
         * No position for the float could be found at all.
         */
        NO_POSITION,
    }

    private final LayoutBox root;

    /**
     * The list of currently formatted left floats that push inline contents from the left side.
     */
    private LinkedList<FloatPositionData> leftFloats = null;

    /**
     * The list of currently formatted right floats, that push inline contents from the right side.
     */
    private LinkedList<FloatPositionData> rightFloats = null;

    private float leftOffset; // offset for left side
    private float rightOffset; // offset for right side

    private boolean changed = true;
    private float clearance;
    private boolean dirty = false;

    private FloatPlacer exclusions = null;
    private ExclusionTracker lineBoxes = null;


    /**
     * Creates a new float formatter for the given formatting root box.
     *
     * @param root The root box of the formatting context.
     */
    public FloatFormatter(final LayoutBox root) {
        this.root = root;
    }

    public FloatBox findFloatBefore(final LayoutBox box, final CssKeyword who) {
        /* find preceding float */
        boolean left = false;
        boolean right = false;
        switch (who) {
            case LEFT:
                left = true;
                break;
            case RIGHT:
                right = true;
                break;
            case BOTH:
                left = right = true;
                break;
        }
        FloatBox candidate = null;
        if (left && !CollectionUtils.isNullOrEmpty(leftFloats)) {
            for (Iterator<FloatPositionData> iterator = leftFloats.descendingIterator(); iterator.hasNext();) {
                final FloatPositionData pos = iterator.next();
                final FloatBox flt = pos.floatBox;
                // A preceding float continued by a later part (its nextTwin) is the candidate; a
                // fitsEnd entry before it ends the search on that side.
                if (flt.hasNextTwin() && box.compareTo(flt) > 0) {
                    candidate = flt;
                    break;
                } else if (pos.fitsEnd() && box.compareTo(flt) > 0) {
                    /* no more previous floats are possible */
                    break;
                }
            }
        }
        if (right && !CollectionUtils.isNullOrEmpty(rightFloats)) {
            for (Iterator<FloatPositionData> iterator = rightFloats.descendingIterator(); iterator.hasNext();) {
                final FloatPositionData pos = iterator.next();
                final FloatBox flt = pos.floatBox;
                if (flt.hasNextTwin() && box.compareTo(flt) > 0) {
                    // A right candidate replaces the left one only when it comes later in document
                    // order.
                    if (candidate == null || candidate.compareTo(flt) < 0) {
                        candidate = flt;
                    }
                    break;
                } else if (pos.fitsEnd() && box.compareTo(flt) > 0) {
                    /* no more previous floats are possible */
                    break;
                }
            }
        }
        return candidate;
    }

    public void beginLayout(final LayoutBox box, final float startPos) {
        dirty = false;

        /* reset lists at the beginning of the formatting root */
        if (box == root) {
            leftFloats = null;
            rightFloats = null;
        }

        if (!box.getLayoutContext().isEnabled()) {
            return;
        }

        boolean checked = true;
        for (LayoutBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.isFloated()) {
                /* all floated children are invalidated */
                child.invalidateLayoutSelf();

                // The first floated child resets clearance and forces offsets to be recomputed;
                // the others are only invalidated.
                if (checked) {
                    checked = false;
                    clearance = 0;
                    changed = true;
                }
            }
        }
    }

    private float[] getFloatOffsets(final FloatBox flt) {
        final LayoutBox wrapper = flt.getParent();
        if (wrapper == root) {
            // Returns {horizontal start of the wrapper, vertical spacing of the wrapper}, both
            // relative to the formatting root. For the root itself the vertical part is 0.
            return new float[] { wrapper.getOuterWidthStart(), 0 };
        }
        final float offset1 = wrapper.getOffsetTo(root) + wrapper.getOuterWidthStart();
        final float offset2 = wrapper.getSpacingTo(root, true);
        return new float[] { offset1, offset2 };
    }

    public void placeFloat(final FloatBox flt, final float startPos, final float curPos, final float limit) {
        /* ignore if not left or right */
        final boolean left;
        switch (flt.getFloatSide(true)) {
            case LEFT:
                left = true;
                break;
            case RIGHT:
                left = false;
                break;
            default:
                return;
        }

        final float[] spacing = getFloatOffsets(flt);

        // A float is laid out again when it is not laid out yet or when curPos differs from its
        // getExtraWidth value; otherwise only missing lists are rebuilt further down.
        final boolean reformat = !flt.isLayouted() || curPos != flt.getExtraWidth();
        if (reformat) {
            /* initialize offsets with default values and lookup space */
            float nestedOffset = spacing[1] + flt.getVerticalOffset();
            ensureLineBoxes();
            // Marks the vertical band the float covers before layout, in root coordinates. It is
            // marked again at the end with the height the float has after positioning.
            lineBoxes.markRange(nestedOffset, nestedOffset + flt.getOuterHeight());

            flt.invalidateLayoutSelf();
            final float width = flt.getShapeOffset(curPos);

            updateFloats();
            // The earlier floats only seed the clearance when no clearance has been collected yet
            // since beginLayout or reset.
            if (clearance == 0) {
                // first check left floats
                if (leftFloats.size() > 0) {
                    for (Iterator<FloatPositionData> iterator = leftFloats.descendingIterator(); iterator.hasNext();) {
                        final FloatPositionData entry = iterator.next();
                        if (entry.floatBox.compareTo(flt) >= 0) {
                            continue;
                        }
                        final float space = entry.getInner();
                        if (space > clearance + spacing[1]) {
                            // Clearance is still 0 here, so the result is space - spacing[1], the
                            // inner edge of the nearest earlier float in the wrapper's
                            // coordinates. For example, an inner edge at 120 and a nesting offset
                            // of 20 give 100.
                            clearance = space - clearance - spacing[1];
                            changed = true;
                        }
                        break;
                    }
                }

                // then right floats
                if (rightFloats.size() > 0) {
                    for (Iterator<FloatPositionData> iterator = rightFloats.descendingIterator(); iterator.hasNext();) {
                        final FloatPositionData entry = iterator.next();
                        if (entry.floatBox.compareTo(flt) >= 0) {
                            continue;
                        }
                        final float space = entry.getInner();
                        if (space > clearance + spacing[1]) {
                            clearance = space - clearance - spacing[1];
                            changed = true;
                        }
                        break;
                    }
                }
            }

            if (flt.getExclusions() != null) {
                final float exclSpace = flt.getExclusions().getYPos();
                if (exclSpace > clearance) {
                    clearance = exclSpace;
                    changed = true;
                }
            } else {
                /* double check clearance */
                if (startPos > clearance) {
                    clearance = startPos;
                    changed = true;
                }

                /* also check previous sibling */
                final LayoutBox prev = flt.getPrevVisibleSibling();
                if (prev != null) {
                    boolean lineBoxFound = false;
                    if (prev.isInline()) {
                        // An inline previous sibling is handled as InlineTextBox. When it is split
                        // across lines, the last fragment holds the line the float follows.
                        final InlineTextBox txt = (InlineTextBox) prev;
                        LineBox lb;
                        if (txt.isLineSplitted()) {
                            lb = txt.getLastFragment().getLineBreakState();
                        } else {
                            lb = txt.getLineBreakState();
                        }
                        if (lb != null) {
                            lineBoxFound = true;
                            final float lbEnd = lb.getYPos() + lb.getHeight();
                            if (lbEnd > clearance) {
                                clearance = lbEnd;
                                changed = true;
                            }
                        }
                    }
                    if (!lineBoxFound) {
                        // Without a line box, the bottom of the previous sibling relative to the
                        // float's parent box serves as the minimum position.
                        final float rowEnd = prev.getSpacingTo(flt.getParentBox(), false) + prev.getOuterHeight();
                        if (rowEnd > clearance) {
                            clearance = rowEnd;
                            changed = true;
                        }
                    }
                }
            }

            if (flt.clearsFloat()) {
                final float floaterpos = computeClearance(flt);
                if (floaterpos > clearance) {
                    clearance = floaterpos;
                    changed = true;
                }
            }

            /* the container, where the floats are currently placed */
            final LayoutBox defaultBox = flt.getParent();

            /* prepare the leftFloats and rightFloats list */
            if (changed) {
                updateFloatPositions(curPos, spacing, defaultBox);
            }

            final FragmentBreaker breaker = getRoot().getLayoutContext().getFragmentBreaker();
            final Container2 container = getRoot().getRegionContainer();

            /* try to place the new float */
            float distance = rightOffset - leftOffset;
            // At most one attempt per recorded float, because each tryPlace moves clearance below
            // one more float. The loop ends once the float's width fits between leftOffset and
            // rightOffset within FloatTolerance, or when tryPlace gives up or moves the float to
            // the next page.
            for (int i = leftFloats.size() + rightFloats.size(); i-- > 0 && FloatTolerance.isGreaterThan(width, distance); distance = rightOffset - leftOffset) {
                final SearchResult res = tryPlace(curPos, spacing, flt, defaultBox);
                if (res == SearchResult.NO_POSITION) {
                    /* fall back on simple algorithm */
                    break;
                } else if (res == SearchResult.NEXT_PAGE) {
                    /* needs to be shifted to next page */
                    final BreakRequest br = breaker.computeBreakBefore(flt, container);
                    breaker.splitFloat(flt, container.getBoxKind(), br);
                    break;
                }
            }

            // Floats without a container flow only get the room search; they receive no offsets
            // and are not added to the lists.
            if (!flt.hasContainerFlow()) {
                /* no container required */
                return;
            }

            /* simple decisions */
            final float targetPos;
            if (flt.isContinuation()) {
                /* continued float, take the position of its twin */
                targetPos = flt.getPrevTwin2().getHorizontalOffset();
            } else {
                /* borders of our new float */
                if (left) {
                    /* nothing is to the left at this point, easy */
                    targetPos = leftOffset;
                } else {
                    /* start at right border */
                    targetPos = rightOffset - width;
                }
            }

            flt.setOffsets(targetPos, clearance);

            /* insert float before row containing float of same side */
            final FloatPositionData data;
            if (left) {
                /* find index, before any larger floats */
                int index = leftFloats.size();
                for (Iterator<FloatPositionData> iterator = leftFloats.descendingIterator(); iterator.hasNext();) {
                    if (iterator.next().floatBox.compareTo(flt) > 0) {
                        index--;
                    } else {
                        break;
                    }
                }

                data = new FloatPositionData(true, flt, getRoot(), width, curPos, spacing[0], spacing[1]);
                leftFloats.add(index, data);
                leftOffset += width;
            } else {
                /* find index, before any larger floats */
                int index = rightFloats.size();
                for (Iterator<FloatPositionData> iterator = rightFloats.descendingIterator(); iterator.hasNext();) {
                    if (iterator.next().floatBox.compareTo(flt) > 0) {
                        index--;
                    } else {
                        break;
                    }
                }

                rightOffset -= width;
                data = new FloatPositionData(false, flt, getRoot(), width, curPos, spacing[0], spacing[1]);
                rightFloats.add(index, data);
            }

            distance -= width;
            final SplitType result = positionFloat(data, curPos, limit);
            switch (result) {
                case SPLIT_BEFORE:
                    /* remove this entry first */
                    final Iterator<FloatPositionData> iterator;
                    if (data.leftToRight) {
                        leftOffset -= width;
                        iterator = leftFloats.descendingIterator();
                    } else {
                        rightOffset += width;
                        iterator = rightFloats.descendingIterator();
                    }
                    while (iterator.hasNext()) {
                        final FloatPositionData entry = iterator.next();
                        if (entry == data) {
                            iterator.remove();
                            break;
                        }
                    }
                    distance = distance + width;
                    break;
                case SPLIT_INSIDE:
                    // A float split inside this page is marked placed, so a later tryPlace that
                    // runs into it reports NEXT_PAGE.
                    data.setPlaced(true);
                    break;
            }
            final float outerHeight = flt.getOuterHeight();
            data.setShift(outerHeight);

            // A zero-height float reserves no width. SPLIT_BEFORE is excluded because the width
            // was already given back there, and giving it back twice would widen the line.
            if (FloatTolerance.isNotGreaterThan(outerHeight, 0) && result != SplitType.SPLIT_BEFORE) {
                /* floats without height take no horizontal space */
                if (left) {
                    leftOffset -= width;
                } else {
                    rightOffset += width;
                }
                distance += width;
            }
            // Recomputed because setOffsets and the layout in positionFloat can change the
            // vertical offset.
            nestedOffset = spacing[1] + flt.getVerticalOffset();
            lineBoxes.markRange(nestedOffset, nestedOffset + outerHeight);
        } else if (leftFloats == null || rightFloats == null) {
            updateFloats();
        }
    }

    /**
     * Invoked only by placeFloat. It sets position in box outside and does
     * pagination
     *
     * @param data
     *            data
     * @return how the float was split by pagination
     */
    private SplitType positionFloat(final FloatPositionData data, final float startpos, final float limit) {
        final FloatBox flt = data.floatBox;
        final ViewRoot context = flt.getLayoutContext();
        final FragmentBreaker breaker = context.getFragmentBreaker();
        /* ask before formatting */
        final Container2 container = flt.getRegionContainer();
        BreakRequest br = null;
        // The pre-layout pagination check runs only when the parent has no break after it and a
        // break before the float is allowed.
        if (!breaker.hasBreakAfter(flt.getParent()) && breaker.allowsBreakBefore(flt)) {
            /* need to do a pagination check */
            if (br == null && breaker.needsBreak(flt, true)) {
                br = breaker.computeBreakBefore(flt, container);
            }
        }

        if (br == null) {
            /* force layout on floats for correct line breaking */
            flt.invalidateLayoutSelf();
            // The float is laid out from its own top: the limit (the top of its parent) plus its
            // vertical offset, so that it breaks at the page end.
            context.getLayoutEngine().layoutBox(flt, startpos, limit + data.getExtent(true));

            // A later part (its nextTwin) means layout already split the float across fragments.
            if (flt.hasContinuation()) {
                return SplitType.SPLIT_INSIDE;
            } else if (flt.hasContainerFlow()) {
                br = breaker.computeFloatBreak(flt.getParent(), flt, limit);
            }
        }

        if (br != null) {
            // A break whose box is at side class A for the container kind is not carried out; the
            // float stays where it is.
            if (br.getBox().isAtSideClassA(container.getBoxKind())) {
                return SplitType.SPLIT_NONE;
            } else {
                /* shift it to the next page */
                flt.getLayoutContext().getFragmentBreaker().split(br);
                return SplitType.SPLIT_BEFORE;
            }
        }
        return SplitType.SPLIT_NONE;
    }

    private float computeClearance(final FloatBox flt) {
        /*
         * the clearance is the lowest end of a preceding float on the clearing
         * side that lies below the start of the given float
         */
        final float parentOffset = flt.getSpacingTo(getRoot(), true);
        final CssKeyword who = flt.getClearing();
        /* find preceding float */
        boolean left = false;
        boolean right = false;
        switch (who) {
            case LEFT:
                left = true;
                break;
            case RIGHT:
                right = true;
                break;
            case BOTH:
                left = right = true;
                break;
            default:
                return 0;
        }
        float retPos = 0;
        FloatBox cox = null;

        boolean clear = false;
        if (left && leftFloats != null && !leftFloats.isEmpty()) {
            for (Iterator<FloatPositionData> iterator = leftFloats.descendingIterator(); iterator.hasNext();) {
                final FloatPositionData entry = iterator.next();
                final float float_end = entry.getStartOffset(false);
                // Only float ends below the float's own start count, and the lowest of them wins.
                if (float_end > parentOffset && float_end > retPos) {
                    retPos = float_end;
                    cox = entry.floatBox;
                    clear = true;
                }
                // The scan stops at the first fitsEnd entry once a clearing float was found,
                // because earlier entries cannot end lower.
                if (clear && entry.fitsEnd()) {
                    break;
                }
            }
        }

        // The right side gets its own stop flag, but retPos is shared, so a right float wins only
        // when it ends lower than the left one.
        clear = false;
        if (right && rightFloats != null && !rightFloats.isEmpty()) {
            for (Iterator<FloatPositionData> iterator = rightFloats.descendingIterator(); iterator.hasNext();) {
                final FloatPositionData entry = iterator.next();
                final float float_end = entry.getStartOffset(false);
                if (float_end > parentOffset && float_end > retPos) {
                    retPos = float_end;
                    cox = entry.floatBox;
                    clear = true;
                }
                if (clear && entry.fitsEnd()) {
                    break;
                }
            }
        }

        /* remove ancestors */
        if (cox != null) {
            // Converts the root-relative end into the coordinates of the clearing float's parent,
            // clamped at 0. For example, an end at 300 and a parent at 120 give 180.
            retPos -= getFloatOffsets(flt)[1];
            if (retPos < 0) {
                retPos = 0;
            }
        }

        return retPos;
    }

    /**
     * Returns the largest end of the floats on the given side that precede the
     * given box, or the given position if it is larger.
     *
     * @param box The box.
     * @param pos The minimum position.
     * @param side The side of the floats.
     * @return The largest float end or the given position.
     */
    public float getFloatBottomBefore(final LayoutBox box, float pos, final CssKeyword side) {
        boolean left = false;
        boolean right = false;
        switch (side) {
            case LEFT:
                left = true;
                break;
            case RIGHT:
                right = true;
                break;
            case BOTH:
                left = right = true;
                break;
        }
        if (left && leftFloats != null) {
            for (final FloatPositionData entry : leftFloats) {
                // Only floats whose comparePosition to the box is exactly -1 are counted. Missing
                // lists leave pos unchanged.
                if (Integer.signum(entry.floatBox.compareTo(box)) == -1) {
                    pos = Math.max(entry.getSpace(), pos);
                }
            }
        }
        if (right && rightFloats != null) {
            for (final FloatPositionData entry : rightFloats) {
                if (Integer.signum(entry.floatBox.compareTo(box)) == -1) {
                    pos = Math.max(entry.getSpace(), pos);
                }
            }
        }
        return pos;
    }

    /**
     * Checks the intersection of the given range with the current floats.
     *
     * @param pos Start position of the range.
     * @param span Width of the range.
     * @return The largest intersection with a float or <code>pos</code>,
     * if no intersection was found.
     */
    public float adjustForFloats(final float pos, final float span) {
        /* get largest float */
        final FloatPositionData data = findFloat(pos, span, null);
        // Returns the float's end minus the span. For example, a space of 250 and a span of 40
        // give 210.
        return data == null ? pos : data.getSpace() - span;
    }

    private FloatPositionData findFloat(final float pos, final float span, final LayoutBox floatBox) {
        /* find left and right border */
        final FloatPositionData left = findFloatIn(leftFloats, pos + span, floatBox);
        final FloatPositionData right = findFloatIn(rightFloats, pos + span, floatBox);

        final FloatPositionData ret;
        // The candidate that ends first is used, and ties within tolerance go to the right float.
        // The result is null only when neither side has a candidate.
        if (right != null && (left == null || FloatTolerance.isNotGreaterThan(right.getSpace(), left.getSpace()))) {
            ret = right;
        } else if (left != null && (right == null || FloatTolerance.isLessThan(left.getSpace(), right.getSpace()))) {
            ret = left;
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Finds the last float of the list that ends below the given position,
     * skipping floats after the given float box.
     */
    private FloatPositionData findFloatIn(final LinkedList<FloatPositionData> list, final float pos, final LayoutBox floatBox) {
        FloatPositionData ret = null;
        if (list != null && !list.isEmpty()) {
            boolean areEqualsFloats = true; // no float box to skip to
            Iterator<FloatPositionData> iterator = list.descendingIterator();

            if (floatBox != null) {
                areEqualsFloats = false;
            }

            while (iterator.hasNext()) {
                final FloatPositionData entry = iterator.next();
                // Entries later than floatBox in document order are skipped until the first one at
                // or before it is reached.
                if (!areEqualsFloats) {
                    if (entry.floatBox.compareTo(floatBox) > 0) {
                        continue;
                    } else {
                        areEqualsFloats = true;
                    }
                }

                if (FloatTolerance.isGreaterThan(entry.getSpace(), pos)) {
                    ret = entry;
                    break;
                } else if (entry.fitsStart()) {
                    break; // end searching
                }
            }
        }
        return ret;
    }

    private SearchResult tryPlace(final float curPos, final float[] spacing, final FloatBox flt, final LayoutBox defaultBox) {
        SearchResult ret = SearchResult.FOUND;
        /* try to find some space */
        final FloatPositionData data = findFloat(clearance, spacing[1], flt);
        /* enough space? */
        if (data == null) {
            /* no space left */
            leftOffset = 0;
            rightOffset = curPos;

            ret = SearchResult.NO_POSITION;
        } else {
            /* move down */
            clearance = data.getSpace() - spacing[1];
            updateFloatPositions(curPos, spacing, defaultBox);

            /* paginate? */
            if (data.isPlaced()) {
                ret = SearchResult.NEXT_PAGE;
            }
        }
        return ret;
    }

    public void updateFloats() {
        // Building the lists for the first time always counts as a change.
        boolean listsChanged = leftFloats == null;
        LinkedList<FloatPositionData> newLeftFloats = null;
        LinkedList<FloatPositionData> newRightFloats = null;

        // Null lists are rebuilt from the box tree; existing lists are only pruned of stale
        // entries and not refilled.
        if (leftFloats == null) {
            newLeftFloats = new LinkedList<FloatPositionData>();
        } else {
            // remove floats outside this formatting root
            removeStaleFloats(leftFloats);
        }

        if (rightFloats == null) {
            newRightFloats = new LinkedList<FloatPositionData>();
        } else {
            // remove floats outside this formatting root
            removeStaleFloats(rightFloats);
        }

        /* find all floaters within our boundary */
        collectFloats(root, newLeftFloats, newRightFloats);

        /* compare old and new list */
        if (newLeftFloats != null) {
            if (!listsChanged && hasFloatListChanged(leftFloats, newLeftFloats)) {
                listsChanged = true;
            }
            leftFloats = newLeftFloats;
        }

        if (newRightFloats != null) {
            if (!listsChanged && hasFloatListChanged(rightFloats, newRightFloats)) {
                listsChanged = true;
            }
            rightFloats = newRightFloats;
        }

        // Cached exclusion geometry is dropped whenever the float lists differ.
        if (exclusions != null && listsChanged) {
            exclusions.clear();
        }
    }

    private void removeStaleFloats(final LinkedList<FloatPositionData> floatsList) {
        for (final Iterator<FloatPositionData> iterator = floatsList.iterator(); iterator.hasNext();) {
            final FloatPositionData data = iterator.next();
            final FloatBox float1 = data.floatBox;
            // Entries whose float is no longer laid out, or now belongs to another formatting
            // root, are removed.
            if (!float1.isLayouted() || float1.findFormattingRoot() != root) {
                iterator.remove();
            }
        }
    }

    private boolean hasFloatListChanged(final LinkedList<FloatPositionData> oldListFloat, final LinkedList<FloatPositionData> newListFloat) {
        if (exclusions == null) {
            return false;
        }

        if (oldListFloat != null && oldListFloat.size() == newListFloat.size()) {
            final Iterator<FloatPositionData> iteratorFloat1 = this.leftFloats.iterator();
            final Iterator<FloatPositionData> iteratorFloat2 = newListFloat.iterator();

            FloatPositionData positionData1;
            FloatPositionData positionData2;
            while (iteratorFloat2.hasNext()) {
                positionData1 = iteratorFloat1.next();
                positionData2 = iteratorFloat2.next();
                if (!positionData1.equals(positionData2)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects the layouted floats in the current formatting context and fills
     * them into the given lists. A <code>null</code> list is not filled.
     *
     * @param container
     *            container
     * @param left
     *            left
     * @param right
     *            right
     */
    private void collectFloats(final LayoutBox container, final LinkedList<FloatPositionData> left, final LinkedList<FloatPositionData> right) {
        // A null list means that side is not collected.
        boolean leftSide = left == null;
        boolean rightSide = right == null;

        if (leftSide && rightSide || !container.hasChildren()) {
            return;
        }

        /*
         * iterate over the sub nodes, find floats and skip the contents of
         * boxes that establish a formatting context
         */
        LayoutBox test;
        final LayoutBox stop = container.findNextWithContent();
        // The walk stops at the first box after the container's subtree and jumps over the
        // contents of nested formatting contexts, whose floats do not belong here.
        for (test = container.getNextNode(); test != null && test != stop; test = test.establishesFormattingContext() ? test.findNextWithContent() : test.getNextNode()) {
            if (test.isFloated()) {
                final FloatBox flt = (FloatBox) test;
                /* add to corresponding list */
                if (!leftSide && flt.isLeft(false)) {
                    if (flt.isLayouted()) {
                        /* add now from top to bottom */
                        left.add(new FloatPositionData(true, flt, getRoot()));
                    } else {
                        // The first float on a side that is not laid out stops collection for that
                        // side. Each list therefore holds only the laid-out prefix, in document
                        // order.
                        leftSide = true;
                    }
                } else if (!rightSide && flt.isRight(false)) {
                    if (flt.isLayouted()) {
                        /* add now from top to bottom */
                        right.add(new FloatPositionData(false, flt, getRoot()));
                    } else {
                        rightSide = true;
                    }
                }
            }
            // Both sides are finished, so the rest of the tree is not visited.
            if (leftSide && rightSide) {
                break;
            }
        }
    }

    private void updateFloatPositions(final float curPos, final float[] spacing, final LayoutBox defaultBox) {
        /* go through current lists from bottom to top and finds free space */
        adjustFloatBounds(true, curPos, spacing, defaultBox);
        adjustFloatBounds(false, curPos, spacing, defaultBox);
        // Offsets are now current for the present clearance, so placeFloat skips recomputing them
        // until something changes.
        changed = false;
    }

    private void adjustFloatBounds(final boolean left, final float curPos, final float[] spacing, final LayoutBox defaultBox) {
        LinkedList<FloatPositionData> vec;
        if (left) {
            // Offsets start at the full width (0 .. curPos) and are narrowed by each float that
            // overlaps the current vertical position.
            leftOffset = 0;
            vec = leftFloats;
        } else {
            rightOffset = curPos;
            vec = rightFloats;
        }

        if (vec.isEmpty()) {
            return;
        }

        FloatPositionData entry = null;
        for (final Iterator<FloatPositionData> iterator = vec.descendingIterator(); iterator.hasNext();) {
            entry = iterator.next();

            /* check vertical bounds */
            if (FloatTolerance.isNotGreaterThan(entry.getInner(), clearance + spacing[1]) && FloatTolerance.isGreaterThan(entry.getSpace(), clearance + spacing[1])) {
                if (left) {
                    /* move right */
                    leftOffset = Math.max(leftOffset, entry.getEnd() - spacing[0]);
                } else {
                    /* move left */
                    rightOffset = Math.min(rightOffset, entry.getStart() - spacing[0]);
                }
            }
            // Entries before a fitsEnd entry cannot overlap, so the scan stops there.
            if (entry.fitsEnd()) {
                break;
            }
        }
    }

    /**
     * Returns the bottom of all the relevant floats.
     *
     * @return The bottom edge of all the relevant floats.
     */
    public float getFloatBottom() {
        float bottom = 0f;

        if (!root.getLayoutContext().isEnabled()) {
            return 0;
        }

        if (leftFloats == null || leftFloats.isEmpty()) {
            // Nothing to do.
        } else {
            // Drop floats of other formatting roots.
            Iterator<FloatPositionData> iterator = leftFloats.descendingIterator();
            while (iterator.hasNext()) {
                final FloatPositionData entry = iterator.next();
                if (entry.floatBox.findFormattingRoot() != root) {
                    iterator.remove();
                    continue;
                }
                bottom = Math.max(bottom, entry.getSpace());
                if (entry.fitsEnd()) {
                    break;
                }
            }
        }

        if (rightFloats == null || rightFloats.isEmpty()) {
            // Nothing to do.
        } else {
            // Drop floats of other formatting roots.
            Iterator<FloatPositionData> iterator = rightFloats.descendingIterator();
            while (iterator.hasNext()) {
                final FloatPositionData entry = iterator.next();
                if (entry.floatBox.findFormattingRoot() != root) {
                    iterator.remove();
                    continue;
                }
                bottom = Math.max(bottom, entry.getSpace());
                if (entry.fitsEnd()) {
                    break;
                }
            }
        }

        return bottom;
    }

    public FloatMargins computeClearanceOf(final LayoutBox flt, final float y, final float height) {
        if (!root.getLayoutContext().isEnabled()) {
            return FloatMargins.NONE;
        }

        /* compute line bounding rectangle with float border spacing */
        final float floatWidth = flt.getContentWidth();
        // Line top and left are turned into root coordinates to match the stored float positions.
        final float lineTop = y + flt.getSpacingTo(root, true);
        final float lineLeft = flt.getOffsetTo(root) + flt.getOuterWidthStart();

        /* accumulate bounds for clearance */
        FloatMargins ret = null;
        // Left floats are accumulated first, then right floats, into the same FloatMargins.
        ret = accumulateClearance(true, lineLeft, lineTop, floatWidth, height, accumulateClearance(false, lineLeft, lineTop, floatWidth, height, ret));
        return ret != null ? ret : FloatMargins.NONE;
    }

    private FloatMargins accumulateClearance(final boolean right, final float lineLeft, final float lineTop, final float floatWidth, final float height, final FloatMargins ret) {
        final LinkedList<FloatPositionData> list = right ? rightFloats : leftFloats;
        if (list == null || list.isEmpty()) {
            /* no floats available? return default */
            return ret;
        }

        /* compute borders from given point */
        FloatMargins cur = ret;
        final Iterator<FloatPositionData> iterator = list.descendingIterator();
        /* a line without height still needs a height of 1 */
        final float lheight = height != 0 ? height : 1;
        boolean found = false;
        while (iterator.hasNext()) {
            final FloatPositionData entry = iterator.next();
            /* ignore floats that are not layouted */
            if (!entry.floatBox.isLayouted()) {
                continue;
            }

            /* check this float */
            final float size = entry.computeShift(lineLeft, lineTop, floatWidth, lheight);
            if (size > 0) {
                found = true; // we have at least one line

                /* create clearance if required */
                if (cur == null) {
                    cur = new FloatMargins();
                }

                // Left floats fill the right/left fields of FloatMargins and right floats fill
                // bottom/top; each field keeps the largest shift.
                if ((right ? cur.bottom : cur.right) < size) {
                    if (right) {
                        cur.bottom = size;
                    } else {
                        cur.right = size;
                    }
                    /* update position, we have at least one floater in that range */
                    final float px = entry.getSpace() - lineTop;
                    // offset keeps the smallest distance from the line top to a float end; 0 means
                    // not set yet.
                    if (cur.offset == 0 || cur.offset > px) {
                        cur.offset = px;
                    }

                    /* check clipped min area */
                    final float lineX = right ? cur.top : cur.left;
                    final float lineWidth;
                    // Flagged floats use their clipped width as the minimum area instead of the
                    // full shift.
                    if (entry.isClipped()) {
                        lineWidth = entry.clipPosition(lineLeft, lineTop, floatWidth, lheight);
                        cur.flagged = true;
                    } else {
                        lineWidth = size;
                    }
                    if (lineX < lineWidth) {
                        if (right) {
                            cur.top = lineWidth;
                        } else {
                            cur.left = lineWidth;
                        }
                    }
                }
            } else if (found && entry.fitsStart()) {
                /* no more searching needed */
                break;
            }
        }
        return cur;
    }

    public final FloatMargins getClearance(final LayoutBox flt, final float lineTop) {
        return computeClearanceOf(flt, lineTop, 0);
    }

    /**
     * Returns the distance between the given offset and the next free space
     * that is large enough for a box of size newWidth times newHeight.
     *
     * @param flt
     *            the box
     * @param offset
     *            the vertical offset inside the box
     * @param newWidth
     *            the width of the requested space
     * @param newHeight
     *            the height of the requested space
     * @return the distance to the next free space, or 0 if none was found
     */
    public float findFloatGap(final LayoutBox flt, final float offset, final float newWidth, final float newHeight) {
        if (!flt.getLayoutContext().isEnabled()) {
            return 0;
        }

        final LayoutBox root = getRoot();
        final float fmrWidth = root.getContentWidth();

        if (leftFloats == null) {
            updateFloats();
        }

        if (exclusions == null) {
            exclusions = new FloatPlacer();
        }

        // The exclusion map is rebuilt from both lists only when it is dirty.
        if (exclusions.isDirty()) {
            exclusions.rebuild(leftFloats, rightFloats, fmrWidth);
        }

        final float spacingTop = flt.getSpacingTo(root, true);
        final float lineLeft = flt.getOffsetTo(root) + flt.getOuterWidthStart();
        Rectangle2D.Float space = exclusions.findSpace(lineLeft, spacingTop + offset, lineLeft + flt.getContentWidth(), newWidth, newHeight);

        // Converts the free space's root-relative top back into a distance from offset. For
        // example, a top at 340, spacing 100 and offset 200 give 40; the result is 0 when no space
        // is found.
        return (float) (space != null ? space.getY() - spacingTop - offset : 0);
    }

    /**
     * Returns the bottom edge of the preceding floats on the given side,
     * relative to the given box.
     *
     * @param box
     *            the box
     * @param outer
     *            include border && padding of given box
     * @return the bottom edge of the floats relative to the box
     */
    private float measureFloatEdge(final LayoutBox box, final boolean outer, final CssKeyword who) {
        if (!box.getLayoutContext().isEnabled()) {
            return 0;
        }

        /* default values */
        boolean left = false;
        boolean right = false;

        /* set defaults to given values */
        if (who == CssKeyword.BOTH) {
            left = right = true;
        } else if (who == CssKeyword.LEFT) {
            left = true;
        } else if (who == CssKeyword.RIGHT) {
            right = true;
        }

        final float offset = box.getSpacingTo(getRoot(), outer);

        float maxPos = 0;
        if (leftFloats == null) {
            updateFloats();
        }

        if (left && !leftFloats.isEmpty()) {
            FloatPositionData entry;
            for (Iterator<FloatPositionData> iterator = leftFloats.descendingIterator(); iterator.hasNext();) {
                entry = iterator.next();
                // Floats after the box in document order do not push it down.
                if (entry.floatBox.compareTo(box) > 0) {
                    /* ignore other floats */
                    continue;
                }
                // The result is relative to the box; floats ending above it yield nothing larger
                // than 0.
                maxPos = Math.max(maxPos, entry.getSpace() - offset);
                if (entry.fitsEnd()) {
                    break;
                }
            }
        }

        if (right && !rightFloats.isEmpty()) {
            FloatPositionData entry;
            for (Iterator<FloatPositionData> iterator = rightFloats.descendingIterator(); iterator.hasNext();) {
                entry = iterator.next();
                if (entry.floatBox.compareTo(box) > 0) {
                    /* ignore other floats */
                    continue;
                }
                maxPos = Math.max(maxPos, entry.getSpace() - offset);
                if (entry.fitsEnd()) {
                    break;
                }
            }
        }
        return maxPos;
    }

    public final float getFloatEdge(final LayoutBox box, final boolean outer) {
        return measureFloatEdge(box, outer, CssKeyword.BOTH);
    }

    public final float getFloatEdgeForSide(final LayoutBox box, final CssKeyword side) {
        return measureFloatEdge(box, false, side);
    }

    public boolean isDirty() {
        return dirty;
    }

    private void ensureLineBoxes() {
        if (lineBoxes == null) {
            lineBoxes = new ExclusionTracker(this);
        }
    }

    public boolean intersectsLineBox(final LayoutBox floatBox) {
        if (lineBoxes == null) {
            return false;
        }
        return lineBoxes.overlapsVertically(floatBox);
    }

    public void addLineBox(final FloatBox floatBox) {
        ensureLineBoxes();
        lineBoxes.addBox(floatBox);
    }

    public boolean isBlockedByFloat(final LayoutBox currentinline, final float layoutWidth) {
        // Only inline2 boxes that are not absolutely positioned can be blocked.
        if (!currentinline.isInline2() || currentinline.isAbsolutelyPositioned()) {
            return false;
        }

        // loop over the line boxes
        for (LineBox ln = currentinline.getInlineFormattingData().getFirstBox(); ln != null; ln = ln.getNextLine()) {
            // use the float margins of the line
            final FloatMargins clear = ln.getFloatBox();
            // if we have something here this means that the inline is blocked by a float
            if (clear != null && (clear.hasRight() || clear.hasBottom())) {
                return true;
            }
        }

        // only try to compute the float if our parent is not the view root
        final LayoutBox parent = currentinline.getParentBox();
        if (!parent.isViewRoot()) {
            final FloatMargins clear =
                            computeClearanceOf(parent, layoutWidth, currentinline.getOuterHeight());
            return clear.getLeft() + clear.getTop() > 0;
        }
        return false;
    }

    /**
     * The float lists are kept; rightOffset stays 0 until the next updateFloatPositions sets it
     * from curPos.
     */
    public void reset() {
        clearance = 0;
        leftOffset = 0;
        rightOffset = 0;
        changed = true;
        exclusions = null;
        if (lineBoxes != null) {
            lineBoxes.clear();
        }
    }

    public LayoutBox getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return "FloatFormatter [" + root + "]";
    }
}
