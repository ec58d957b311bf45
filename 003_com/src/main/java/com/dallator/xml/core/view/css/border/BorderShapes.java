/*
 * Builds java.awt shapes for border pieces: rectangles from coordinates in any order, trapezoids
 * given by their edge ends, and rows of dashes or dots along a horizontal or vertical strip. Every
 * builder falls back to normalizedRect when its input cannot hold the pattern, and
 * preferRectangles lets the trapezoid builders return that simpler rectangle when no edge is
 * slanted. Dash and dot builders spread their pieces evenly, so the first starts at the strip's
 * start edge and the last ends at its end edge.
 */
package com.dallator.xml.core.view.css.border;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import com.dallator.util.awt.AwtUtils;

/** Creates special shapes. */
public class BorderShapes {
    /**
     * Defaults to true; only the trapezoid builders read it, while dashes and dots always fall
     * back to a rectangle.
     */
    private boolean preferRectangles = true;

    public void setPreferRectangles(boolean v) {
        this.preferRectangles = v;
    }

    public boolean getPreferRectangles() {
        return this.preferRectangles;
    }

    /** Creates a normalized rectangle. */
    public Shape normalizedRect(float l, float t, float r, float b) {
        // Swaps reversed coordinates so width and height are never negative: (10, 5, 2, 1) becomes
        // a rectangle at (2, 1) sized 8 by 4.
        if (l > r) {
            float temp = l;
            l = r;
            r = temp;
        }
        if (t > b) {
            float temp = t;
            t = b;
            b = temp;
        }
        return new Rectangle2D.Float(l, t, r - l, b - t);
    }

    /**
     * The top edge runs from xl to xr at yt and the bottom edge from xl2 to xr2 at yb; equal ends
     * on both edges make a rectangle.
     */
    public Shape horizontalTrapezoid(float xl, float xr, float xl2, float xr2, float yt, float yb) {
        // Optimize rectangles
        if (preferRectangles && xl == xl2 && xr == xr2) return normalizedRect(xl, yt, xr, yb);
        // Create general trapezoid
        GeneralPath gp = new GeneralPath();
        gp.moveTo(xl, yt);
        gp.lineTo(xr, yt);
        gp.lineTo(xr2, yb);
        gp.lineTo(xl2, yb);
        gp.closePath();
        return gp;
    }

    /**
     * The left edge spans yt to yb at xl and the right edge spans yr to yb2 at xr.
     */
    public Shape verticalTrapezoid(float xl, float xr, float yt, float yr, float yb, float yb2) {
        // Optimize rectangles
        if (preferRectangles && yt == yr && yb == yb2) return normalizedRect(xl, yt, xr, yb);
        // Create general trapezoid
        GeneralPath gp = new GeneralPath();
        gp.moveTo(xl, yt);
        gp.lineTo(xr, yr);
        gp.lineTo(xr, yb2);
        gp.lineTo(xl, yb);
        gp.closePath();
        return gp;
    }

    /**
     * Dash length is the strip width times ratio times 4, rounded; a dash that is not positive, or
     * not shorter than the strip, gives one plain rectangle. The count is extraPx / 8, at least 2,
     * and starts are rounded steps of (width - dash) / (count - 1). Example: xl 0, xr 100, ratio
     * 0.05, extraPx 24 gives dash 20 and count 3, so dashes cover 0-20, 40-60 and 80-100.
     */
    public Shape horizontalDashes(float xl, float yt, float xr, float yb, int extraPx, float ratio) {
        float dw = xr - xl;
        float ew = Math.round(dw * ratio * 4);
        if (!(dw > ew && ew > 0.0f)) return normalizedRect(xl, yt, xr, yb);
        // Create horizontal dashes
        GeneralPath gp = new GeneralPath();
        int count = extraPx / 8;
        if (count < 2) count = 2;
        for (int i = 0; i < count; i++) {
            float l = xl + Math.round(i * (dw - ew) / (count - 1));
            gp.moveTo(l, yt);
            gp.lineTo(l + ew, yt);
            gp.lineTo(l + ew, yb);
            gp.lineTo(l, yb);
            gp.closePath();
        }
        return gp;
    }

    /**
     * Same scheme as horizontalDashes, applied along the height with extraLength in place of
     * extraPx.
     */
    public Shape verticalDashes(float xl, float yt, float xr, float yb, int extraLength, float ratio) {
        float dh = yb - yt;
        float eh = Math.round(dh * ratio * 4);
        if (!(dh > eh && eh > 0.0f)) return normalizedRect(xl, yt, xr, yb);
        // Create vertical dashes
        GeneralPath gp = new GeneralPath();
        int count = extraLength / 8;
        if (count < 2) count = 2;
        for (int i = 0; i < count; i++) {
            float t = yt + Math.round(i * (dh - eh) / (count - 1));
            gp.moveTo(xl, t);
            gp.lineTo(xr, t);
            gp.lineTo(xr, t + eh);
            gp.lineTo(xl, t + eh);
            gp.closePath();
        }
        return gp;
    }

    /**
     * Each dot is a closed outline of four curves whose width is the strip height, so the strip
     * must be wider than tall with a positive height. The count is extraPx / 3, at least 2.
     * Example: xl 0, xr 30, height 4, extraPx 9 gives count 3 and dots starting at 0, 13 and 26,
     * the last one ending at 30.
     */
    public Shape horizontalDots(float xl, float yt, float xr, float yb, int extraPx) {
        float dw = xr - xl;
        float dh = yb - yt;
        if (!(dw > dh && dh > 0.0f)) return normalizedRect(xl, yt, xr, yb);
        // Create horizontal dots
        GeneralPath gp = new GeneralPath();
        float r = dh / 2.0f;
        int count = extraPx / 3;
        if (count < 2) count = 2;
        for (int i = 0; i < count; i++) {
            float l = xl + Math.round(i * (dw - dh) / (count - 1));
            gp.moveTo(l, yt + r);
            AwtUtils.appendQuarterEllipseCurve(l, yt + r, l + dh / 2.0f, yt, true, gp);
            AwtUtils.appendQuarterEllipseCurve(l + dh / 2.0f, yt, l + dh, yt + r, false, gp);
            AwtUtils.appendQuarterEllipseCurve(l + dh, yt + r, l + dh / 2.0f, yt + dh, true, gp);
            AwtUtils.appendQuarterEllipseCurve(l + dh / 2.0f, yt + dh, l, yt + r, false, gp);
            gp.closePath();
        }
        return gp;
    }

    /**
     * Mirror of horizontalDots: the strip width sets the dot size, and the strip must be taller
     * than it is wide.
     */
    public Shape verticalDots(float xl, float yt, float xr, float yb, int extraLength) {
        float dw = xr - xl;
        float dh = yb - yt;
        if (!(dh > dw && dw > 0.0f)) return normalizedRect(xl, yt, xr, yb);
        // Create vertical dots
        GeneralPath gp = new GeneralPath();
        float r = dw / 2.0f;
        int count = extraLength / 3;
        if (count < 2) count = 2;
        for (int i = 0; i < count; i++) {
            float t = yt + Math.round(i * (dh - dw) / (count - 1));
            gp.moveTo(xl, t + dw / 2.0f);
            AwtUtils.appendQuarterEllipseCurve(xl, t + dw / 2.0f, xl + r, t, true, gp);
            AwtUtils.appendQuarterEllipseCurve(xl + r, t, xl + dw, t + dw / 2.0f, false, gp);
            AwtUtils.appendQuarterEllipseCurve(xl + dw, t + dw / 2.0f, xl + r, t + dw, true, gp);
            AwtUtils.appendQuarterEllipseCurve(xl + r, t + dw, xl, t + dw / 2.0f, false, gp);
            gp.closePath();
        }
        return gp;
    }
}
