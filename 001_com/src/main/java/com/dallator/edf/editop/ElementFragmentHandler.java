package com.dallator.edf.editop;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Interface for handling element fragments.
 */
public interface ElementFragmentHandler {

    /**
     * Returns whether the element represented by the parameters forming a fragment is handled.
     * @param element the element containing the fragment
     * @param fragmentNode the fragment's node
     * @param startOffset the fragment's start offset
     * @param endNode the fragment's end node
     * @param endOffset the fragment's end offset
     * @return whether the element represented by the parameters forming a fragment is handled
     */
    public boolean handleElementFragment(Range element,
                                         Node fragmentNode, int startOffset,
                                         Node endNode, int endOffset);
}
