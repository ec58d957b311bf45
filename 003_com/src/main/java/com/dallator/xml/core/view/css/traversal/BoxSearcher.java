/*
 * Walks a box's subtree through iterateSubTree, using one of two inner predicates that wrap the
 * caller's predicate. One gathers every match into a collection; the other keeps only the first
 * match. The caller's predicate and collection are held in fields during a call and cleared
 * afterwards, so calls on one instance must not overlap.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Collection;

public final class BoxSearcher {

    private final BoxSearcher.CollectingFilter collector = new BoxSearcher.CollectingFilter();
    private final BoxSearcher.FirstMatchFilter firstMatch = new BoxSearcher.FirstMatchFilter();
    BoxPredicate filter;
    Collection<BlockBox> collection;

    BlockBox found;


    public Collection<BlockBox> collectSubTree
            (BlockBox r, boolean childFirst, boolean siblingLast, BoxPredicate filter, Collection<BlockBox> collection, boolean clearFirst) {
        // Clears the given collection only when asked; otherwise matches are added to what it
        // already holds. With a null collection, a new list is created on the first match, and
        // null is returned if nothing matches.
        if (clearFirst && collection != null) {
            collection.clear();
        }
        try {
            this.filter = filter;
            this.collection = collection;
            r.iterateSubTree(collector, childFirst, siblingLast, false);

            return this.collection;
        } finally {
            this.filter = null;
            this.collection = null;
        }
    }

    public BlockBox findFirstSubTree(BlockBox r, boolean childFirst, boolean siblingLast, BoxPredicate filter) {
        try {
            if (r == null) {
                return null;
            }


            this.filter = filter;
            r.iterateSubTree(firstMatch, childFirst, siblingLast, false);

            // The found box is read before the finally block sets the field to null.
            return found;
        } finally {

            this.filter = null;
            found = null;
        }
    }

    final class CollectingFilter implements BoxPredicate {
        CollectingFilter() {
        }

        @Override
        public boolean accept(BlockBox r) {
            if (filter != null && filter.accept(r)) {

                if (collection == null) {
                    collection = new ArrayList<BlockBox>();
                }
                collection.add(r);
            }

            // Always returns false, unlike FirstMatchFilter, which returns true on its match.
            return false;
        }
    }

    final class FirstMatchFilter implements BoxPredicate {
        FirstMatchFilter() {
        }

        @Override
        public boolean accept(BlockBox r) {
            if (filter != null && filter.accept(r)) {
                found = r;
                return true;
            } else {

                return false;
            }
        }
    }


}
