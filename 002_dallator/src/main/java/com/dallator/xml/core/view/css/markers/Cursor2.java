/*
 * Holds a start/end range, a current position and limit, and a WeakViewSequence style. isValid
 * reports whether position lies in [0, limit).
 */
package com.dallator.xml.core.view.css.markers;

import com.dallator.xml.core.view.css.text.WeakViewSequence;

class Cursor2
{
    /**
     * range start
     */
    int start = 0;

    /**
     * range end
     */
    int end = 0;

    int position = 0;

    int limit = 0;

    WeakViewSequence style = null;

    public Cursor2(final int start, final int end,
            final WeakViewSequence style)
    {
        // Position starts at start and the limit at end.
        this(start, end, start, end, style);
    }

    public Cursor2(final int start, final int end, final int position,
            final int limit, final WeakViewSequence style)
    {
        super();
        this.start = start;
        this.end = end;
        this.position = position;
        this.limit = limit;
        this.style = style;
    }

    public boolean isValid()
    {
        // For example, position 3 with limit 3 is invalid, and position -1 is always invalid.
        return position < limit && position >= 0;
    }

}
