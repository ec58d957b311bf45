package com.dallator.edf.editop;

import org.w3c.dom.ranges.Range;

/**
 * Interface declaring method for handling elements.
 */
public interface ElementHandler {

    /**
     * Handle the element parameter, return whether the element was handled.
     *
     * @param range the element to handle
     *
     * @return whether the element was handled
     */
    public boolean handleElement(Range range);
}
