/*
 * Keeps an ordered, mutable list of SectionHandlers and also acts as a handler itself.
 * handleSection offers the section to each handler in insertion order and stops at the first one
 * that returns true. The backing list is created on the first add and set back to null when it
 * empties. toSectionHandler hands out an array snapshot held in a WeakReference. That snapshot is
 * reused until an add, remove or removeAll clears it or it is garbage-collected.
 */
package com.dallator.util.dom;

import com.dallator.util.ObjectHandler;
import com.dallator.util.SystemToolkit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SectionHandlerList implements SectionHandler, ObjectHandler {

    private ArrayList handlers;
    private WeakReference cachedHandler;

    /**
     * Constructor for SectionHandlerList.
     */
    public SectionHandlerList() {
        super();
    }


    public SectionHandlerList(SectionHandlerList other) {
        super();
        // other must be non-null. Its handlers are re-added one by one, so the copy shares the
        // handler objects but not the list.
        addAll(other);
    }

    public boolean add(SectionHandler handler) {
        if (handler != null) {
            // A snapshot may have been taken while the list was empty, so the cache is cleared on
            // every add.
            if (handlers == null)
                handlers = new ArrayList();
            clearCache();
            return handlers.add(handler);
        } else
            return false;
    }


    public boolean addAll(SectionHandlerList other) {
        boolean changed = false;
        // The size is read once before the loop, so addAll(this) on a list of two handlers appends
        // those two again, giving four. Duplicates are never filtered.
        for (int i = 0, s = other.getSize(); i < s; i++)
            if (add(other.get(i))) changed = true;

        return changed;
    }

    public boolean remove(SectionHandler handler) {
        if (handlers != null && handler != null) {
            for (int i = 0, s = handlers.size(); i < s; i++) {
                // Matching is by identity, and only the first occurrence of a handler that was
                // added more than once is removed.
                if (handlers.get(i) == handler) {
                    handlers.remove(i);
                    if (handlers.isEmpty())
                        handlers = null;
                    clearCache();
                    return true;
                }
            }
        }

        return false;
    }

    public boolean removeAll() {
        if (handlers != null) {
            handlers.clear();
            handlers = null;
            clearCache();
            return true;
        } else
            return false;
    }


    public int getSize() {
        return handlers != null ? handlers.size() : 0;
    }

    public SectionHandler get(int index) {
        // With an empty list any index yields null. Otherwise an index out of range throws from
        // the ArrayList.
        return handlers != null ? (SectionHandler) handlers.get(index) : null;
    }

    public SectionHandler toSectionHandler() {
        // The snapshot may already have been collected if no caller still holds it, and in that
        // case a new one is built.
        SectionHandler result = cachedHandler != null ? (SectionHandler) cachedHandler.get() : null;
        if (result == null) {
            // With no handlers the snapshot holds a null array and handles nothing.
            result = new ConstSectionHandlerList(handlers);
            cachedHandler = new WeakReference(result);
        }

        return result;
    }

// SectionHandler ============================================================
///////////////////////////////////////////////////////////////////////////

    /**
     * @see com.dallator.util.dom.SectionHandler#handleSection(Section)
     */
    public boolean handleSection(Section section) {
        if (section != null && handlers != null) {
            for (int i = 0, s = handlers.size(); i < s; i++)
                if (((SectionHandler) handlers.get(i)).handleSection(section))
                    return true;
        }
        return false;
    }

// ObjectHandler =============================================================
///////////////////////////////////////////////////////////////////////////

    /**
     * @see com.dallator.util.ObjectHandler#handleObject(Object)
     */
    public boolean handleObject(Object object) {
        // A null argument reaches handleSection and yields false, while an object that is not a
        // Section throws ClassCastException.
        return handleSection((Section)object);
    }


// Private methods ===========================================================
///////////////////////////////////////////////////////////////////////////
    private final void clearCache() {
        if (cachedHandler != null) {
            // Only the cache link is dropped here. Snapshots already handed out keep their own
            // array and still use the old set of handlers.
            cachedHandler.clear();
            cachedHandler = null;
        }
    }

// Object =============================================================
///////////////////////////////////////////////////////////////////////////

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object object) {
		// This is identity equality, so two lists holding the same handlers are unequal.
		return super.equals(object);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return super.hashCode();
	}

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[handlerList=");
        // An empty list prints with nothing after "handlerList=".
        if (handlers != null)
            buffer.append(handlers);
        buffer.append("]");
        return buffer.toString();
    }

// ConstSectionHandlerList ===================================================
///////////////////////////////////////////////////////////////////////////
    final static class ConstSectionHandlerList implements SectionHandler {
        private final SectionHandler[] handlers;

        /**
         * Constructor for ConstSectionHandlerList.
         */
        ConstSectionHandlerList(List handlerList) {
            super();
            if (handlerList != null) {
                // The list is copied into an array, so later changes to the source list do not
                // reach this snapshot.
                handlers = (SectionHandler[]) handlerList.toArray(new SectionHandler[handlerList.size()]);
            } else {
                handlers = null;
            }
        }

        /**
         * @see com.dallator.util.dom.SectionHandler#handleSection(Section)
         */
        public boolean handleSection(Section section) {
            if (section != null && handlers != null) {
                for (int i = 0, s = handlers.length; i < s; i++)
                    if (handlers[i].handleSection(section))
                        return true;
            }
            return false;
        }
    }
}
