/*
 * Keeps an ordered, doubly linked chain of flex items together with the line's main and cross
 * sizes. The links live on the items themselves: adding or removing an item rewires its previous
 * and next pointers and its back-reference to the line, so through these methods an item sits in
 * at most one line at a time. The break keywords from getMinContent and getMaxContent are computed
 * on demand and cached until addItem, removeItem or clear changes the item set.
 */
package com.dallator.xml.core.view.flex;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.adoption.FragmentBreaker;

public class FlexLine {
    private final int lineIndex;

    private float crossSize = 0.0f;
    private float mainSize = 0.0f;

    /**
     * Null means not yet computed; invalidateCache resets both fields whenever membership changes.
     */
    private CssKeyword minContent = null;
    private CssKeyword maxContent = null;

    private FlexItem firstItem = null;
    private FlexItem lastItem = null;
    private int itemCount = 0;

    public FlexLine(final int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public boolean isEmpty() {
        return itemCount == 0;
    }

    public void clear() {
        // The successor is read before the links are cleared, because clearing them first would
        // end the walk after one item.
        FlexItem item = firstItem;
        while (item != null) {
            FlexItem previous = item;
            item = item.getNextItem();
            previous.setNextItem(null);
            previous.setPreviousItem(null);
            previous.setLine(null);
        }
        firstItem = null;
        lastItem = null;
        itemCount = 0;

        invalidateCache();
    }

    public int getItemCount() {
        return this.itemCount;
    }

    public FlexItem getFirstItem() {
        return firstItem;
    }

    public FlexItem getLastItem() {
        return lastItem;
    }

    public void addItem(final FlexItem item) {
        // The item is detached from any line first, including this one, so re-adding an item moves
        // it to the end instead of linking it twice.
        FlexLine previousLine = item.getLine();
        if (previousLine != null) {
            previousLine.removeItem(item);
        }
        item.setLine(this);

        if (firstItem == null) {
            firstItem = item;
            lastItem = item;
        } else {
            lastItem.setNextItem(item);
            item.setPreviousItem(lastItem);
            // The new tail must not keep a successor from an earlier position.
            item.setNextItem(null);

            lastItem = item;
        }
        itemCount++;

        invalidateCache();
    }

    /**
     * Expects the item to belong to this line, since itemCount is decremented unconditionally.
     */
    public void removeItem(final FlexItem item) {
        if (item == firstItem) {
            firstItem = item.getNextItem();
        }
        if (item == lastItem) {
            lastItem = item.getPreviousItem();
        }
        if (item.getNextItem() != null) {
            item.getNextItem().setPreviousItem(item.getPreviousItem());
        }
        if (item.getPreviousItem() != null) {
            item.getPreviousItem().setNextItem(item.getNextItem());
        }
        // Update links and line
        item.setLine(null);
        item.setNextItem(null);
        item.setPreviousItem(null);
        itemCount--;

        invalidateCache();
    }

    public float getMainSize() {
        return mainSize;
    }

    public void setMainSize(final float mainSize) {
        this.mainSize = mainSize;
    }

    public float getCrossSize() {
        return crossSize;
    }

    public void setCrossSize(final float crossSize) {
        this.crossSize = crossSize;
    }

    public CssKeyword getMinContent() {
        if (minContent == null) {
            minContent = computeContent(false);
        }
        return minContent;
    }

    public CssKeyword getMaxContent() {
        if (maxContent == null) {
            maxContent = computeContent(true);
        }
        return maxContent;
    }

    /**
     * With reversed true, this reads each item's break-after value and skips items that have a
     * next twin; otherwise it reads break-before and skips items with a previous twin. An empty
     * line, or one whose items are all skipped, yields AUTO.
     */
    private CssKeyword computeContent(final boolean reversed) {
        CssKeyword result = CssKeyword.AUTO;
        if (isEmpty()) {
            return result;
        }
        short bestRank = 0;
        for (FlexItem item = getFirstItem(); item != null; item = item.getNextItem()) {
            if ((reversed && item.hasNextTwin()) || (!reversed && item.hasPrevTwin())) {
                continue;
            }

            final CssKeyword candidate = reversed ? item.getResolvedBreakAfter() : item.getResolvedBreakBefore();
            final short rank = FragmentBreaker.breakPriority(candidate);
            // Using >= lets a later item win ties. For ranks 2, 3, 3, the third item's keyword is
            // returned.
            if (rank >= bestRank) {
                result = candidate;
                bestRank = rank;
            }
        }
        return result;
    }

    private void invalidateCache() {
        minContent = null;
        maxContent = null;
    }

    public boolean isFirstLine() {
        return lineIndex == 0;
    }

    @Override
    public String toString() {
        // This produces text such as "[FlexLine 0: a, b]", with items separated by commas.
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(getClass().getSimpleName());
        builder.append(" ");
        builder.append(lineIndex);
        builder.append(": ");
        FlexItem item = getFirstItem();
        if (item != null) {
            builder.append(item);
            item = item.getNextItem();
        }
        while (item != null) {
            builder.append(", ");
            builder.append(item);
            item = item.getNextItem();
        }
        builder.append("]");
        return builder.toString();
    }

}
