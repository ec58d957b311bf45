/*
 * Base for painters that draw lines of text into a box on a page. Subclasses call drawAligned or
 * drawLines with a StyleBuilder. drawLines wraps all lines in a Pagination element of the optional
 * StructTreeBuilder and passes each line to drawLine. drawLine positions the line from the box
 * divided by scale, the line's measured bounds and the lineIndex counter, then applies the font,
 * any rotation, the background and the color. lineIndex is reset at the start of each drawLines
 * call and advanced once per line drawn.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.pdfreactor.support.StructTreeBuilder;
import com.dallator.util.font.TextFont;

import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public abstract class PageOverlay implements Painter
{

    protected enum Side
    {
        TOP,
        BOTTOM,
        MIDDLE,
        LEFT,
        RIGHT
    }

    protected enum HorizontalAlign
    {
        LEFT,
        RIGHT,
        CENTER
    }

    /**
     * Page area in unscaled units; every coordinate taken from it is divided by scale.
     */
    private final Rectangle box;

    /**
     * The graphics2D to paint into.
     */
    private final Graphics2D graphics;

    /**
     * A scale factor by which the box coordinates are divided.
     */
    private final float scale;

    /**
     * The metrics to layout the text with.
     */
    private final TextFont textMetrics;

    private final PdfColorConverter colors;

    private final StructTreeBuilder listener;

    /**
     * The number of the line which is currently being drawn.
     */
    private int lineIndex = 0;

    public PageOverlay(final Graphics2D graphics,
                       final float scale,
                       final Rectangle box,
                       final TextFont textMetrics,
                       final PdfColorConverter colors,
                       final StructTreeBuilder listener)
    {
        this.box = box;
        this.graphics = graphics;
        this.scale = scale;
        this.textMetrics = textMetrics;
        this.colors = colors;
        this.listener = listener;
    }

    protected void drawAligned(final Side vertical, final String... lines)
    {
        drawLines(new StyleBuilder().setVertical(vertical), lines);
    }

    protected void drawLines(final StyleBuilder styleBuilder, final String... lines)
    {
        // Returns before any structure element is opened, so begin and end on the listener stay
        // paired.
        if ((box == null) || (graphics == null))
        {
            return;
        }

        if (listener != null)
        {
            listener.begin("Pagination", null, graphics);
        }
        lineIndex = 0;
        // For BOTTOM, lines are drawn last to first, so the last line gets lineIndex 0 at the box
        // edge and earlier lines stack away from it. Every other side draws in the given order.
        switch (styleBuilder.vertical)
        {
            case BOTTOM:
                for (int i = lines.length - 1; i >= 0; i--)
                {
                    drawLine(lines[i], styleBuilder);
                }
                break;
            case MIDDLE:
            case TOP:
            case LEFT:
            case RIGHT:
            default:
                for (final String line : lines)
                {
                    drawLine(line, styleBuilder);
                }
                break;
        }
        if (listener != null)
        {
            listener.end(graphics);
        }
    }

    private void drawLine(final String line, final StyleBuilder styleBuilder)
    {
        Rectangle2D bounds = textMetrics.getStringBounds(line, graphics.getFontRenderContext());
        LineMetrics lineMetrics = textMetrics.getLineMetrics(line, graphics.getFontRenderContext());
        final double w = bounds.getWidth();
        final double h = bounds.getHeight();

        final float left = box.getLeft() / scale;
        float x;
        float y;
        // For example, box left 100, width 200, scale 2 and a text width of 40 give a CENTER x of
        // 50 + 50 - 20 = 80, and a RIGHT x of 50 + 100 - 40 = 110.
        switch (styleBuilder.horizontal)
        {
            case LEFT:
                x = box.getLeft() / scale;
                break;

            case RIGHT:
                x = (float) (box.getLeft() / scale + box.getWidth() / scale - bounds.getWidth());
                break;

            case CENTER:
            default:
                x = (float) (box.getLeft() / scale + box.getWidth() / (scale * 2) - bounds.getWidth() / 2.0d);
                break;
        }

        // Take box bottom 20, top 400, scale 2, ascent 8, descent 3, height 12 and lineIndex 1.
        // TOP gives 10 + 8 + 12 = 30, and BOTTOM gives 200 - 3 - 12 = 185, so TOP lines advance by
        // adding the height and BOTTOM lines by subtracting it.
        switch (styleBuilder.vertical)
        {
            case BOTTOM:
                y = box.getTop() / scale - lineMetrics.getDescent() - (float) bounds.getHeight() * lineIndex;
                break;
            case LEFT:
            case RIGHT:
            case MIDDLE:
                // LEFT, RIGHT and MIDDLE share a baseline built from the scaled bottom plus half
                // the scaled top. LEFT and RIGHT also add the scaled left edge before the rotation
                // is applied.
                y = box.getBottom() / scale + box.getTop() / scale / 2 - lineMetrics.getDescent() + lineMetrics.getAscent() + (float) bounds.getHeight() * lineIndex + (styleBuilder.vertical == Side.MIDDLE ? 0f : left);
                break;
            case TOP:
            default:
                y = box.getBottom() / scale + lineMetrics.getAscent() + (float) bounds.getHeight() * lineIndex;
        }

        textMetrics.applyTo(graphics);
        double rotRadius = 0.0d;
        double transY = 0.0d;

        double cx = box.getLeft() / scale + box.getWidth() / scale / 2;
        double cy = box.getBottom() / scale + box.getTop() / scale / 2;

        // The rotation is -π/2 for LEFT and π/2 for RIGHT, taken around the scaled box centre cx,
        // cy; all other sides keep an angle of zero.
        if (styleBuilder.vertical == Side.LEFT)
        {
            rotRadius = -Math.PI / 2;
        }
        else if (styleBuilder.vertical == Side.RIGHT)
        {
            rotRadius = Math.PI / 2;
        }
        if ((styleBuilder.vertical == Side.LEFT) || (styleBuilder.vertical == Side.RIGHT))
        {
            // After rotating, the text is shifted by the negated centre x plus the gap between
            // bounds height and ascent, which moves the rotated line toward the box side.
            transY = -cx + (float) bounds.getHeight() - lineMetrics.getAscent();
        }
        graphics.rotate(rotRadius, cx, cy);
        graphics.translate(0, transY);

        // Box in background color of the text if requested.
        if (styleBuilder.background != null)
        {
            // The background reaches half a digit height beyond the text on each side
            // horizontally. It starts above the baseline by the ascent plus half the leading.
            final float halfPadding = textMetrics.getDigitHeight(graphics.getFontRenderContext()) / 2;
            final float padding = 0f;
            graphics.setPaint(colors.colorOf(styleBuilder.background));
            graphics.fillRect((int) (x - halfPadding), (int) (y - lineMetrics.getAscent() - lineMetrics.getLeading() / 2 - padding / 2), (int) (w + halfPadding * 2), (int) (h + padding));
        }

        // Draw the text in its color, black if none is set.
        if (styleBuilder.color != null)
        {
            graphics.setColor(colors.colorOf(styleBuilder.color));
        }
        else
        {
            // A null color in the style falls back to black; a new StyleBuilder already defaults
            // to black.
            graphics.setColor(colors.colorOf("black"));
        }
        graphics.drawString(line, x, y);
        // Undoes the translation and rotation in reverse order, so the next line and later
        // painting start from the untransformed graphics.
        graphics.translate(0, -transY);
        graphics.rotate(-rotRadius, cx, cy);

        // Advances only after drawing, so the first line of each drawLines call uses index 0.
        lineIndex++;
    }

    /**
     * Fluent style holder whose defaults are TOP, CENTER, black text and no background; each
     * setter returns the same builder for chaining.
     */
    protected static class StyleBuilder
    {
        private Side vertical = Side.TOP;
        private HorizontalAlign horizontal = HorizontalAlign.CENTER;
        private String color = "black";
        private String background = null;

        public StyleBuilder()
        {

        }

        public Side getVertical()
        {
            return vertical;
        }

        public StyleBuilder setVertical(final Side vertical)
        {
            this.vertical = vertical;
            return this;
        }

        public String getColor()
        {
            return color;
        }

        public StyleBuilder setColor(final String color)
        {
            this.color = color;
            return this;
        }

        public String getBackground()
        {
            return background;
        }

        public StyleBuilder setBackground(final String background)
        {
            this.background = background;
            return this;
        }

        public HorizontalAlign getHorizontal()
        {
            return horizontal;
        }

        public StyleBuilder setHorizontal(final HorizontalAlign horizontal)
        {
            this.horizontal = horizontal;
            return this;
        }
    }

}
