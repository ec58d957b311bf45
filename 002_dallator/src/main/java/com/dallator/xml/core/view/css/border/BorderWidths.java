/*
 * Holds eight lengths, one horizontal and one vertical radius for each corner. parseRadii builds
 * an instance from four CSS values, splitting each into an x/y pair. setSize then resolves every
 * length against the box size. hasVisibleRadius and toRadiusArray read the resolved pixels fields,
 * so setSize must run first for their results to match the current box.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssLength;
import org.w3c.dom.css.CSSValue;

/**
 * <code>{@link BorderWidths}</code> holds the horizontal and vertical corner radii of a box.
 */
public class BorderWidths {

    public final CssLength topLeftX = new CssLength();
    public final CssLength topLeftY = new CssLength();

    public final CssLength topRightX = new CssLength();
    public final CssLength topRightY = new CssLength();

    public final CssLength bottomLeftX = new CssLength();
    public final CssLength bottomLeftY = new CssLength();

    public final CssLength bottomRightX = new CssLength();
    public final CssLength bottomRightY = new CssLength();

    /**
     * Horizontal radii are resolved with the width and vertical radii with the height.
     */
    public void setSize(final int width, final int height) {
        topLeftX.resolvePixels(width);
        topLeftY.resolvePixels(height);
        topRightX.resolvePixels(width);
        topRightY.resolvePixels(height);
        bottomLeftX.resolvePixels(width);
        bottomLeftY.resolvePixels(height);
        bottomRightX.resolvePixels(width);
        bottomRightY.resolvePixels(height);
    }

    public boolean hasVisibleRadius() {
        // True if any of the eight resolved pixel values is positive; all zeros or negatives give
        // false.
        return (topLeftX.pixels > 0 || topLeftY.pixels > 0 || topRightX.pixels > 0 || topRightY.pixels > 0 || bottomLeftX.pixels > 0 || bottomLeftY.pixels > 0 || bottomRightX.pixels > 0 || bottomRightY.pixels > 0);
    }

    public int[][] toRadiusArray() {
        // Returns null when no corner has a visible radius. Otherwise it returns four {x, y} rows
        // in the order top-left, top-right, bottom-left, bottom-right.
        return hasVisibleRadius() ? new int[][]{
                new int[]{topLeftX.pixels, topLeftY.pixels},
                new int[]{topRightX.pixels, topRightY.pixels},
                new int[]{bottomLeftX.pixels, bottomLeftY.pixels},
                new int[]{bottomRightX.pixels, bottomRightY.pixels}
        } : null;
    }

    /**
     * Leaves x and y unchanged when the value cannot be split into a pair.
     */
    private void applyRadius(final CSSValueImpl radius, final int mode, final float fontSize, final CssLength x, final CssLength y) {
        final CSSValueImpl[] pair = splitPair(radius);
        if (pair != null) {
            x.setFromValue(pair[0], mode, fontSize);
            y.setFromValue(pair[1], mode, fontSize);
        }
    }

    public static BorderWidths parseRadii(final CSSValueImpl topLeft, final CSSValueImpl topRight, final CSSValueImpl bottomLeft, final CSSValueImpl bottomRight, final int mode, final float fontSize) {
        // A single missing corner value makes the whole result null.
        if (topLeft == null || topRight == null || bottomLeft == null || bottomRight == null) {
            return null;
        }
        final CSSValueImpl[] tl = splitPair(topLeft);
        final CSSValueImpl[] tr = splitPair(topRight);
        final CSSValueImpl[] bl = splitPair(bottomLeft);
        final CSSValueImpl[] br = splitPair(bottomRight);
        // Every corner must yield a pair; otherwise the method falls through to null.
        if (tl != null && tr != null && bl != null && br != null) {
            final BorderWidths widths = new BorderWidths();
            widths.topLeftX.setFromValue(tl[0], mode, fontSize);
            widths.topLeftY.setFromValue(tl[1], mode, fontSize);
            widths.topRightX.setFromValue(tr[0], mode, fontSize);
            widths.topRightY.setFromValue(tr[1], mode, fontSize);
            widths.bottomLeftX.setFromValue(bl[0], mode, fontSize);
            widths.bottomLeftY.setFromValue(bl[1], mode, fontSize);
            widths.bottomRightX.setFromValue(br[0], mode, fontSize);
            widths.bottomRightY.setFromValue(br[1], mode, fontSize);
            // The instance is returned only if at least one length is significant, so radii that
            // are all zero give null instead of an object.
            if (isSignificant(widths.topLeftX) || isSignificant(widths.topLeftY) || isSignificant(widths.topRightX) || isSignificant(widths.topRightY) || isSignificant(widths.bottomLeftX) || isSignificant(widths.bottomLeftY) || isSignificant(widths.bottomRightX) || isSignificant(widths.bottomRightY)) {
                return widths;
            }
        }
        return null;
    }

    private static CSSValueImpl[] splitPair(CSSValueImpl value) {
        CSSValueImpl first = null;
        CSSValueImpl second = null;
        if (value != null) {
            // A primitive value serves as both radii. A list supplies its first two items, and a
            // single-item list repeats its item. Example: "10px 5px" gives {10px, 5px}, and "10px"
            // gives {10px, 10px}.
            if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                first = value;
            } else if (value.getLength() > 0) {
                first = (CSSValueImpl) value.item(0);
                if (value.getLength() > 1) {
                    second = (CSSValueImpl) value.item(1);
                }
            }
        }
        if (first != null) {
            if (second == null) {
                second = first;
            }
            return new CSSValueImpl[]{first, second};
        } else {
            return null;
        }
    }

    private static boolean isSignificant(CssLength length) {
        // Absolute lengths count from 1 upward, while any positive percentage counts. So 0.5px is
        // not significant, but 0.5% is.
        return (length.isAbsolute() && length.getValue() >= 1) || (length.isPercent() && length.getValue() > 0);
    }

}
