package com.dallator.xml.core.view.gradient;

import com.dallator.xml.core.color.ColorUtils;

import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class LinearGradient extends GradientDescriptor {

	/**
	 * 180 degrees points south, so the gradient runs top to bottom.
	 */
	private float angle = 180;

	private LinearDirection direction = LinearDirection.MANUAL;

	/**
	 * Modes for linear gradients.
	 */
	public static enum LinearDirection {
		UNDEFINED, MANUAL, TO_TOP_RIGHT, TO_BOTTOM_RIGHT, TO_BOTTOM_LEFT, TO_TOP_LEFT
	}

	public LinearGradient() {
	}

	/**
	 * Sets the rotation angle.
	 * If the angle is rotating clockwise 0 is pointing north, 90 is east, 180 is south, 270 is west.
	 *
	 * @param angle
	 *            the rotation angle, in degrees.
	 */
	public void setAngle(float angle) {
		if (angle != this.angle) {
			this.angle = angle;
			invalidate();
		}
	}

	/**
	 * Gets the rotation angle, in degrees.
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets a fixed gradient direction.
	 * This mode is chosen if the angle is specified by one of the "to direction"
	 * values in the CSS variant.
	 *
	 * @param direction
	 *            the gradient direction.
	 */
	public void setDirection(LinearDirection direction) {
		if (direction != this.direction) {
			this.direction = direction;
			invalidate();
		}
	}

	/**
	 * Gets the fixed gradient direction.
	 */
	public LinearDirection getDirection() {
		return direction;
	}

	@Override
	protected Paint createPaint(float left, float top, float width, float height) {
		switch (getStopCount()) {
		case 0:
			return null;
		case 1:
			getStop(0).getColor();
			break;
		default:
			break;
		}
		// From here the angle is in radians, measured clockwise from north.
		final float resolvedAngle = resolveAngle(left, top, width, height);
		final Point2D.Float pivotPointA = computeEndpoint(left, top, width, height, resolvedAngle);
		// Point B is the start of the line and lies opposite A, rotated by 180 degrees.
		final Point2D.Float pivotPointB = computeEndpoint(left, top, width, height,
				(float) (+ resolvedAngle + Math.PI));
		final float dx = pivotPointA.x - pivotPointB.x;
		final float dy = pivotPointA.y - pivotPointB.y;
		final float length = (float) Math.sqrt(dx * dx + dy * dy);
		final GradientStops gradientStops = new GradientStops(this, length,
				(isRepeating() ? GradientStops.FixupMode.MIN_TO_MAX : GradientStops.FixupMode.DISABLED));
		if (gradientStops.isUniform()) {
			return gradientStops.getColors()[0];
		}
		// Moves the end point so the line matches the stop range. For example, a line length of
		// 200 and a range of 150 put the end 75% of the way along.
		final float fraction = gradientStops.getLength() / length;
		pivotPointA.x = pivotPointB.x + dx * fraction;
		pivotPointA.y = pivotPointB.y + dy * fraction;
		// LinearGradientPaint rejects equal start and end points, so a zero-length line collapses
		// to one interpolated color.
		if (isSamePoint(pivotPointB, pivotPointA, gradientStops)) {
			return gradientStops.interpolate();
		}
		final ColorUtils.ColorStops colorStops = 
				ColorUtils.blendStops(gradientStops.getPositions(), gradientStops.getColors());
		return new LinearGradientPaint(pivotPointB, pivotPointA, 
				colorStops.fractions, colorStops.colors,
				(isRepeating() ? 
						MultipleGradientPaint.CycleMethod.REPEAT :
						MultipleGradientPaint.CycleMethod.NO_CYCLE),
				MultipleGradientPaint.ColorSpaceType.SRGB, new AffineTransform());
	}

	private float resolveAngle(float left, float top, float width, float height) {
		switch (direction) {
		case TO_TOP_RIGHT:
			// The angle makes the gradient line perpendicular to the diagonal between the two
			// neighbouring corners. A square gives π/4 (45°) here and 1.75π (315°) for
			// TO_TOP_LEFT.
			return (float) (0.5 * Math.PI - Math.atan2(width, height));
		case TO_BOTTOM_RIGHT:
			return (float) (0.5 * Math.PI - Math.atan2(-width, height));
		case TO_BOTTOM_LEFT:
			return (float) (0.5 * Math.PI - Math.atan2(-width, -height));
		case TO_TOP_LEFT:
			return (float) (2.5 * Math.PI - Math.atan2(width, -height));
		default:
			return (float) Math.toRadians(angle);
		}
	}

	// projects the box corner onto the gradient line to find where it leaves the box
	private Point2D.Float computeEndpoint(float x, float y, float width, float height, float resolvedAngle) {
		final float halfWidth = width / 2;
		final float halfHeight = height / 2;
		final float radius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
		// theta is the angle within its quadrant.
		float theta = (float) (resolvedAngle % (Math.PI * 0.5));
		if (theta < 0) {
			theta = (float) (2 * Math.PI - theta);
		}
		final float phi = (float) Math.atan2(halfHeight, halfWidth);
		final float beta;
		// In odd quadrants the angle is measured from the other side of the corner diagonal.
		if ((int) (resolvedAngle / (0.5 * Math.PI)) % 2 != 0) {
			beta = phi - theta;
		} else {
			beta = (float) (0.5 * Math.PI) - phi - theta;
		}
		// This projects the half-diagonal onto the gradient direction. For a 200×100 box at 90°,
		// the radius is 111.8, beta is 0.4636, and the length is 100, which is half the width.
		final float length = (float) (Math.cos(beta) * radius);
		final float angle = (float) (0.5 * Math.PI - resolvedAngle);
		final float dx = (float) (Math.cos(angle) * length);
		final float dy = (float) (Math.sin(angle) * length);
		// dy is subtracted because screen y grows downward.
		return new Point2D.Float(x + halfWidth + dx, y + halfHeight - dy);
	}

	private boolean isSamePoint(Point2D.Float a, Point2D.Float b, GradientStops stops) {
		return a.equals(b);
	}

}
