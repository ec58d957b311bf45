package com.dallator.edf.editop;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Element fragment handler list allows for chaining multiple element fragment handlers together.
 */

public class ElementFragmentHandlerList implements ElementFragmentHandler {

    private ArrayList handlers;

    private ConstBlockFragmentHandlerList blockFragmentHandlers;

    /**
     * Add an element fragment handler to the list.
     *
     * @param handler the element fragment handler to add
     *
     * @return whether the element fragment handler could be added
     */

    public boolean add(ElementFragmentHandler handler) {
        if (handler != null) {
            if (handlers == null) {
                handlers = new ArrayList();
            }
            // handlers have changed, invalidate cached value
            blockFragmentHandlers = null;
            return handlers.add(handler);
        } else {
            return false;
        }
    }

    /**
     * Add all element fragment handlers in the specified list.
     *
     * @param list the element fragment handler list whose elements are to be added to this list
     *
     * @return whether the element fragment handlers could be added
     */

    public boolean addAll(ElementFragmentHandlerList list) {
        boolean added = false;
        // Adding a list to itself would keep increasing getSize, because the loop bound is read
        // only once.
        for (int index = 0, count = list.getSize(); index < count; index++) {
            if (add(list.get(index))) {
                added = true;
            }
        }
        return added;
    }

    /**
     * Remove this element fragment handler from the list.
     *
     * @param handler the element fragment handler to remove
     *
     * @return whether the element fragment handler could be removed
     */

    public boolean remove(ElementFragmentHandler handler) {
        if (handlers != null && handler != null) {
            for (int index = 0, count = handlers.size(); index < count; index++) {
                // Handlers are matched by identity and only the first occurrence is removed; an
                // empty list goes back to null, so getSize returns 0 and get returns null.
                if (handlers.get(index) == handler) {
                    handlers.remove(index);
                    if (handlers.isEmpty()) {
                        handlers = null;
                    }
                    blockFragmentHandlers = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove all element fragment handlers from the list.
     *
     * @return whether the element fragment handlers could be removed
     */

    public boolean removeAll() {
        if (handlers != null) {
            handlers.clear();
            handlers = null;
            blockFragmentHandlers = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determine number of element fragment handlers included in this list.
     *
     * @return number of element fragment handlers included in this list
     */

    public int getSize() {
        if (handlers != null) {
            return handlers.size();
        } else {
            return 0;
        }
    }

    /**
     * Obtain an element fragment handler by index.
     *
     * @param index the index to obtain the element fragment handler for
     *
     * @return the element fragment handler with this index
     */

    public ElementFragmentHandler get(int index) {
        if (handlers != null) {
            return (ElementFragmentHandler) handlers.get(index);
        } else {
            return null;
        }
    }

    /**
     * Obtain an unmodifiable snapshot of the handlers in this list.
     *
     * @return an <code>ElementFragmentHandler</code> holding a snapshot of this list's handlers
     */

    public ElementFragmentHandler toBlockFragmentHandler() {
        // The snapshot is cached until the next change; handlers added after that point are not
        // seen by it.
        if (blockFragmentHandlers == null) {
            blockFragmentHandlers = new ConstBlockFragmentHandlerList(handlers);
        }
        return blockFragmentHandlers;
    }

    /**
     * Returns whether the element represented by a handler is handled.
     *
     * @param element the element containing the fragment
     * @param fragmentNode the fragment's node
     * @param startOffset the fragment's start offset
     * @param endNode the fragment's end node
     * @param endOffset the fragment's end offset
     *
     * @return whether the element represented by a handler is handled
     */

    public boolean handleElementFragment(Range element,
                                         Node fragmentNode, int startOffset,
                                         Node endNode, int endOffset) {
        if (element != null && handlers != null) {
            // Handlers are asked in the order they were added; the first one that returns true
            // stops the search.
            for (int index = 0, count = handlers.size(); index < count; index++) {
                if (((ElementFragmentHandler) handlers.get(index)).
                        handleElementFragment(element,
                                              fragmentNode, startOffset,
                                              endNode, endOffset)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Copies the handlers into an array so that later changes to the list do not affect this
     * snapshot; with no handlers it always returns false.
     */
    private final static class ConstBlockFragmentHandlerList implements ElementFragmentHandler {

        private final ElementFragmentHandler[] handlers;

        public ConstBlockFragmentHandlerList(List handlers) {
            if (handlers != null) {
                this.handlers = (ElementFragmentHandler[])
                        handlers.toArray(new ElementFragmentHandler[handlers.size()]);
            } else {
                this.handlers = null;
            }
        }

        public boolean handleElementFragment(Range element,
                                             Node fragmentNode, int startOffset,
                                             Node endNode, int endOffset) {
            if (element != null && handlers != null) {
                for (int index = 0, count = handlers.length; index < count; index++) {
                    if (handlers[index].
                            handleElementFragment(element,
                                                  fragmentNode, startOffset,
                                                  endNode, endOffset)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

}
