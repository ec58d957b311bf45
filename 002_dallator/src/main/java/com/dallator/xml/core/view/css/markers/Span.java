/*
 * Accessors for a marker's start, end, value, offset and last flag.
 */
package com.dallator.xml.core.view.css.markers;

public interface Span
{
    public abstract int getStart();

    public abstract int getEnd();

    public abstract int getValue();

    public abstract int getOffset();

    public abstract boolean isLast();

}
