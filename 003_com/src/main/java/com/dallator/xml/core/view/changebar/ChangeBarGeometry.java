/*
 * Holds the filled rectangles and color of one merged change bar and paints them at a layout box's
 * position.
 */
package com.dallator.xml.core.view.changebar;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public class ChangeBarGeometry {

    private Shape[] shapes; // bundle multiple shapes
    private Color color;

    public Shape[] getShapes() {
        return shapes;
    }

    public void setShapes(Shape[] shapes) {
        this.shapes = shapes;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }


    /**
     * Translates by the element's position, since shapes are relative to it, then fills every
     * shape. Afterwards it restores the transform and color so later painting is unaffected;
     * setShapes must have been called first.
     */
    public void paint(LayoutBox element, Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform originalTransform = g2.getTransform();
        g2.translate(element.getPositionX(), element.getPositionY());

        Color originalColor = g2.getColor();
        g2.setColor(color);
        for (Shape shape : shapes) {
            g2.fill(shape);
        }
        g2.setColor(originalColor);
        g2.setTransform(originalTransform);

    }
}
