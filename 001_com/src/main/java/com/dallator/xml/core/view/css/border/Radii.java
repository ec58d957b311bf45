/*
 * Holds a horizontal and a vertical radius for each of the four border corners as LengthProperty
 * values. The setters parse a CSS value into each corner's pair, computeAbsolute resolves
 * horizontal radii against one size and vertical radii against another, and hasAnyRadius and
 * getRadii then read the resulting pixel fields.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.LengthProperty;
import org.w3c.dom.css.CSSValue;

/**
 * A border Radii container specifying radii for each of four corners.
 */
public class Radii {
    /**
     * Final references created once in the constructor; the setters change these objects in place
     * rather than replacing them.
     */
    public final LengthProperty topLeftX,
            topLeftY,
            topRightX,
            topRightY,
            bottomRightX,
            bottomRightY,
            bottomLeftX,
            bottomLeftY;

    public Radii() {
        topLeftX = new LengthProperty();
        topLeftY = new LengthProperty();
        topRightX = new LengthProperty();
        topRightY = new LengthProperty();
        bottomRightX = new LengthProperty();
        bottomRightY = new LengthProperty();
        bottomLeftX = new LengthProperty();
        bottomLeftY = new LengthProperty();
    }

    public void setTopLeft(CSSValueImpl css,
                           int lengthType,
                           float parentSize) {
        applyRadius(css, lengthType, parentSize,
                    topLeftX, topLeftY);
    }

    public void setTopRight(CSSValueImpl css,
                            int lengthType,
                            float parentSize) {
        applyRadius(css, lengthType, parentSize,
                    topRightX, topRightY);
    }

    public void setBottomRight(CSSValueImpl css,
                               int lengthType,
                               float parentSize) {
        applyRadius(css, lengthType, parentSize,
                    bottomRightX, bottomRightY);
    }

    public void setBottomLeft(CSSValueImpl css,
                              int lengthType,
                              float parentSize) {
        applyRadius(css, lengthType, parentSize,
                    bottomLeftX, bottomLeftY);
    }

    public void computeAbsolute(int absoluteHorizontal,
                                int absoluteVertical) {
        // Each X radius resolves against absoluteHorizontal and each Y radius against
        // absoluteVertical.
        topLeftX.computeAbsolute(absoluteHorizontal);
        topLeftY.computeAbsolute(absoluteVertical);
        topRightX.computeAbsolute(absoluteHorizontal);
        topRightY.computeAbsolute(absoluteVertical);
        bottomRightX.computeAbsolute(absoluteHorizontal);
        bottomRightY.computeAbsolute(absoluteVertical);
        bottomLeftX.computeAbsolute(absoluteHorizontal);
        bottomLeftY.computeAbsolute(absoluteVertical);
    }

    /**
     * True when any of the eight pixel values is positive; a corner with only one positive axis
     * still counts.
     */
    public boolean hasAnyRadius() {
        return
                topLeftX.pixel > 0 ||
                topLeftY.pixel > 0 ||
                topRightX.pixel > 0 ||
                topRightY.pixel > 0 ||
                bottomRightX.pixel > 0 ||
                bottomRightY.pixel > 0 ||
                bottomLeftX.pixel > 0 ||
                bottomLeftY.pixel > 0;
    }

    /**
     * Returns four {x, y} pairs clockwise from the top-left: top-left, top-right, bottom-right,
     * bottom-left. Returns null when no radius is positive, so callers can treat null as square
     * corners.
     */
    public int[][] getRadii() {
        if (hasAnyRadius()) {
            int[][] radii = new int[][]{
                            {topLeftX.pixel, topLeftY.pixel},
                            {topRightX.pixel, topRightY.pixel},
                            {bottomRightX.pixel, bottomRightY.pixel},
                            {bottomLeftX.pixel, bottomLeftY.pixel}
            };
            return radii;
        }
        return null;
    }

    private void applyRadius(CSSValueImpl cssValue, int lengthType, float parentSize,
                             LengthProperty horizontal,
                             LengthProperty vertical) {
        // A null result leaves both lengths of the corner as they were, so a null value or an
        // empty list does not reset an earlier setting.
        CSSValueImpl[] values = splitRadiusValues(cssValue);
        if (values != null) {
            horizontal.setFromCSSValue(values[0], lengthType,
                                       parentSize);
            vertical.setFromCSSValue(values[1], lengthType,
                                     parentSize);
        }
    }

    /**
     * A single primitive value serves both axes; a list uses item 0 as horizontal and item 1, if
     * present, as vertical. Example: the two-item list 10px, 5px gives 10px by 5px, the primitive
     * 10px gives 10px by 10px, and a null value or an empty list gives null.
     */
    private CSSValueImpl[] splitRadiusValues(CSSValueImpl cssValue) {
        CSSValueImpl horizontal = null, vertical = null;
        if (cssValue != null) {
            if (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                horizontal = cssValue;
            } else if (cssValue.getLength() > 0) {
                horizontal = (CSSValueImpl) cssValue.item(0);
                if (cssValue.getLength() > 1) {
                    vertical = (CSSValueImpl) cssValue.item(1);
                }
            }
        }
        if (horizontal != null) {
            if (vertical == null) {
                vertical = horizontal;
            }
            return new CSSValueImpl[]{horizontal, vertical};
        }
        return null;
    }

    /**
     * Counts a pixel length of at least 1 or a percentage above 0; && binds tighter than ||, so
     * the two cases are checked separately.
     */
    private boolean isSignificant(LengthProperty lengthProperty) {
        return
                lengthProperty.isPixel() &&
                lengthProperty.getValue() >= 1
                ||
                lengthProperty.isPercentage() &&
                lengthProperty.getValue() > 0;
    }
}
