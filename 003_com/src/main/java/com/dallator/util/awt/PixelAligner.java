package com.dallator.util.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Utility to provide useful pixel alignment functions for graphics primitives and others in the graphics 2D space used
 * with swing components.
 */
public class PixelAligner {

	/**
	 * A functional interface defining the pixel rounding operation.
	 */
	public static interface Rounder {

		/**
		 * Rounds the device pixel coordinate.
		 * 
		 * @param deviceCoordinate
		 *          the device coordinate
		 * @param vertical
		 *          <code>true</code> if the coordinate appears vertical relative to the target device
		 * @param tx
		 *          the device transform
		 * @return the rounded device coordinate within the given transform
		 */
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx);

	}

	/** Does not do rounding, identity operation. */
	public static final Rounder IDENTITY = new IdentityRounder();

	/** Rounds down to the device pixel {@link Math#floor(double)}. */
	public static final Rounder FLOOR = new FloorRounder();

	/** Rounds up or down to the nearest device pixel {@link Math#round(float)}. */
	public static final Rounder NEAREST = new NearestRounder();

	/** Rounds up to the device pixel {@link Math#ceil(double)}. */
	public static final Rounder CEIL = new CeilRounder();

	/**
	 * Rounds to the nearest device pixel, treating values between -1 and 1 by a threshold of <code>0.3f</code>.
	 * 
	 * @see ThresholdRounder
	 */
	public static final Rounder SNAP = new ThresholdRounder(0.3f);

	/**
	 * Snaps the given horizontal (x-axis) local coordinate to the device's nearest pixel, depending on the specified
	 * device transform.
	 * 
	 * @param x
	 *          the local coordinate to snap
	 * @param tx
	 *          the device transform
	 * @return the snapped x coordinate
	 */
	public float snapX(float x, AffineTransform tx) {
		// The coordinate is rounded to the nearest device pixel and mapped back, so the user
		// coordinate lands exactly on a pixel boundary under this transform.
		return toUserCoordinate(toDeviceCoordinate(x, NEAREST, false, false, tx), false, false, tx);
	}

	/**
	 * Snaps the given vertical (y-axis) local coordinate to the device's nearest pixel, depending on the specified
	 * device transform.
	 * 
	 * @param y
	 *          the local coordinate to snap
	 * @param tx
	 *          the device transform
	 * @return the snapped y coordinate
	 */
	public float snapY(float y, AffineTransform tx) {
		return toUserCoordinate(toDeviceCoordinate(y, NEAREST, true, false, tx), true, false, tx);
	}

	/**
	 * Snaps the given horizontal (x-axis) local length to a device pixel length using {@link #SNAP}, depending on the
	 * specified device transform.
	 * 
	 * @param width
	 *          the local width to snap
	 * @param tx
	 *          the device transform
	 * @return the snapped width
	 */
	public float snapWidth(float width, AffineTransform tx) {
		// Lengths ignore the translation, since only the scale affects a size; SNAP keeps small
		// non-zero widths from rounding to zero.
		return toUserCoordinate(toDeviceCoordinate(width, SNAP, false, true, tx), false, true, tx);
	}

	/**
	 * Snaps the given vertical (y-axis) local length to a device pixel length using {@link #SNAP}, depending on the
	 * specified device transform.
	 * 
	 * @see #snapWidth(float, AffineTransform)
	 * @param height
	 *          the local height to snap
	 * @param tx
	 *          the device transform
	 * @return the snapped height
	 */
	public float snapHeight(float height, AffineTransform tx) {
		return toUserCoordinate(toDeviceCoordinate(height, SNAP, true, true, tx), true, true, tx);
	}

	/**
	 * Snaps the given rectangle dimensions to the device's pixels, depending on the specified device transform.
	 * 
	 * @param r
	 *          the rectangle to snap
	 * @param tx
	 *          the device transform
	 * @return the same, changed rectangle
	 * @see #snapWidth(float, AffineTransform)
	 * @see #snapHeight(float, AffineTransform)
	 */
	public Rectangle2D.Float snapRectangle(Rectangle2D.Float r, AffineTransform tx) {
		return toUserRectangle(toDeviceRectangle(r, tx), tx);
	}

	/**
	 * Converts the given line coordinates to device coordinates rounded to the nearest pixels, depending on the specified
	 * device transform, and applies them to the line.
	 * 
	 * @param l
	 *          the line to pixel align
	 * @param ignoreTransformOffset
	 *          specifies whether the translation of the transform is ignored
	 * @param tx
	 *          the device transform
	 */
	public void snapLine(Line2D.Float l, boolean ignoreTransformOffset, AffineTransform tx) {
		// Unlike the other snap methods the line is left in device coordinates; toUserLine maps it
		// back.
		l.x1 = toDeviceCoordinate(l.x1, NEAREST, false, ignoreTransformOffset, tx);
		l.y1 = toDeviceCoordinate(l.y1, NEAREST, true, ignoreTransformOffset, tx);
		l.x2 = toDeviceCoordinate(l.x2, NEAREST, false, ignoreTransformOffset, tx);
		l.y2 = toDeviceCoordinate(l.y2, NEAREST, true, ignoreTransformOffset, tx);
	}

	/**
	 * Converts the specified local rectangle coordinates to device coordinates and applies them to the rectangle. Note
	 * that the coordinates are rounded to the <b>nearest</b> pixel, while <b>dimensions</b> are rounded with
	 * {@link #SNAP}.
	 * 
	 * @param r
	 *          the local rectangle coordinates to transform and set on the device rectangle
	 * @param tx
	 *          the device transform
	 * @return the modified device rectangle
	 */
	public Rectangle2D.Float toDeviceRectangle(Rectangle2D.Float r, AffineTransform tx) {
		r.x = toDeviceCoordinate(r.x, NEAREST, false, false, tx);
		r.y = toDeviceCoordinate(r.y, NEAREST, true, false, tx);
		// Width and height use SNAP without the offset, so a width that maps to 0.5 device pixels
		// becomes a full pixel instead of disappearing or being rounded unevenly.
		r.width = toDeviceCoordinate(r.width, SNAP, false, true, tx);
		r.height = toDeviceCoordinate(r.height, SNAP, true, true, tx);
		return r;
	}

	/**
	 * Converts the x/y coordinates of a local position into the coordinates of a device position.
	 * 
	 * @param coordinate
	 *          the coordinate to transform, which can be the x or y value of a point
	 * @param rounder
	 *          the function applied for rounding
	 * @param vertical
	 *          specifies whether the given coordinate is vertical and should thus use the y scale and translation of the
	 *          transform instead of the x ones
	 * @param ignoreTransformOffset
	 *          ignores the transform offset value, respectively the x- and y-translate transform values (if the
	 *          coordinate is to be used for the height, eg, it should be ignored)
	 * @param tx
	 *          the transform to be applied
	 * @return the coordinate in the device system, rounded by the given rounder
	 */
	public float toDeviceCoordinate(float coordinate, Rounder rounder, boolean vertical, boolean ignoreTransformOffset,
			AffineTransform tx) {
		if (tx != null) {
			double scalingFactor;
			double transformOffset;
			if (vertical) {
				scalingFactor = tx.getScaleY();
				transformOffset = ignoreTransformOffset ? 0 : tx.getTranslateY();
			} else {
				scalingFactor = tx.getScaleX();
				transformOffset = ignoreTransformOffset ? 0 : tx.getTranslateX();
			}
			// Only scale and translation are used; shear and rotation components of the transform
			// are not considered.
			return rounder.round((float) (coordinate * scalingFactor + transformOffset), vertical, tx);
		} else
			return coordinate;
	}

	/**
	 * Converts the specified device line coordinates to user (local) coordinates and applies them to the line. Note that
	 * the original line is changed.
	 * 
	 * @param l
	 *          the device line coordinates to transform and set on the user line
	 * @param ignoreTransformOffset
	 *          specifies whether the translation of the transform is ignored
	 * @param tx
	 *          the device transform
	 */
	public void toUserLine(Line2D.Float l, boolean ignoreTransformOffset, AffineTransform tx) {
		l.x1 = toUserCoordinate(l.x1, false, ignoreTransformOffset, tx);
		l.y1 = toUserCoordinate(l.y1, true, ignoreTransformOffset, tx);
		l.x2 = toUserCoordinate(l.x2, false, ignoreTransformOffset, tx);
		l.y2 = toUserCoordinate(l.y2, true, ignoreTransformOffset, tx);
	}

	/**
	 * Converts the specified device rectangle coordinates to user (local) coordinates and applies them to the rectangle.
	 * Note that the original rectangle might be changed.
	 * 
	 * @param r
	 *          the device rectangle coordinates to transform and set on the user (local) rectangle
	 * @param tx
	 *          the device transform
	 * @return the modified user (local) rectangle
	 */
	public Rectangle2D.Float toUserRectangle(Rectangle2D.Float r, AffineTransform tx) {
		r.x = toUserCoordinate(r.x, false, false, tx);
		r.y = toUserCoordinate(r.y, true, false, tx);
		r.width = toUserCoordinate(r.width, false, true, tx);
		r.height = toUserCoordinate(r.height, true, true, tx);
		return r;
	}

	/**
	 * Converts the specified device shape coordinates to user (local) coordinates. Note that the original shape is
	 * changed if it is an instance of GeneralPath; otherwise a new path is returned.
	 * 
	 * @param s
	 *          the device shape coordinates to transform and set on the user (local) shape
	 * @param noTranslate
	 *          <em>does not</em> undo the translation of the transform
	 * @param tx
	 *          the device transform
	 * @return the modified user (local) shape
	 */
	public Shape toUserShape(Shape s, boolean noTranslate, AffineTransform tx) {
		if (tx != null) {
			AffineTransform reverse = new AffineTransform();
			// The inverse applies the reciprocal scale, then the negated translation in the scaled
			// space, so a point p maps to (p - t) / s, matching toUserCoordinate. A zero scale
			// yields infinite factors.
			reverse.scale(1 / tx.getScaleX(), 1 / tx.getScaleY());
			if (!noTranslate) {
				reverse.translate(-tx.getTranslateX(), -tx.getTranslateY());
			}
			if (s instanceof GeneralPath) {
				((GeneralPath) s).transform(reverse);
				return s;
			} else {
				// Non-path shapes are copied into a new GeneralPath, so only a GeneralPath
				// argument is changed in place.
				GeneralPath reverseShape = new GeneralPath(s);
				reverseShape.transform(reverse);
				return reverseShape;
			}
		} else
			return s;
	}

	/**
	 * Converts the x/y coordinates of a device position into the coordinates of a local position.
	 * 
	 * @param deviceCoordinate
	 *          the device coordinate to transform, which can be the x or y value of a point
	 * @param vertical
	 *          specifies whether the given coordinate is vertical and should thus use the y scale and translation of the
	 *          transform instead of the x ones
	 * @param ignoreTransformOffset
	 *          ignores the transform offset value, respectively the x- and y-translate transform values (if the
	 *          coordinate is to be used for the height, eg, it should be ignored)
	 * @param tx
	 *          the device transform
	 * @return the corresponding coordinate in the user (local) system
	 */
	public float toUserCoordinate(float deviceCoordinate, boolean vertical, boolean ignoreTransformOffset,
			AffineTransform tx) {
		if (tx != null) {
			double scalingFactor;
			double transformOffset;
			if (vertical) {
				scalingFactor = tx.getScaleY();
				transformOffset = ignoreTransformOffset ? 0 : tx.getTranslateY();
			} else {
				scalingFactor = tx.getScaleX();
				transformOffset = ignoreTransformOffset ? 0 : tx.getTranslateX();
			}
			// Inverse of toDeviceCoordinate; example: scale 2 and translation 10 map device 30
			// back to user 10. A zero scale yields an infinite or NaN result.
			return (float) ((deviceCoordinate - transformOffset) / scalingFactor);
		} else
			return deviceCoordinate;
	}

	/**
	 * Calculates the pixel offset of a stroke line with the given local width: <code>0.5</code> for widths below 1 or
	 * with an odd integral part (pixel centered), <code>0</code> otherwise (pixel aligned).
	 * 
	 * @param strokeWidth
	 *          the width of the stroke to align
	 * @return stroke width adjustment for pixel contour
	 */
	public float strokeOffset(float strokeWidth) {
		// Odd-width lines drawn on integer coordinates straddle pixel edges, so shifting by half a
		// pixel centres them on pixels; 0.5 and 3 give 0.5, while 2 gives 0.
		boolean offset = strokeWidth < 1 || (((int) strokeWidth) % 2 != 0);
		return offset ? 0.5f : 0;
	}

	/**
	 * {@link Rounder} implementation that does not do rounding and effectively uses the device coordinate 1:1 - so this
	 * is the identity operation.
	 */
	public static class IdentityRounder implements Rounder {

		/** {@inheritDoc} */
		@Override
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx) {
			return deviceCoordinate;
		}

	}

	/**
	 * {@link Rounder} implementation that rounds down to the device pixel, using {@link Math#floor(double)}.
	 */
	public static class FloorRounder implements Rounder {

		/** {@inheritDoc} */
		@Override
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx) {
			return (float) Math.floor(deviceCoordinate);
		}

	}

	/**
	 * {@link Rounder} implementation that rounds up or down to the nearest device pixel, using {@link Math#round(float)}
	 * .
	 */
	public static class NearestRounder implements Rounder {

		/** {@inheritDoc} */
		@Override
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx) {
			return Math.round(deviceCoordinate);
		}

	}

	/**
	 * {@link Rounder} implementation that rounds up to the device pixel, using {@link Math#ceil(double)}.
	 */
	public static class CeilRounder implements Rounder {

		/** {@inheritDoc} */
		@Override
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx) {
			return (float) Math.ceil(deviceCoordinate);
		}

	}

	/**
	 * {@link Rounder} implementation that considers a threshold for values between -1 and 1.
	 * <p>
	 * Values between -1 and 1 whose magnitude exceeds the threshold are snapped to -1 or 1, values within the threshold
	 * are divided by it. All other values are rounded to the nearest device pixel.
	 * </p>
	 */
	public static class ThresholdRounder implements Rounder {

		/** The threshold applied to values between -1 and 1. */
		private final float threshold;

		/**
		 * Constructs a new threshold-based rounder.
		 * 
		 * @param t
		 *          the threshold defining the rounding behavior
		 */
		public ThresholdRounder(float t) {
			this.threshold = t;
		}

		/**
		 * Returns this rounder's internal threshold.
		 * 
		 * @return the rounder's threshold
		 */
		public float getThreshold() {
			return threshold;
		}

		/** {@inheritDoc} */
		@Override
		public float round(float deviceCoordinate, boolean vertical, AffineTransform tx) {
			// Example with threshold 0.3: 0.5 becomes 1, -0.4 becomes -1, 0.15 becomes 0.5; values
			// from 1 upward round normally, so 1.4 becomes 1.
			if (deviceCoordinate > -1 && deviceCoordinate < 1) {
				/*
				 * Fractions beyond the threshold become a full pixel in their direction.
				 */
				if (deviceCoordinate > threshold || deviceCoordinate < -threshold)
					return Math.signum(deviceCoordinate);
				// A threshold of zero is unreachable here, since any non-zero value exceeds it and
				// zero returns through signum.
				return deviceCoordinate / threshold; // scaled into [-1, 1]
			} else
				return Math.round(deviceCoordinate); // nearest pixel
		}
	}

}
