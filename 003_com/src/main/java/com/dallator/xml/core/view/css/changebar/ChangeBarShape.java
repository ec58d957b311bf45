/*
 * Holds the shapes of one change bar and their color, and paints them relative to a parent box.
 * paint shifts the graphics to the parent's margin box origin, fills every shape in that color,
 * and then restores the previous color and transform, so the caller's Graphics state is unchanged.
 */
package com.dallator.xml.core.view.css.changebar;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public class ChangeBarShape {
    
    private Shape[] shapes;
    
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
    
    public void paint(BlockBox parentBox, Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform oTransform = g2.getTransform();
        // position relative to the parent box
        g2.translate(parentBox.getMarginBoxX(), parentBox.getMarginBoxY());
        Color oldColor = g2.getColor();
        g2.setColor(color);
        Shape[] shapes = this.shapes;
        for (Shape shape : shapes) {
            g2.fill(shape);
        }
        g2.setColor(oldColor);
        g2.setTransform(oTransform);
    }
    

}
