package com.dallator.xml.core.view.css;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.floats.FloatCache;
import com.dallator.xml.core.view.css.floats.FloatFilterFactory;
import com.dallator.xml.core.view.css.iterator.IteratorIterator;
import com.dallator.xml.core.view.css.iterator.ViewFilter;
import com.dallator.xml.core.view.css.iterator.ViewTreeIterator;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Positions the floated boxes inside the subtree of a box view and computes the widths
 * and vertical extents they occupy, e.g. for shortening lines and for clearance.
 */
public class FloatFormatter
{

    /**
     * Shared result for the case where no floats exist; since it is immutable, sharing it is
     * harmless.
     */
    static final FloatedWidths EMPTY_WIDTHS = new FloatedWidths(0, 0);

    private BoxView view;
    /**
     * The floats inside the subtree of this formatter's view, taken as a subset of the
     * view root's float set. Reset whenever the float cache changes.
     */
    SortedList floats;
    private FloatCacheListener listener;
    private int currentX;
    private int currentY;

    public FloatFormatter(BoxView view)
    {
        super();
        this.view = view;
    }

    /**
     * Iterates the floats forward (direction 1) after the given node or backward (any other
     * direction) before it.
     */
    ViewTreeIterator iterateFloats(final BoxViewNode boxViewNode, short direction, ViewFilter filter)
    {
         // The float list is built lazily and rebuilt after the float cache reports a change.
         loadFloatList();

        if (floats == null || floats.isEmpty())
        {
            return ViewTreeIterator.NULL_ITERATOR;
        }

        ListIterator iterator = null;
        boolean inverse = false;
        if (direction == 1)
        {
            // In the forward direction the iteration starts at the node after the given one, so
            // the given node itself is never returned.
            final BoxViewNode next = boxViewNode.iterateNextBoxViewNode();
            if (next == null)
            {
                return ViewTreeIterator.NULL_ITERATOR;
            }
            else
            {
                iterator = (ListIterator) floats.listIterator(next);
            }
        }
        else
        {
            inverse = true;
            // In the backward direction the iterator starts at the given node and runs through
            // previous() (see InverseIterator), so only floats before it are returned.
            iterator = (ListIterator) floats.listIterator(boxViewNode);
        }

        if (inverse ? iterator.hasPrevious() : iterator.hasNext())
        {
            return new IteratorIterator(inverse ? (Iterator)new InverseIterator(iterator) : iterator, filter);
        }
        return ViewTreeIterator.NULL_ITERATOR;

    }


    private void loadFloatList()
    {
        if (floats == null)
        {
            // A view with no following node in tree order has no subtree floats, and floats stays
            // null, so the next call tries again.
            BoxViewNode startNode = view.iterateNextBoxViewNode();

            if (startNode != null)
            {
                final FloatCache floatCache = view.getViewRoot().getFloatCache();
                SortedList allFloats = floatCache.getFloatSet();

                if (allFloats != null)
                {
                    if (listener == null)
                    {
                        // add listener, if we haven't done this yet
                        listener = new FloatCacheListener();
                        // The listener is registered only once per formatter; unregisterListener()
                        // has to remove it when this formatter is discarded.
                        floatCache.addListener(listener);
                    }

                    // The subtree ends at the first node after it in tree order, so the float set
                    // is cut at that node, or runs to the end when there is none.
                    BoxViewNode next = view.iterateNextBoxViewNodeSkipSubtree();

                    if (next == null)
                    {
                        floats = (SortedList)allFloats.tailSet(startNode);
                    }
                    else
                    {
                        floats = (SortedList)allFloats.subSet(startNode, next);
                    }
                }
            }
        }
    }

    /**
     * Relayouts the floated children of the container that need it and marks them
     * as still to be placed.
     *
     * @param container       the box whose floated children are laid out
     * @param containerWidth
     * @param containerHeight
     */
    void relayoutFloats(BoxView container, int containerWidth, int containerHeight)
    {
        if (!container.getViewRoot().hasFloats())
        {
            return;
        }

        // Placement restarts from the container's top-left corner on every relayout pass.
        currentX  = currentY = 0;

        // children are visited in source order
        BoxViewNode current = container.getFirstChild();
        while (current != null)
        {
            if (current.isFloatedBoxView())
            {
                FloatedBoxView floated = (FloatedBoxView)current;
                if (floated.getFloatType(true) == 1)
                {
                    // Floats that are marked (state 2) or whose width changed are relaid, but only
                    // when they lie inside the container.
                    if (floated.floatState == 2 ||
                        floated.needsRelayout(containerWidth))
                    {
                        if (floated.isDescendantOf(container))
                        {
                            floated.floatState = 2;
                            floated.relayout(containerWidth, containerHeight);
                        }
                    }
                    // Every float visited ends in state 1, which placeFloat() treats as "to be
                    // placed".
                    floated.floatState = 1;
                }
            }
            current = current.getNextSibling();
        }
    }

    /**
     * Places a floated box that is marked for placement, advancing the current y position
     * of this formatter.
     *
     * @param floated         the floated box to place
     * @param startY          the minimal y-position of the float
     * @param remainingWidth  returned unchanged if no width beside the float is computed
     * @param availableWidth  the width of the containing block box
     * @param baseY
     * @return the width left beside the float
     */
    int placeFloat(FloatedBoxView floated, int startY, int remainingWidth, int availableWidth, int baseY)
    {
        if (floated == null)
        {
            return remainingWidth;
        }

        // The current y position only ever moves down, never above the caller's minimum.
        if (startY > currentY)
        {
            currentY = startY;
        }

        // A float whose layout state is 2 or higher is relaid first, so its width and height are
        // current before placement.
        if (floated.getLayoutState() >= 2)
        {
            floated.relayout(availableWidth);
        }

        // Only floats in state 1 are placed; any other state returns remainingWidth unchanged.
        if (floated.floatState == 1)
        {
            if (floated.lineBox != null)
            {
                // already placed: start again at the top of its line box
                currentY = floated.lineBox.top;
            }

            final BoxView conainingBlockBox = (BoxView)floated.getContainingBlockBox();

            // The widths of the preceding floats are taken at the current y only, through the
            // zero-height overload.
            FloatedWidths floatedWidths = computeFloatWidths(conainingBlockBox, floated, currentY);

            int leftWidth = floatedWidths.getLeftWidth();
            int rightWidth = floatedWidths.getRightWidth();

            if (floated.isCleared())
            {
                if (floated.isLeftFloat(true))
                {
                    // A cleared float sits at its own side's edge, ignoring floats beside it,
                    // since it is moved below them anyway.
                    currentX  = 0;
                }
                else if (floated.isRightFloat(true))
                {
                    currentX  = availableWidth - floated.getWidth();
                }
                // move below the cleared floats
                short clearValue = floated.getClearValue();
                switch (clearValue)
                {
                    case 157:
                    case 159:
                    case 178:
                        {
                            int clearHeight = getClearance(floated, clearValue);
                            currentY = Math.max(currentY, clearHeight);
                            break;
                        }
                    default:
                        // do nothing
                        ;
                }
                // The clearance may land above the caller's minimum; startY is applied again so it
                // still acts as a floor.
                if (startY > currentY)
                {
                    currentY = startY;
                }

            }
            else
            {
                // For example, with availableWidth 500, a float 100 wide and 150 taken on the left
                // and 50 on the right, 200 remain, a left float goes to x 150 and a right float to
                // x 350.
                if ((availableWidth - floated.getWidth() - leftWidth - rightWidth) >= 0)
                {
                    // Fits beside the floats present
                    remainingWidth = availableWidth - floated.getWidth() - leftWidth - rightWidth;
                    currentX  = leftWidth;

                    if (floated.isRightFloat(true))
                    {
                        currentX  += remainingWidth;
                    }
                    else
                    {
                        assert (floated.isLeftFloat(true));
                    }
                }
                else
                {
                    // Does not fit: place next to the lowest preceding float
                    assert view.viewRoot.hasFloats();
                    BoxView lowest = findLowestFloat(floated);
                    
                    ViewTreeIterator floats = null;
                    if (lowest != null)
                    {
                        floats = iterateFloats(floated, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);
                    }

                    if (floated.isLeftFloat(true))
                    {
                        // When the lowest float is the nearest preceding float, the new float
                        // starts again at the container's edge.
                        if (lowest == null || (lowest == floats.getNext()))
                        {
                            currentX  = 0;
                        }
                        else
                        {
                            currentX  = lowest.contentOrigin.x + lowest.getWidth();
                            // When the float would reach past the available width beside the lowest
                            // float, it falls back to the left edge.
                            if (currentX  + floated.getWidth() > availableWidth)
                            {
                                currentX  = 0;
                            }
                        }
                    }
                    else if (floated.isRightFloat(true))
                    {
                        if (lowest == null || (lowest == floats.getNext()))
                        {
                            currentX  = availableWidth - floated.getWidth();
                        }
                        else
                        {
                            currentX  = lowest.contentOrigin.x - floated.getWidth();
                        }
                    }
                    // In the no-fit case, the returned width ignores the other floats.
                    remainingWidth = availableWidth - floated.getWidth();
                }

            }

            // floatOverlapHeight() returns a distance measured from the float's top, yet the
            // result is combined with the current y through max, not added to it.
            int overlap = floatOverlapHeight(currentX , floated);

            currentY = Math.max (currentY, overlap);
            floated.position.x = currentX;
            floated.position.y = currentY;

            // twin boxes are placed at the same x as their previous twin
            if (floated.hasPreviousTwin())
            {
                assert floated.getViewRoot().pagedMedia || floated.getColumnBox() != null;
                final BoxView prevTwin = (BoxView)floated.getPreviousTwin();
                // A continuation of a float split by pages or columns keeps the x of the part
                // before it.
                floated.contentOrigin.x = prevTwin.contentOrigin.x;
            }

            // State 0 marks the float as placed; computeFloatWidths() only counts floats in this
            // state.
            floated.floatState = 0;

            floated.invalidateComputedPosition();
            floated.updateLayoutState((short) 0);

            UndividableContainerBox container = floated.getUndividableContainer((short) 0);
            if (container != null)
            {
                short containerType = container.getContainerType();
                PaginationToolkit toolkit = view.getViewRoot().getPaginationToolkit();
                boolean breakBeforeIsRequired = toolkit.isBreakRequired(floated, containerType, (short) 0);

                BreakAnalysisResult analysisResult = null;
                if (breakBeforeIsRequired)
                {
                    analysisResult = toolkit.getBreakBeforePosition(floated, containerType);

                }

                if (analysisResult == null)
                {
                    // Checks whether the float's bottom would fall past the content height left
                    // below baseY.
                    boolean isOutsideAvailableHeight = currentY + floated.getHeight() > view.getFormatter().getRemainingContentHeight(baseY);
                    boolean breakInsideAvoidApplies =
                            !toolkit.isBreakInsideAvoidInLayout(floated) &&
                            floated.isInsideLayoutedUndividableContainer(containerType);

                    if (isOutsideAvailableHeight && breakInsideAvoidApplies)
                    {
                        // The float is relaid at its absolute y (baseY plus current y), and the
                        // height is tested again before a break is forced.
                        floated.setLayoutStateInSubtree((short) 1);
                        floated.relayout(availableWidth, baseY+currentY);

                        isOutsideAvailableHeight = currentY + floated.getHeight() > view.getFormatter().getRemainingContentHeight(baseY);
                        if (isOutsideAvailableHeight && floated.isInsideLayoutedUndividableContainer(containerType))
                        {
                            analysisResult = toolkit.getBreakBeforePosition(floated, containerType);
                        }
                    }
                }

                if (analysisResult != null)
                {
                    final BoxViewNode breakBox = analysisResult.getBreakBox();
                    // A break is performed only when the break box is not the outermost box of the
                    // container type.
                    if (!breakBox.isOutMostBox(containerType, true))
                    {
                        assert analysisResult.isBeforeBreak();
                        final MasterBreakOperation breakOperation = new MasterBreakOperation(breakBox.getViewRoot());
                        breakOperation.setAnalysisResult(analysisResult);
                        breakOperation.perform();
                    }

                }

            }

        }
        return remainingWidth;

    }

    /**
     * Returns how far the floated box has to move down, measured from its top relative to this
     * formatter's view, to get below the preceding floats overlapping it horizontally.
     *
     * @param x       the horizontal position of the floated box
     * @param floated the floated box
     * @return the distance to move down, 0 if no floats are present
     */
    private int floatOverlapHeight(int x, BoxView floated)
    {
        if (!view.viewRoot.hasFloats())
        {
            return 0;
        }

        ViewTreeIterator floats = iterateFloats(floated, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);

        // Positions are measured relative to this formatter's view, and the result is a difference
        // from the float's own top, so it is 0 when nothing overlaps.
        int overlap = floated.getTopRelativeTo(view);
        final int initialValue = overlap;

        int ourLeft = floated.getLeftRelativeTo(view) + x;
        int ourRight = ourLeft + floated.getWidth();

        BoxView floatedSibling = (BoxView)floats.getNext();
        while (floatedSibling != null)
        {
            int otherLeft = floatedSibling.getLeftRelativeTo(view) + floatedSibling.contentOrigin.x;
            int otherRight = otherLeft + floatedSibling.contentSize.width;
            // A float whose layout state is 1 or higher is logged and left out of the overlap
            // test.
            if (floatedSibling.getLayoutState() >= 1)
            {
                // not laid out yet: skipped
                view.viewRoot.getLog().finer("Float Formatter: Invalid layout state for float: "+floatedSibling);
            }
            else
            {
                // The test is on open intervals, so floats that only touch edges do not overlap.
                if (otherLeft < ourRight && otherRight > ourLeft)
                {
                    overlap = Math.max(overlap,floatedSibling.getTopRelativeTo(view) + floatedSibling.contentOrigin.y +
                                       floatedSibling.contentSize.height);
                }
            }
            floatedSibling = (BoxView)floats.getNext();
        }

        return  overlap - initialValue;

    }

    /**
     * Return the lowest bottom line, relative to the given view, of any float in the subtree
     * of this formatter's view.
     *
     * @return relative value of lowest float, 0 if no floats are present
     */
    int getFloatBottom(BoxView view)
    {
        if (!this.view.viewRoot.hasFloats())
        {
            return 0;
        }


        ViewTreeIterator floats = iterateFloats(this.view, (short) 1, FloatFilterFactory.BOTH_FLOATS_FILTER);

        FloatedBoxView floated = null;
        int relativeFloatBottom = 0;
        floated = (FloatedBoxView)floats.getNext();
        while (floated != null)
        {
            // Unlike floatOverlapHeight(), floats not yet laid out are relaid here instead of
            // being skipped.
            if (floated.getLayoutState() >= 1)
            {
                this.view.viewRoot.getLog().
                    finer("FloatFormatter trying to operate on floated box, " +
                          "which not has been laid out yet: "+ floated);
                floated.relayout();
            }

            // For example, a float at relative y 40 with height 60 gives a bottom of 100; the
            // largest such bottom is kept, never below 0.
            int newBottom = floated.getRelativeY(view, true) + floated.getHeight();
            if (newBottom > relativeFloatBottom)
            {
                relativeFloatBottom = newBottom;
            }
            floated = (FloatedBoxView)floats.getNext();
        }

        return  relativeFloatBottom;

    }

    /**
     * This method returns the preceding float with the lowest bottom line
     *
     * @return lowest float or null, if no floats are present
     */
    private BoxView findLowestFloat(BoxView from)
    {
        if (!view.viewRoot.hasFloats())
        {
            return null;
        }

        ViewTreeIterator floats = iterateFloats(from, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);

        BoxView candidate = null;
        BoxView floated = null;
        int bottom = 0;
        floated = (BoxView)floats.getNext();
        while (floated != null)
        {
            // Only the float's own position.y is used, not a relative y, and strict > keeps the
            // first float among equal bottoms.
            int newBottom = floated.contentOrigin.y + floated.getHeight();
            if ( newBottom > bottom)
            {
                candidate = floated;
                bottom = newBottom;
            }
            floated = (BoxView)floats.getNext();
        }
        return  candidate;
    }

    /**
     * Determine the widths occupied by the floats preceding the given view at the left and
     * the right side of the containing block box.
     *
     * @param containingBlockBox the containing block box
     * @param view               the box from which preceding floats are searched
     * @param extent             the y-position, relative to the containing block box
     * @param state              the height of the range in which floats are taken into account
     * @return a pair of values with the width of floats at the left and at the right
     */
    FloatedWidths computeFloatWidths(BoxView containingBlockBox, BoxView view, int extent, int state)
    {
        if (!this.view.viewRoot.hasFloats())
        {
            // No floats at all: early exit for speed
            return EMPTY_WIDTHS;
        }

        int widthLeft = 0;
        int widthRight = 0;

        // Only floats in the same float ancestor, column and block formatting context are counted,
        // and floats enclosing the containing block are left out.
        ViewTreeIterator floats = iterateFloats(view, (short) -1, new BackWardFloatFilter(containingBlockBox, (short) 178));
        FloatedBoxView floated = null;
        floated = (FloatedBoxView)floats.getNext();
        if (floated == null)
        {
            return new FloatedWidths(widthLeft, widthRight);
        }

        // Both the probe y and the float tops are compared in absolute coordinates (relative to
        // null).
        int containingRelative = extent + containingBlockBox.getRelativeY(null, true);
        int ourRelative = containingBlockBox.getContentLeft(null) + containingBlockBox.leftMargin;
        do
        {
            // avoid repeated calls, make sure, everything is laid out already
            assert (containingRelative == extent + containingBlockBox.getRelativeY(null, true));
            if (floated.getLayoutState() <= 1 &&
                floated.floatState == 0)
            {
                // only placed floats vertically inside the range count
                int floatedRelative = floated.getRelativeY(null, false);
                // A float counts when its bottom is below the probe y and its top is at most state
                // pixels below it; with state 0, only floats crossing the probe y count.
                if ((floatedRelative + floated.getHeight() > containingRelative) &&
                    floatedRelative <= (containingRelative + state))
                {
                    assert (ourRelative == containingBlockBox.getContentLeft(null) + containingBlockBox.leftMargin);
                    int floatLeft = floated.getContentLeft(null);

                    switch (floated.getHorizontalFloatValue(true))
                    {
                        // For example, with ourRelative 10, width 500, right margin 0 and a float
                        // left edge at 410, the width taken on the right is 100.
                        case 157:
                            // width taken at the right: from the float's left edge to our right edge
                            int ourShift = ourRelative + containingBlockBox.getWidth() - containingBlockBox.rightMargin - floatLeft;

                            if (widthRight < ourShift)
                            {
                                widthRight = ourShift;
                            }
                            break;
                        case 159:
                            // width taken at the left: from our left edge to the float's right edge
                            ourShift = floatLeft + floated.getWidth() - ourRelative;
                            if (widthLeft < ourShift)
                            {
                                widthLeft = ourShift;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            floated = (FloatedBoxView)floats.getNext();
        }
        while (floated != null);
        return new FloatedWidths(widthLeft, widthRight);

    }

    /**
     * Determine the widths occupied by floats at a single y-position.
     *
     * @param containingBlockBox the containing block box
     * @param box                the box from which preceding floats are searched
     * @param extent             the y-position, relative to the containing block box
     * @return a pair of values with the width of floats at the left and at the right
     */
    final FloatedWidths computeFloatWidths(BoxView containingBlockBox, BoxView box, int extent)
    {
        return computeFloatWidths(containingBlockBox, box, extent, 0);
    }

    /**
    * A utility method to compute the extent of preceding floats accepted by the filter.
    *
    * @param view the node, to which this call computes the value
    * @param noMargins passed on when computing relative y-positions
    * @param filter controlling the type of floats to be taken into account
    * @return 0 if no floats are present, otherwise an integer >= 0
    */
    private int getFilteredFloatExtent(BoxView view, boolean noMargins, ViewFilter filter)
    {
        if (!view.viewRoot.hasFloats())
        {
            return 0;
        }
        ViewTreeIterator floats = iterateFloats(view, (short) -1, filter);
        FloatedBoxView floated = null;
        final BoxView blockFormattingContext = view.getBlockFormattingContext();

        int result = 0;
        floated = (FloatedBoxView)floats.getNext();
        while (floated != null)
        {
            // Floats from another block formatting context do not push this box down.
            if (blockFormattingContext == floated.getBlockFormattingContext())
            {

                BoxView containerOfFloat = view.getChildContaining((BoxViewNode)floated);
                int floatExtent = floated.getRelativeY( containerOfFloat,
                                                        noMargins);
                floatExtent += floated.getHeight();
                // floats we are already below do not count, unless we are not laid out yet
                if (view.getLayoutState() == 0 ||
                    view.getRelativeY(containerOfFloat, noMargins) <= floatExtent + 1)
                {
                    // The extent is made relative to the parent of the view; the result never
                    // drops below 0.
                    result = Math.max(result, floatExtent - ((BoxView)view.getParent()).getRelativeY(containerOfFloat, noMargins));
                }
            }
            floated = (FloatedBoxView)floats.getNext();
        }
        return result;
    }

    /**
     * Another utility method to compute the vertical extent of floating boxes
     *
     * @param view the box for which the extent of preceding floats is computed
     * @param noMargins passed on when computing relative y-positions
     * @return the extent of the floats
     */
    final int getFloatExtent(BoxView view, boolean noMargins)
    {
        return getFilteredFloatExtent(view, noMargins, FloatFilterFactory.BOTH_FLOATS_FILTER);
    }

    /**
     * This is the clearPosition variant for left floats
     * @param containingBlockBox the box with clear set
     * @param noMargins passed on when computing relative y-positions
     * @return the extent of the left floats
     */
    private final int getLeftFloatExtent(BoxView containingBlockBox, boolean noMargins)
    {
        return getFilteredFloatExtent(containingBlockBox, noMargins, FloatFilterFactory.LEFT_FLOATS_FILTER);
    }

    /**
     * Right floats variant of getLeftFloatExtent
     *
     * @param containingBlockBox the box with clear set
     * @param noMargins passed on when computing relative y-positions
     * @return 0 if no float is present, otherwise greater than 0
     */
    private final int getRightFloatExtent(BoxView containingBlockBox, boolean noMargins)
    {
        return getFilteredFloatExtent(containingBlockBox, noMargins, FloatFilterFactory.RIGHT_FLOATS_FILTER);
    }

    /**
     * Returns the vertical extent of the floats cleared by the given box: the right floats
     * for 157, the left floats for 159, both for 178, otherwise 0.
     *
     * @param containingBlockBox the box with clear set
     * @param control            the clear value
     * @return the vertical extent of the cleared floats
     */
    final int getClearance(BoxView containingBlockBox, short control)
    {
        switch (control)
        {
            case 157:
                return getRightFloatExtent(containingBlockBox, false);
            case 159:
                return getLeftFloatExtent(containingBlockBox, false);
            case 178:
                return getFloatExtent(containingBlockBox, false);
            default:
                return 0;
        }
    }


    /**
     * Unregister any float listener which may have been registered at the float cache.
     */
    void unregisterListener()
    {
        if (listener != null)
        {
            view.getViewRoot().getFloatCache().removeListener(listener);
            listener = null;
        }
    }


    public String toString()
    {
        StringBuffer b = new StringBuffer("FloatFormatter ");
        b.append("[").append(view).append("]");
        return b.toString();
    }

    /**
     * Drops the cached float list whenever the float cache changes.
     */
    final class FloatCacheListener implements FloatCache.InvalidationListener
    {

        public void cacheChanged()
        {
            // The next iterateFloats() call rebuilds the list from the changed cache.
            floats = null;
        }
    }

    static final class InverseIterator implements Iterator
    {

        final ListIterator delegate;
        InverseIterator(ListIterator delegate)
        {
            this.delegate = delegate;
        }

        public boolean hasNext()
        {
            return delegate.hasPrevious();
        }

        public Object next()
        {
            return delegate.previous();
        }

        public void remove()
        {
            // Removal goes to the underlying list iterator, which removes the element last
            // returned by previous().
            delegate.remove();
        }
    }

    /**
     * A filter supposed to filter out all floats, which we do not allow to intersect a block formatting context
     */
    static final class BackWardFloatFilter implements ViewFilter
    {
        private final BoxView origin;
        private final FloatedBoxView floatAncestor;
        private final short filterValue;

        /**
         * @param containingBlockParent
         * @param filterValue           the horizontal float value of the floats to accept,
         *                              178 accepts both sides
         */
        BackWardFloatFilter(BoxView containingBlockParent, short filterValue)
        {
            this.origin = containingBlockParent;
            this.filterValue = filterValue;
            if (this.origin.getFloatType(true) == 1)
            {
                floatAncestor = (FloatedBoxView)this.origin;
            }
            else
            {
                floatAncestor = this.origin.getFloatAncestor((short) 1);
            }
        }

        public short accept(BoxViewNode node)
        {
            // Returning 2 for nodes outside the float ancestor is separate from the plain
            // rejection (1); the handling of 2 is up to the iterator.
            if (floatAncestor != null && !node.isDescendantOf(floatAncestor))
            {
                return 2;
            }
            if (node.getFloatType(true) == 1 &&
                (filterValue == 178 ||
                 ((FloatedBoxView)node).getHorizontalFloatValue(true) == filterValue) &&
                node.getFloatAncestor((short) 1) == floatAncestor &&
                !origin.isDescendantOf(node) && // No Floats enclosing the origin
                origin.getColumnBox() == node.getColumnBox() &&
                origin.isInBlockFormattingContextWith(node))
            {
                return 0;
            }
            else
            {
                return 1;
            }

        }
    }

    public static final class FloatedWidths
    {
        private final int leftWidth;
        private final int rightWidth;

        public FloatedWidths(int leftWidth, int rightWidth)
        {
            super();
            this.leftWidth = leftWidth;
            this.rightWidth = rightWidth;
        }

        public int getLeftWidth()
        {
            return leftWidth;
        }

        public int getRightWidth()
        {
            return rightWidth;
        }
    }

}
