/*
 * Builds an AWT linear gradient paint for a given rectangle. The angle comes from the fixed angle
 * in degrees or from a to-side mode using the rectangle's aspect. The two ends of the gradient
 * line are found where lines through the corners meet it, and the end is rescaled to the stops'
 * length. Setters clear the inherited cache only when a value actually changes. Without stops the
 * result is null, and a single color or a zero-length line gives a flat color.
 */
package com.dallator.xml.core.view.css.gradient;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * <code>{@link LinearGradient}</code> builder and renderer.
 */
public final class LinearGradient extends Gradient {

    public static final int MODE_NONE = 0;
    public static final int MODE_ANGLE = 1;
    public static final int MODE_TO_TOP = 2;
    public static final int MODE_TO_RIGHT = 3;
    public static final int MODE_TO_BOTTOM = 4;
    public static final int MODE_TO_LEFT = 5;

    /**
     * Defaults to 180 degrees in angle mode.
     */
    private float angle = 180f;
    private int mode = MODE_ANGLE;

    public void setAngle(float angle) {
        // Clearing only on an actual change keeps a cached paint valid when the same value is set
        // again.
        if (angle != this.angle) {
            this.angle = angle;
            clearCache();
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            clearCache();
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    protected Paint createPaint(float x, float y, float width, float height) {
        switch (getStopCount()) {
            case 0:
                return null;
            case 1:
                // The returned color is discarded, so a single stop goes on through the general
                // path below.
                getStop(0).getColor();
                break;
            default:
                break;
        }
        final float angle = computeAngle(x, y, width, height);

        // Compute end and start points
        final Point2D.Float stop = pointOnLine(x, y, width, height, angle);
        // The start point is the opposite end of the line, found at the angle plus π.
        final Point2D.Float start = pointOnLine(x, y, width, height, (float) (angle + Math.PI));

        // Adjust end-point according to specified stop position
        final float dx = stop.x - start.x;
        final float dy = stop.y - start.y;
        final float f = (float) Math.sqrt(dx * dx + dy * dy);
        // f is the full length of the line from start to stop, and repeating gradients pass 3
        // instead of 1.
        final ColorStops sc = new ColorStops(this, f, isRepeating() ? 3 : 1);

        if (sc.isSingleColor()) {
            // Just return the color in single-color cases
            return sc.getColors()[0];
        }
        // Always compute a valid end-point for the gradient
        final float ratio = sc.getLength() / f;
        stop.x = start.x + dx * ratio;
        stop.y = start.y + dy * ratio;

        if (isDegenerate(start, stop, sc)) {
            // A gradient line without length can't be rendered, so use a flat paint
            return sc.getAverageColor();
        }
        // Compute all parameters for linear gradient paint
        final float[] fractions = sc.getPositions();
        final Color[] colors = sc.getColors();
        final MultipleGradientPaint.CycleMethod cc = isRepeating() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE;
        final MultipleGradientPaint.ColorSpaceType cst = MultipleGradientPaint.ColorSpaceType.SRGB;
        final AffineTransform lgat = new AffineTransform();
        return new LinearGradientPaint(start, stop, fractions, colors, cc, cst, lgat);
    }

    private float computeAngle(float x, float y, float width, float height) {
        // Constants for simplification
        final double PI = Math.PI;
        final double PI_1_2 = PI / 2;
        final double FULL_PI = 2 * PI;

        // The to-side modes derive the angle from the rectangle with atan2, so it follows the
        // aspect ratio. Example: MODE_TO_TOP on a square gives π/2 − atan2(1, 1) = π/4. MODE_NONE
        // and MODE_ANGLE both convert the stored degrees.
        switch (mode) {
            case MODE_TO_TOP:
                return (float) (PI_1_2 - Math.atan2(width, height));
            case MODE_TO_RIGHT:
                return (float) (PI_1_2 - Math.atan2(-width, height));
            case MODE_TO_BOTTOM:
                return (float) (PI_1_2 - Math.atan2(-width, -height));
            case MODE_TO_LEFT:
                return (float) (FULL_PI + PI_1_2 - Math.atan2(width, -height));
            default:
                return (float) Math.toRadians(angle);
        }
    }

    private Point2D.Float pointOnLine(float x, float y, float width, float height, float angle) {
        final float width_2 = width / 2;
        final float height_2 = height / 2;

        // Compute the distance between midpoint and a corner
        final float dist = (float) Math.sqrt(width_2 * width_2 + height_2 * height_2);

        // Normalize angle
        final double HALF_PI = Math.PI / 2;
        final double FULL_PI = 2 * Math.PI;
        float rotation = (float) (angle % HALF_PI);
        if (rotation < 0f) {
            rotation = (float) (FULL_PI - rotation);
        }
        final float cornerAngle = (float) Math.atan2(height_2, width_2);
        final float compangle;
        // Whether the angle's quarter-turn count is odd or even decides which corner angle the
        // rotation is measured against.
        if ((int) (angle / HALF_PI) % 2 != 0) {
            compangle = cornerAngle - rotation;
        } else {
            compangle = (float) HALF_PI - cornerAngle - rotation;
        }

        // Now compute the distance to the corner at the mid-point on the angle's normal line
        final float normal_dist = (float) (Math.cos(compangle) * dist);

        // Finally associate this distance to angle
        rotation = (float) (HALF_PI - angle);
        final float xoffset = (float) (Math.cos(rotation) * normal_dist);
        final float yoffset = (float) (Math.sin(rotation) * normal_dist);
        return new Point2D.Float(x + width_2 + xoffset, y + height_2 - yoffset);
    }

    private boolean isDegenerate(Point2D.Float start, Point2D.Float stop, ColorStops sc) {
        // Only exact equality of the two points counts as degenerate.
        if (start.equals(stop)) {
            return true;
        }
        return false;
    }
}
