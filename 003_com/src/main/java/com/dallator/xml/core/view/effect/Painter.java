package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.layout.StyledElement;

import java.awt.Graphics2D;

/**
 * Paints extra content for an element, once beneath as content and once above as overlay.
 */
public interface Painter {

    public static enum PaintScope {
        ALL,
        BOOKMARKS_ENABLED,
        NONE
    }

    public void paintContent(StyledElement aCurrentElement, Graphics2D g);

    public void paintOverlay(StyledElement aCurrentElement, Graphics2D g);

    public PaintScope getScope();
}
