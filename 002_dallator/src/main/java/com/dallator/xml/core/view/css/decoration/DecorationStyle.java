/*
 * Draws one kind of line decoration for each run segment that the RunPainter base passes to
 * drawSegment. The kind is underline, secondary underline, strikethrough or overline, chosen with
 * setDecorationType. For each segment it resolves a line style, takes thickness and vertical
 * offset from the run's line metrics, builds a shape, stroke and paint, and queues a ShapePainter
 * through addItem. The decoration type must be set before drawing, because every per-type switch
 * reads it and a null enum in a switch throws NullPointerException. Per-type data comes from run
 * fields that RunBuilder fills; for example, underline uses topStyle and bottomColor, and overline
 * uses leftStyle and decorationColor.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.xml.core.view.decoration.DecorationType;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Package-private helper for drawing a specific decoration onto run (with built-in text shadow, optionally).
 */
final class DecorationStyle extends RunPainter {

    /**
     * Reused for plain strokes while the thickness stays the same, so consecutive segments of
     * equal thickness share one BasicStroke.
     */
    private BasicStroke cachedStroke;
    /**
     * When non-null, this style overrides the per-run style for every segment.
     */
    private BorderLineStyle lineStyle;
    private DecorationType decorationType;

    public DecorationStyle(final DecorationBuilder painter) {
        super(painter);
    }

    public void setDecorationType(final DecorationType decorationType) {
        this.decorationType = decorationType;
    }

    public DecorationType getDecorationType() {
        return decorationType;
    }

    public void setLineStyle(final BorderLineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public BorderLineStyle getLineStyle() {
        return lineStyle;
    }

    /**
     * The order is explicit style, then the run's per-type style, then SOLID. The result is never
     * null, so the later switches on style always get a value.
     */
    private BorderLineStyle resolveLineStyle(TextRun run) {
        if (this.lineStyle != null) {
            return this.lineStyle;
        }
        final BorderLineStyle runStyle = styleForType(run);
        if (runStyle != null) {
            return runStyle;
        }
        return BorderLineStyle.SOLID;
    }

    /**
     * These run fields are where RunBuilder stores each type's style attribute; for example,
     * UNDERLINE_STYLE goes into topStyle and OVERLINE_STYLE into leftStyle.
     */
    private BorderLineStyle styleForType(TextRun run) {
        switch (decorationType) {
            case UNDERLINE:
                return run.topStyle;
            case SECONDARY_UNDERLINE:
                return run.rightStyle;
            case STRIKETHROUGH:
                return run.bottomStyle;
            case OVERLINE:
                return run.leftStyle;
            default:
                return null;
        }
    }

    /**
     * Wavy and wiggly lines get 3 divided by the vertical scale, so scaleY 2 gives 1.5. Other
     * styles use the font's underline or strikethrough thickness, and 0 for any other type.
     */
    private float thicknessFor(TextRun run, BorderLineStyle style) {
        switch (style) {
            case WAVY:
            case WIGGLY:
                return (float)(3.0 / renderer.scaleY);
            default:
                switch (decorationType) {
                    case UNDERLINE:
                    case SECONDARY_UNDERLINE:
                    case OVERLINE:
                        return run.getLineMetrics(renderer.fontContext).getUnderlineThickness();
                    case STRIKETHROUGH:
                        return run.getLineMetrics(renderer.fontContext).getStrikethroughThickness();
                }
                return 0f;
            }
    }

    /**
     * Offsets are relative to the y passed to drawSegment. The overline uses the negative ascent,
     * so it sits at the top of the glyph box.
     */
    private float offsetFor(TextRun run) {
        switch (decorationType) {
            case UNDERLINE:
            case SECONDARY_UNDERLINE:
                return run.getLineMetrics(renderer.fontContext).getUnderlineOffset();
            case STRIKETHROUGH:
                return run.getLineMetrics(renderer.fontContext).getStrikethroughOffset();
            case OVERLINE:
                return -run.getLineMetrics(renderer.fontContext).getAscent();
        }
        return 0f;
    }

    private boolean isEnabledForType() {
        switch (decorationType) {
            case UNDERLINE:
                return renderer.block.underlined;
            case SECONDARY_UNDERLINE:
                return renderer.block.secondaryUnderlined;
            case STRIKETHROUGH:
                return renderer.block.strikethrough;
            case OVERLINE:
                return renderer.block.overline;
            default:
                return false;
        }
    }

    private boolean isGappedForType() {
        switch (decorationType) {
            case UNDERLINE:
                return renderer.block.underlineGapped;
            case SECONDARY_UNDERLINE:
                return renderer.block.secondaryUnderlineGapped;
            case STRIKETHROUGH:
                return renderer.block.strikethroughGapped;
            case OVERLINE:
                return renderer.block.overlineGapped;
            default:
                return false;
        }
    }

    /**
     * Each type takes its color from the run field that RunBuilder filled. That field is null when
     * the decoration attribute was off or its color resolved to a dropped transparent value.
     */
    @Override
    protected Color colorOf(final TextRun run) {
        switch (decorationType) {
            case UNDERLINE:
                return run.bottomColor;
            case SECONDARY_UNDERLINE:
                return run.leftColor;
            case STRIKETHROUGH:
                return run.textColor;
            case OVERLINE:
                return run.decorationColor;
        }
        return null;
    }

    /**
     * Wavy, wiggly, dotted and dashed lines all use one straight line, and the stroke or paint
     * gives them their look. DOUBLE draws two lines one thickness above and below the baseline:
     * baseline 10 with thickness 1 gives lines at 9 and 11.
     */
    private Shape createShape(float left, float right, float baseline, float thickness, BorderLineStyle style) {
        switch (style) {
            case WAVY:
            case WIGGLY:
            case SOLID:
            case DOTTED:
            case DASHED:
               return new Line2D.Float(left, baseline, right, baseline);
            case DOUBLE:
                final Path2D.Float path = new Path2D.Float();
                path.moveTo(left, baseline - thickness);
                path.lineTo(right, baseline - thickness);
                path.moveTo(left, baseline + thickness);
                path.lineTo(right, baseline + thickness);
                return path;
        }
        return null;
    }

    private Stroke createStroke(float thickness, BorderLineStyle style, TextRun run) {
        // Thickness below 1 is raised to 1 for every style except wavy and wiggly, which keep
        // their scale-derived value.
        if (thickness < 1f && style != BorderLineStyle.WAVY && style != BorderLineStyle.WIGGLY) {
            thickness = 1f;
        }
        switch (style) {
            case DOTTED:
                // Zero-length dashes with square caps render as square dots whose side equals the
                // thickness. The pattern repeats every 2 × thickness, so thickness 1 gives a
                // 1-unit dot every 2 units.
                return new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[]{0, 2f * thickness}, 0);
            case DASHED:
                // For thickness 2 the dash array is {5, 9}. Square caps add half the thickness to
                // each end of a dash, so the visible dash and the visible gap both come out at 7.
                float dashSize = 2.5f * thickness;
                return new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[]{dashSize, dashSize + 2f * thickness}, 0);
            default:
                // BasicStroke(thickness) uses square caps, which is why drawSegment insets the
                // line ends.
                if (cachedStroke == null || cachedStroke.getLineWidth() != thickness) {
                    cachedStroke = new BasicStroke(thickness);
                }
                return cachedStroke;
        }
    }

    /**
     * The texture is anchored at the segment's left edge and at the top of the line, which
     * drawSegment passes as the baseline minus half the thickness.
     */
    private Paint createPaint(float left, float bottom, Color color, BorderLineStyle style) {
        switch (style) {
            case WAVY:
            case WIGGLY:
                return renderer.createTexturePaint(left, bottom, color);
            case DOUBLE:
            case SOLID:
            case DOTTED:
            case DASHED:
                return color;
            default:
                return null;
        }
    }

    @Override
    protected void drawSegment(final float x, final float y, final float width, final Color color, final boolean ignoreLeft, final boolean ignoreRight, final TextRun run) {
        // The style is resolved first because the thickness, shape, stroke and paint all depend on
        // it.
        final BorderLineStyle style = resolveLineStyle(run);
        final float thickness = thicknessFor(run, style);
        final float dy = offsetFor(run);
        // With ignoreLeft set and the type gapped on the block, the line extends to the
        // block's startX. The right edge extends to endX under ignoreRight only when the type is
        // gapped.
        final float left = (ignoreLeft && isGappedForType() ? renderer.block.startX : x);
        final float right =(ignoreRight && isGappedForType() ? renderer.block.endX : x + width);
        // With snapping on, y is snapped before the offset is added and the sum is snapped again.
        // The line therefore lands on a whole pixel measured from a snapped baseline.
        final float baseline;
        if (snapToPixels) {
            final float _y = (float)renderer.snapToPixels(y, false);
            baseline = (float)renderer.snapToPixels(_y + dy, false);
        } else {
            baseline = y + dy;
        }
        // The ends are inset by half the thickness so the square caps stop at the segment edges.
        // For example, left 0, right 20 and thickness 2 give a line from 1 to 19 whose caps reach
        // 0 and 20.
        final Shape shape = createShape(left + thickness / 2f, right - thickness / 2f, baseline, thickness, style);
        final Stroke stroke = createStroke(thickness, style, run);
        final Paint fill = createPaint(left, baseline - thickness / 2f, color, style);
        // The run's shadow, null when there is none, goes with the shape to the ShapePainter.
        addItem(new ShapePainter(shape, stroke, fill, run.shadow));
    }
}
