package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.LayoutBox;

public abstract class FilteredBoxIterator implements BoxIterator {

    private BoxFilter filter;
    private LayoutBox lookahead;
    private boolean hasLookahead;

    public FilteredBoxIterator(BoxFilter filter) {

        lookahead = null;
        hasLookahead = false;
        this.filter = filter;
    }

    /**
     * Returns null once the source is exhausted.
     */
    abstract LayoutBox fetchNext();

    /**
     * Loops past SKIP results; a REJECT returns null, which ends the iteration just like
     * exhaustion.
     */
    private LayoutBox advance() {
        do {
            LayoutBox next = fetchNext();
            if (next == null) {
                return null;
            }

            short result = filter.filter(next);
            if (result == BoxFilter.SKIP) {




                continue;
            }
            return result == BoxFilter.ACCEPT ? next : null;
        } while (true);
    }


    @Override
    public final LayoutBox nextBox() {

        // A box already fetched by hasNext must be returned before advancing further.
        if (hasLookahead) {
            LayoutBox r = lookahead;
            lookahead = null;

            hasLookahead = false;
            return r;
        }

        return advance();
    }


    @Override
    public final boolean hasNext() {
        // Fetches at most once per element so repeated hasNext calls do not consume boxes.
        if (!hasLookahead) {
            lookahead = advance();
            hasLookahead = true;
        }

        return lookahead != null;
    }
}
