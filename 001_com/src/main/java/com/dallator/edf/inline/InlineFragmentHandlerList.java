package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a list of {@link InlineFragmentHandler}. All
 * {@link InlineFragmentHandler}s associated to an instance of this class are
 * invoked when calling method <code>handleInlineFragment</code>.
 */
public class InlineFragmentHandlerList implements InlineFragmentHandler {

    /**
     * List of handlers.
     */
    private ArrayList handlers;

    /**
     * If set to <code>true</code> all handlers must return <code>true</code>
     * to force {@link #handleInlineFragment(Block, BoundaryContainer)} to return
     * <code>true</code>.
     */
    private boolean requireAll;

    /**
     * Immutable snapshot of this list.
     */
    private ConstInlineFragmentHandlerList constHandlerList;

    /**
     * Constructor.
     */
    public InlineFragmentHandlerList() {
	super();
    }

    /**
     * Constructor.
     *
     * @param requireAll
     *            If set to <code>true</code> all handlers must return
     *            <code>true</code> to force
     *            {@link #handleInlineFragment(Block, BoundaryContainer)} to
     *            return <code>true</code>.
     */
    public InlineFragmentHandlerList(final boolean requireAll) {
	super();
	this.requireAll = requireAll;
    }

    /**
     * Adds the given value to this list.
     *
     * @param handler
     *            Handler to be added.
     * @return <code>true</code> only if the given value was actually added.
     */
    public boolean add(final InlineFragmentHandler handler) {
	if (handler != null) {
	    if (handlers == null) {
		handlers = new ArrayList();
	    }
	    // Any change to the list drops the cached snapshot so the next toInlineFragmentHandler
	    // call rebuilds it from the current handlers.
	    constHandlerList = null;
	    return handlers.add(handler);
	}
	return false;
    }

    /**
     * Adds all values of the specified list.
     *
     * @param list
     *            List to add.
     * @return <code>true</code> if at least one value was added.
     */
    public boolean addAll(final InlineFragmentHandlerList list) {
	boolean changed = false;
	// The source list must not be null. Passing this list to itself adds each existing handler
	// once more, since size is read before the loop.
	final int size = list.getSize();
	for (int i = 0; i < size; i++) {
	    if (add(list.get(i))) {
		changed = true;
	    }
	}
	return changed;
    }

    /**
     * Removes a single value from this list.
     * <p>
     * This method uses the identity operator (==) rather than the equals
     * method.
     * </p>
     *
     * @param handler
     *            Handler to be removed.
     * @return <code>true</code> only if the given value was actually removed.
     */
    public boolean remove(final InlineFragmentHandler handler) {
	// Only the first identical occurrence is removed when a handler was added more than once.
	if ((handlers != null) && (handler != null)) {
	    final int size = handlers.size();
	    for (int i = 0; i < size; i++) {
		if (handlers.get(i) == handler) {
		    handlers.remove(i);
		    if (handlers.isEmpty()) {
			// An emptied list goes back to null, keeping the rule that getSize is 0 and
			// handleInlineFragment returns false exactly when handlers is null.
			handlers = null;
		    }
		    constHandlerList = null;
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Removes all handler.
     *
     * @return <code>true</code> only if the list contained handlers.
     */
    public boolean removeAll() {
	if (handlers != null) {
	    handlers.clear();
	    handlers = null;
	    constHandlerList = null;
	    return true;
	}
	return false;
    }

    /**
     * @return Size of List.
     */
    public int getSize() {
	if (handlers != null) {
	    return handlers.size();
	}
	return 0;
    }

    /**
     * @param index
     *            Index.
     * @return Handler at the specified index.
     */
    public InlineFragmentHandler get(final int index) {
	if (handlers != null) {
	    return (InlineFragmentHandler) handlers.get(index);
	}
	return null;
    }

    /**
     * Creates an immutable version of this handler list.
     *
     * @return Immutable version of this list.
     */
    public InlineFragmentHandler toInlineFragmentHandler() {
	if (constHandlerList == null) {
	    // The snapshot copies the handlers into an array at this moment; later add or remove calls
	    // do not affect an already returned snapshot.
	    constHandlerList = new ConstInlineFragmentHandlerList(handlers,
		    requireAll);
	}
	return constHandlerList;
    }

    /**
     * This is the callback method to perform iteration of all handlers of this
     * list.
     * <p>
     * Depending on the value of <code>requireAll</code> iteration stops at
     * the first handler that returns <code>false</code>
     * (<code>requireAll</code> is <code>true</code>) or at the first handler
     * that returns <code>true</code> (<code>requireAll</code> is
     * <code>false</code>).
     *
     * @param block
     *            Block being iterated.
     * @param fragmentContainer
     *            Inline fragment being iterated.
     * @return <code>true</code> iff iteration of the current block should
     *         stop.
     */
    public boolean handleInlineFragment(final Block block,
	    final BoundaryContainer fragmentContainer) {
	// A null block or fragment returns false without calling any handler, so nothing is rejected.
	// The snapshot class checks only the fragment.
	if ((block != null) && (fragmentContainer != null)
		&& (handlers != null)) {
	    final int size = handlers.size();
	    if (requireAll) {
		// An empty list never returns true even with requireAll, so it never rejects a fragment.
		if (size > 0) {
		    for (int i = 0; i < size; i++) {
			final InlineFragmentHandler handler = (InlineFragmentHandler) handlers
				.get(i);
			if (!handler.handleInlineFragment(block,
				fragmentContainer)) {
			    return false;
			}
		    }
		    return true;
		}
	    } else {
		// Any single handler returning true is enough, and later handlers are then not called.
		// Order matters when handlers have side effects.
		for (int i = 0; i < size; i++) {
		    final InlineFragmentHandler handler = (InlineFragmentHandler) handlers
			    .get(i);
		    if (handler.handleInlineFragment(block, fragmentContainer)) {
			return true;
		    }
		}
	    }
	}
	return false;
    }

    /**
     * This class implements an immutable version of an
     * <code>InlineFragmentHandlerList</code>.
     */
    private static final class ConstInlineFragmentHandlerList implements
	    InlineFragmentHandler {

        /**
         * Handler array.
         */
        private final InlineFragmentHandler[] handlerArray;

        /**
         * If set to <code>true</code> all handlers must return
         * <code>true</code> to force
         * {@link #handleInlineFragment(Block, BoundaryContainer)} to return
         * <code>true</code>.
         */
        private final boolean requireAll;

        /**
         * Constructor.
         *
         * @param list
         *            List of handlers.
         * @param requireAll
         *            If set to <code>true</code> all handlers must return
         *            <code>true</code> to force
         *            {@link #handleInlineFragment(Block, BoundaryContainer)}
         *            to return <code>true</code>.
         */
        public ConstInlineFragmentHandlerList(final List list,
                final boolean requireAll) {
            super();
            if (list != null) {
                // toArray copies the handlers, so the snapshot does not change when the source
                // list does.
                handlerArray = (InlineFragmentHandler[]) list
                        .toArray(new InlineFragmentHandler[list.size()]);
            } else {
                handlerArray = null;
            }
            this.requireAll = requireAll;
        }

        /**
         * This is the callback method to perform iteration of all handlers of
         * this list.
         * <p>
         * Depending on the value of <code>requireAll</code> iteration stops
         * at the first handler that returns <code>false</code>
         * (<code>requireAll</code> is <code>true</code>) or at the first
         * handler that returns <code>true</code> (<code>requireAll</code> is
         * <code>false</code>).
         *
         * @param block
         *            Block being iterated.
         * @param fragmentContainer
         *            Inline fragment being iterated.
         * @return <code>true</code> iff iteration of the current block should
         *         stop.
         */
        public boolean handleInlineFragment(final Block block,
                final BoundaryContainer fragmentContainer) {
            // Unlike the mutable list, a null block is passed on to the handlers here.
            if ((fragmentContainer != null) && (handlerArray != null)) {
                final int len = handlerArray.length;
                if (requireAll) {
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            if (!handlerArray[i].handleInlineFragment(block,
                                    fragmentContainer)) {
                                return false;
                            }
                        }
                        return true;
                    }
                } else {
                    for (int i = 0; i < len; i++) {
                        if (handlerArray[i].handleInlineFragment(block,
                                fragmentContainer)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }

}
