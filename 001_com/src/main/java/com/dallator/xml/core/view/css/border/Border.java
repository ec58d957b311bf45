package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;

/*
 * Class representing a CSS Border as a list of filled shapes with their paints,
 * together with its outer and inner shape.
 */
public final class Border implements Paintable {

    private final BorderElement[] elements;

    private final Shape outerShape;
    private final Shape innerShape;
    private final boolean opaque;

    Border(ArrayList elements,
           Shape outerShape,
           Shape innerShape
    ) {
        // The list is copied into an array, so later changes to the list do not affect this
        // border.
        this.elements = (BorderElement[]) elements.toArray(new BorderElement[elements.size()]);
        this.outerShape = outerShape;
        this.innerShape = innerShape;
        this.opaque = computeOpaque();
    }

    public Shape getOuterShape() {
        return outerShape;
    }

    public Shape getInnerShape() {
        return innerShape;
    }

    /** @return true if the border has elements and all of them are opaque.
     */
    public boolean isOpaque() {
        return opaque;
    }

    public void paint(Graphics g) {

        Graphics2D g2d = (Graphics2D) g;
        for (int i = 0; i < elements.length; ++i) {
            final BorderElement e = elements[i];
            // Elements are painted in list order, so later shapes cover earlier ones where they
            // overlap.
            g2d.setPaint(e.paint);
            g2d.fill(e.shape);
        }
    }

    private boolean computeOpaque() {
        // With no elements the loop does not run and the result is false, so an empty border is
        // not opaque.
        boolean opaque = false;
        for (int i = 0, l = elements.length; i < l; ++i) {
            if (elements[i].opaque) {
                opaque = true;
            } else {
                opaque = false;
                // A single non-opaque element makes the whole border non-opaque.
                break;
            }
        }
        return opaque;
    }

}
