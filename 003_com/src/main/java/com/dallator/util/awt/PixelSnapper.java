package com.dallator.util.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * This class provides a number of utility functions for snapping coordinates,
 * sizes, lines and rectangles to device pixels under an affine transform, and
 * for mapping values and shapes back through the inverse of the transform's
 * scale and translation.
 */
public class PixelSnapper {

    /**
     * The default implementation for a no-op rounder
     */
    public final static Rounder IDENTITY = new IdentityRounder();
    /**
     * The default implementation for a floor snapper
     */
    public final static Rounder FLOOR = new FloorRounder();
    /**
     * The default implementation for a nearest-integer rounder
     */
    public final static Rounder NEAREST = new NearestRounder();
    /**
     * The default implementation for a ceiling snapper
     */
    public final static Rounder CEIL = new CeilRounder();
    /**
     * The snapper normally used for widths and heights of some object. Values
     * of at least 1 in absolute value are rounded to integers; smaller values
     * snap to -1.0 or 1.0, or are divided by the tolerance of 0.3 if they lie
     * within it.
     */
    public final static Rounder ZERO_SNAP = new ToleranceRounder(0.3f, 0.3);
    /**
     * The snapper used to ensure that some rounded value is at least 1.0.
     */
    public final static Rounder MIN_ONE = new MinimumRounder(1f, 1);

    /**
     * Rounds the specified value with consideration to the x-value transformed
     * through the specified <CODE>transform</CODE> parameter, using the
     * "nearest" rounding mechanism.
     *
     * @param value the value to snap
     * @param transform the affine transform to use when performing rounding of
     * the value
     *
     * @return the rounded value.
     *
     * @see #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)
     */
    public float roundX(float value,
            final AffineTransform transform) {
        // The value is pushed into device space, rounded there, then mapped back, so it lands on a
        // pixel boundary while staying in user units. With x scale 2 and translation 5, 10.3
        // becomes 25.6, rounds to 26 and maps back to (26 - 5) / 2 = 10.5.
        return untransformValue(applyRounding(value, NEAREST, false, false,
                transform), false, false, transform);
    }

    /**
     * Rounds the specified value with consideration to the y-value transformed
     * through the specified <CODE>transform</CODE> parameter, using the
     * "nearest" rounding mechanism.
     *
     * @param value the value to snap
     * @param transform the affine transform to use when performing rounding of
     * the value
     *
     * @return the rounded value
     *
     * @see #roundX(float, java.awt.geom.AffineTransform)
     * @see #applyRounding(float, com.dallator.util.awt.PixelSnapper.Rounder, boolean, boolean, java.awt.geom.AffineTransform)
     * @see #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)
     */
    public float roundY(float value,
            final AffineTransform transform) {
        // This is the same round trip as roundX but on the y scale and y translation; the x
        // components of the transform are never read here.
        return untransformValue(applyRounding(value, NEAREST, true, false,
                transform), true, false, transform);
    }

    /**
     * Rounds the specified value with consideration to the x-scale of the
     * specified <CODE>transform</CODE> parameter, ignoring its translation,
     * using the {@link #ZERO_SNAP} rounder on the transformed value:
     * <ul>
     * <li>Values of at least 1 in absolute value are rounded to the nearest
     * integer</li>
     * <li>Values less than 1 in absolute value but further away from 0 than
     * the tolerance value snap to 1 or -1, based on their sign</li>
     * <li>Values within the tolerance value are divided by the tolerance
     * value</li>
     * </ul>
     * <p>
     * The result is then mapped back through the inverse scale.
     *
     * @param value the value to snap
     * @param transform the affine transform to use when performing rounding of
     * the value
     *
     * @return the rounded value
     *
     * @see #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)
     * @see com.dallator.util.awt.PixelSnapper.ToleranceRounder
     */
    public float snapWidth(float value,
            final AffineTransform transform) {
        // Both steps pass ignoreTranslate true because a width is a length, not a position, so
        // moving the origin must not change it. With x scale 2, a width of 0.1 becomes 0.2, lies
        // within the 0.3 tolerance, turns into about 0.667 and maps back to about 0.333.
        return untransformValue(applyRounding(value, ZERO_SNAP, false, true,
                transform), false, true, transform);
    }

    /**
     * Rounds the specified value with consideration to the y-value transformed
     * through the specified <CODE>transform</CODE> parameter, using the same
     * logic as in {@link #snapWidth(float, java.awt.geom.AffineTransform)}
     * except using the y-scale of the <CODE>transform</CODE> parameter.
     *
     * @param value the value to snap
     * @param transform the affine transform to use when performing rounding of
     * the value
     *
     * @return the rounded value
     *
     * @see #snapWidth(float, java.awt.geom.AffineTransform)
     * @see #applyRounding(float, com.dallator.util.awt.PixelSnapper.Rounder, boolean, boolean, java.awt.geom.AffineTransform)
     * @see #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)
     */
    public float snapHeight(float value,
            final AffineTransform transform) {
        // This matches snapWidth on the y scale. At scale 1 a height of 0.4 lies between the
        // tolerance and 1, so it becomes exactly 1.
        return untransformValue(applyRounding(value, ZERO_SNAP, true, true,
                transform), true, true, transform);
    }

    /**
     * Round the specified float rectangle, which should be transformed via the
     * affine transform specified by <CODE>transform</CODE> before the rect is
     * painted to the screen.  The rectangle is first snapped to device pixels
     * via {@link #snapRect(Rectangle2D.Float, AffineTransform)} and then mapped
     * back via {@link #untransformRect(Rectangle2D.Float, AffineTransform)}.
     * The rectangle is modified in place; if <CODE>transform</CODE> is null it
     * is returned unchanged.
     *
     * @param rect the rectangle to snap
     * @param transform the affine transform that this rectangle will be
     * painted with
     *
     * @return the rounded Rectangle2D.Float
     *
     * @see #roundRect(Rectangle2D.Double, AffineTransform)
     */
    public Rectangle2D.Float roundRect(Rectangle2D.Float rect, AffineTransform transform) {
        // Order matters here. snapRect leaves the rectangle in device coordinates, and
        // untransformRect must then run on that same object to bring it back to user units.
        // Calling snapRect alone would leave device values in the rectangle.
        return untransformRect(snapRect(rect, transform), transform);
    }

    /**
     * Round the specified double rectangle.  Works similarly to
     * {@link #roundRect(Rectangle2D.Float, AffineTransform)}.
     *
     * @param rect the rectangle to snap
     * @param transform the affine transform that this rectangle will be
     * painted with
     *
     * @return the rounded Rectangle2D.Double
     *
     * @see #roundRect(Rectangle2D.Float, AffineTransform)
     */
    public Rectangle2D.Double roundRect(Rectangle2D.Double rect, AffineTransform transform) {
        // The double version uses the same order: snap into device space first, then undo scale
        // and translation on the same rectangle.
        return untransformRect(snapRect(rect, transform), transform);
    }

    /**
     * Maps the endpoints of the specified line through the affine transform
     * specified by <CODE>transform</CODE> and rounds them to the nearest
     * integer.  If <CODE>transform</CODE> is null, the line is left unchanged.
     *
     * @param line the line to round
     * @param ignoreTranslate whether to ignore any translational component of
     * the <CODE>transform</CODE> parameter
     * @param transform the affine transform that this line will be painted with
     *
     * @see #snapRect(Rectangle2D.Float, AffineTransform)
     */
    public void snapLine(Line2D.Float line, boolean ignoreTranslate,
            AffineTransform transform) {
        // Unlike roundX, the endpoints are not mapped back, so after this call the line holds
        // device coordinates. Each coordinate uses only its own axis scale, so shear or rotation
        // in the transform is not applied.
        line.x1 = applyRounding(line.x1, NEAREST, false, ignoreTranslate,
                transform);
        line.y1 = applyRounding(line.y1, NEAREST, true, ignoreTranslate,
                transform);
        line.x2 = applyRounding(line.x2, NEAREST, false, ignoreTranslate,
                transform);
        line.y2 = applyRounding(line.y2, NEAREST, true, ignoreTranslate,
                transform);
    }

    /**
     * Rounds the endpoints of the specified line.  Works similarly to
     * {@link #snapLine(Line2D.Float, boolean, AffineTransform)}.
     *
     * @param line the line to snap
     * @param ignoreTranslate ignore translate component
     * @param transform the affine transform that this line will be painted with
     *
     * @see #snapLine(Line2D.Float, boolean, AffineTransform)
     */
    public void snapLine(Line2D.Double line, boolean ignoreTranslate,
            AffineTransform transform) {
        // As in the float version, the four endpoints are left in device coordinates.
        line.x1 = applyRounding(line.x1, NEAREST, false, ignoreTranslate,
                transform);
        line.y1 = applyRounding(line.y1, NEAREST, true, ignoreTranslate,
                transform);
        line.x2 = applyRounding(line.x2, NEAREST, false, ignoreTranslate,
                transform);
        line.y2 = applyRounding(line.y2, NEAREST, true, ignoreTranslate,
                transform);
    }

    /**
     * Snap the specified float rectangle to device pixels under the affine
     * transform specified by <CODE>transform</CODE>.  The origin is
     * transformed and rounded to the nearest integer, the width and height are
     * scaled and snapped with {@link #ZERO_SNAP}.  The result stays in device
     * coordinates; the rectangle is modified in place.
     *
     * @param rect the rectangle to snap
     * @param transform the affine transform that this rectangle will be
     * painted with
     *
     * @return the snapped rectangle
     *
     * @see #roundRect(Rectangle2D.Float, AffineTransform)
     */
    public Rectangle2D.Float snapRect(Rectangle2D.Float rect,
            AffineTransform transform) {
        // The origin keeps the translation, while width and height below drop it. Because corner
        // and size are rounded separately, the far edge is the rounded origin plus a snapped size,
        // not a separately rounded point.
        rect.x = applyRounding(rect.x, NEAREST, false, false, transform);
        rect.y = applyRounding(rect.y, NEAREST, true, false, transform);
        rect.width = applyRounding(rect.width, ZERO_SNAP, false, true,
                transform);
        rect.height = applyRounding(rect.height, ZERO_SNAP, true, true,
                transform);
        return rect;
    }

    /**
     * Snap the specified double rectangle.  Works similarly to
     * {@link #snapRect(Rectangle2D.Float, AffineTransform)}.
     *
     * @param rect the rectangle to snap
     * @param transform the affine transform that this rectangle will be
     * painted with
     *
     * @return the snapped rectangle
     *
     * @see #roundRect(Rectangle2D.Float, AffineTransform)
     * @see #untransformValue(double, boolean, boolean, java.awt.geom.AffineTransform)
     * @see #applyRounding(double, com.dallator.util.awt.PixelSnapper.Rounder, boolean, boolean, java.awt.geom.AffineTransform)
     */
    public Rectangle2D.Double snapRect(Rectangle2D.Double rect,
            AffineTransform transform) {
        // The split is the same as in the float version: the origin is rounded with translation,
        // the extent snapped without it.
        rect.x = applyRounding(rect.x, NEAREST, false, false, transform);
        rect.y = applyRounding(rect.y, NEAREST, true, false, transform);
        rect.width = applyRounding(rect.width, ZERO_SNAP, false, true,
                transform);
        rect.height = applyRounding(rect.height, ZERO_SNAP, true, true,
                transform);
        return rect;
    }

    /**
     * Applies the specified transformation to the <CODE>val</CODE> parameter,
     * with consideration for the X or Y coordinates based on
     * <CODE>isY</CODE>, and rounds the result with <CODE>rounder</CODE>.  This
     * method can optionally ignore the translation component of the
     * <CODE>transform</CODE> parameter specified by
     * <CODE>ignoreTranslate</CODE>.
     *
     * @param val the value to apply the rounder to
     * @param rounder the rounding strategy to use.
     * @param isY whether this value represents a y value as opposed to an x
     * value.
     * @param ignoreTranslate ignore translation
     * @param transform the transform to use
     *
     * @return the corresponding float value
     */
    public float applyRounding(final float val, final Rounder rounder,
            final boolean isY, final boolean ignoreTranslate,
            final AffineTransform transform) {
        // A null transform returns the input untouched and skips the rounder too, so even FLOOR or
        // MIN_ONE leave the value as it was.
        if (transform != null) {
            final double scale;
            final double tr;
            if (isY) {
                scale = transform.getScaleY();
                tr = ignoreTranslate ? 0 : transform.getTranslateY();
            } else {
                scale = transform.getScaleX();
                tr = ignoreTranslate ? 0 : transform.getTranslateX();
            }
            // Only the diagonal scale and the translation are read, and shear terms are ignored.
            // This matches untransformValue, which undoes exactly this mapping. The product is
            // formed in double and narrowed to float once before rounding.
            return rounder.round((float) (val * scale + tr));
        } else {
            return val;
        }
    }

    /**
     * Applies the specified transformation to the <CODE>val</CODE> parameter,
     * with consideration for the X or Y coordinates based on
     * <CODE>isY</CODE>.  This is the double-precision analog to
     * {@link #applyRounding(float, com.dallator.util.awt.PixelSnapper.Rounder, boolean, boolean, java.awt.geom.AffineTransform)}
     *
     * @param val the value
     * @param rounder the rounder to apply
     * @param isY whether to use the y coordinate
     * @param ignoreTranslate whether to ignore translation
     * @param transform the transform to use
     *
     * @return the rounded value
     */
    public double applyRounding(final double val, final Rounder rounder,
            final boolean isY, final boolean ignoreTranslate,
            final AffineTransform transform) {
        if (transform != null) {
            final double scale;
            final double tr;
            if (isY) {
                scale = transform.getScaleY();
                tr = ignoreTranslate ? 0 : transform.getTranslateY();
            } else {
                scale = transform.getScaleX();
                tr = ignoreTranslate ? 0 : transform.getTranslateX();
            }
            // This is the double analog; nothing is narrowed, so the rounder sees the full double
            // result.
            return rounder.round(val * scale + tr);
        } else {
            return val;
        }
    }

    /**
     * Inverts the specified transformation operation transform on the endpoints
     * of the input <CODE>line</CODE> variable, with consideration for whether
     * to ignore the translate component if any via
     * <CODE>ignoreTranslate</CODE>.
     *
     * @param line the line to untransform
     * @param ignoreTranslate whether to ignore any translational component of
     * the transform parameter
     * @param transform the transform
     */
    public void untransformLine(final Line2D.Float line,
            final boolean ignoreTranslate,
            final AffineTransform transform) {
        // Each endpoint is mapped on its own axis as (v - translation) / scale. The line is
        // changed in place.
        line.x1 = untransformValue(line.x1, false, ignoreTranslate, transform);
        line.y1 = untransformValue(line.y1, true, ignoreTranslate, transform);
        line.x2 = untransformValue(line.x2, false, ignoreTranslate, transform);
        line.y2 = untransformValue(line.y2, true, ignoreTranslate, transform);
    }

    /**
     * Inverts the specified transformation operation transform on the endpoints
     * of the input <CODE>line</CODE> variable, with consideration for whether
     * to ignore the translate component if any via
     * <CODE>ignoreTranslate</CODE>. This is the double-precision analog to
     * {@link #untransformLine(Line2D.Float, boolean, AffineTransform)}
     *
     * @param line the line to untransform
     * @param ignoreTranslate whether to ignore any translational component of
     * the transform parameter
     * @param transform the transform
     */
    public void untransformLine(final Line2D.Double line,
            final boolean ignoreTranslate,
            final AffineTransform transform) {
        line.x1 = untransformValue(line.x1, false, ignoreTranslate, transform);
        line.y1 = untransformValue(line.y1, true, ignoreTranslate, transform);
        line.x2 = untransformValue(line.x2, false, ignoreTranslate, transform);
        line.y2 = untransformValue(line.y2, true, ignoreTranslate, transform);
    }

    /**
     * Applies the inverse of the specified transformation transform the
     * specified rectangle.
     *
     * @param rect the rectangle
     * @param transform the transform
     *
     * @return the rectangle
     *
     * @see #untransformLine(Line2D.Float, boolean, AffineTransform)
     */
    public Rectangle2D.Float untransformRect(final Rectangle2D.Float rect,
            final AffineTransform transform) {
        // The origin subtracts the translation, while width and height pass ignoreTranslate true
        // and are only divided by the scale, mirroring how snapRect treated them.
        rect.x = untransformValue(rect.x, false, false, transform);
        rect.y = untransformValue(rect.y, true, false, transform);
        rect.width = untransformValue(rect.width, false, true, transform);
        rect.height = untransformValue(rect.height, true, true, transform);
        return rect;
    }

    /**
     * Applies the inverse of the specified transformation transform the
     * specified rectangle.  This is the double-precision analog to
     * {@link #untransformRect(Rectangle2D.Float, AffineTransform)}.
     *
     * @param rect the rectangle
     * @param transform the transform
     *
     * @return the rectangle
     *
     * @see #untransformRect(Rectangle2D.Float, AffineTransform)
     */
    public Rectangle2D.Double untransformRect(final Rectangle2D.Double rect,
            final AffineTransform transform) {
        rect.x = untransformValue(rect.x, false, false, transform);
        rect.y = untransformValue(rect.y, true, false, transform);
        rect.width = untransformValue(rect.width, false, true, transform);
        rect.height = untransformValue(rect.height, true, true, transform);
        return rect;
    }

    /**
     * Untransforms the specified shape. A <CODE>Path2D</CODE> is modified in
     * place, any other shape is copied into a new path.
     *
     * @param inShape the shape
     * @param ignoreTranslate whether to ignore any translational component of
     * the transform parameter
     * @param transform the transform
     *
     * @return the shape
     *
     * @see #untransformLine(Line2D.Float, boolean, AffineTransform)
     */
    public Shape untransformShape(final Shape inShape,
            final boolean ignoreTranslate,
            final AffineTransform transform) {
        if (transform != null) {
            // Built in this order, the transform maps x to (x - tx) / sx, since
            // AffineTransform.scale followed by translate applies the translation to points first.
            // Swapping the two calls would give x / sx - tx and disagree with untransformValue.
            final AffineTransform untransform = new AffineTransform();
            untransform.scale(1.0 / transform.getScaleX(),
                    1.0 / transform.getScaleY());
            if (!ignoreTranslate) {
                untransform.translate(-transform.getTranslateX(),
                        -transform.getTranslateY());
            }
            // A Path2D is changed in place and returned as the same object, so every holder of
            // that path sees the change.
            if (inShape instanceof Path2D) {
                ((Path2D) inShape).transform(untransform);
                return inShape;
            } else {
                // Any other shape is copied into a new GeneralPath, and the input shape is left as
                // it was.
                final GeneralPath path = new GeneralPath(inShape);
                path.transform(untransform);
                return path;
            }
        } else {
            // With a null transform the very same shape is returned, whatever ignoreTranslate
            // says.
            return inShape;
        }
    }

    /**
     * Inverts the specified transform on the input coordinate <CODE>val</CODE>,
     * with consideration to whether the value represents an x value or y value
     * via <CODE>isY</CODE>, and with consideration for whether to ignore the
     * translate component if any via <CODE>ignoreTranslate</CODE>
     *
     * @param val the original value
     * @param isY whether the value represents an x value or y value
     * @param ignoreTranslate whether to ignore any translate component of the
     * transform
     * @param transform the transform
     *
     * @return the corresponding floating point value.
     */
    public float untransformValue(final float val,
            final boolean isY,
            final boolean ignoreTranslate,
            final AffineTransform transform) {
        // This computes (v - translation) / scale in double and narrows once. A zero scale gives
        // an infinite or NaN result, not an exception, because this is floating-point division.
        if (transform != null) {
            final double scale;
            final double tr;
            if (isY) {
                scale = transform.getScaleY();
                tr = ignoreTranslate ? 0 : transform.getTranslateY();
            } else {
                scale = transform.getScaleX();
                tr = ignoreTranslate ? 0 : transform.getTranslateX();
            }
            return (float) ((val - tr) / scale);
        } else {
            return val;
        }
    }

    /**
     * Inverts the specified transform on the input coordinate <CODE>val</CODE>,
     * with consideration to whether the value represents an x value or y value
     * via <CODE>isY</CODE>, and with consideration for whether to ignore the
     * translate component if any via <CODE>ignoreTranslate</CODE>.  This is the
     * double-precision analog to
     * {@link #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)}.
     *
     * @param val the value to untransform
     * @param isY whether this is a y value
     * @param ignoreTranslate whether to ignore translation
     * @param transform the transform
     *
     * @return the untransformed value
     *
     * @see #untransformValue(float, boolean, boolean, java.awt.geom.AffineTransform)
     */
    public double untransformValue(final double val,
            final boolean isY,
            final boolean ignoreTranslate,
            final AffineTransform transform) {
        // With x scale 2 and translation 5, a device value of 26 maps back to 10.5.
        if (transform != null) {
            final double scale;
            final double tr;
            if (isY) {
                scale = transform.getScaleY();
                tr = ignoreTranslate ? 0 : transform.getTranslateY();
            } else {
                scale = transform.getScaleX();
                tr = ignoreTranslate ? 0 : transform.getTranslateX();
            }
            return (val - tr) / scale;
        } else {
            return val;
        }
    }

    /**
     * Returns <CODE>0f</CODE> if the specified value is not less than 1 and its
     * integer part is even, or <CODE>0.5f</CODE> otherwise.
     *
     * @param val the value
     *
     * @return the corresponding float value
     */
    public float halfPixelOffset(final float val) {
        // The result is 0 only for values of at least 1 whose truncated integer part is even: 2.0
        // and 2.7 give 0, 3.0 gives 0.5, and any value below 1, including 0 and negatives, gives
        // 0.5. NaN fails the comparison and casts to 0, so it gives 0. Values past the int range
        // cast to Integer.MAX_VALUE, which is odd, and give 0.5.
        return !(val < 1) && (((int) val) % 2 == 0) ? 0f : 0.5f;
    }

    /**
     * Returns <CODE>0</CODE> if the specified value is not less than 1 and its
     * integer part is even, or <CODE>0.5</CODE> otherwise.
     *
     * @param val the value
     *
     * @return the corresponding double value
     */
    public double halfPixelOffset(final double val) {
        // The double version follows the same rule: 4.0 gives 0 and 5.0 gives 0.5.
        return !(val < 1) && (((int) val) % 2 == 0) ? 0 : 0.5;
    }

    /**
     * This interface specifies a method for rounding values, a function of
     * some kind
     */
    public interface Rounder {

        /**
         * Returns the rounded value of the specified input value,
         * <CODE>in</CODE>, using some arbitrary method of rounding.
         *
         * @param in the value to round
         *
         * @return the rounded value
         */

        public float round(float in);

        /**
         * Returns the rounded value of the specified input value,
         * <CODE>in</CODE>, using some arbitrary method of rounding.  This is
         * the double-precision analog to
         * {@link #round(float)}.
         *
         * @param in the value to round
         *
         * @return the rounded value
         *
         * @see #round(float)
         */

        public double round(double in);
    }

    /**
     * No-op passthrough rounder
     */
    public static class IdentityRounder implements Rounder {

        /**
         * The input comes back exactly, NaN and infinities included.
         */
        @Override
        public float round(float in) {
            return in;
        }

        @Override
        public double round(double in) {
            return in;
        }
    }

    /**
     * Returns the result from invoking {@link java.lang.Math#floor(double)} on
     * each of {@link #round(float)} and {@link #round(double)}, which is the
     * "greatest lower bound" of the input.  Therefore:
     * <PRE>
     * float rounded = floorRounder.round(3.8f) //rounded == 3
     * </PRE>
     */
    public static class FloorRounder implements Rounder {

        /**
         * The cast back from Math.floor is exact, because the floor of any float value is itself
         * representable as a float.
         */
        @Override
        public float round(float in) {
            return (float) Math.floor(in);
        }

        @Override
        public double round(double in) {
            return Math.floor(in);
        }
    }

    /**
     * A thin wrapper around {@link java.lang.Math#round(float)} and {@link
     * java.lang.Math#round(double)}, which is the "nearest integer" rounding
     * function.  Therefore:
     * <PRE>
     * float rounded = nearestRounder.round(3.2f) //rounded == 3
     * //            = nearestRounder.round(3.8f) //rounded == 4
     * </PRE>
     */
    public static class NearestRounder implements Rounder {

        /**
         * Math.round(float) returns an int, so NaN becomes 0 and values beyond the int range
         * saturate before widening back to float. Halves round up: 2.5 gives 3 and -2.5 gives -2.
         */
        @Override
        public float round(float in) {
            return Math.round(in);
        }

        /**
         * The double version goes through long, so NaN becomes 0 and results clamp at the long
         * range.
         */
        @Override
        public double round(double in) {
            return Math.round(in);
        }
    }

    /**
     * Returns the result from invoking {@link java.lang.Math#round(float)} on
     * the input values of {@link #round(float)} and {@link #round(double)}, and
     * then enforces that the returned value is always greater-than-or-equal
     * to a specified value.
     */
    public static class MinimumRounder implements Rounder {

        /**
         * The float and double minimums are held separately, so the two round methods may enforce
         * different floors.
         */
        private final float minFloat;
        private final double minDouble;

        /**
         * Constructs a minimum rounder with the specified values for the
         * minimum output value of each method in this class.
         *
         * @param minFloat the minimum for {@link #round(float)}
         * @param minDouble the minimum for {@link #round(double)}
         */
        public MinimumRounder(float minFloat, double minDouble) {
            this.minFloat = minFloat;
            this.minDouble = minDouble;
        }

        @Override
        public float round(float in) {
            // Rounding happens before the clamp. For MIN_ONE, 0.4 rounds to 0 and is raised to 1,
            // and a negative result such as -3 is raised to 1 as well.
            final float rounded = Math.round(in);
            return rounded < minFloat ? minFloat : rounded;
        }

        @Override
        public double round(double in) {
            // The double version uses the same order, and NaN rounds to 0 and is then raised to
            // the minimum.
            final double rounded = Math.round(in);
            return rounded < minDouble ? minDouble : rounded;
        }
    }

    /**
     * Returns the result from invoking {@link java.lang.Math#ceil(double)} on
     * each of {@link #round(float)} and {@link #round(double)}, which is the
     * "least upper bound" of the input.  Therefore:
     * <PRE>
     * float rounded = ceilingRounder.round(3.2f) //rounded == 4
     * </PRE>
     */
    public static class CeilRounder implements Rounder {

        @Override
        public float round(float in) {
            // Math.ceil of -0.5 is -0.0, so small negatives come back as negative zero.
            return (float) Math.ceil(in);
        }

        @Override
        public double round(double in) {
            return Math.ceil(in);
        }
    }

    /**
     * A rounder that implements the following approach to rounding that respects
     * certain tolerance values. With an argument <CODE>val</CODE>:
     * <OL>
     * <LI>If <CODE>val</CODE> lies outside the open range (-1, 1), it is
     * rounded to the nearest integer</LI>
     * <LI>otherwise if <CODE>|val| &gt; tolerance</CODE>, the sign of
     * <CODE>val</CODE> is returned</LI>
     * <LI>otherwise <CODE>val / tolerance</CODE> is returned</LI>
     * </OL>
     */
    public static class ToleranceRounder implements Rounder {

        /**
         * Each tolerance is both the threshold and the divisor. With a tolerance of 0, an input of
         * 0 reaches 0 / 0 and yields NaN.
         */
        private final float toleranceFloat;
        private final double toleranceDouble;

        /**
         * Constructs a rounder with the specified tolerances on each method
         *
         * @param toleranceFloat the tolerance for {@link #round(float)}
         * @param toleranceDouble the tolerance for {@link #round(double)}
         */
        public ToleranceRounder(float toleranceFloat, double toleranceDouble) {
            this.toleranceFloat = toleranceFloat;
            this.toleranceDouble = toleranceDouble;
        }

        @Override
        public float round(float in) {
            // The bounds are strict, so exactly 1 or -1 goes to Math.round and stays 1 or -1, the
            // same value the sign branch gives just inside them.
            if (in > -1 && in < 1) {
                //small values beyond the tolerance keep only their sign
                if (in > toleranceFloat || in < -toleranceFloat) {
                    return Math.signum(in);
                } else {
                    // Dividing by the tolerance keeps the output continuous at its edge. With 0.3,
                    // an input of 0.3 gives 1.0, matching the sign branch just beyond it, while
                    // 0.15 gives 0.5 and 0 stays 0.
                    return in / toleranceFloat;
                }
            } else {
                // Outside (-1, 1), -1.5 gives -1 and 1.5 gives 2. NaN fails the range test, ends
                // up here and becomes 0.
                return Math.round(in);
            }
        }

        @Override
        public double round(double in) {
            // These are the same three branches in double, using toleranceDouble for both the
            // threshold and the divisor.
            if (in > -1 && in < 1) {
                //small values beyond the tolerance keep only their sign
                if (in > toleranceDouble || in < -toleranceDouble) {
                    return Math.signum(in);
                } else {
                    return in / toleranceDouble;
                }
            } else {
                return Math.round(in);
            }
        }
    }
}
