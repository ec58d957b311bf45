/*
 * Builds the outline of a rectangle whose corners may be rounded, using four corner Extent records
 * that callers fill in directly. A corner is rounded only when its origin lies strictly inside the
 * rectangle on both axes; when no corner qualifies, the shape factory supplies a plain rectangle.
 * The path runs top-left, top-right, bottom-right, bottom-left and then closes. copyFrom and clone
 * copy all sixteen corner values, and adjustRadii changes the radii in place.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.awt.GraphicsUtil;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class CornerClipper {
    public final Extent topLeft = new Extent();
    public final Extent topRight = new Extent();
    public final Extent bottomLeft = new Extent();
    public final Extent bottomRight = new Extent();

    public Shape buildShape(float x1, float y1, float x2, float y2, ShapeFactory factory) {
        // Example: with the rectangle from (0,0) to (100,50) and the top-left origin at (5,5), the
        // top-left corner is rounded; the path starts at (0,5) and curves to (5,0).
        boolean useTL = topLeft.originX > x1 && topLeft.originY > y1;
        boolean useTR = topRight.originX < x2 && topRight.originY > y1;
        boolean useBR = bottomRight.originX < x2 && bottomRight.originY < y2;
        boolean useBL = bottomLeft.originX > x1 && bottomLeft.originY < y2;
        if (!useTL && !useTR && !useBR && !useBL) {
            return factory.rectangle(x1, y1, x2, y2);
        }
        // For every rounded corner, the path draws a straight line to where that corner's curve
        // begins and then adds the curve; a square corner gets a straight line to the rectangle's
        // corner point.
        GeneralPath gp = new GeneralPath();
        if (useTL) {
            gp.moveTo(x1, topLeft.originY);
            GraphicsUtil.appendBezierSegment(x1, topLeft.originY, topLeft.originX, y1, true, gp);
        } else {
            gp.moveTo(x1, y1);
        }
        if (useTR) {
            gp.lineTo(topRight.originX, y1);
            GraphicsUtil.appendBezierSegment(topRight.originX, y1, x2, topRight.originY, false, gp);
        } else {
            gp.lineTo(x2, y1);
        }
        if (useBR) {
            gp.lineTo(x2, bottomRight.originY);
            GraphicsUtil.appendBezierSegment(x2, bottomRight.originY, bottomRight.originX, y2, true, gp);
        } else {
            gp.lineTo(x2, y2);
        }
        if (useBL) {
            gp.lineTo(bottomLeft.originX, y2);
            GraphicsUtil.appendBezierSegment(bottomLeft.originX, y2, x1, bottomLeft.originY, false, gp);
        } else {
            gp.lineTo(x1, y2);
        }
        // Closing the path adds the final left edge back to the starting point.
        gp.closePath();
        return gp;
    }

    @Override
    protected CornerClipper clone() {
        // Uses copyFrom, so the copy owns its own Extent objects and later edits to either clipper
        // do not affect the other.
        CornerClipper cos = new CornerClipper();
        cos.copyFrom(this);
        return cos;
    }

    public void copyFrom(CornerClipper other) {
        topLeft.originX = other.topLeft.originX;
        topLeft.originY = other.topLeft.originY;
        topLeft.radiusX = other.topLeft.radiusX;
        topLeft.radiusY = other.topLeft.radiusY;
        topRight.originX = other.topRight.originX;
        topRight.originY = other.topRight.originY;
        topRight.radiusX = other.topRight.radiusX;
        topRight.radiusY = other.topRight.radiusY;
        bottomLeft.originX = other.bottomLeft.originX;
        bottomLeft.originY = other.bottomLeft.originY;
        bottomLeft.radiusX = other.bottomLeft.radiusX;
        bottomLeft.radiusY = other.bottomLeft.radiusY;
        bottomRight.originX = other.bottomRight.originX;
        bottomRight.originY = other.bottomRight.originY;
        bottomRight.radiusX = other.bottomRight.radiusX;
        bottomRight.radiusY = other.bottomRight.radiusY;
    }

    /**
     * A corner changes only when both radius signs match the pattern expected for it (top-left
     * both negative, top-right x positive and y negative, and so on). A positive delta moves each
     * component away from zero: top-right radii (4,-4) with delta 2 become (6,-6). Corners with
     * any zero component stay unchanged.
     */
    public void adjustRadii(float delta) {
        if (topLeft.radiusX < 0 && topLeft.radiusY < 0) {
            topLeft.radiusX -= delta;
            topLeft.radiusY -= delta;
        }
        if (topRight.radiusX > 0 && topRight.radiusY < 0) {
            topRight.radiusX += delta;
            topRight.radiusY -= delta;
        }
        if (bottomLeft.radiusX < 0 && bottomLeft.radiusY > 0) {
            bottomLeft.radiusX -= delta;
            bottomLeft.radiusY += delta;
        }
        if (bottomRight.radiusX > 0 && bottomRight.radiusY > 0) {
            bottomRight.radiusX += delta;
            bottomRight.radiusY += delta;
        }
    }
}
