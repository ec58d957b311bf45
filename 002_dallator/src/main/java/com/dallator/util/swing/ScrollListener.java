package com.dallator.util.swing;

/**
 * The ScrollListener interface defines methods to be called to inform listeners of scrolling.
 */
public interface ScrollListener {

    /**
     * Called before scrolling, both for immediate and animated scrolls.
     *
     * @param offset the scroll offset.
     */
    void scrollStarting(ScrollOffset offset);

    /**
     * Called after scrolling.
     */
    void scrollFinished();

}
