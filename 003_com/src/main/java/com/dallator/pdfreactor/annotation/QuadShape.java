/*
 * Turns a rectangle, optionally mapped through an affine transform, into a four-corner Shape whose
 * geometric queries all go through one lazily built closed path. The constructor fixes the eight
 * corner fields once. The path, the lowagie rectangles and the coordinate array are each built on
 * first request and then cached, so a margin set after getBoundingBox has first run does not
 * change that cached box. Bounds are padded by the margin only when the corners no longer line up
 * with the axes. The static helper flattens many boxes into one float array, in the same corner
 * order as getCoordinates.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.xml.core.util.BoxRect;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Is a Shape object that represents a container coordinates as a QuadShapes
 * coordinates. it only includes the coordinates but no style information.
 */
public class QuadShape implements Shape {

    /**
     * Corner 1 comes from the rectangle's (x, y + height) corner and corner 2 from the opposite (x
     * + width, y) corner, so 1 and 2 are diagonal. Corner 3 comes from (x + width, y + height) and
     * corner 4 from (x, y).
     */
    private float x1;

    private float y1;

    private float x3;

    private float y3;

    private float x2;

    private float y2;

    private float x4;

    private float y4;

    /**
     * Padding added on every side by getBounds2D for non-aligned shapes; setCorners starts it at
     * 2.
     */
    private float margin;

    /**
     * True when the transformed corners keep the untransformed pairing of equal x and y values, as
     * with no transform, a translation or a scale. A 90 degree turn swaps that pairing, so it
     * counts as not aligned.
     */
    private boolean axisAligned;

    private Path2D path;

    private float[] coordinates;

    private Rectangle rectangle, boundingBox, centeredBox;

    public QuadShape(Rectangle2D rect, AffineTransform transformation) {
        setCorners(rect, transformation);
    }

    private void setCorners(Rectangle2D rect, AffineTransform transformation) {
        Point2D[] corners = buildShape(rect, transformation);
        x1 = (float) corners[0].getX();
        y1 = (float) corners[0].getY();
        x3 = (float) corners[2].getX();
        y3 = (float) corners[2].getY();
        x2 = (float) corners[1].getX();
        y2 = (float) corners[1].getY();
        x4 = (float) corners[3].getX();
        y4 = (float) corners[3].getY();
        margin = 2;
        axisAligned = x1 == x4 && x2 == x3 && y1 == y3 && y2 == y4;
    }

    /**
     * Builds the corners in field order 1, 2, 3, 4 and transforms each point in place; a null
     * transform keeps the rectangle's own coordinates.
     */
    private Point2D[] buildShape(Rectangle2D rect, AffineTransform transformation) {
        Point2D[] corners = new Point2D[4];
        corners[0] = new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight());
        corners[1] = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY());
        corners[2] = new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
        corners[3] = new Point2D.Double(rect.getX(), rect.getY());
        if (transformation != null) {
            transformation.transform(corners[0], corners[0]);
            transformation.transform(corners[3], corners[3]);
            transformation.transform(corners[2], corners[2]);
            transformation.transform(corners[1], corners[1]);
        }
        return corners;
    }

    public Path2D getPath() {
        if (path == null) {
            // The path visits 1, 3, 2, 4 so that it follows the rectangle's edges instead of
            // crossing the diagonal between 1 and 2.
            Path2D path = new Path2D.Float();
            path.moveTo(x1, y1);
            path.lineTo(x3, y3);
            path.lineTo(x2, y2);
            path.lineTo(x4, y4);
            path.closePath();
            this.path = path;
        }
        return path;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX3() {
        return x3;
    }

    public float getY3() {
        return y3;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public float getX4() {
        return x4;
    }

    public float getY4() {
        return y4;
    }

    /**
     * Length of the edge from corner 1 to corner 3, which is the rectangle's width carried through
     * the transform; a 4 by 2 rectangle turned 90 degrees still gives 4.
     */
    public double getWidth() {
        double a = x1 - x3;
        double b = y1 - y3;
        return Math.sqrt(a * a + b * b);
    }

    /**
     * Length of the edge from corner 1 to corner 4, the transformed rectangle height.
     */
    public double getHeight() {
        double a = x1 - x4;
        double b = y1 - y4;
        return Math.sqrt(a * a + b * b);
    }

    public boolean isAxisAligned() {
        return axisAligned;
    }

    public Rectangle getRectangle() {
        if (rectangle == null) {
            // Spans the diagonal corners 1 and 2 exactly as stored, with no min or max taken and
            // no margin.
            rectangle = new Rectangle(x1, y1, x2, y2);
        }
        return rectangle;
    }

    public Rectangle getBoundingBox() {
        if (boundingBox == null) {
            java.awt.Rectangle awtBounds = getBounds();
            // Converts the integer AWT bounds, which carry the margin on the non-aligned path,
            // into two-corner form.
            boundingBox = new Rectangle((float) awtBounds.getX(), (float) awtBounds.getY(), (float) (awtBounds.getX() + awtBounds.getWidth()),
                    (float) (awtBounds.getY() + awtBounds.getHeight()));
        }
        return boundingBox;
    }

    /**
     * Returns a rectangle with the same size (width and height) as the border
     * shape, but centered inside the bounding box.
     */
    public Rectangle getCenteredBox() {
        // Example: a 4 by 2 rectangle at the origin turned 90 degrees gives corner 1 (-2, 0) and
        // corner 2 (0, 4), so the center is (-1, 2). Width 4 and height 2 then give the box (-3,
        // 1) to (1, 3).
        if (centeredBox == null) {
            if (isAxisAligned()) {
                centeredBox = getRectangle();
            } else {
                double	width     		= getWidth(),
                        height 			= getHeight(),
                        centerX 		= (x1 + x2) / 2,
                        centerY   		= (y1 + y2) / 2,
                        newX1     		= (float) (centerX - width  / 2),
                        newY1			= (float) (centerY - height / 2),
                        newX2 			= (float) (newX1 + width),
                        newY2			= (float) (newY1 + height);
                centeredBox = new Rectangle((float) newX1, (float) newY1, (float) newX2, (float) newY2);
            }
        }
        return centeredBox;
    }

    public double getRotation() {
        // Averages two angle estimates: the slope of edge 1 to 3, and the negated dx/dy of edge 1
        // to 4. For a turn of 30 degrees both terms give 30 degrees, so the result is about 0.524
        // radians. Each term lies within minus to plus half pi.
        return (Math.atan((y3 - y1) / (x3 - x1)) + -Math.atan((x4 - x1) / (y4 - y1))) / 2;
    }


    public boolean hasWidth() {
        // For an untransformed rectangle, x1 is x and x2 is x + width, so this is false only for
        // zero width.
        return x1 != x2;
    }

    public float[] getCoordinates() {
        if (coordinates == null) {
            // Order is corner 4, 2, 1, 3, which untransformed is (x, y), (x + w, y), (x, y + h),
            // (x + w, y + h).
            float[] coords = new float[8];
            coords[0] = getX4();
            coords[1] = getY4();
            coords[2] = getX2();
            coords[3] = getY2();
            coords[4] = getX1();
            coords[5] = getY1();
            coords[6] = getX3();
            coords[7] = getY3();
            coordinates = coords;
        }
        return coordinates;
    }

    @Override
    public java.awt.Rectangle getBounds() {
        return getBounds2D().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        // Example with margin 2: corner x values 0, 3, 7 and 10 give minX -2 and maxX 12, so the
        // width is 14.
        if (!axisAligned) {
            float	minX = Math.min(Math.min(x1, x3), Math.min(x2, x4)) - margin;
            float	minY = Math.min(Math.min(y1, y3), Math.min(y2, y4)) - margin;
            float	maxX = Math.max(Math.max(x1, x3), Math.max(x2, x4)) + margin;
            float	maxY = Math.max(Math.max(y1, y3), Math.max(y2, y4)) + margin;

            return new Rectangle2D.Float(minX, minY, Math.abs(maxX - minX),
                    Math.abs(maxY - minY));
        } else {
            // Aligned case: the size comes from corner differences, and no margin is added.
            return new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x4),
                    Math.abs(y2 - y3));
        }
    }

    @Override
    public boolean contains(double x, double y) {
        // Every Shape query delegates to the cached path, so all hit tests use the 1, 3, 2, 4
        // outline without any margin.
        return getPath().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return getPath().contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return getPath().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return getPath().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return getPath().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return getPath().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return getPath().getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getPath().getPathIterator(at, flatness);
    }

    public static float[] collectCoordinates(List<BoxRect> boxRects, AffineTransform transformation) {
        // Eight floats per box, so an empty list yields an empty array; each box is read as a
        // Rectangle2D and transformed like a single QuadShape.
        float[] coords = new float[boxRects.size() * 8];
        int i = 0;
        for (BoxRect box : boxRects) {
            QuadShape border = new QuadShape(box, transformation);
            coords[i++] = border.getX4();
            coords[i++] = border.getY4();
            coords[i++] = border.getX2();
            coords[i++] = border.getY2();
            coords[i++] = border.getX1();
            coords[i++] = border.getY1();
            coords[i++] = border.getX3();
            coords[i++] = border.getY3();
        }
        return coords;
    }

}
