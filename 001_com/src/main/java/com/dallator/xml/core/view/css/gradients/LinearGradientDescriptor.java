/*
 * Builds a Java2D linear gradient paint for a box from the shared stops plus an angle or corner
 * mode. createPaint picks the direction and finds where the gradient line meets the box.
 * ComputedColorStops then turns the stops into fractions over that line, and the result is a solid
 * color, an average color or a LinearGradientPaint. The setters clear the inherited cache only
 * when a value actually changes.
 */
package com.dallator.xml.core.view.css.gradients;

import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class LinearGradientDescriptor extends GradientDescriptor {

    /**
     * Corner modes derive the angle from the box width and height at paint time; MANUAL and
     * unknown modes use the stored angle in degrees.
     */
    public static final int ANGLE_MODE_UNDEFINED = 0;
    public static final int ANGLE_MODE_MANUAL = 1;
    public static final int ANGLE_MODE_TO_TOP_RIGHT = 2;
    public static final int ANGLE_MODE_TO_BOTTOM_RIGHT = 3;
    public static final int ANGLE_MODE_TO_BOTTOM_LEFT = 4;
    public static final int ANGLE_MODE_TO_TOP_LEFT = 5;

    private float angle;
    private int angleMode;

    /**
     * The default of 180 degrees puts the end point straight below the box center.
     */
    public LinearGradientDescriptor() {
        angle = 180;
        angleMode = ANGLE_MODE_MANUAL;
    }

    public void setAngle(float angle) {
        if (angle != this.angle) {
            this.angle = angle;
            clearCache();
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngleMode(int angleMode) {
        if (angleMode != this.angleMode) {
            this.angleMode = angleMode;
            clearCache();
        }
    }

    public int getAngleMode() {
        return angleMode;
    }

    @Override
    protected Paint createPaint(float x, float y, float width, float height) {
        Paint paint;
        switch (getColorStopCount()) {
        case 0:
            paint = null;
            break;

        case 1:
            paint = getColorStop(0).getColor();
            break;

        default:
            final float angleInRadians = computeAngleRadians(x, y, width, height);
            // The start point is taken at the angle plus half a turn, opposite the end, so the
            // line passes through the box center.
            final Point2D.Float start = computeEdgePoint(x, y, width, height, (float) (angleInRadians + Math.PI));
            final Point2D.Float end = computeEdgePoint(x, y, width, height, angleInRadians);

            final float deltaX = end.x - start.x;
            final float deltaY = end.y - start.y;
            final float maxGradientLineLength = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // When repeating, stops are rotated into one period, which can shorten the line.
            // Otherwise they are clipped to 0..1 on the full line.
            final ComputedColorStops computedColorStops = new ComputedColorStops(this, maxGradientLineLength, getRepeat() ? ComputedColorStops.DISTRIBUTION_MIN_TO_MAX : ComputedColorStops.DISTRIBUTION_DISABLED);

            if (computedColorStops.getAllColorsAreEqual()) {
                paint = computedColorStops.getColorArray()[0];
            } else {
                final float gradientLineLength = computedColorStops.getGradientLineLength();
                // The end point is pulled back along the same direction so the line covers only
                // the computed length.
                final float ratio = gradientLineLength / maxGradientLineLength;
                end.x = start.x + ratio * deltaX;
                end.y = start.y + ratio * deltaY;
                // LinearGradientPaint rejects equal start and end points. These occur for a
                // zero-size box or a zero computed length, so the average color is used instead.
                if (pointsCoincide(start, end, computedColorStops)) {
                    paint = computedColorStops.getAverageColor();
                } else {
                    paint = new LinearGradientPaint(
                            start,
                            end,
                            computedColorStops.getFractionArray(),
                            computedColorStops.getColorArray(),
                            getRepeat() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
                            MultipleGradientPaint.ColorSpaceType.SRGB,
                            new AffineTransform());
                }
            }
            break;
        }
        return paint;
    }

    /**
     * An angle of 0 points up and larger angles turn clockwise, as computeEdgePoint maps them. For
     * a 200 by 100 box, TO_TOP_RIGHT gives π/2 - atan2(200, 100) ≈ 0.464 rad, about 26.6 degrees.
     */
    private float computeAngleRadians(float elementX, float elementY, float elementWidth, float elementHeight) {
        float angleInRadians;
        switch (angleMode) {
        case ANGLE_MODE_MANUAL:
            angleInRadians = (float) Math.toRadians(angle);
            break;

        case ANGLE_MODE_TO_TOP_RIGHT:
            angleInRadians = (float) (Math.PI / 2f - Math.atan2(elementWidth, elementHeight));
            break;

        case ANGLE_MODE_TO_BOTTOM_RIGHT:
            angleInRadians = (float) (Math.PI / 2f - Math.atan2(-elementWidth, elementHeight));
            break;

        case ANGLE_MODE_TO_BOTTOM_LEFT:
            angleInRadians = (float) (Math.PI / 2f - Math.atan2(-elementWidth, -elementHeight));
            break;

        case ANGLE_MODE_TO_TOP_LEFT:
            angleInRadians = (float) (Math.PI * 2.5 - Math.atan2(elementWidth, -elementHeight));
            break;

        default:
            angleInRadians = (float) Math.toRadians(angle);
            break;
        }
        return angleInRadians;
    }

    /**
     * Returns the point radiusInvOffset away from the box center along angle. That distance is the
     * half-diagonal projected onto the direction, with quadrant parity choosing the corner angle.
     * For a 200 by 100 box at angle 0 it is 111.8 × cos(1.107) ≈ 50, the top center. y is
     * subtracted because screen y grows downward.
     */
    private Point2D.Float computeEdgePoint(float x, float y, float width, float height, float angle) {
        final float halfWidth = width / 2f;
        final float halfHeight = height / 2f;

        final float diagonal = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
        final float angleBetween = (float) (angle % (Math.PI / 2));
        final float positiveAngle = (angleBetween >= 0) ? angleBetween : (float) (Math.PI * 2 - angleBetween);

        final float angleOfVector = (float) Math.atan2(halfHeight, halfWidth);
        final float offsetAngle;
        if (((int) (angle / (Math.PI / 2))) % 2 != 0) {
            offsetAngle = angleOfVector - positiveAngle;
        } else {
            offsetAngle = (float) (Math.PI / 2) - angleOfVector - positiveAngle;
        }
        final float radiusInvOffset = (float) (Math.cos(offsetAngle) * diagonal);
        final float directionAngle = (float) (Math.PI / 2 - angle);
        final float deltaX = (float) (Math.cos(directionAngle) * radiusInvOffset);
        final float deltaY = (float) (Math.sin(directionAngle) * radiusInvOffset);

        return new Point2D.Float(x + halfWidth + deltaX, y + halfHeight - deltaY);
    }

    /**
     * Uses exact coordinate equality via Point2D.equals.
     */
    private boolean pointsCoincide(Point2D.Float startPoint, Point2D.Float endPoint, ComputedColorStops computedColorStops) {
        return startPoint.equals(endPoint);
    }
}
