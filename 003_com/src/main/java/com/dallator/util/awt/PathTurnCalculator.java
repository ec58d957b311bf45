package com.dallator.util.awt;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Utility class for calculating the total signed turn amount (in radians) of a
 * traversal of a Shape.
 */
public class PathTurnCalculator {
    
    private Shape shape;
    
    private double totalTurn = 0;
    private boolean invalid = false;
    private double prevX = 0, prevY = 0, curX = 0, curY = 0;
    private double startX = 0, startY = 0;
    private Segment previous = null;
    /**
     * This is the tolerance in radians for the summed turn. Any net turn above it, such as a
     * single right angle, makes isTurnBounded return false.
     */
    private static final double ANGLE_EPSILON = 5e-10;
    
    private class Segment {
        
        double x1, y1, x2, y2;
        
        Segment(double x1, double y1, double x2, double y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
        
        /**
         * atan2 yields radians in (-π, π]. A zero-length segment gives atan2(0, 0) = 0 rather than
         * NaN, so NaN arises only from NaN coordinates.
         */
        double angle() {
            return Math.atan2(y2 - y1, x2 - x1);
        }
    }

    /**
     * Construct a PathTurnCalculator for the specified shape.
     * @param shape the Shape for turn calculation
     */
    public PathTurnCalculator(Shape shape) {
        this.shape = shape;
    }

    /**
     * <p>Traverses the Shape and sums the angles between consecutive segments of
     * each subpath; the sum is reset at every move-to.</p>
     *
     * <p>Returns false as soon as the absolute value of that sum exceeds a small
     * tolerance. Returns true for a null or empty Shape, when an angle cannot be
     * computed, or when the traversal completes within the tolerance.</p>
     *
     * @return true if the Shape is turn-bounded
     */
    public boolean isTurnBounded() {
        PathIterator i = (shape != null) ? shape.getPathIterator(null) : null;
        totalTurn = 0;
        if (i == null || i.isDone()) {
            return true;
        }
        double[] data = new double[6];
        while (!i.isDone()) {
            switch (i.currentSegment(data)) {
                case PathIterator.SEG_LINETO:
                    prevX = curX;
                    prevY = curY;
                    curX = data[0];
                    curY = data[1];
                    addSegment(prevX, prevY, curX, curY);
                    break;
                case PathIterator.SEG_MOVETO:
                    curX = startX = data[0];
                    curY = startY = data[1];
                    // Turns are counted per subpath; clearing previous makes the first segment
                    // after a move-to contribute 0.
                    previous = null;
                    totalTurn = 0;
                    break;
                case PathIterator.SEG_QUADTO:
                    // Curves are measured by their control polygon, one segment per control leg,
                    // not by the curve itself.
                    addSegment(curX, curY, data[0], data[1]);
                    addSegment(data[0], data[1], data[2], data[3]);
                    curX = data[2];
                    curY = data[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    addSegment(curX, curY, data[0], data[1]);
                    addSegment(data[0], data[1], data[2], data[3]);
                    addSegment(data [2], data[3], data[4], data[5]);
                    curX = data[4];
                    curY = data[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    prevX = curX;
                    prevY = curY;
                    curX = startX;
                    curY = startY;
                    addSegment(prevX, prevY, curX, curY);
                    break;
            }
            // A NaN angle ends the traversal with true before the tolerance test is reached.
            if (invalid) {
                return true;
            }
            if (Math.abs(totalTurn) > ANGLE_EPSILON) {
                return false;
            }
            i.next();
        }
        return true;
    }
    
    private void addSegment(double x1, double y1, double x2, double y2) {
        Segment next = new Segment(x1, y1, x2, y2);
        double newAngle = angleBetween(previous, next);
        if (Double.isNaN(newAngle)) {
            invalid = true;
        } else {
            totalTurn += newAngle;
        }
        previous = next;
    }
    
    private double angleBetween(Segment s1, Segment s2) {
        if (s1 == null || s2 == null) {
            return 0;
        }
        if (Double.isNaN(s2.angle()) || Double.isNaN(s1.angle())) {
            return Double.NaN;
        }
        // The raw difference of two atan2 results can lie anywhere in (-2π, 2π), and it is summed
        // as is.
        return s2.angle() - s1.angle();
    }

}
