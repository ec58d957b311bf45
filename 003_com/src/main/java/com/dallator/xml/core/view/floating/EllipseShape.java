package com.dallator.xml.core.view.floating;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.marker.BasicShapeBuilder;

import java.awt.geom.Ellipse2D;

/**
 * Float that is in the shape of a circle or ellipse for determining line-exclusion
 */
class EllipseShape extends FloatShape{

    /** The defined ellipse */
    private final Ellipse2D.Float ellipse;
    /** X radius of the ellipse */
    private final float radiusX;
    /** Y radius of the ellipse */
    private final float radiusY;
    /** Ellipse center x*/
    private final float centerX;
    /** Ellipse center y*/
    private final float centerY;

    /**
     * An ellipse shape.  If defined as a circle, the radius defined will be both horizontal and vertical.
     *
     * @param floatPositionData the box that the float is in
     * @param data used to create the shape, the parameters of the circle or ellipse
     */
    EllipseShape(FloatPositionData floatPositionData, ComputedValue data) {
        super(floatPositionData);

        FloatRect bounds = referenceBounds();

        // The cast requires the builder to return an Ellipse2D.Float for this value.
        ellipse = (Ellipse2D.Float)BasicShapeBuilder.shapeFromBox(data, bounds, getBoxInfo());
        getBoxInfo().setShape(ellipse);

        // Position offsets are measured from the box centre, because they are added to half the
        // extent below.
        float[] position = BasicShapeBuilder.parsePosition(data.getFunctionParams(), bounds.width, bounds.height, getBoxInfo());
        float xr, yr;
        // A circle has one radius, which is used for both axes.
        if(data.isFunction(CssFunction.CIRCLE))
            xr = yr = BasicShapeBuilder.circleRadius(data.getFunctionParams(), bounds.width, bounds.height, getBoxInfo(), position);
        else
        {
            Float[] radii = BasicShapeBuilder.ellipseRadii(data.getFunctionParams(), bounds.width, bounds.height, getBoxInfo(), position);
            xr = radii[0];
            yr = radii[1];
        }
        // values to keep around for later computation
        centerX = getBottomOffset(false) + bounds.width / 2f + position[0];
        centerY = getLeftOffset(false) + bounds.height / 2f + position[1];
        // The margin grows both radii. A radius of 50 with margin 5 excludes out to 55.
        radiusX = xr + margin;
        radiusY = yr + margin;
    }

    @Override
    protected boolean isShapedByImage() {
        return true;
    }

    /**
     * Compute the farthest point into the line allowed by the shape
     *
     * @param floatBottom bottom bound of the float
     * @param floatTop top bound of the float
     * @param start left side of the line
     * @param end right side of the line
     * @return how far this shape extends into the line
     */
    @Override
    protected float computeInlineOffset(final float floatBottom, final float floatTop, final float start, final float end) {
        return computeEllipseOffset(centerX, centerY, radiusX, radiusY, floatBottom, floatTop, start, end, isRightFloat());
    }

}
