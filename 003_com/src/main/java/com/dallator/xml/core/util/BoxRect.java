package com.dallator.xml.core.util;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A convenience to simplify computation with box layout rectangles
 */
public class BoxRect extends Rectangle2D.Float {

    /**
     * An empty rectangle
     */
    public BoxRect() {
    }

    public BoxRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public BoxRect(float width, float height) {
        this(0,0, width, height);
    }

    /**
     * Copies the given rectangle's bounds into float fields.
     */
    public BoxRect(Rectangle2D rect) {
        setRect(rect);
    }

    public float getRight() {
        return x + width;
    }

    public float getBottom() {
        return y + height;
    }

    /**
     * Math.round rounds halves up, so -0.5 becomes 0 and 0.5 becomes 1.
     */
    public int getRoundedX() {
        return Math.round(x);
    }

    public int getRoundedY() {
        return Math.round(y);
    }

    public int getRoundedWidth() {
        return Math.round(width);
    }

    public int getRoundedHeight() {
        return Math.round(height);
    }

    /**
     * Acquire an integral scale {@link java.awt.Rectangle} for Graphics2D
     * @return  the rounded rectangle
     */
    public Rectangle toRectangle() {
        // Each field is rounded on its own, so the right edge can differ by one from the rounded x
        // + width; e.g. x 0.5, width 0.5 gives 1 and 1.
        return new Rectangle(getRoundedX(), getRoundedY(), getRoundedWidth(), getRoundedHeight());
    }
    /**
     * Acquire an integral scale {@link java.awt.Dimension} for Graphics2D
     * @return  the rounded dimension
     */
    public Dimension toDimension() {
        return new Dimension(getRoundedWidth(), getRoundedHeight());
    }

    public void setSize(float newWidth, float newHeight) {
        width = newWidth;
        height = newHeight;
    }

    public void setLocation(float newX, float newY) {
        this.x = newX;
        this.y = newY;
    }

    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /**
     * Find the intersection of another rectangle
     * @param another   another rectangle to intercept
     * @return  a rectangle the portion of the two inside both, or an empty rectangle if they are disjoint
     * @see Rectangle2D#intersect(Rectangle2D, Rectangle2D, Rectangle2D)
     */
    public BoxRect intersection(BoxRect another) {
        BoxRect intersect = new BoxRect();
        // Rectangle2D.intersect gives negative width or height for disjoint rectangles rather than
        // a zero-sized rectangle.
        Rectangle2D.intersect(this, another, intersect);
        return intersect;
    }

    /**
     * Find the union with another rectangle
     * @param another   another rectangle to join
     * @return  a rectangle covering both
     * @see Rectangle2D#union(Rectangle2D, Rectangle2D, Rectangle2D)
     */
    public BoxRect union(BoxRect another) {
        BoxRect union = new BoxRect();
        // The union of a 0,0,10,10 and a 20,0,5,5 rectangle is 0,0,25,10.
        Rectangle2D.union(this, another, union);
        return union;
    }

    /**
     * Add layout padding boundaries to this and store the result in the given rectangle
     * @param top   upper padding
     * @param bottom    lower padding
     * @param left  left padding
     * @param right right padding
     * @param intersect the rectangle receiving the result
     * @return  the given rectangle, containing the padding
     */
    public BoxRect expandInto(float top, float bottom, float left, float right, BoxRect intersect) {
        // Padding grows the box on every side; with 1,2,3,4 a 10x10 rectangle at 0,0 becomes x -3,
        // y -1, 17 wide, 13 high.
        intersect.setRect(x - left, y - top, width + left + right, height + top + bottom);
        return intersect;
    }

    /**
     * Subtract layout padding boundaries from this and store the result in the given rectangle
     * @param top   upper padding
     * @param bottom    lower padding
     * @param left  left padding
     * @param right right padding
     * @param intersect the rectangle receiving the result
     * @return  the given rectangle, without the padding
     */
    public BoxRect shrinkInto(float top, float bottom, float left, float right, BoxRect intersect) {
        // Shrinking more than the size yields a negative width or height; nothing clamps it.
        intersect.setRect(x + left, y + top, width - left - right, height - top - bottom);
        return intersect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +"[x=" + x +",y=" + y +",w=" + width +",h=" + height + "]";
    }

    /**
     * Acquire the coordinate of the left or right edge of the rectangle
     * @param upperLeft true for the left edge
     * @return          Java2D coordinate of the left or right edge of the rectangle
     */
    public float getHorizontalEdge(boolean upperLeft) {
        return upperLeft ? x : getRight();
    }

    /**
     * Acquire a coordinate of a rectangle edge from top to bottom
     * @param upper true for the top, false for bottom
     * @return          Java2D coordinate of the top or bottom edge of the rectangle
     */
    public float getVerticalEdge(boolean upper) {
        return upper ? y : getBottom();
    }
}
