/*
 * Draws a right-bracket shape in red within the intrinsic size: a vertical line on the right edge
 * across the middle half of the height, joined by diagonals to the bottom-left and top-left
 * corners.
 */
package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints a right bracket shape as red lines.
 */
public class RightBracketReplacedElement extends LeftBracketReplacedElement {

    @Override
    public void paintContent(Graphics2D g2) {
        try {
            int w = getIntrinsicWidth();
            int h = getIntrinsicHeight();

            g2 = (Graphics2D) g2.create();
            g2.setColor(Color.RED);
            // E.g. w = 10 and h = 40 give a vertical line from (9,30) to (9,10), then lines to
            // (0,40) and (0,0).
            g2.drawLine(w - 1, h * 3 / 4, w - 1, h / 4);
            g2.drawLine(w - 1, h * 3 / 4, 0, h);
            g2.drawLine(w - 1, h / 4, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
