/*
 * Declares a painter that draws a layout box's content and overlay onto a Graphics2D and reports
 * the PaintScope it covers.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Graphics2D;

public interface Painter {

    public static enum PaintScope {
        ALL,
        BOOKMARKS_ENABLED,
        NONE
    }

    public void paintContent(LayoutBox aCurrentElement, Graphics2D g);

    public void paintOverlay(LayoutBox aCurrentElement, Graphics2D g);

    public PaintScope getScope();
}
