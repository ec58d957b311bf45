package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Graphics2D;

/**
 * A {@link Painter} that also paints the lines of an element: beneath its content (before the
 * content is painted) and above it (after the content).
 */
public interface LinePainter extends Painter {

    public void paintLine(LayoutBox aCurrentElement, Graphics2D g);

    public void paintLineOverlay(LayoutBox aCurrentElement, Graphics2D g);
}
