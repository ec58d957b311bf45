/*
 * Holds a mutable span of layout boxes as a count plus the first and last box, with toString
 * printing all three for debugging.
 */
package com.dallator.xml.core.view.layout;

/**
 * A range of boxes
 */
final class BoxRange {

    public int count;
    public LayoutBox first;
    public LayoutBox last;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getSimpleName()).append('[');
        buf.append("count=").append(count);
        buf.append(", first=").append(first);
        buf.append(", last=").append(last);
        buf.append(']');
        return buf.toString();
    }
}
