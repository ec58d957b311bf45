package com.dallator.xml.core.view.layout;

import java.awt.Rectangle;

/**
 * Listener that receives the rectangles of the view that changed (see RectangleListenerList).
 */
public interface RectangleListener {

    /**
     * Called once for each fired change with the changed area.
     */
    void onRectangleChange(Rectangle changedValue);
}
