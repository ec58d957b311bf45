package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;

/**
 * This interface can be implemented by applications to be notified about inline
 * fragments encountered during iteration.
 */
public interface InlineFragmentHandler {

    /**
     * This is the callback method invoked during iteration of a specified
     * block.
     *
     * @param block
     *            Block being iterated.
     * @param fragmentContainer
     *            Inline fragment being iterated.
     * @return <code>true</code> iff iteration of the current block should
     *         stop.
     */
    public boolean handleInlineFragment(Block block,
	    BoundaryContainer fragmentContainer);

}
