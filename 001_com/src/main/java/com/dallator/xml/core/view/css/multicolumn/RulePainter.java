package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Paints a rule between two columns.
 */
public class RulePainter {

    private LengthProperty     width;
    private short              style;
    private Color              color;
    private int                height;

    /** Paints a rule at the given position.
    *
    * @param view The view whose view root provides the border factory
    * @param x The x coordinate where the rule is to start
    * @param y The y coordinate where the rule is to start
    * @param rc The graphics used for painting
    */
    public void paint(BoxView view, int x, int y, Graphics2D rc) {
        if (isVisible()) {
            int linewidthPx = width.getPixel();
            // Only the left edge is given width, style and colour, so the border draws as one
            // vertical line.
            Edge l = new Edge((short) 0);
            l.left.setPixel(linewidthPx);

            Styles s = new Styles();
            s.setLeftStyle(style);

            Colors c = new Colors();
            c.setLeftColor(color);

            Border b = view.getViewRoot().getBorderFactory().create(
                new BorderDescriptor(new Rectangle(x, y, linewidthPx, height), l, s, c, null, null, false)
            );
            if (b != null) b.paint(rc);
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Style code 173 is drawn as 172 and 174 as 171; other values pass through unchanged.
     */
    public void setStyle(short style) {
        switch (style) {
            case 173: {
                this.style = 172;
                break;
            }
            case 174: {
                this.style = 171;
                break;
            }
            default: {
                this.style = style;
                break;
            }
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(LengthProperty width) {
        this.width = width;
    }

    public LengthProperty getRuleWidth() {
        return width;
    }

    private boolean isVisible() {
        // Style 1 is treated as no rule, and so are a zero width, zero height or null colour.
        return (width != null) && (color != null) && (height > 0) && (width.getPixel() > 0) && (style != 1);
    }
}
