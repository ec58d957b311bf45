/*
 * Combines any number of section filters with OR: a section passes if any registered filter
 * accepts it. The handler list is created lazily and set back to null when it becomes empty, so a
 * null list always means no handlers. snapshot hands out a cached array copy of the current list,
 * held only weakly. Every add, remove or clear drops the cached copy, so the next snapshot
 * reflects the change. Equality and hash code stay those of Object, so two chains with the same
 * handlers are still different keys.
 */
package com.dallator.util.dom;

import com.dallator.util.ClassNames;
import com.dallator.util.ObjectFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines several filters; a section is accepted if any of them accepts it.
 */
public class HandlerChain implements NodeFilter2, ObjectFilter {

    /**
     * Current handler list.
     */
    private ArrayList handlers;
    /**
     * Weakly held so an unused snapshot can be garbage-collected; snapshot() then rebuilds it on
     * demand.
     */
    private WeakReference snapshotRef;

    public HandlerChain() {
        super();
    }

    public HandlerChain(HandlerChain handler) {
        super();
        this.addAllHandlers(handler);
    }

    /**
     * Null is ignored and returns false. Duplicates are allowed, since the list is a plain
     * ArrayList.
     */
    public boolean addHandler(NodeFilter2 handler) {
        if (handler == null) {
            return false;
        }
        if (this.handlers == null) {
            this.handlers = new ArrayList();
        }
        // The cached snapshot no longer matches the list, so it is dropped before the change.
        this.clearSnapshotRef();
        return this.handlers.add(handler);
    }

    public boolean addAllHandlers(HandlerChain collection) {
        boolean result = false;
        int count = collection.handlerCount();
        for (int i = 0; i < count; i++) {
            if (this.addHandler(collection.handlerAt(i))) {
                result = true;
            }
        }
        return result;
    }

    public boolean removeHandler(NodeFilter2 handler) {
        if (this.handlers != null && handler != null) {
            for (int i = 0, len = this.handlers.size(); i < len; i++) {
                // Matches by identity (==), not equals, and removes only the first occurrence.
                if (this.handlers.get(i) == handler) {
                    this.handlers.remove(i);
                    // Setting the list back to null keeps handlerCount, accept and snapshot on
                    // their null-list fast paths.
                    if (this.handlers.isEmpty()) {
                        this.handlers = null;
                    }
                    this.clearSnapshotRef();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean clearHandlers() {
        if (this.handlers != null) {
            this.handlers.clear();
            this.handlers = null;
            this.clearSnapshotRef();
            return true;
        }
        return false;
    }

    public int handlerCount() {
        return this.handlers != null
                ? this.handlers.size() : 0;
    }

    /**
     * Returns null only when there are no handlers. An out-of-range index on a non-empty chain
     * makes ArrayList throw IndexOutOfBoundsException.
     */
    public NodeFilter2 handlerAt(int index) {
        return this.handlers != null
                ? (NodeFilter2) this.handlers.get(index) : null;
    }

    /**
     * Reuses the cached snapshot while it is still reachable and no change has cleared it.
     * Otherwise it builds a new array copy, so iterating the result is unaffected by later add or
     * remove calls.
     */
    public NodeFilter2 snapshot() {
        NodeFilter2 handler = this.snapshotRef != null
                ? (NodeFilter2) this.snapshotRef.get() : null;
        if (handler == null) {
            handler = new HandlerSnapshot(this.handlers);
            this.snapshotRef = new WeakReference(handler);
        }
        return handler;
    }

    @Override
    public boolean accept(Section section) {
        // An empty chain accepts nothing, and neither does a null section.
        if (section == null || this.handlers == null) {
            return false;
        }
        for (int i = 0, count = this.handlers.size(); i < count; i++) {
            if (((NodeFilter2) this.handlers.get(i)).accept(section)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any argument that is not a Section makes the cast throw ClassCastException.
     */
    @Override
    public boolean accept(Object o) {
        return accept((Section) o);
    }

    private final void clearSnapshotRef() {
        if (this.snapshotRef != null) {
            this.snapshotRef.clear();
            this.snapshotRef = null;
        }
    }

    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(ClassNames.getShortName(this.getClass()));
        sb.append("[handlerList=");
        if (this.handlers != null) {
            sb.append(this.handlers);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Array copy of the handler list, so callers can iterate without touching the live list.
     */
    static final class HandlerSnapshot implements NodeFilter2 {

        private final NodeFilter2[] handlers;

        /**
         * The array is filled at construction, so the snapshot keeps the handlers present at that
         * moment. A null list leaves it accepting nothing.
         */
        HandlerSnapshot(List list) {
            if (list != null) {
                this.handlers = (NodeFilter2[]) list.toArray(new NodeFilter2[list.size()]);
            } else {
                this.handlers = null;
            }
        }

        public boolean accept(Section section) {
            if (section == null || this.handlers == null) {
                return false;
            }
            for (int i = 0, count = this.handlers.length; i < count; i++) {
                if (this.handlers[i].accept(section)) {
                    return true;
                }
            }
            return false;
        }
    }
}
