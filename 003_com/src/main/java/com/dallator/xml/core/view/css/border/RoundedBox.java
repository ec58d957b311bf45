/*
 * Describes one border corner as an outer and an inner rectangle plus a CornerShape kind, and
 * turns them into a filled shape or into curve pieces. init must run first: it picks the quadrant
 * from the signs of the CornerBox width and height, stores it in corner, and lets initCorner place
 * the edges and choose the kind. createShape builds a closed outline from the rectangles, while
 * getPoint and appendCurve let callers stitch the same curve into a larger path, using the kind
 * and corner from the last init. Instances are mutable and can be reused by calling init again.
 */
package com.dallator.xml.core.view.css.border;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import com.dallator.util.awt.AwtUtils;

/**
 * Rectangle with inner and outer rounded corners unified in a single shape.
 */
final class RoundedBox {
    private enum Corner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    }

    /**
     * Filled by init; createShape, getPoint and appendCurve build their coordinates by mixing
     * these with the inner edges.
     */
    public float outerLeft, outerTop, outerRight, outerBottom;

    /**
     * After a zero width or height in init, these equal the outer edges.
     */
    public float innerLeft, innerTop, innerRight, innerBottom;

    /**
     * Public so callers can read it; isRounded is true for every kind except RECTANGULAR.
     */
    public CornerShape kind;

    /**
     * Stays null after a zero-sized box; getPoint and appendCurve read it only for CURVE and
     * START_ROUNDED, which that path never sets.
     */
    private Corner corner = null;

    public RoundedBox() {
    }

    /**
     * A zero width or height collapses both rectangles onto the outer one and marks the corner
     * RECTANGULAR.
     */
    public void init(float outerLeft, float outerTop, float outerRight, float outerBottom, CornerBox box, boolean preferCircular) {
        if (box.width == 0 || box.height == 0) {
            this.outerLeft = outerLeft;
            this.outerTop = outerTop;
            this.outerRight = outerRight;
            this.outerBottom = outerBottom;
            this.innerLeft = outerLeft;
            this.innerTop = outerTop;
            this.innerRight = outerRight;
            this.innerBottom = outerBottom;
            this.kind = CornerShape.RECTANGULAR;
            this.corner = null;
            return;
        }

        // Each sign pair passed to initCorner is the negated sign of width and height: both
        // positive give (-1, -1) and BOTTOM_RIGHT, positive width with negative height gives (-1,
        // 1) and TOP_RIGHT. corner is assigned only after initCorner returns.
        if (box.width > 0) {
            if (box.height > 0) {
                initCorner(outerLeft, outerTop, outerRight, outerBottom, box, preferCircular, -1, -1);
                corner = Corner.BOTTOM_RIGHT;
            } else {
                initCorner(outerLeft, outerTop, outerRight, outerBottom, box, preferCircular, -1, 1);
                corner = Corner.TOP_RIGHT;
            }
        } else {
            if (box.height > 0) {
                initCorner(outerLeft, outerTop, outerRight, outerBottom, box, preferCircular, 1, -1);
                corner = Corner.BOTTOM_LEFT;
            } else {
                initCorner(outerLeft, outerTop, outerRight, outerBottom, box, preferCircular, 1, 1);
                corner = Corner.TOP_LEFT;
            }
        }
    }

    /**
     * hx and hy compare box.x and box.y with the outer right and bottom edges, and hx2 and hy2
     * with the left and top edges, each matched against signX and signY. Example with signs (-1,
     * -1), outer 0, 0, 10, 10 and box at (6, 7): hx = signum(6 - 10) = -1 and hy = -1 both match,
     * so the outer rectangle becomes 0, 0, 6, 7 and the inner one 6, 7, 10, 10.
     */
    private void initCorner(float outerLeft, float outerTop, float outerRight, float outerBottom, CornerBox box, boolean preferCircular, float signX, float signY) {
        float hx = Math.signum(box.x - outerRight);
        float hy = Math.signum(box.y - outerBottom);
        if (hx == signX && hy == signY) {
            // Box lies beyond both outer end edges
            this.outerLeft = outerLeft;
            this.outerTop = outerTop;
            this.outerRight = box.x;
            this.outerBottom = box.y;
            this.innerLeft = box.x;
            this.innerTop = box.y;
            this.innerRight = outerRight;
            this.innerBottom = outerBottom;
            // preferCircular chooses END_ROUNDED over CURVE for this case only.
            this.kind = preferCircular ? CornerShape.END_ROUNDED : CornerShape.CURVE;
        } else {
            float hx2 = Math.signum(box.x - outerLeft);
            float hy2 = Math.signum(box.y - outerTop);
            // Reached when hx or hy misses its sign; the nested tests then choose which outer end
            // edge, if any, moves to box.x or box.y.
            if (hx2 == signX && hy2 == signY) {
                // Box lies beyond both outer start edges
                if (hx == signX) {
                    // Box.x also lies beyond the outer end edge
                    this.outerLeft = outerLeft;
                    this.outerTop = outerTop;
                    this.outerRight = box.x;
                    this.outerBottom = outerBottom;
                    this.innerLeft = box.x;
                    this.innerTop = box.y;
                    this.innerRight = outerRight;
                    this.innerBottom = outerBottom;
                    this.kind = CornerShape.START_ROUNDED;
                } else if (hy == signY) {
                    // Box.y also lies beyond the outer end edge
                    this.outerLeft = outerLeft;
                    this.outerTop = outerTop;
                    this.outerRight = outerRight;
                    this.outerBottom = box.y;
                    this.innerLeft = box.x;
                    this.innerTop = box.y;
                    this.innerRight = outerRight;
                    this.innerBottom = outerBottom;
                    this.kind = CornerShape.START_ROUNDED;
                } else {
                    // Box lies inside the outer rectangle
                    this.outerLeft = outerLeft;
                    this.outerTop = outerTop;
                    this.outerRight = outerRight;
                    this.outerBottom = outerBottom;
                    this.innerLeft = box.x;
                    this.innerTop = box.y;
                    this.innerRight = outerRight;
                    this.innerBottom = outerBottom;
                    this.kind = CornerShape.START_ROUNDED;
                }
            } else {
                // Box determines no shape
                this.outerLeft = outerLeft;
                this.outerTop = outerTop;
                this.outerRight = outerRight;
                this.outerBottom = outerBottom;
                this.innerLeft = outerLeft;
                this.innerTop = outerTop;
                this.innerRight = outerRight;
                this.innerBottom = outerBottom;
                this.kind = CornerShape.RECTANGULAR;
            }
        }
    }

    public boolean isRounded() {
        return this.kind != CornerShape.RECTANGULAR;
    }

    /**
     * Builds a closed path per kind. CURVE joins a curve from (outerLeft, outerBottom) to
     * (outerRight, outerTop) with a second curve from (outerRight, innerBottom) to (innerRight,
     * outerBottom). END_ROUNDED is the outer rectangle with its bottom-right corner replaced by
     * that second curve, and START_ROUNDED replaces the top-left corner with a curve from
     * (outerLeft, innerTop) to (innerLeft, outerTop). Any other kind yields null.
     */
    public Shape createShape(BorderShapes shapes) {
        switch (kind) {
            case RECTANGULAR:
                return shapes.normalizedRect(outerLeft, outerTop, outerRight, outerBottom);
            case CURVE: {
                final GeneralPath gp = new GeneralPath();
                gp.moveTo(outerLeft, outerBottom);
                AwtUtils.appendQuarterEllipseCurve(outerLeft, outerBottom, outerRight, outerTop, true, gp);
                gp.lineTo(outerRight, innerBottom);
                AwtUtils.appendQuarterEllipseCurve(outerRight, innerBottom, innerRight, outerBottom, false, gp);
                gp.closePath();
                return gp;
            }
            case END_ROUNDED: {
                final GeneralPath gp = new GeneralPath();
                gp.moveTo(outerLeft, outerTop);
                gp.lineTo(outerRight, outerTop);
                gp.lineTo(outerRight, innerBottom);
                AwtUtils.appendQuarterEllipseCurve(outerRight, innerBottom, innerRight, outerBottom, false, gp);
                gp.lineTo(outerLeft, outerBottom);
                gp.closePath();
                return gp;
            }
            case START_ROUNDED: {
                final GeneralPath gp = new GeneralPath();
                gp.moveTo(outerLeft, outerBottom);
                gp.lineTo(outerLeft, innerTop);
                AwtUtils.appendQuarterEllipseCurve(outerLeft, innerTop, innerLeft, outerTop, true, gp);
                gp.lineTo(outerRight, outerTop);
                gp.lineTo(outerRight, outerBottom);
                gp.closePath();
                return gp;
            }
        }
        return null;
    }

    /**
     * Fills and returns the given point, allocating one when it is null, so callers can reuse a
     * buffer. For CURVE and START_ROUNDED it returns an end of the curve that appendCurve draws
     * for the same outerPoint: alternateCircle true gives the first point passed to that curve and
     * false gives the last, with the pair swapped between the two diagonal quadrant groups.
     */
    public Point2D.Float getPoint(Point2D.Float point, boolean outerPoint, boolean alternateCircle) {
        if (point == null) point = new Point2D.Float();
        switch (kind) {
            case RECTANGULAR:
            case END_ROUNDED:
                if (outerPoint) {
                    point.setLocation(outerRight, outerBottom);
                } else {
                    point.setLocation(outerLeft, outerTop);
                }
                return point;
            case CURVE:
            case START_ROUNDED:
                // START_ROUNDED has no outer curve, so its outer point is the inner bottom-right
                // corner whatever corner and alternateCircle are.
                if (outerPoint && kind == CornerShape.START_ROUNDED) {
                    point.setLocation(innerRight, innerBottom);
                    return point;
                }
                if (outerPoint) {
                    switch (corner) {
                        case BOTTOM_RIGHT:
                        case TOP_LEFT:
                            if (alternateCircle) {
                                point.setLocation(innerLeft, innerBottom);
                            } else {
                                point.setLocation(innerRight, innerTop);
                            }
                            return point;
                        case BOTTOM_LEFT:
                        case TOP_RIGHT:
                            if (alternateCircle) {
                                point.setLocation(innerRight, innerTop);
                            } else {
                                point.setLocation(innerLeft, innerBottom);
                            }
                            return point;
                        default:
                            return null;
                    }
                } else {
                    switch (corner) {
                        case BOTTOM_RIGHT:
                        case TOP_LEFT:
                            if (alternateCircle) {
                                point.setLocation(outerLeft, innerTop);
                            } else {
                                point.setLocation(innerLeft, outerTop);
                            }
                            return point;
                        case BOTTOM_LEFT:
                        case TOP_RIGHT:
                            if (alternateCircle) {
                                point.setLocation(innerLeft, outerTop);
                            } else {
                                point.setLocation(outerLeft, innerTop);
                            }
                            return point;
                        default:
                            return null;
                    }
                }
            default:
                return null;
        }
    }

    /**
     * Returns false and leaves path unchanged when the kind has no such curve: RECTANGULAR and
     * END_ROUNDED never have one, and START_ROUNDED only on the inner side. It issues no moveTo
     * itself; createShape always brings its path to a curve's first point before appending, and
     * getPoint with alternateCircle true returns that point here.
     */
    public boolean appendCurve(Path2D path, boolean outerPoint) {
        switch (kind) {
            case CURVE:
                break;
            case START_ROUNDED:
                if (outerPoint) return false;
                break;
            default:
                return false;
        }
        if (outerPoint) {
            switch (corner) {
                case BOTTOM_RIGHT:
                case TOP_LEFT:
                    AwtUtils.appendQuarterEllipseCurve(innerLeft, innerBottom, innerRight, innerTop, false, path);
                    break;
                case BOTTOM_LEFT:
                case TOP_RIGHT:
                    AwtUtils.appendQuarterEllipseCurve(innerRight, innerTop, innerLeft, innerBottom, true, path);
                    break;
            }
        } else {
            switch (corner) {
                case BOTTOM_RIGHT:
                case TOP_LEFT:
                    AwtUtils.appendQuarterEllipseCurve(outerLeft, innerTop, innerLeft, outerTop, true, path);
                    break;
                case BOTTOM_LEFT:
                case TOP_RIGHT:
                    AwtUtils.appendQuarterEllipseCurve(innerLeft, outerTop, outerLeft, innerTop, false, path);
                    break;
            }
        }
        return true;
    }

}
