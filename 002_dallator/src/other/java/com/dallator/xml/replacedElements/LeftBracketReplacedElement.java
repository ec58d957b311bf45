/*
 * Paints a red bracket-like outline sized from the current font. init stores the ratio of CSS
 * pixel resolution to output device resolution, the height is the font size scaled by that ratio,
 * the width is a fifth of the height, and paintContent strokes three lines inside that box.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draw a left bracket.
 */
public class LeftBracketReplacedElement extends AbstractReplacedElement {

    protected final int bracketInset = 4;
    protected final int bracketThickness = 3;
    protected final int bracketGap = 5;

    protected double pixelScale = 1.0;

    /**
     * (re-)init
     */
    @Override
    public void init() {
        ViewRoot viewRoot = getBoxView().getViewRoot();
        // Example: CSS resolution 96 and device resolution 72 give a scale of about 1.333.
        pixelScale = ((double) viewRoot.getCssPixelResolution()) / ((double) viewRoot.getOutputDeviceResolution());
    }

    /**
     * Paint the bracket
     *
     * @param cg2 target context
     */
    @Override
    public void paintContent(Graphics2D cg2) {
        int translationX = getIntrinsicWidth();
        int translationY = getIntrinsicHeight();
        Graphics2D g2 = (Graphics2D) cg2.create();
        g2.setColor(Color.RED);
        // Left edge from three quarters to one quarter of the height; the next two lines join its
        // ends to the bottom-right and top-right corners. With height 20 and width 4:
        // (0,15)-(0,5), then to (4,20) and (4,0).
        g2.drawLine(0, translationY * 3 / 4, 0, translationY / 4);
        g2.drawLine(0, translationY * 3 / 4, translationX, translationY);
        g2.drawLine(0, translationY / 4, translationX, 0);
    }

    /**
     * @return width derived from the height
     */
    @Override
    public int getIntrinsicWidth() {
        return getIntrinsicHeight() / 5;
    }

    /**
     * @return resolution and target font size dependent height
     */
    @Override
    public int getIntrinsicHeight() {
        // Example: font size 12 at scale 1.5 gives height 18 and width 3.
        return (int) Math.floor(getFont().getSize() * pixelScale);
    }
}
