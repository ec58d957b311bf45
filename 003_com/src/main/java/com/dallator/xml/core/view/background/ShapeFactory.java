/*
 * Builds java.awt shapes: rectangles from two corners, four-sided outlines that can collapse to a
 * rectangle, and rows or columns of evenly spaced dashes or round dots across a span. The
 * rectangular flag is the only state and only affects the two outline methods.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.awt.GraphicsUtil;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class ShapeFactory {
    
    /**
     * When false, the outline methods build a GeneralPath even when their sides line up.
     */
    private boolean rectangular = true;
    
    public void setRectangular(boolean value) {
        rectangular = value;
    }
    
    public boolean isRectangular() {
        return rectangular;
    }

    /**
     * Corners may come in any order; swapping keeps width and height non-negative, e.g. (10, 5, 2,
     * 1) gives x 2, y 1, width 8, height 4.
     */
    public Shape rectangle(float x0, float y0, float x1, float y1) {
        if (x0 > x1) {
            float t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y0 > y1) {
            float t = y0;
            y0 = y1;
            y1 = t;
        }
        return new Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0);
    }
    
    /**
     * Outline with the top edge from xlt to xrt at yt and the bottom edge from xlb to xrb at yb,
     * traced top-left, top-right, bottom-right, bottom-left.
     */
    public Shape parallelogramHorizontal(float xlt, float xrt, float xlb, float xrb, float yt, float yb) {
        if (rectangular && xlt == xlb && xrt == xrb) {
            return rectangle(xlt, yt, xrt, yb);
        }
        GeneralPath result = new GeneralPath();
        result.moveTo(xlt, yt);
        result.lineTo(xrt, yt);
        result.lineTo(xrb, yb);
        result.lineTo(xlb, yb);
        result.closePath();
        return result;
    }

    /**
     * Outline with the left edge from ylt to ylb at xl and the right edge from yrt to yrb at xr,
     * in the same corner order.
     */
    public Shape parallelogramVertical(float xl, float xr, float ylt, float yrt, float ylb, float yrb) {
        if (rectangular && ylt == yrt && ylb == yrb) {
            return rectangle(xl, ylt, xr, ylb);
        }
        GeneralPath result = new GeneralPath();
        result.moveTo(xl, ylt);
        result.lineTo(xr, yrt);
        result.lineTo(xr, yrb);
        result.lineTo(xl, ylb);
        result.closePath();
        return result;
    }
    
    /**
     * Splits the span into dashes of width round(width*r*4), one per 8 units of stroke width but
     * at least 2, the first at x0 and the last ending at x1. E.g. width 100, r 0.1, stroke 16:
     * dash 40, two dashes at 0 and 60. A dash of zero width or not shorter than the span gives the
     * full rectangle.
     */
    public Shape dashedHorizontal(float x0, float y0, float x1, float y1, int strokeWidth, float r) {
        float width = x1 - x0;
        float dashWidth = Math.round(width * r * 4);
        if (width > dashWidth && dashWidth > 0) {
            GeneralPath result = new GeneralPath();
            int ds = strokeWidth / 8;
            if (ds < 2) {
                ds = 2;
            }
            for (int i = 0; i < ds; i++) {
                // ds is at least 2, so the divisor is never zero; positions are rounded to whole
                // units.
                float x = x0 + Math.round(i * (width - dashWidth) / (ds - 1));
                result.moveTo(x, y0);
                result.lineTo(x + dashWidth, y0);
                result.lineTo(x + dashWidth, y1);
                result.lineTo(x, y1);
                result.closePath();
            }
            return result;
        }
        return rectangle(x0, y0, x1, y1);
    }
    
    /**
     * Vertical form of dashedHorizontal: dashes of height round(height*r*4) spread from y0 to y1,
     * or the full rectangle.
     */
    public Shape dashedVertical(float x0, float y0, float x1, float y1, int strokeWidth, float r) {
        float height = y1 - y0;
        float dashHeight = Math.round(height * r * 4);
        if (height > dashHeight && dashHeight > 0) {
            GeneralPath result = new GeneralPath();
            int ds = strokeWidth / 8;
            if (ds < 2) {
                ds = 2;
            }
            for (int i = 0; i < ds; i++) {
                float y = y0 + Math.round(i * (height - dashHeight) / (ds - 1));
                result.moveTo(x0, y);
                result.lineTo(x1, y);
                result.lineTo(x1, y + dashHeight);
                result.lineTo(x0, y + dashHeight);
                result.closePath();
            }
            return result;
        }
        return rectangle(x0, y0, x1, y1);
    }

    /**
     * Round dots with the span's height as diameter, strokeWidth/3 of them but at least 2, the
     * first at x0 and the last ending at x1. E.g. width 50, height 10, stroke 9: three dots at 0,
     * 20 and 40. A span not wider than tall, or of zero height, gives the plain rectangle.
     */
    public Shape dottedHorizontal(float x0, float y0, float x1, float y1, int strokeWidth) {
        float width = x1 - x0;
        float height = y1 - y0;
        if (width > height && height > 0) {
            GeneralPath result = new GeneralPath();
            float r = height / 2;
            int ds = strokeWidth / 3;
            if (ds < 2) {
                ds = 2;
            }
            for (int i = 0; i < ds; i++) {
                float x = x0 + Math.round(i * (width - height) / (ds - 1));
                result.moveTo(x, y0 + r);
                // Each dot is four curve segments from the left middle through the top, right and
                // bottom points back to the start, with the boolean alternating per segment.
                GraphicsUtil.appendBezierSegment(x, y0 + r, x + height / 2, y0, true, result);
                GraphicsUtil.appendBezierSegment(x + height / 2, y0, x + height, y0 + r, false, result);
                GraphicsUtil.appendBezierSegment(x + height, y0 + r, x + height / 2, y0 + height, true, result);
                GraphicsUtil.appendBezierSegment(x + height / 2, y0 + height, x, y0 + r, false, result);
                result.closePath();
            }
            return result;
        }
        return rectangle(x0, y0, x1, y1);
    }
    
    /**
     * Vertical form of dottedHorizontal: dots with the span's width as diameter spread from y0 to
     * y1, or the plain rectangle when the span is not taller than wide.
     */
    public Shape dottedVertical(float x0, float y0, float x1, float y1, int strokeWidth) {
        float width = x1 - x0;
        float height = y1 - y0;
        if (height > width && width > 0) {
            GeneralPath result = new GeneralPath();
            float r = width / 2;
            int ds = strokeWidth / 3;
            if (ds < 2) {
                ds = 2;
            }
            for (int i = 0; i < ds; i++) {
                float y = y0 + Math.round(i * (height - width) / (ds - 1));
                result.moveTo(x0, y + width / 2);
                GraphicsUtil.appendBezierSegment(x0, y + width / 2, x0 + r, y, true, result);
                GraphicsUtil.appendBezierSegment(x0 + r, y, x0 + width, y + width / 2, false, result);
                GraphicsUtil.appendBezierSegment(x0 + width, y + width / 2, x0 + r, y + width, true, result);
                GraphicsUtil.appendBezierSegment(x0 + r, y + width, x0, y + width / 2, false, result);
                result.closePath();
            }
            return result;
        }
        return rectangle(x0, y0, x1, y1);
    }
}
