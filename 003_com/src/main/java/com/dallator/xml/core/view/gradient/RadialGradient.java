/*
 * Describes a radial gradient through a shape mode, a size keyword, optional explicit radii and
 * optional center offsets. Each setter clears the base class's cached Paint when its value
 * changes. createPaint turns these settings into an ellipse through computeBounds, which resolves
 * the center, the effective shape and each radius. It then builds a RadialGradientPaint whose
 * circle an affine transform squashes vertically to fit that ellipse. Zero stops yield no paint,
 * and a single stop yields its plain color.
 */
package com.dallator.xml.core.view.gradient;

import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public final class RadialGradient extends GradientDescriptor {

	/**
	 * Shape modes.
	 */
	public static enum RadialShape {
		UNDEFINED, AUTO, CIRCLE, ELLIPSE
	}

	/**
	 * Size modes.
	 */
	public static enum RadialSize {
		UNDEFINED, CLOSEST_SIDE, FARTHEST_SIZE, CLOSEST_CORNER, FARTHEST_CORNER
	}

	/**
	 * AUTO is resolved only at paint time by resolveShape. The size keyword is used only when no
	 * explicit radius applies to an axis.
	 */
	private RadialShape shape = RadialShape.AUTO;

	private RadialSize size = RadialSize.FARTHEST_CORNER;

	/**
	 * A null radius lets the size keyword decide. When only firstRadius is set, it also serves the
	 * vertical axis through pickRadius.
	 */
	private LengthValue firstRadius;

	private LengthValue secondRadius;

	/**
	 * Offsets from the box's left and top edges; a null offset puts the center in the middle of
	 * the box on that axis.
	 */
	private LengthValue centerX;

	private LengthValue centerY;

	public RadialGradient() {
	}

	/**
	 * Sets the shape mode.
	 *
	 * @param shape
	 *            the <code>RadialShape</code>.
	 */
	public void setShape(RadialShape shape) {
		if (shape != this.shape) {
			this.shape = shape;
			invalidate();
		}
	}

	public RadialShape getShape() {
		return shape;
	}

	/**
	 * Sets the size mode.
	 *
	 * @param size
	 *            the <code>RadialSize</code>.
	 */
	public void setSize(RadialSize size) {
		if (size != this.size) {
			this.size = size;
			invalidate();
		}
	}

	public RadialSize getSize() {
		return size;
	}

	/**
	 * Sets the horizontal radius.
	 *
	 * @param firstRadius
	 *            the horizontal <code>LengthValue</code>.
	 */
	public void setFirstRadius(LengthValue firstRadius) {
		// The comparison is by reference, so assigning an equal but distinct LengthValue still
		// clears the cached Paint.
		if (firstRadius != this.firstRadius) {
			this.firstRadius = firstRadius;
			invalidate();
		}
	}

	public LengthValue getFirstRadius() {
		return firstRadius;
	}

	/**
	 * Sets the vertical radius.
	 *
	 * @param secondRadius
	 *            the vertical <code>LengthValue</code>.
	 */
	public void setSecondRadius(LengthValue secondRadius) {
		if (secondRadius != this.secondRadius) {
			this.secondRadius = secondRadius;
			invalidate();
		}
	}

	public LengthValue getSecondRadius() {
		return secondRadius;
	}

	/**
	 * Sets the horizontal center.
	 *
	 * @param centerX
	 *            the symbolic horizontal center.
	 */
	public void setCenterX(LengthValue centerX) {
		if (centerX != this.centerX) {
			this.centerX = centerX;
			invalidate();
		}
	}

	public LengthValue getCenterX() {
		return centerX;
	}

	/**
	 * Sets the vertical center.
	 *
	 * @param centerY
	 *            the symbolic vertical center.
	 */
	public void setCenterY(LengthValue centerY) {
		if (centerY != this.centerY) {
			this.centerY = centerY;
			invalidate();
		}
	}

	public LengthValue getCenterY() {
		return centerY;
	}

	@Override
	protected Paint createPaint(float left, float top, float width, float height) {
		switch (getStopCount()) {
		case 0:
			return null;
		case 1:
			return getStop(0).getColor();
		default:
			// The ellipse's half width is the horizontal radius and its half height the vertical
			// one.
			final Ellipse2D.Float rect = computeBounds(left, top, width, height);
			final Point2D.Float center = new Point2D.Float((float) rect.getCenterX(), (float) rect.getCenterY());
			final float majorRadius = (float) rect.getWidth() / 2;
			final float minorRadius = (float) rect.getHeight() / 2;
			final AffineTransform transform = new AffineTransform();
			// RadialGradientPaint draws circles of radius majorRadius, so y is scaled about the
			// center by minor/major. For example, radii 100 and 50 scale y by 0.5. Equal radii
			// need no transform.
			if (majorRadius != minorRadius) {
				transform.translate(center.getX(), center.getY());
				transform.scale(1, minorRadius / majorRadius);
				transform.translate(-center.getX(), -center.getY());
			}
			// Stop positions are laid out along the horizontal radius. Non-repeating gradients use
			// ZERO_TO_MAX fixup and repeating ones use MIN_TO_MAX.
			final GradientStops gradientStops = new GradientStops(this, majorRadius,
					(isRepeating() ? GradientStops.FixupMode.MIN_TO_MAX : GradientStops.FixupMode.ZERO_TO_MAX));
			// A uniform stop set paints its first color, and a zero stop length paints the
			// interpolated color, so no paint is built with a zero radius.
			if (gradientStops.isUniform()) {
				return gradientStops.getColors()[0];
			} else if (isEmpty(gradientStops)) {
				return gradientStops.interpolate();
			}
			final ColorUtils.ColorStops colorStops = ColorUtils.blendStops(gradientStops.getPositions(), gradientStops.getColors());
			// The center is passed as both center and focus, so the rings are concentric, and the
			// radius is the stops' resolved length.
			return new RadialGradientPaint(center, gradientStops.getLength(), center, colorStops.fractions, colorStops.colors,
					isRepeating() ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
					MultipleGradientPaint.ColorSpaceType.SRGB, transform);
		}
	}

	/**
	 * For example, a 200x100 box at (10, 20) with no center offsets centers the ellipse at (110,
	 * 70). With radii 100 and 50, the ellipse spans (10, 20) to (210, 120).
	 */
	private Ellipse2D.Float computeBounds(float left, float top, float width, float height) {
		final float centerXOffset = resolveCenterOffset(centerX, width);
		final float centerYOffset = resolveCenterOffset(centerY, height);
		final float centerX = left + centerXOffset;
		final float centerY = top + centerYOffset;
		final boolean circle = (resolveShape() == RadialShape.CIRCLE);
		final float hRadius = resolveRadius(width, height, centerXOffset, centerYOffset, circle, false);
		final float vRadius = resolveRadius(width, height, centerXOffset, centerYOffset, circle, true);
		return new Ellipse2D.Float(centerX - hRadius, centerY - vRadius, hRadius * 2, vRadius * 2);
	}

	private boolean isEmpty(GradientStops gradientStops) {
		return gradientStops.getLength() == 0;
	}

	/**
	 * A null offset gives half the extent; for example, a width of 200 gives 100.
	 */
	private float resolveCenterOffset(LengthValue centerOffset, float maxOffset) {
		if (centerOffset != null) {
			return centerOffset.resolve(maxOffset);
		}
		return maxOffset * 0.5f;
	}

	/**
	 * AUTO becomes a circle only when firstRadius alone is set. With two radii, or with none, it
	 * becomes an ellipse.
	 */
	private RadialShape resolveShape() {
		if (shape == RadialShape.AUTO) {
			if (firstRadius != null && secondRadius == null) {
				return RadialShape.CIRCLE;
			} else {
				return RadialShape.ELLIPSE;
			}
		} else {
			return shape;
		}
	}

	/**
	 * An explicit radius is resolved against the smaller box side for circles. For ellipses it is
	 * resolved against the height for the vertical radius and the width for the horizontal one.
	 * Otherwise the size keyword picks a side or corner distance, and UNDEFINED gives 0.
	 */
	private float resolveRadius(float width, float height, float xCenter, float yCenter, 
			boolean circle, boolean secondRadius) {
		final LengthValue radius = pickRadius(secondRadius);
		if (radius != null) {
			return radius.resolve(circle ? Math.min(width, height) : (secondRadius ? height : width));
		}
		switch (size) {
		case CLOSEST_SIDE:
			return sideRadius(width, height, xCenter, yCenter, circle, secondRadius, false);
		case FARTHEST_SIZE:
			return sideRadius(width, height, xCenter, yCenter, circle, secondRadius, true);
		case CLOSEST_CORNER:
			return cornerRadius(width, height, xCenter, yCenter, circle, secondRadius, false);
		case FARTHEST_CORNER:
			return cornerRadius(width, height, xCenter, yCenter, circle, secondRadius, true);
		case UNDEFINED:
		default:
			return 0.0f;
		}
	}

	/**
	 * The vertical axis falls back to firstRadius when secondRadius is null, so a single radius
	 * serves both axes.
	 */
	private LengthValue pickRadius(boolean secondRadius) {
		return (secondRadius && this.secondRadius != null ? this.secondRadius : firstRadius);
	}

	private float sideRadius(float width, float height, float xCenter, float yCenter, 
			boolean circle, boolean secondRadius, boolean farthest) {
		// A circle takes the nearer (closest-side) or farther (farthest-side) of the two side
		// distances as its radius on both axes.
		if (circle) {
			// Each axis uses the distance from the center to its nearer or farther edge, depending
			// on whether the keyword is closest or farthest.
			final float xSide = sideDistance(width, xCenter, farthest);
			final float ySide = sideDistance(height, yCenter, farthest);
			return farthest ? Math.max(xSide, ySide) : Math.min(xSide, ySide);
		} else {
			// An ellipse keeps the two side distances separate, one per axis.
			if (secondRadius) {
				return sideDistance(height, yCenter, farthest);
			} else {
				return sideDistance(width, xCenter, farthest);
			}
		}
	}

	private float cornerRadius(float width, float height, float xCenter, float yCenter, 
			boolean circle, boolean secondRadius, boolean farthest) {
		if (circle) {
			// For a circle the radius is the distance to the chosen corner. For example, a center
			// at (50, 50) in a 200x100 box with closest-corner gives sides 50 and 50 and a radius
			// of about 70.7.
			final float xSide = sideDistance(width, xCenter, farthest);
			final float ySide = sideDistance(height, yCenter, farthest);
			return (float) (Math.sqrt(xSide * xSide + ySide * ySide));
		} else {
			// ellipse through the corner, keeping the aspect ratio of the side distances
			final float sideDx = sideDistance(width, xCenter, farthest);
			final float sideDy = sideDistance(height, yCenter, farthest);
			// When one side distance is zero there is no ratio to keep, so each axis takes its own
			// distance times the square root of 2.
			if (sideDx == 0 || sideDy == 0) {
				return (secondRadius ? sideDy : sideDx) * (float) Math.sqrt(2);
			}
			// Worked case: farthest-corner with the center at (100, 50) in a 200x100 box gives
			// sides 100 and 50. The eccentricity squared is 0.75, so the horizontal radius is
			// sqrt(20000) ≈ 141.4 and the vertical radius is 70.7. The ellipse passes through the
			// corner and keeps the 2:1 ratio.
			final boolean yWide = sideDy > sideDx;
			final float eccentricity = (yWide ?
					(float) Math.sqrt(sideDy * sideDy - sideDx * sideDx) / sideDy :
					(float) Math.sqrt(sideDx * sideDx - sideDy * sideDy) / sideDx);
			final float xSide = sideDistance(width, xCenter, farthest);
			final float ySide = sideDistance(height, yCenter, farthest);
			final float radius = (yWide ?
					(float) Math.sqrt((ySide * ySide + xSide * xSide
							- ySide * ySide * eccentricity * eccentricity) / (1 - eccentricity * eccentricity)) :
					(float) Math.sqrt((ySide * ySide + xSide * xSide
							- xSide * xSide * eccentricity * eccentricity) / (1 - eccentricity * eccentricity)));
			// radius is along the longer side's axis; the other axis is shortened by the square
			// root of one minus the eccentricity squared.
			if (secondRadius ^ yWide) {
				return radius * (float) Math.sqrt(1 - eccentricity * eccentricity);
			} else {
				return radius;
			}
		}
	}

	/**
	 * The side is chosen relative to the middle of the extent. For example, with width 200 and
	 * center 50, farthest gives 150 and closest gives 50. Center 150 gives the same values
	 * mirrored.
	 */
	private float sideDistance(float width, float xCenter, boolean farthest) {
		if (xCenter < width/2) {
			return (farthest ? width - xCenter : xCenter);
		} else {
			return (farthest ? xCenter : width - xCenter);
		}
	}

}
