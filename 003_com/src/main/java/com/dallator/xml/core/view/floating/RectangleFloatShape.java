/*
 * Treats the float as a plain rectangle moved in to its reference box. The constructor records
 * that rectangle on the float box. computeInlineOffset tests inline content against it, grown by
 * the shape margin on every side.
 */
package com.dallator.xml.core.view.floating;

import com.dallator.xml.core.util.FloatRect;

import java.awt.Shape;

/**
 * Rectangle shaped float box.
 */
class RectangleFloatShape extends FloatShape {
    /**
     * Create an instance for the given positioning context.
     * 
     * @param context the positioning context of this float.
     */
    RectangleFloatShape(FloatPositionData context) {
        super(context);
        // The rectangle uses getBottomOffset as its x and getLeftOffset as its y. Its width is
        // getRightOffset minus x, and its height is getTopOffset minus y.
        getBoxInfo().setShape((Shape) new FloatRect(getBottomOffset(false), getLeftOffset(false),
                       getRightOffset(false) - getBottomOffset(false), 
                       getTopOffset(false) - getLeftOffset(false)));
    }

    @Override
    protected float computeInlineOffset(float outerLeft, float outerTop, float outerRight, float outerBottom) {
        // Grows the rectangle by the margin on each side. For example, with margin 5 and edges at
        // 10 and 110, content is tested against 5..115.
        return computeRectOffset(getBottomOffset(false) - margin, getLeftOffset(false) - margin, 
                        getRightOffset(false) + margin, getTopOffset(false) + margin, 
                        outerLeft, outerTop, outerRight, outerBottom, isRightFloat());
    }

    @Override
    protected boolean isShapedByImage() {
        return false;
    }
}
