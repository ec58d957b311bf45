package com.dallator.xml.core.view.layout;

/**
 * Notified by the layout engine when the layout of a box starts and when the box and all its
 * descendants are laid out.
 */
public interface LayoutObserver {

    void boxLayoutStarted(LayoutBox box);

    void boxLayoutFinished(LayoutBox box);
}
