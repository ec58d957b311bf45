/*
 * Keeps an ordered list of MarkMatcher handlers and matches a NodeRange when any handler matches,
 * so the list works as a MarkMatcher itself and, through test, as an ObjectPredicate. The backing
 * ArrayList is created on the first add and reset to null when it becomes empty or is cleared, so
 * null means no handlers. snapshot returns an array copy that later changes do not touch; it is
 * cached through a WeakReference, and every change drops the cache.
 */
package com.dallator.util.dom;

import com.dallator.util.ObjectPredicate;
import com.dallator.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple class for containing a list of section handlers.
 */
public class HandlerList implements MarkMatcher, ObjectPredicate {
    /**
     * Null while empty; every reader checks for null first.
     */
    private ArrayList handlers;

    /**
     * Held weakly so that a snapshot nobody uses can be collected; snapshot rebuilds it after that
     * or after a change.
     */
    private WeakReference cachedSnapshot;

    public HandlerList() {
        super();
    }

    public HandlerList(final HandlerList list) {
        this();
        // Copies through addHandler, so null entries are skipped; a null list throws
        // NullPointerException.
        addAllHandlers(list);
    }

    public boolean addHandler(final MarkMatcher item) {
        // Null is refused with false. Duplicates are allowed, and every successful add drops the
        // cached snapshot.
        if (item != null) {
            if (handlers == null) {
                handlers = new ArrayList();
                clearCachedSnapshot();
            }
            else {
                clearCachedSnapshot();
            }
            return handlers.add(item);
        }
        return false;
    }

    public boolean addAllHandlers(final HandlerList list) {
        boolean changed = false;
        // Reads through the public accessors, so the source may be any HandlerList.
        final int l = list.handlerCount();
        for (int i = 0; i < l; i++) {
            if (addHandler(list.getHandler(i))) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean removeHandler(final MarkMatcher item) {
        if (handlers != null && item != null) {
            // NOTE: the list reverts to null once empty
            final int l = handlers.size();
            // Compares by identity, not equals, and removes only the first occurrence.
            for (int i = 0; i < l; i++) {
                if (handlers.get(i) == item) {
                    handlers.remove(i);
                    if (handlers.isEmpty()) {
                        handlers = null;
                    }
                    clearCachedSnapshot();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean clearHandlers() {
        if (handlers != null) {
            handlers.clear();
            handlers = null;
            clearCachedSnapshot();
            return true;
        }
        return false;
    }

    public int handlerCount() {
        if (handlers != null) {
            return handlers.size();
        }
        return 0;
    }

    public MarkMatcher getHandler(final int index) {
        if (handlers != null) {
            // An index past the end throws from ArrayList, but on an empty list any index gives
            // null.
            return (MarkMatcher) handlers.get(index);
        }
        return null;
    }

    public MarkMatcher snapshot() {
        MarkMatcher m = cachedSnapshot != null ? (MarkMatcher) cachedSnapshot.get()
                : null;
        // A snapshot taken with no handlers holds a null array and never matches.
        if (m == null) {
            m = new HandlerListSnapshot(handlers);
            cachedSnapshot = new WeakReference(m);
        }
        return m;
    }

    @Override
    public boolean matches(final NodeRange target) {
        // Returns on the first handler that matches; a null target or no handlers gives false.
        if (target != null && handlers != null) {
            final int l = handlers.size();
            for (int i = 0; i < l; i++) {
                if (((MarkMatcher) handlers.get(i)).matches(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean test(final Object target) {
        // A target that is not a NodeRange throws ClassCastException; null passes the cast and
        // gives false.
        return matches((NodeRange) target);
    }

    private final void clearCachedSnapshot() {
        if (cachedSnapshot != null) {
            cachedSnapshot.clear();
            cachedSnapshot = null;
        }
    }

    //
    // object
    //

    @Override
    public boolean equals(final Object obj) {
        // Identity equality, so two lists with the same handlers are not equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        final StringBuffer b = new StringBuffer();
        b.append(SystemUtils.getClassSimpleName(getClass()));
        b.append("[handlerList=");
        if (handlers != null) {
            b.append(handlers);
        }
        b.append("]");
        return b.toString();
    }

    //
    // support
    //

    static final class HandlerListSnapshot implements MarkMatcher {
        private final MarkMatcher[] handlers;

        HandlerListSnapshot(final List list) {
            super();
            if (list != null) {
                // toArray copies the references, so later adds and removes on the source list do
                // not reach the snapshot.
                handlers = (MarkMatcher[]) list.toArray(new MarkMatcher[list.size()]);
            }
            else {
                handlers = null;
            }
        }

        @Override
        public boolean matches(final NodeRange target) {
            if (target != null && handlers != null) {
                final int l = handlers.length;
                for (int i = 0; i < l; i++) {
                    if (handlers[i].matches(target)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
