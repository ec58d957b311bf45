/*
 * Draws one or more lines of text inside a rectangle, placed at its top, bottom or middle, or
 * turned ninety degrees for the left and right edges. drawBlock resets a line counter and calls
 * drawLine once per text. Each line computes its own x from the justification and its own y from
 * the placement plus the counter times the line height. Each line rotates the graphics around a
 * fixed centre, paints an optional background and the text, and then undoes the transform, so the
 * Graphics2D state is restored between lines. Subclasses decide what text to draw and pass
 * formatting through TextOptions.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.conversion.StructureTagger;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.color.SpotColor2;

import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Streamlines rendering text in different positions and with different rotation
 * around its center.
 */
public abstract class TextRenderer implements Painter {

    /**
     * LEFT and RIGHT rotate the text, while MIDDLE uses the same vertical formula without
     * rotation.
     */
    protected enum Placement {
        TOP, BOTTOM, MIDDLE, LEFT, RIGHT
    }

    protected enum Justification {
        LEFT, RIGHT, CENTER
    }

    private final Rectangle bounds;
    private final Graphics2D graphics;
    private final float scale;
    private final RenderableFont textMetrics;
    private final ColorContext styles;
    private final StructureTagger renderListener;
    /**
     * Counts the lines already drawn in the current block. It shifts each following line by one
     * line height and is reset at the start of every block.
     */
    private int lineIndex = 0;

    /**
     * The defaults are top placement, centered text, black colour and no background. Setters
     * return the same instance so that calls can be chained.
     */
    protected static class TextOptions {
        private Placement placement = Placement.TOP;
        private Justification justification = Justification.CENTER;
        private String color = "black";
        private String background;

        public TextOptions() {
        }

        public Placement getPlacement() {
            return placement;
        }

        public TextOptions setPlacement(Placement placement) {
            this.placement = placement;
            return this;
        }

        public String getColor() {
            return color;
        }

        public TextOptions setColor(String color) {
            this.color = color;
            return this;
        }

        public String getBackground() {
            return background;
        }

        public TextOptions setBackground(String background) {
            this.background = background;
            return this;
        }

        public Justification getJustification() {
            return justification;
        }

        public TextOptions setJustification(Justification justification) {
            this.justification = justification;
            return this;
        }
    }

    public TextRenderer(Graphics2D graphics, float scale,
            Rectangle bounds, RenderableFont textMetrics, ColorContext styles,
            StructureTagger renderListener) {
        this.bounds = bounds;
        this.graphics = graphics;
        this.scale = scale;
        this.textMetrics = textMetrics;
        this.styles = styles;
        this.renderListener = renderListener;
    }

    /**
     * Uses the default options except for placement.
     */
    protected void drawText(Placement placement, String... texts) {
        drawBlock(new TextOptions().setPlacement(placement), texts);
    }

    protected void drawBlock(TextOptions textOptions, String... texts) {
        // Without bounds or graphics nothing is drawn and the listener is not called. Otherwise
        // the pagination content is bracketed between paintContent and paintPage.
        if (bounds != null && graphics != null) {
            if (renderListener != null) {
                renderListener.paintContent("Pagination", null, graphics);
            }
            lineIndex = 0;
            switch (textOptions.getPlacement()) {
                case TOP: {
                    for (String line : texts) {
                        drawLine(line, textOptions);
                    }
                    break;
                }
                case BOTTOM: {
                    // Bottom lines are stacked upward from the edge, so iterating from last to
                    // first puts the last text nearest the bottom and keeps the given order
                    // reading downward.
                    for (int index = texts.length - 1; index >= 0 ; index--) {
                        drawLine(texts[index], textOptions);
                    }
                    break;
                }
                default: {
                    for (String line : texts) {
                        drawLine(line, textOptions);
                    }
                }
            }
            if (renderListener != null) {
                renderListener.paintPage(graphics);
            }
        }
    }

    private void drawLine(String text, TextOptions textOptions) {
        Rectangle2D lineBounds = textMetrics.getLineBounds(text, graphics.getFontRenderContext());
        LineMetrics metrics = textMetrics.getLineMetrics(text, graphics.getFontRenderContext());
        double textWidth = lineBounds.getWidth();
        double lineHeight = lineBounds.getHeight();
        // Bounds are divided by scale to convert them into the graphics' units. This value is
        // overwritten by every justification branch.
        float x = this.bounds.getLeft() / scale;

        switch (textOptions.getJustification()) {
            case LEFT: {
                x = this.bounds.getLeft() / scale;
                break;
            }
            case RIGHT: {
                // For example, left 100, width 200, scale 2 and text width 30 give 50 + 100 − 30 =
                // 120, so the text ends at the right edge.
                x = (float)(this.bounds.getLeft() / scale + this.bounds.getWidth() / scale - lineBounds.getWidth());
                break;
            }
            case CENTER:
            default: {
                // With the same numbers, the centre is 50 + 50 − 15 = 85.
                x = (float)(this.bounds.getLeft() / scale + this.bounds.getWidth() / scale / 2f - lineBounds.getWidth() / 2f);
            }
        }

        float anchor = this.bounds.getLeft() / scale;

        float y;
        switch (textOptions.getPlacement()) {
            case LEFT:
            case RIGHT:
            case MIDDLE: {
                // Starts from the bottom plus half the top, moves by ascent minus descent, adds
                // the stacked line offset, and also adds the left edge as a shift.
                y = this.bounds.getBottom() / scale + this.bounds.getTop() / scale / 2f - metrics.getDescent() + metrics.getAscent() + (float)lineBounds.getHeight() * lineIndex + anchor;
                break;
            }
            case TOP: {
                // The first baseline sits one ascent past the bottom value, and each later line
                // moves one line height further.
                y = this.bounds.getBottom() / scale + metrics.getAscent() + (float)lineBounds.getHeight() * lineIndex;
                break;
            }
            case BOTTOM: {
                // The first baseline sits one descent inside the top value, and each earlier text
                // in the block moves one line height the other way.
                y = this.bounds.getTop() / scale - metrics.getDescent() - (float)lineBounds.getHeight() * lineIndex;
                break;
            }

            default: {
                y = this.bounds.getBottom() / scale + metrics.getAscent() + (float)lineBounds.getHeight() * lineIndex;
            }
        }
        textMetrics.applyFont(graphics);
        // Rotation happens around the horizontal middle of the bounds, and the vertical centre
        // uses the same bottom plus half top sum as MIDDLE.
        double rotationX = this.bounds.getLeft() / scale + this.bounds.getWidth() / scale / 2f;
        double rotationY = this.bounds.getBottom() / scale + this.bounds.getTop() / scale / 2f;
        double rotation = 0d;
        double xOffset = 0d;
        if (textOptions.getPlacement() == Placement.LEFT) {
            rotation = -Math.PI / 2;
        } else if (textOptions.getPlacement() == Placement.RIGHT) {
            rotation = Math.PI / 2;
        }
        if (textOptions.getPlacement() == Placement.LEFT || textOptions.getPlacement() == Placement.RIGHT) {
            // This is applied as a y translation after rotating, so in rotated space it moves the
            // text across what is on screen the horizontal axis.
            xOffset = -rotationX + (float)lineBounds.getHeight() - metrics.getAscent();
        }

        // The rotation is zero for TOP, BOTTOM and MIDDLE, which leaves the transform unchanged.
        graphics.rotate(rotation, rotationX, rotationY);
        graphics.translate(0, xOffset);

        ColorFactory rgbHelper = styles.getColorFactory();
        ColorConverter alphaHandler = styles.getColorConverter();

        if (textOptions.getBackground() != null) {
            // All paddings are zero, so the rectangle is only widened by one average character
            // width, split evenly between the two sides, and its top starts at the ascent plus
            // half the leading above the baseline.
            float averageCharWidth = textMetrics.getAverageCharWidth(graphics.getFontRenderContext());
            float leftPadding = 0f;
            float rightPadding = 0f;
            float topPadding = 0f;
            float bottomPadding = 0f;

            SpotColor2 backgroundColor = rgbHelper.parseString(textOptions.getBackground());
            graphics.setPaint(alphaHandler.cachedColor(backgroundColor));
            graphics.fillRect((int)(x - (leftPadding + averageCharWidth) / 2f),
                    (int)(y - metrics.getAscent() - metrics.getLeading() / 2f - (topPadding + bottomPadding) / 2f),
                    (int)(textWidth + (leftPadding + rightPadding + averageCharWidth)),
                    (int)(lineHeight + (topPadding + bottomPadding)));
        }

        // A null colour falls back to black.
        if (textOptions.getColor() != null) {
            SpotColor2 textColor = rgbHelper.parseString(textOptions.getColor());
            graphics.setColor(alphaHandler.cachedColor(textColor));
        } else {
            SpotColor2 defaultColor = rgbHelper.parseString("black");
            graphics.setColor(alphaHandler.cachedColor(defaultColor));
        }

        textMetrics.drawString(graphics, text, x, y);

        // Undoes translate and rotate in reverse order so that the next line starts from the
        // original transform.
        graphics.translate(0, -xOffset);
        graphics.rotate(-rotation, rotationX, rotationY);
        lineIndex++;
    }
}
