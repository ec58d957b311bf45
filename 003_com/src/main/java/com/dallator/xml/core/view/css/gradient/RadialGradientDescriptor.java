package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.CssValue;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Radial gradient descriptor.
 */
public final class RadialGradientDescriptor extends GradientDescriptor {

    /** Shapes */
    public enum Shape {
        UNDEFINED,
        AUTO,
        CIRCLE,
        ELLIPSE,
    }

    /** Extents */
    public enum Extent {
        UNDEFINED,
        CLOSEST_SIDE,
        FARTHEST_SIZE,
        CLOSEST_CORNER,
        FARTHEST_CORNER,
    }



    /** The shape */
    private Shape shape = Shape.AUTO;

    /** The extent */
    private Extent extent = Extent.FARTHEST_CORNER;

    /** Radius X */
    private CssValue radiusX;

    /** Radius Y */
    private CssValue radiusY;

    /** Center X */
    private CssValue centerX;

    /** Center Y */
    private CssValue centerY;



    /**
     * Sets the shape.
     */
    public void setShape(Shape shape) {
        // The cache is cleared only when the value changes; CssValue setters compare by identity,
        // so an equal but distinct value still clears it.
        if (shape != this.shape) {
            this.shape = shape;
            clearCache();
        }
    }



    /**
     * Returns the shape.
     */
    public Shape getShape() {
        return shape;
    }



    /**
     * Sets the extent.
     */
    public void setExtent(Extent extent) {
        if (extent != this.extent) {
            this.extent = extent;
            clearCache();
        }
    }



    /**
     * Returns the extent.
     */
    public Extent getExtent() {
        return extent;
    }



    /**
     * Sets the horizontal radius.
     */
    public void setRadiusX(CssValue length) {
        if (length != radiusX) {
            radiusX = length;
            clearCache();
        }
    }



    /**
     * Returns the horizontal radius.
     */
    public CssValue getRadiusX() {
        return radiusX;
    }



    /**
     * Sets the horizontal center position.
     */
    public void setCenterX(CssValue length) {
        if (length != centerX) {
            centerX = length;
            clearCache();
        }
    }



    /**
     * Returns the horizontal center position.
     */
    public CssValue getCenterX() {
        return centerX;
    }



    /**
     * Sets the vertical center position.
     */
    public void setCenterY(CssValue length) {
        if (length != centerY) {
            centerY = length;
            clearCache();
        }
    }



    /**
     * Returns the vertical center position.
     */
    public CssValue getCenterY() {
        return centerY;
    }



    /**
     * Sets the vertical radius.
     */
    public void setRadiusY(CssValue length) {
        if (length != radiusY) {
            radiusY = length;
            clearCache();
        }
    }



    /**
     * Returns the vertical radius.
     */
    public CssValue getRadiusY() {
        return radiusY;
    }



    @Override
    protected Paint createPaint(float x, float y, float width, float height) {
        // Zero stops give no paint and one stop a solid color, as a gradient needs at least two.
        switch (getStopCount()) {
        case 0:
            return null;
        case 1:
            return getStop(0).getColor();
        default:
            // create paint
            Ellipse2D.Float bounds = ellipseBounds(x, y, width, height);
            Point2D.Float center = new Point2D.Float((float) bounds.getCenterX(), (float) bounds.getCenterY());
            float radiusX = (float) bounds.getWidth() / 2;
            float radiusY = (float) bounds.getHeight() / 2;

            // The paint is a circle of radiusX about the origin, moved to the center by the
            // transform: the screen's XRender pipeline computes a radial paint in fixed point and
            // goes wrong far from the paint's origin (the preview's 2400 dpi units). For an
            // ellipse the y axis is scaled, e.g. radiusX 50 and radiusY 25 scale y by 0.5.
            AffineTransform transform = AffineTransform.getTranslateInstance(center.getX(), center.getY());
            if (radiusX != radiusY) {
                transform.scale(1, radiusY / radiusX);
            }

            ColorStops.Spread mode = isRepeating() ? ColorStops.Spread.MIN_TO_MAX : ColorStops.Spread.ZERO_TO_MAX;
            ColorStops stops = new ColorStops(this, radiusX, mode);
            if (stops.hasSingleColor()) {
                // all stops share one color, so paint it solid
                return stops.getColors()[0];
            } else if (isDegenerate(stops)) {
                return stops.averageColor();
            } else {
                MultipleGradientPaint.CycleMethod cycle = isRepeating()
                    ? MultipleGradientPaint.CycleMethod.REPEAT
                    : MultipleGradientPaint.CycleMethod.NO_CYCLE;
                Point2D.Float origin = new Point2D.Float();
                return new RadialGradientPaint(origin, stops.getRadius(), origin, stops.getPositions(), stops.getColors(), cycle, MultipleGradientPaint.ColorSpaceType.SRGB, transform);
            }
        }
    }



    /**
     * Returns the ellipse bounds.
     */
    private Ellipse2D.Float ellipseBounds(float x, float y, float width, float height) {
        // get the ellipse center
        float cX = resolveLength(centerX, width);
        // Center offsets are relative to the box; an unset center resolves to half the width or
        // height.
        float cY = resolveLength(centerY, height);
        float centerX = x + cX;
        float centerY = y + cY;

        // determine the radius
        boolean circle = (resolveShape() == Shape.CIRCLE);
        float radiusX = resolveRadius(width, height, cX, cY, circle, false);
        float radiusY = resolveRadius(width, height, cX, cY, circle, true);

        // create ellipse
        return new Ellipse2D.Float(centerX - radiusX, centerY - radiusY, radiusX * 2, radiusY * 2);
    }



    /** Returns the resolved length */
    private float resolveLength(CssValue length, float defaultValue) {
        return length != null ? length.resolve(defaultValue) : 0.5f * defaultValue;
    }



    /** Returns the resolved shape */
    private Shape resolveShape() {
        // AUTO becomes CIRCLE only when radiusX alone is set; otherwise it is an ELLIPSE.
        return shape == Shape.AUTO ? ((radiusX == null || radiusY != null) ? Shape.ELLIPSE : Shape.CIRCLE) : shape;
    }



    /** Returns the x radius for the given box size */
    private float resolveRadius(float width, float height, float centerX, float centerY, boolean circle, boolean vertical) {
        // return value if there is an explicit size
        CssValue radius = selectRadius(vertical);
        if (radius != null) {
            // For a circle, a percentage radius resolves against the smaller box side.
            float defaultValue = circle ? Math.min(width, height) : vertical ? height : width;
            return radius.resolve(defaultValue);
        } else  {
            // compute the extent
            switch (extent) {
            case CLOSEST_SIDE:
                return sideDistance(width, height, centerX, centerY, circle, vertical, false);
            case FARTHEST_SIZE:
                return sideDistance(width, height, centerX, centerY, circle, vertical, true);
            case CLOSEST_CORNER:
                return cornerDistance(width, height, centerX, centerY, circle, vertical, false);
            case FARTHEST_CORNER:
                return cornerDistance(width, height, centerX, centerY, circle, vertical, true);
            }
        }

        return 0;
    }



    /**
     * Returns the explicit radius for the given axis.
     */
    private CssValue selectRadius(boolean vertical) {
        // Without radiusY the vertical radius falls back to radiusX, so one value yields equal
        // radii.
        return vertical && radiusY != null ? radiusY : radiusX;
    }



    /**
     * Returns the distance from the center to the closest/farthest side.
     */
    private float sideDistance(float width, float height, float centerX, float centerY, boolean circle, boolean vertical, boolean farthest) {
        if (circle) {
            float xd = oppositeEdge(width, centerX, farthest), yd = oppositeEdge(height, centerY, farthest);
            return farthest ? Math.max(xd, yd) : Math.min(xd, yd);
        } else {
            return vertical ? oppositeEdge(height, centerY, farthest) : oppositeEdge(width, centerX, farthest);
        }
    }



    /**
     * Returns the distance from the center to the closest/farthest corner.
     */
    private float cornerDistance(float width, float height, float centerX, float centerY, boolean circle, boolean vertical, boolean farthest) {
        // A circle reaches the corner, so its radius is the hypotenuse of the two edge distances.
        if (circle) {
            float xd = oppositeEdge(width, centerX, farthest);
            float yd = oppositeEdge(height, centerY, farthest);
            return (float) Math.sqrt(xd * xd + yd * yd);
        }

        float xd, yd;
        xd = oppositeEdge(width, centerX, farthest);
        yd = oppositeEdge(height, centerY, farthest);
        if (xd == 0 || yd == 0) {
            return (vertical ? yd : xd) * (float) Math.sqrt(2);
        }

        // The ellipse keeps the aspect ratio of the edge distances and passes through the corner,
        // giving radii sqrt(2) times those distances, e.g. 30 and 40 give about 42.4 and 56.6.
        boolean vertMajorAx = yd > xd;
        float frac = vertMajorAx
            ? (float) Math.sqrt(yd * yd - xd * xd) / yd
            : (float) Math.sqrt(xd * xd - yd * yd) / xd;

        xd = oppositeEdge(width, centerX, farthest);
        yd = oppositeEdge(height, centerY, farthest);
        float d = vertMajorAx
            ? (float) Math.sqrt((yd * yd + xd * xd - yd * yd * frac * frac) / (1 - frac * frac))
            : (float) Math.sqrt((yd * yd + xd * xd - xd * xd * frac * frac) / (1 - frac * frac));

        // When the requested axis is not the major one, the minor radius is returned.
        return vertical ^ vertMajorAx
            ? d * (float) Math.sqrt(1 - frac * frac)
            : d;
    }



    /**
     * Returns the distance to the opposite edge.
     */
    private float oppositeEdge(float size, float pos, boolean farthest) {
        // Example: size 100, position 30 gives 30 to the closest edge and 70 to the farthest.
        if (pos < size / 2) {
            return farthest ? size - pos : pos;
        } else {
            return farthest ? pos : size - pos;
        }
    }



    /**
     * Returns <code>true</code> if the gradient is degenerate.
     */
    private boolean isDegenerate(ColorStops stops) {
        return stops.getRadius() == 0;
    }
}
