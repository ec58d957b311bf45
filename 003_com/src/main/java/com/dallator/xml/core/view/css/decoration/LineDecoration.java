/*
 * Turns one segment of a text run into a ShapeRun for one kind of decoration line: underline,
 * secondary underline, strikethrough or overline. drawSegment resolves the line style, takes
 * thickness and vertical offset from the run's font metrics, and applies start and end insets from
 * owner.state. It then drops or widens very short segments, snaps to device pixels when the owner
 * is superscripted, builds shape, stroke and paint, and passes the result to addDecoration.
 * setStyle must be called before drawing, because every switch here reads style. strokeCache
 * carries the last solid stroke from one call to the next.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.PixelAligner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class LineDecoration extends RunPainter {

    /**
     * Selects the line kind; a switch on a null enum throws NullPointerException, so every metric
     * and color lookup needs this set first.
     */
    private DecorationLine style;
    private LineStyle forcedStyle;

    // Reused while the line width stays the same
    private BasicStroke strokeCache;

    public LineDecoration(CssTextKeys cssTextKeys) {
        super(cssTextKeys);
    }

    public void setStyle(DecorationLine style) {
        this.style = style;
    }

    public DecorationLine getStyle() {
        return style;
    }

    public void setForcedStyle(LineStyle forcedStyle) {
        this.forcedStyle = forcedStyle;
    }

    public LineStyle getForcedStyle() {
        return forcedStyle;
    }

    /**
     * Priority is the forced style, then the style stored on the run, then SOLID, so the result is
     * never null.
     */
    private LineStyle resolveStyle(StyledRun thisRun) {
        if (forcedStyle != null) return forcedStyle;

        LineStyle theme = styleFromTheme(thisRun);
        if (theme != null) return theme;

        return LineStyle.SOLID;
    }

    // Color, style and font of each decoration are read from the run fields CssTextKeys.addRun
    // stores them in.
    private LineStyle styleFromTheme(StyledRun thisRun) {
        switch (style) {
            case UNDERLINE:           return thisRun.underlineStyle;
            case SECONDARY_UNDERLINE: return thisRun.overlineStyle;
            case STRIKETHROUGH:       return thisRun.strikeStyle;
            case OVERLINE:            return thisRun.secondaryStyle;
            default:                  return null;
        }
    }

    /**
     * Wavy lines use a fixed three device units scaled by the DPI factor and divided by the
     * vertical scale, so they stay the same on screen at any zoom; other styles take thickness
     * from the run's line metrics.
     */
    private float thickness(StyledRun thisRun, LineStyle resolved) {
        switch (resolved) {
            case WIGGLY:
            case WAVY:
                double scaleY = (owner.transform != null) ? owner.transform.getScaleY() : 1.0;
                // Example: a DPI factor of 1 and a scaleY of 2 give 3 * 1 / 2 = 1.5 user units.
                return (float) (3f * owner.renderContext.getDPIBlockFactor() / scaleY);
        }
        switch (style) {
            case UNDERLINE:             return (thisRun.getUnderlineMetrics(owner.fontRenderContext)).getUnderlineThickness();
            case SECONDARY_UNDERLINE:   return (thisRun.getFallbackMetrics(owner.fontRenderContext)).getUnderlineThickness();
            case STRIKETHROUGH:         return (thisRun.getOverlineMetrics(owner.fontRenderContext)).getStrikethroughThickness();
            case OVERLINE:              return (thisRun.getStrikeMetrics(owner.fontRenderContext)).getUnderlineThickness();
            default:                    return 0;
        }
    }

    /**
     * Gives the distance from posY to the line's centre; LineMetrics offsets are measured from the
     * baseline, positive downward.
     */
    private float offset(StyledRun thisRun) {
        switch (style) {
            case UNDERLINE:             return (thisRun.getUnderlineMetrics(owner.fontRenderContext)).getUnderlineOffset();
            case SECONDARY_UNDERLINE:   return (thisRun.getFallbackMetrics(owner.fontRenderContext)).getUnderlineOffset();
            case STRIKETHROUGH:         return (thisRun.getOverlineMetrics(owner.fontRenderContext)).getStrikethroughOffset();
            // Negated ascent puts the overline at the top of the ascent, above posY.
            case OVERLINE:              return -(thisRun.getStrikeMetrics(owner.fontRenderContext)).getAscent();
            default:                    return 0;
        }
    }

    // The text run holds the inset flags under the setter names its callers use: start insets are
    // set with strikethrough, justified, ligatures and visible (TextMarkerPainter.paintMarker), end
    // insets with secondaryUnderline, rightToLeft, kerning and italic; letter and word spacing hold
    // the span's start and end.
    private boolean hasStartInset() {
        switch (style) {
            case UNDERLINE:             return owner.state.strikethrough;
            case SECONDARY_UNDERLINE:   return owner.state.visible;
            case STRIKETHROUGH:         return owner.state.justified;
            case OVERLINE:              return owner.state.ligatures;
            default:                    return false;
        }
    }

    private boolean hasEndInset() {
        switch (style) {
            case UNDERLINE:             return owner.state.secondaryUnderline;
            case SECONDARY_UNDERLINE:   return owner.state.italic;
            case STRIKETHROUGH:         return owner.state.rightToLeft;
            case OVERLINE:              return owner.state.kerning;
            default:                    return false;
        }
    }

    @Override
    protected Color colorOf(StyledRun thisRun) {
        switch (style) {
            case UNDERLINE:             return thisRun.secondaryColor;
            case SECONDARY_UNDERLINE:   return thisRun.underlineColor;
            case STRIKETHROUGH:         return thisRun.overlineColor;
            case OVERLINE:              return thisRun.strikeColor;
            default:                    return null;
        }
    }

    /**
     * Wavy styles become a filled band of the given thickness centred on midY; DOUBLE becomes two
     * lines at midY minus and plus thickness, so with a stroke of that width the gap between them
     * equals the thickness.
     */
    private Shape createShape(float startX, float endX, float midY, float thickness, LineStyle resolved) {
        switch (resolved) {
            case WIGGLY:
            case WAVY:
                return new Rectangle2D.Float(startX, midY - (thickness / 2), endX - startX, thickness);
            case SOLID:
            case DOTTED:
            case DASHED:
                    return new Line2D.Float(startX, midY, endX, midY);
            case DOUBLE:
                Path2D.Float path = new Path2D.Float();
                path.moveTo(startX, midY - thickness);
                path.lineTo(endX,   midY - thickness);
                path.moveTo(startX, midY + thickness);
                path.lineTo(endX,   midY + thickness);
                return path;
        }
        return null;
    }

    /**
     * Wavy styles get no stroke because their band is filled with a pattern, not drawn.
     */
    private Stroke createStroke(float thickness, LineStyle resolved, StyledRun thisRun) {
        switch (resolved) {
            case WIGGLY:
            case WAVY: return null;
            // Dash and gap both equal the thickness, which gives square dots with butt caps.
            case DOTTED: return new BasicStroke(thickness, BasicStroke.CAP_BUTT, 0, 1f, new float[] { thickness, thickness }, 0f);
            case DASHED:
                // The dash length of four thicknesses is snapped to whole device pixels and
                // converted back, so dashes keep an even length on screen.
                float dashScale =
                    owner.geomHelper.toUserCoordinate(
                        owner.geomHelper.toDeviceCoordinate(4*thickness, PixelAligner.SNAP, false, true, owner.transform), false, true, owner.transform);
                return new BasicStroke(thickness, BasicStroke.CAP_BUTT, 0, 1f, new float[] { dashScale, dashScale }, 0f);
            default:
                // The exact float comparison means a new stroke is built each time the thickness
                // changes; SOLID and DOUBLE both come through here.
                if (strokeCache == null || strokeCache.getLineWidth() != thickness) {
                    strokeCache = new BasicStroke(thickness);
                }
                return strokeCache;
        }
    }

    private Paint createPaint(float startX, float midY, Color color, LineStyle resolved) {
        switch (resolved) {
            case WIGGLY:
            case WAVY:
                // The wavy pattern is anchored at the band's top-left corner, so it lines up with
                // the filled rectangle.
                return owner.createPattern(startX, midY, color);
            case SOLID:
            case DOTTED:
            case DASHED:
            case DOUBLE: return color;
        }
        return null;
    }

    @Override
    protected void drawSegment(float startX, float posY, float width, Color color, boolean startInset, boolean endInset, StyledRun thisRun) {

        LineStyle resolved = resolveStyle(thisRun);

        float thickness = thickness(thisRun, resolved);
        float midY = posY + offset(thisRun);
        // An inset replaces the segment end only when the caller asks for it and this decoration's
        // own flag in owner.state is set.
        startX = (startInset && hasStartInset()) ? owner.state.letterSpacing : startX;
        float endX = (endInset && hasEndInset()) ? owner.state.wordSpacing : startX + width;

        // Segments shorter than a quarter of the thickness are dropped; for example, a thickness
        // of 2 drops anything under 0.5.
        if (endX - startX < thickness / 4f) {
            return;
        }
        // Short segments grow evenly to twice the thickness. Example: startX 10, width 3,
        // thickness 2 gives delta (4 - 3) / 2 = 0.5, so the line runs from 9.5 to 13.5.
        if (endX - startX < 2f * thickness) {
            float delta = (2f * thickness - (endX - startX)) / 2f;
            startX -= delta;
            endX += delta;
        }

        // Thickness, both ends and midY are each converted to device pixels, rounded and converted
        // back. midY is also moved by geomHelper.strokeOffset of the snapped device thickness.
        if (owner.getSuperscripted()) {
            PixelAligner.Rounder alignMethod = PixelAligner.SNAP;
            float deviceThickness = owner.geomHelper.toDeviceCoordinate(thickness, alignMethod, true, true, owner.transform);
            thickness = owner.geomHelper.toUserCoordinate(deviceThickness, true, true, owner.transform);
            startX = owner.geomHelper.toDeviceCoordinate(startX, PixelAligner.NEAREST, false, false, owner.transform);
            startX = owner.geomHelper.toUserCoordinate(startX, false, false, owner.transform);
            endX = owner.geomHelper.toDeviceCoordinate(endX, PixelAligner.NEAREST, false, false, owner.transform);
            endX = owner.geomHelper.toUserCoordinate(endX, false, false, owner.transform);
            float halfStrokeThickness = toPixels(deviceThickness);
            midY = owner.geomHelper.toDeviceCoordinate(midY, PixelAligner.NEAREST, true, false, owner.transform);
            midY = owner.geomHelper.toUserCoordinate(midY + halfStrokeThickness, true, false, owner.transform);
        }

        boolean isWavy = (resolved == LineStyle.WAVY) || (resolved == LineStyle.WIGGLY);
        boolean squarePointed = (resolved == LineStyle.DOTTED) || (resolved == LineStyle.DASHED) || isWavy;
        // BasicStroke(float) uses square caps that reach half the width past each end, so solid
        // and double lines are pulled in by half the thickness; dotted and dashed use butt caps,
        // and wavy bands are filled. Example: 9.5 to 13.5 at thickness 2 becomes 10.5 to 12.5.
        float inset = squarePointed ? 0f : (thickness / 2f);

        Shape shape = createShape(startX + inset, endX - inset, midY, thickness, resolved);
        Stroke stroke = createStroke(thickness, resolved, thisRun);
        Paint paint = createPaint(startX, midY - (thickness / 2), color, resolved);

        // Wavy runs use the constructor without a stroke, since the stroked constructor calls
        // createStrokedShape on the stroke it is given.
        if (isWavy) {
            addDecoration(new ShapeRun(shape, paint));
        } else {
            addDecoration(new ShapeRun(shape, paint, stroke));
        }
    }

    private float toPixels(float f) {
        return owner.geomHelper.strokeOffset(f);
    }
}
