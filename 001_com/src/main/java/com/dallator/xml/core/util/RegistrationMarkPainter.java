package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A utility class to paint marks.
 */
public class RegistrationMarkPainter {

    /**
     * The margin height is always derived from this fixed 0.5cm value and only varies through the
     * unit conversion arguments.
     */
    public static final CSSValueImpl registrationMarkHeightValue = new CSSValueImpl("0.5cm");

    public static final short POSITION_TOP = 0;
    public static final short POSITION_BOTTOM = 1;
    public static final short POSITION_LEFT = 2;
    public static final short POSITION_RIGHT = 3;

    private Color color = null;
    /**
     * A value of -1 marks a size that has not been set; computeShape must run after setMark.
     */
    private float markSize = -1;
    private float lineWidth = -1;
    
    private LengthProperty heightProperty;
    
    private Area shape;


    /**
     * Sets measures for the registration mark.
     * @param markSize the width/height of the mark.
     * @param lineWidth the width of its lines.
     */
    public void setMark(float markSize, float lineWidth) {
        this.markSize = markSize;
        this.lineWidth = lineWidth;
    }

    /**
     * Sets the color for the registration mark.
     * @param color the color, may be null to hide the mark.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Sets the height of the margin that contains the registration marks
     * from the fixed height value {@link #registrationMarkHeightValue}.
     */
    public void setHeight(int type, float value) {
        if (heightProperty == null) {
            heightProperty = new LengthProperty();
        }
        heightProperty.setFromCSSValue(registrationMarkHeightValue, type, value);
    }

    /** 
     * Returns the height of the margin that contains the registration marks.
     * @return the height of the margin, or 0 if no height has been set.
     */
    public float getHeight() {
        if (heightProperty != null) {
            return heightProperty.getPixel();
        }
        else {
            return 0;
        }
    }

    /**
     * Computes the shape of the mark.
     * The shape is constructed to fit into a square given by the
     * parameter {@link #setMark(float, float) markSize}.
     * Note, that this method must be called after setting all
     * parameters.
     */
    public void computeShape() {
        shape = buildShape(0, 0);
    }

    /**
     * Builds the shape of the mark.
     * The shape is constructed to fit into a square given by the
     * parameter {@link #setMark(float, float) markSize}.
     */
    private Area buildShape(float x, float y) {
        // For markSize 12: boxSize 6, innerCircle 3, distance 1, and the outer ring spans 1 to 11
        // on each axis.
        float boxSize = markSize/2;
        float innerCircle = markSize/4;
        float distance = (innerCircle) / 3;
        float penWidth = lineWidth / 2;

        float xCenter = x + boxSize;
        float yCenter = y + boxSize;

        Area area = new Area();

        // outer circle
        Ellipse2D circle = new Ellipse2D.Float(
                x + distance,
                y + distance,
                markSize - 2 * distance,
                markSize - 2 * distance);
        area.add(new Area(circle));
        circle = new Ellipse2D.Float(
                x + distance + lineWidth,
                y + distance + lineWidth,
                markSize - 2 * distance - 2 * lineWidth,
                markSize - 2 * distance - 2 * lineWidth);
        area.subtract(new Area(circle));

        // inner circle
        circle = new Ellipse2D.Float(
                xCenter - innerCircle,
                yCenter - innerCircle,
                boxSize,
                boxSize);
        area.add(new Area(circle));

        // reticles cut through the inner circle
        Rectangle2D.Float reticle =
               new Rectangle2D.Float(xCenter - penWidth,
                          yCenter - innerCircle,
                          lineWidth,
                          markSize/2);
        // These bars are exactly as long as the disc's diameter, so they cut it into four
        // quadrants.
        area.subtract(new Area(reticle));

        reticle = new Rectangle2D.Float(xCenter - innerCircle,
                      yCenter - penWidth,
                      markSize/2,
                      lineWidth);
        area.subtract(new Area(reticle));

        // ticks
        reticle = new Rectangle2D.Float(xCenter - penWidth,
                         y,
                         lineWidth,
                         markSize/4);
        area.add(new Area(reticle));

        reticle = new Rectangle2D.Float(xCenter - penWidth,
                         yCenter + innerCircle,
                         lineWidth,
                         markSize/4);
        area.add(new Area(reticle));

        reticle = new Rectangle2D.Float(x,
                         yCenter - penWidth,
                         markSize/4,
                         lineWidth);
        area.add(new Area(reticle));

        reticle = new Rectangle2D.Float(xCenter + innerCircle,
                         yCenter - penWidth,
                         markSize/4,
                         lineWidth);
        area.add(new Area(reticle));
                 
        return area;
    }

    /**
     * Paints the mark.
     * @param gc the graphics to paint on.
     * @param x the horizontal position of the mark.
     * @param y the vertical position of the mark.
     */
    public void paint(Graphics2D gc, float x, float y) {
        if (color != null && shape != null) {
            Color saveColor = gc.getColor();
            gc.setColor(color);
            AffineTransform transform = new AffineTransform();
            transform.setToTranslation(x, y);
            // The shared shape is translated in place and then moved back, so it must not be
            // painted from two threads at the same time.
            shape.transform(transform);
            gc.fill(shape);
            transform.setToTranslation(-x, -y);
            shape.transform(transform);
            gc.setColor(saveColor);
        }
    }
}
