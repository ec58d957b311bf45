/*
 * Pulls boxes from a subclass's fetchNext and passes each one through a BoxFilter. hasNext fetches
 * one box ahead and caches it for the next call to nextBox.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

public abstract class FilteredBoxIterator implements BoxIterator {

    private BoxFilter filter;
    private BlockBox lookahead;
    private boolean hasLookahead;

    public FilteredBoxIterator(BoxFilter filter) {

        lookahead = null;
        hasLookahead = false;
        this.filter = filter;
    }

    abstract BlockBox fetchNext();

    private BlockBox advance() {
        do {
            BlockBox next = fetchNext();
            if (next == null) {
                return null;
            }

            // Example: the answers SKIP, SKIP, ACCEPT return the third box. A REJECT returns null,
            // which ends iteration just as the end of the source does.
            short result = filter.filter(next);
            if (result == BoxFilter.SKIP) {




                continue;
            }
            return result == BoxFilter.ACCEPT ? next : null;
        } while (true);
    }


    @Override
    public final BlockBox nextBox() {

        if (hasLookahead) {
            BlockBox r = lookahead;
            lookahead = null;

            hasLookahead = false;
            return r;
        }

        return advance();
    }


    @Override
    public final boolean hasNext() {
        // A cached null also counts as an answer, so repeated hasNext calls do not fetch any
        // further.
        if (!hasLookahead) {
            lookahead = advance();
            hasLookahead = true;
        }

        return lookahead != null;
    }
}
