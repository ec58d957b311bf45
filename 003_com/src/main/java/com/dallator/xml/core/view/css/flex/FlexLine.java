package com.dallator.xml.core.view.css.flex;

import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

public class FlexLine
{

    private final int index;
    private float crossSize = 0;
    private float mainSize = 0;

    // 0 means the break has not been computed yet
    private short breakBefore = 0;
    private short breakAfter = 0;

    /**
     * Head and tail of a doubly-linked list threaded through the items' own next/previous fields,
     * so an item can be in at most one line.
     */
    private FlexItem firstItem = null;
    private FlexItem lastItem = null;

    private int itemCount = 0;

    public FlexLine(int index)
    {
        this.index = index;
    }

    public boolean isEmpty()
    {
        return itemCount == 0;
    }

    public void clear()
    {
        // The successor is read before the links are cut, otherwise the walk would stop after the
        // first item.
        for (FlexItem item = firstItem; item != null;)
        {
            var prev = item;
            item = item.getNext();
            prev.setNext(null);
            prev.setPrevious(null);
            prev.setLine(null);
        }
        firstItem = null;
        lastItem = null;

        itemCount = 0;

        resetBreaks();
    }

    /**
     * {@return how many items the line currently contains}
     */
    public int getItemCount()
    {
        return itemCount;
    }

    /**
     * {@return the first item in this line}
     */
    public FlexItem getFirstItem()
    {
        return firstItem;
    }

    /**
     * {@return the last item in this line}
     */
    public FlexItem getLastItem()
    {
        return lastItem;
    }

    /**
     * Adds a flex item to the line.
     * <p>
     * Note: If the item is already part of a line, it is removed from that line first.
     */
    public void addItem(FlexItem item)
    {
        // Detaching first keeps the invariant that an item belongs to one line and that the old
        // line's count and links stay consistent.
        var previousLine = item.getLine();
        if (previousLine != null)
        {
            previousLine.removeItem(item);
        }

        item.setLine(this);

        if (firstItem == null)
        {
            firstItem = item;
            lastItem = item;
        }
        else
        {
            lastItem.setNext(item);
            item.setPrevious(lastItem);
            // The item's next is cleared because it may still point into another list; for the
            // first item it keeps whatever next it had.
            item.setNext(null);
            lastItem = item;
        }

        itemCount++;

        resetBreaks();
    }

    /**
     * Removes a flex item from this line.
     */
    public void removeItem(FlexItem item)
    {
        // Head and tail are updated before the neighbours are relinked, while the item's own links
        // are still intact.
        if (item == firstItem)
        {
            firstItem = item.getNext();
        }
        if (item == lastItem)
        {
            lastItem = item.getPrevious();
        }
        if (item.getNext() != null)
        {
            item.getNext().setPrevious(item.getPrevious());
        }
        if (item.getPrevious() != null)
        {
            item.getPrevious().setNext(item.getNext());
        }

        item.setLine(null);
        item.setNext(null);
        item.setPrevious(null);

        // Assumes the item is in this line; removing a foreign item would corrupt the count.
        itemCount--;

        // Any membership change invalidates the cached breaks, since they are derived from the
        // contained items.
        resetBreaks();
    }

    /**
     * {@return the flex line's size in main axis direction}
     */
    public float getMainSize()
    {
        return mainSize;
    }

    public void setMainSize(float mainSize)
    {
        this.mainSize = mainSize;
    }

    /**
     * {@return the line's size in cross axis direction}
     */
    public float getCrossSize()
    {
        return crossSize;
    }

    public void setCrossSize(float crossSize)
    {
        this.crossSize = crossSize;
    }

    /**
     * Computes the forced page break that is used for this flex line and all the
     * contained elements.
     *
     * @return the page break defined by a contained element that is propagated to
     * this line, or the default break if no such break exists.
     */
    public short getBreakBefore()
    {
        // The result is cached lazily; 0 is the sentinel for "not computed", so a computed break
        // must never be 0.
        if (breakBefore == 0)
        {
            breakBefore = computeBreak(false);
        }
        return breakBefore;
    }

    /**
     * Computes the forced page break that is used after this flex line and all
     * the contained elements.
     *
     * @return the page break defined by a contained element that is propagated to
     * this line, or the default break if no such break exists.
     */
    public short getBreakAfter()
    {
        if (breakAfter == 0)
        {
            breakAfter = computeBreak(true);
        }
        return breakAfter;
    }

    private short computeBreak(boolean after)
    {
        // Returned unchanged for an empty line or when every item is skipped as a twin.
        short result = 2;
        if (isEmpty())
        {
            return result;
        }

        short maxValuePriority = 0;

        for (var item = getFirstItem(); item != null; item = item.getNext())
        {
            // Items split across pages only contribute their break on the outer side: a twin that
            // continues after skips the after break, one continued from before skips the before
            // break.
            if (after && item.hasNextTwin() || !after && item.hasPreviousTwin())
            {
                continue;
            }
            var value = after ? item.getPropagatedBreakAfter() : item.getPropagatedBreakBefore();
            var valuePriority = PageBreakResolver.getBreakPriority(value);
            // With >= a later item of equal priority wins, so among ties the last contributing
            // item decides.
            if (valuePriority >= maxValuePriority)
            {
                maxValuePriority = valuePriority;
                result = value;
            }
        }

        return result;

    }

    private void resetBreaks()
    {
        breakBefore = 0;
        breakAfter = 0;
    }

    public boolean isFirst()
    {
        return index == 0;
    }

    @Override
    public String toString()
    {
        var str = new StringBuilder();
        str.append("[");
        str.append(getClass().getSimpleName());
        str.append(" ");
        str.append(index);
        str.append(": ");
        var item = getFirstItem();
        if (item != null)
        {
            str.append(item);
            item = item.getNext();
        }
        while (item != null)
        {
            str.append(", ");
            str.append(item);
            item = item.getNext();
        }
        str.append("]");
        return str.toString();
    }

}
