package com.dallator.xml.core.view.floating;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.marker.BasicShapeBuilder;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * A float that uses a path to define a shape for line-exclusion behavior
 *
 */
class PathShape extends RectangleFloatShape{

    /**
     * Path that defines the shape
     */
    private final Path2D.Float path;

    PathShape(FloatPositionData floatPositionData, ComputedValue data) {
        super(floatPositionData);

        // The cast requires the builder to return a Path2D.Float for this value. The shape is also
        // stored on the box info, so both use the same path.
        path = (Path2D.Float)BasicShapeBuilder.shapeFromBox(data, referenceBounds(), getBoxInfo());
        getBoxInfo().setShape(path);
    }

    @Override
    protected boolean isShapedByImage() {
        return true;
    }

    /**
     * If this shape has a defined path, compute the farthest point into the line allowed by the shape
     *
     * @param floatBottom bottom bound of the float
     * @param floatTop top bound of the float
     * @param start left side of the line
     * @param end right side of the line
     * @return how far this shape extends into the line, or 0 if the path does not intersect the line
     */
    @Override
    protected float computeInlineOffset(final float floatBottom, final float floatTop, final float start, final float end) {
        // With no path, the exclusion is the superclass rectangle.
        if (path == null) {
            return super.computeInlineOffset(floatBottom, floatTop, start, end);
        }

        float offsetY = getBottomOffset(true);
        float offsetX = getLeftOffset(true);
        PathIterator pathIterator = path.getPathIterator(null);
        float allowedExclusionWidth = 0;
        float[] startingPoint = {0.0f, 0.0f};
        float[] endingPoint = {0.0f, 0.0f};

        // The first point is read before the loop. It starts the first edge and is kept in
        // firstPoint to close the polygon at the end.
        pathIterator.currentSegment(startingPoint);
        shift(startingPoint, offsetY, offsetX);
        // This is a copy, because startingPoint is overwritten on every step.
        float[] firstPoint = {startingPoint[0], startingPoint[1]};
        pathIterator.next();

        // shift for margin
        if(margin > 0) {
            // When the margin is positive, each vertex adds a circle of radius margin. This covers
            // the corners that shifted edges leave open.
            allowedExclusionWidth = Math.max(allowedExclusionWidth, computeCircleOffset(startingPoint[0], startingPoint[1], margin, floatBottom, floatTop, start, end, isRightFloat()));
        }

        // for each point, see if it touches or is inside the box and if so, update allowedExclusionWidth if appropriate
        while (!pathIterator.isDone()) {
            pathIterator.currentSegment(endingPoint);
            shift(endingPoint, offsetY, offsetX);
            if(margin > 0) {
                allowedExclusionWidth = Math.max(allowedExclusionWidth, computeCircleOffset(endingPoint[0], endingPoint[1], margin, floatBottom, floatTop, start, end, isRightFloat()));
            }
            // The result is {x1, y1, x2, y2}, with the leftmost point first when the edge was
            // shifted.
            float[] points = offsetSegment(startingPoint[0], startingPoint[1], endingPoint[0], endingPoint[1], margin);
            allowedExclusionWidth = Math.max(allowedExclusionWidth, computePolygonOffset(points[0], points[1], points[2], points[3], floatBottom, floatTop, start, end, isRightFloat()));

            // The end point becomes the start of the next edge.
            startingPoint[0] = endingPoint[0];
            startingPoint[1] = endingPoint[1];
            pathIterator.next();
        }

        // go back to the start for a complete path
        float[] points = offsetSegment(startingPoint[0], startingPoint[1], firstPoint[0], firstPoint[1], margin);
        // The closing edge runs from the last point back to firstPoint.
        allowedExclusionWidth = Math.max(allowedExclusionWidth, computePolygonOffset(points[0], points[1], points[2], points[3], floatBottom, floatTop, start, end, isRightFloat()));

        return allowedExclusionWidth;
    }

    /**
     * Shift a point to account for position of the float box
     *
     * @param point point to shift
     * @param offsetX x value to shift by
     * @param offsetY y value to shift by
     */
    private void shift(final float[] point, final float offsetX, final float offsetY){
        point[0] += offsetX;
        point[1] += offsetY;
    }

    /**
     * Shift the segment over 'margin' pixels.  The horizontal shift is slightly different than that specified because
     * the segment may not have a slope of 0 or infinity so the points aren't shifted directly over.  The shift amount
     * is computed using the slope and adjusted if the box_edge is on the right.  A shifted segment starts at its
     * leftmost point.
     *
     * @param startX segment starting point X
     * @param startY segment starting point Y
     * @param endX segment ending point X
     * @param endY segment ending point Y
     * @param margin amount to shift for the margin
     * @return the new shifted points
     */
    private float[] offsetSegment(final float startX, final float startY, final float endX, final float endY, float margin) {
        float[] shiftedSegment;

        //if shift is 0 or slope is 0, don't do anything
        if (FloatTolerance.isNotGreaterThan(margin,0.0f) || FloatTolerance.isEqual(startY, endY)) {
            // Segments are returned unchanged when the margin is zero or less, or when they are
            // horizontal within tolerance.
            shiftedSegment = new float[]{startX, startY, endX, endY};
        } else {
            float shiftX = startX;
            float shiftY = startY;
            float noShiftX = endX;
            float noShiftY = endY;
            float xshift = margin;
            //a vertical segment is shifted by the full margin
            if (!FloatTolerance.isEqual(startX, endX)) {
                //checking to see which value to shift with the margin (shift with the starting point if the starting point is further left)
                if (startX > endX) {
                    // The endpoints are swapped so the leftmost point comes first.
                    shiftX = endX;
                    shiftY = endY;
                    noShiftX = startX;
                    noShiftY = startY;
                }

                // This value is an angle in radians, not a slope. With dx=3, dy=4 the angle is
                // about 0.927 and its sine is 0.8, so a margin of 10 gives xshift 8. At 45 degrees
                // the shift is about 0.707 of the margin.
                float slope = (float)Math.atan((shiftY - noShiftY) / (shiftX - noShiftX));
                xshift = (float)Math.abs(margin*Math.sin(slope));
            }
            // Right floats shift toward +x and all other floats toward -x. The y values are never
            // changed.
            if (isRightFloat()) {
                shiftedSegment = new float[]{shiftX + xshift, shiftY, noShiftX + xshift, noShiftY};
            } else {
                shiftedSegment = new float[]{shiftX - xshift, shiftY, noShiftX - xshift, noShiftY};
            }
        }

        return shiftedSegment;
    }

}
