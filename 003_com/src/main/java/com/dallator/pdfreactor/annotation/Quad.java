/*
 * Holds a rectangle as four corner points after an optional affine transform. It implements Shape
 * by delegating containment, intersection and path iteration to a closed path through those
 * corners. The constructor fixes the corners and records whether they are still axis-aligned, and
 * edge lengths, rotation and the various bounds are derived from them. The path, coordinate array,
 * rect, pixel bounds and axis bounds are built on first request and cached. toCoords converts a
 * list of rectangles into one flat array of eight floats per rectangle.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.xml.core.util.FloatRect;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class Quad implements Shape {

    private float topLeftX;

    private float topLeftY;

    private float topRightX;

    private float topRightY;

    private float bottomRightX;

    private float bottomRightY;

    private float bottomLeftX;

    private float bottomLeftY;

    /**
     * Padding added on every side by getBounds2D, but only for quads that are not axis-aligned;
     * starts at 2.
     */
    private float margin;

    private boolean axisAligned;

    private Path2D path;

    private float[] coords;

    private Rectangle rect;

    private Rectangle pixelBounds;

    private Rectangle axisBounds;

    public Quad(Rectangle2D rect, AffineTransform transform) {
        init(rect, transform);
    }


    private void init(Rectangle2D rect, AffineTransform transform) {
        // The corners at y + height are treated as the top ones, so before transforming, top means
        // the larger y; P2 is the bottom-right corner and P3 the top-right.
        Point2D P1 = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight());
        Point2D P2 = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY());
        Point2D P3 = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
        Point2D P4 = new Point2D.Double(rect.getX(), rect.getY());

        if (transform != null) {
            transform.transform(P1, P1);
            transform.transform(P4, P4);
            transform.transform(P3, P3);
            transform.transform(P2, P2);
        }

        topLeftX = (float)P1.getX();
        topLeftY = (float)P1.getY();

        topRightX = (float)P3.getX();
        topRightY = (float)P3.getY();

        bottomRightX = (float)P2.getX();
        bottomRightY = (float)P2.getY();

        bottomLeftX = (float)P4.getX();
        bottomLeftY = (float)P4.getY();

        margin = 2;

        // Exact float comparison: any rotation or shear that moves a corner, even by a rounding
        // error, clears this flag.
        axisAligned = topLeftX == bottomLeftX && bottomRightX == topRightX &&
        topLeftY == topRightY && bottomRightY == bottomLeftY;
    }

    public Path2D getPath() {
        if (path == null) {
            Path2D path = new Path2D.Float();
            path.moveTo(topLeftX, topLeftY);
            path.lineTo(topRightX, topRightY);
            path.lineTo(bottomRightX, bottomRightY);
            path.lineTo(bottomLeftX, bottomLeftY);
            path.closePath();
            this.path = path;
        }
        return path;
    }

    /**
     * getBounds and getBounds2D read the margin on each call, while getPixelBounds keeps its first
     * result.
     */
    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getTopLeftX() {
        return topLeftX;
    }

    public float getTopLeftY() {
        return topLeftY;
    }

    public float getTopRightX() {
        return topRightX;
    }

    public float getTopRightY() {
        return topRightY;
    }

    public float getBottomRightX() {
        return bottomRightX;
    }

    public float getBottomRightY() {
        return bottomRightY;
    }

    public float getBottomLeftX() {
        return bottomLeftX;
    }

    public float getBottomLeftY() {
        return bottomLeftY;
    }

    public double getTopLength() {
        return Math.sqrt(Math.pow(topRightX - topLeftX, 2) + Math.pow(topRightY - topLeftY,2));
    }
    /**
     * Length of the left edge, from top-left to bottom-left, which getAxisBounds uses as the
     * height.
     */
    public double getSideLength() {
        return Math.sqrt(Math.pow(bottomLeftX - topLeftX, 2) + Math.pow(bottomLeftY - topLeftY,2));
    }

    public boolean isAxisAligned() {
        return axisAligned;
    }

    public Rectangle getRect() {
        if (rect == null) {
            rect = new Rectangle(topLeftX, topLeftY, bottomRightX, bottomRightY);
        }
        return rect;
    }

    public Rectangle getPixelBounds() {
        if (pixelBounds == null) {
            java.awt.Rectangle bounds = getBounds();
            // The integer rectangle enclosing getBounds2D, turned into corner form: x, y, x +
            // width, y + height.
            pixelBounds = new Rectangle((float)bounds.getX(), (float)bounds.getY(), (float)(bounds.getX() + bounds.getWidth()), (float)(bounds.getY() + bounds.getHeight()));
        }
        return pixelBounds;
    }

    public Rectangle getAxisBounds() {
        if (axisBounds == null) {
            if (isAxisAligned()) {
                axisBounds = getRect();
            } else {
                // Rebuilds the unrotated size around the midpoint of the top-left to bottom-right
                // diagonal. Example: a 10 by 4 rectangle at the origin, turned 90 degrees, has
                // top-left (-4, 0) and bottom-right (0, 10), so centre (-2, 5), w 10, h 4 and
                // bounds (-7, 3) to (3, 7).
                final double w = getTopLength();
                final double h = getSideLength();
                float cX = (topLeftX + bottomRightX) / 2f;
                float cY = (topLeftY + bottomRightY) / 2f;
                float minX = (float)(cX - w / 2d);
                float minY = (float)(cY - h / 2d);
                float maxX = (float)(minX + w);
                float maxY = (float)(minY + h);
                axisBounds = new Rectangle(minX, minY, maxX, maxY);
            }
        }
        return axisBounds;
    }

    public double getRotation() {
        // Averages the top edge's angle and the negated angle of the left edge against the
        // vertical; atan keeps each term within -π/2 to π/2 and an unrotated quad gives 0. Float
        // division by zero yields an infinity rather than an exception, and a zero-size edge gives
        // NaN.
        double r1 = Math.atan((topRightY - topLeftY) / (topRightX - topLeftX));
        double r2 = -Math.atan((bottomLeftX - topLeftX) / (bottomLeftY - topLeftY));
        return (r1 + r2) / 2d;
    }

    public boolean isSkewed() {
        return topLeftX != bottomRightX && topLeftY != bottomRightY;
    }


    public float[] getCoords() {
        if (coords == null) {
            // Built once and returned without copying, so a caller's writes change what later
            // calls return.
            coords = new float[8];
            writeCoords(coords, 0);
        }
        return coords;
    }

    @Override public java.awt.Rectangle getBounds() {
        return getBounds2D().getBounds();
    }

    @Override public Rectangle2D getBounds2D() {
        if (!axisAligned) { // calculate bounding box including margin
            // Example: corners spanning x 1 to 9 and y 0 to 5 with margin 2 give origin (-1, -2),
            // width 12 and height 9.
            float minX = Math.min(Math.min(topLeftX, topRightX), Math.min(bottomRightX, bottomLeftX)) - margin;
            float minY = Math.min(Math.min(topLeftY, topRightY), Math.min(bottomRightY, bottomLeftY)) - margin;

            float maxX = Math.max(Math.max(topLeftX, topRightX), Math.max(bottomRightX, bottomLeftX)) + margin;
            float maxY = Math.max(Math.max(topLeftY, topRightY), Math.max(bottomRightY, bottomLeftY)) + margin;

            return new Rectangle2D.Float(minX, minY, Math.abs(maxX - minX), Math.abs(maxY - minY));
        } else {
            // No margin here; the width comes from the bottom edge, the height from the right
            // edge, and the origin from the smaller top-left and bottom-right coordinates.
            return new Rectangle2D.Float(Math.min(topLeftX, bottomRightX), Math.min(topLeftY, bottomRightY), Math.abs(bottomRightX - bottomLeftX), Math.abs(bottomRightY - topRightY));
        }
    }

    @Override public boolean contains(double x, double y) {
        // Every Shape query goes through the cached path, so it tests the exact four corners
        // without the margin.
        return getPath().contains(x, y);
    }

    @Override public boolean contains(Point2D p) {
        return getPath().contains(p);
    }

    @Override public boolean intersects(double x, double y, double w, double h) {
        return getPath().intersects(x, y, w, h);
    }

    @Override public boolean intersects(Rectangle2D r) {
        return getPath().intersects(r);
    }

    @Override public boolean contains(double x, double y, double w, double h) {
        return getPath().contains(x, y, w, h);
    }

    @Override public boolean contains(Rectangle2D r) {
        return getPath().contains(r);
    }

    @Override public PathIterator getPathIterator(AffineTransform at) {
        return getPath().getPathIterator(at);
    }

    @Override public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getPath().getPathIterator(at, flatness);
    }

    private void writeCoords(float[] coords, int offset) {
        // offset counts quads, not floats, so quad n fills indexes 8n to 8n + 7 in the order
        // bottom-left, bottom-right, top-left, top-right, each as x then y.
        final int idx = offset * 8;
        coords[idx + 0] = getBottomLeftX();
        coords[idx + 1] = getBottomLeftY();

        coords[idx + 2] = getBottomRightX();
        coords[idx + 3] = getBottomRightY();

        coords[idx + 4] = getTopLeftX();
        coords[idx + 5] = getTopLeftY();

        coords[idx + 6] = getTopRightX();
        coords[idx + 7] = getTopRightY();
    }

    public static float[] toCoords(List<FloatRect> rects, AffineTransform affineTransform) {
        // An empty list yields an empty array; each rectangle gets its own Quad under the same
        // transform.
        final float[] coords = new float[rects.size() * 8];
        int offset = 0;
        for (FloatRect rect : rects) {
            Quad quad = new Quad(rect, affineTransform);
            quad.writeCoords(coords, offset++);
        }
        return coords;
    }

}
