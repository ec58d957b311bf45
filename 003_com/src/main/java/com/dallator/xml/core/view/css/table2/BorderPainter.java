/*
 * Holds the painters built for a table's collapsed borders and paints them in array order, so
 * later entries draw over earlier ones.
 */
package com.dallator.xml.core.view.css.table2;

import java.awt.Graphics;

public class BorderPainter {
    private final com.dallator.xml.core.view.css.border.BorderPainter[] borders;

    BorderPainter(com.dallator.xml.core.view.css.border.BorderPainter[] borders) {
        this.borders = borders;
    }

    public void paint(Graphics graphics) {
        for (com.dallator.xml.core.view.css.border.BorderPainter border : borders) {
            border.paint(graphics);
        }
    }
}
