package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

/**
 * Called by the form controller before and after a form element is painted.
 */
public interface PaintHook {

    /**
     * @return true if the hook has taken care of the element
     */
    boolean prePaint(FormElementFormatter source, Graphics2D g2d);

    void postPaint(FormElementFormatter source, Graphics2D g2d);
}
