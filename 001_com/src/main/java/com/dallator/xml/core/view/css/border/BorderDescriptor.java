/*
 * Holds the inputs for building a border: bounds, edge widths, styles, colors, corner radii, a
 * length and a right-to-left flag, all stored as given without copying. isEmpty decides whether
 * there is anything to paint.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Rectangle;

/*
 * Input Values for a CSS Border.
 */
public final class BorderDescriptor {

    private Rectangle bounds;

    private Edge edge; // edge width

    private Styles styles; // edge style
    private Colors colors; // edge color, may be null/unspecified

    private Radii radii; // corner radii

    private LengthProperty length;

    private boolean rtl; // right-to-left

    public BorderDescriptor(Rectangle bounds,
                            Edge edge, Styles styles, Colors colors,
                            Radii radii,
                            LengthProperty length,
                            boolean rtl
    ) {
        this.bounds = bounds;
        this.edge = edge; // edge width
        this.styles = styles;
        this.colors = colors;
        this.radii = radii;
        this.length = length;
        this.rtl = rtl;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public Edge getEdge() {
        return edge;
    }

    public Styles getStyles() {
        return styles;
    }

    public Colors getColors() {
        return colors;
    }

    public Radii getRadii() {
        return radii;
    }

    public LengthProperty getLength() {
        return length;
    }

    public boolean isRTL() {
        return rtl;
    }

    /**
     * Checks in order: null or empty bounds count as empty; any corner radius makes the border
     * non-empty even with zero widths; otherwise it needs non-empty widths plus at least one style
     * and one color. Example: width 2 with a style but null colors is empty.
     */
    public boolean isEmpty() {
        if (bounds == null || bounds.isEmpty()) {
            return true;
        }
        if (radii != null && radii.hasAnyRadius()) {
            return false;
        }
        if (edge == null || edge.isEmpty()) {
            return true;
        }
        if (styles != null && styles.hasAnyStyle()) {
            if (colors != null && colors.hasAnyColor()) {
                return false;
            }
            return true;
        }
        return true;
    }
}
