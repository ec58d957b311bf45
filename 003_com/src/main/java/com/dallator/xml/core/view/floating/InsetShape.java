package com.dallator.xml.core.view.floating;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.marker.BasicShapeBuilder;

/**
 * Inset shapes define a shape that is offset from the float box, useful for text inside the box
 *
 * @see BasicShapeBuilder
 */
class InsetShape extends BoxEdges {

    /** Offsets from left, right, top, bottom. */
    private final float[] offsets;

    public InsetShape(FloatPositionData floatBox, ComputedValue value) {
        super(floatBox);

        FloatRect bounds = referenceBounds();
        ComputedValue functionParams = value.getFunctionParams();

        // The insets are resolved against the reference box width and height.
        float[] insets = BasicShapeBuilder.insetsFromValue(functionParams, bounds.width, bounds.height, floatBox.floatBox);
        if (insets != null) {
            this.offsets = insets;
        } else {
            this.offsets = null;
        }
        
        BorderRadii borderRadii = BorderRadii.parseShorthand(functionParams, floatBox.floatBox);
        if(borderRadii != null && borderRadii.hasRadius())
        {
            // Radii are resolved against the box reduced by the insets. For example, width 200
            // with insets[1]=10 and insets[3]=20 gives 170.
            float[][] radii = borderRadii.resolveRadii(bounds.width - insets[1] - insets[3], bounds.height - insets[0] - insets[2]);
            // Only two corners are kept as x,y pairs: indices 1 and 2 for a right float, 0 and 3
            // otherwise.
            if(isRightFloat())
                cachedEdges = new float[] {radii[1][0] , radii[1][1], radii[2][0], radii[2][1]};
            else
                cachedEdges = new float[] {radii[0][0], radii[0][1], radii[3][0], radii[3][1]};
        }
        else
            cachedEdges = null;
        
        // The shape comes from the full value, not from the offsets computed here.
        floatBox.floatBox.setShape(BasicShapeBuilder.shapeFromBox(value, referenceBounds(), floatBox.floatBox));
    }

    @Override
    protected float[] computeBoxEdges() {
        // cachedEdges is set in the constructor, so this hook supplies nothing.
        return null;
    }

    /**
     * Return the left offset plus the left offset for an inset
     */
    @Override
    protected float getLeftOffset(boolean relative) {
        // Relative offsets ignore the insets. Absolute offsets add the inset on the left and
        // bottom and subtract it on the right and top.
        if(offsets == null || relative)
            return super.getLeftOffset(relative);
        else
            return super.getLeftOffset(false) + offsets[0];
    }

    /**
     * Return the right offset minus the right offset for an inset
     */
    @Override
    protected float getRightOffset(boolean relative) {
        if(offsets == null || relative)
            return super.getRightOffset(relative);
        else
            return super.getRightOffset(false) - offsets[1];
    }

    /**
     * Return the top offset minus the top offset for an inset
     */
    @Override
    protected float getTopOffset(boolean relative) {
        if(offsets == null || relative)
            return super.getTopOffset(relative);
        else
            return super.getTopOffset(false) - offsets[2];
    }

    /**
     * Return the bottom offset plus the bottom offset for an inset
     */
    @Override
    protected float getBottomOffset(boolean relative) {
        if(offsets == null || relative)
            return super.getBottomOffset(relative);
        else
            return super.getBottomOffset(false) + offsets[3];
    }

}
