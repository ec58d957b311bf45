/*
 * Holds the per-box state of a bubble: the deltas that shift it, its painted corner and the anchor
 * point it links back to, and the style of the linking line. updateStyle resolves line width,
 * color and end style from CSS and builds the strokes, so it must run before paintBubbleLine. The
 * module sets the deltas, and each real change makes the view recompute its absolute position.
 * adjustAbsolutePosition then records the bubble corner and anchor point that painting uses.
 */
package com.dallator.xml.core.view.css.bubbles;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.awt.Painter;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;

public class BubbleData {

    // Connecting line style
    private final static short END_NONE = 0;
    private final static short END_ARROW = 1;
    private final static int ARROW_SIZE = 6;

    private final static String ORIENTATION_UP = "up";

    private BlockBoxView view;
    private int bubbleDeltaX = 0;
    private int bubbleDeltaY = 0;
    /**
     * Top-left corner of the bubble, taken from the border bounds plus the left border width.
     */
    private int bubbleX = 0, bubbleY = 0;
    /**
     * Anchor point, set only for absolutely positioned views, from the containing block plus the
     * static position.
     */
    private int pointX = 0, pointY = 0;

    // Display style
    private LengthProperty lineWidth;
    private Color lineColor;
    private short lineEnd = END_NONE;

    // Graphic to display line between bubble and target.
    private Line2D verticalLine = new Line2D.Float();
    private Stroke arrowStroke;
    private Line2D horizontalLine = new Line2D.Float();
    private Stroke lineStroke;

    public BubbleData(BlockBoxView view) {
        this.view = view;
    }

    /**
     * Drops the view reference; any later call that reaches the view will fail.
     */
    public void release() {
        this.view = null;
    }

    public void updateStyle() {
        CSSValueImpl cssValue = view.getCSSValue("-ro-bubble-line-width");
        if (cssValue != null) {
            lineWidth = new LengthProperty(
                    cssValue,
                    view.getViewRoot().getCssPixelResolution(),
                    view.getViewRoot().getPixelConversionFactor());
        }
        // Falls back to the top border width when the property is absent or gives zero or less.
        if (lineWidth == null || lineWidth.pixel <= 0) {
            lineWidth = view.getBorderEdge().top;
        }

        lineColor = view.parseColor("-ro-bubble-line-color");
        if (lineColor == null) {
            lineColor = view.getBorderColors().getTopColor();
        }

        cssValue = view.getCSSValue("-ro-bubble-line-end");
        // Reset on every call, so removing the property returns the end style to none.
        lineEnd = END_NONE;
        if (cssValue != null) {
            if (cssValue.isString()) {
                if ("arrow".equalsIgnoreCase(cssValue.getStringValue())) {
                    lineEnd = END_ARROW;
                }
            }
        }

        // Dash and gap are both three line widths long: a width of 2 gives 6 on, 6 off.
        float dashLength = lineWidth.pixel * 3;
        float[] dash = new float[] {dashLength, dashLength };
        lineStroke = new BasicStroke(lineWidth.pixel, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.f, dash, 0.0f);
        // Same dash pattern with a phase of one dash, so the vertical segment starts with a gap.
        arrowStroke = new BasicStroke(lineWidth.pixel, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.f, dash, dashLength);
    }

    public final int getBubbleDeltaY() {
        return bubbleDeltaY;
    }

    /**
     * Negative values are clamped to 0; returns true and recomputes the view's position only when
     * the value actually changes.
     */
    boolean setBubbleDeltaY(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value != bubbleDeltaY) {
            bubbleDeltaY = value;
            view.invalidateComputedPosition();
            view.computeAbsolutePosition();
            return true;
        }
        return false;
    }

    boolean setBubbleDeltaX(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value != bubbleDeltaX) {
            bubbleDeltaX = value;
            view.invalidateComputedPosition();
            view.computeAbsolutePosition();
            return true;
        }
        return false;
    }

    public final int getBubbleDeltaX() {
        return bubbleDeltaX;
    }

    /**
     * Rectangle spanning the bubble corner and the anchor: corner (100,50) and point (20,80) give
     * x=20, y=50, width 80, height 30.
     */
    public Rectangle getBubblePosition() {
        Rectangle bounds = new Rectangle();
        bounds.setLocation(bubbleX, bubbleY);
        bounds.add(pointX, pointY);
        return bounds;
    }

    /**
     * Must follow layout of the view, since it reads the final border bounds.
     */
    public void adjustAbsolutePosition() {
        bubbleX = view.getBorderBounds().x + view.getBorderEdge().left.getPixel();
        bubbleY = view.getBorderBounds().y;

        if (view.isAbsolutePositioned()) {
            Rectangle containingBlock = view.getContainingBlock();
            pointX = containingBlock.x + view.computeStaticPositionLeft();
            pointY = containingBlock.y + view.computeStaticPositionTop();
        }
    }

    /**
     * Draws a dashed horizontal line at the anchor's height, from two arrow sizes left of the
     * bubble to the anchor, then a vertical line up to the bubble, and optionally an arrow at the
     * anchor.
     */
    public void paintBubbleLine(Graphics2D graphics) {
        int border = lineWidth.pixel;
        if (border <= 0 || lineColor == null) {
            return;
        }

        int arrowSize = 0;
        if (lineEnd == END_ARROW) {
            arrowSize = (int)view.getViewRoot().getCorePixel(ARROW_SIZE);
        }
        int left = bubbleX;
        int top = bubbleY;
        int right = pointX;
        int bottom = pointY;

        // For odd widths the line is shifted half a pixel so the stroke covers whole pixels; a
        // width of 1 draws at bottom - 0.5.
        float offset = border % 2 != 0 ? 0.5f : 0;
        int size = (int)view.getViewRoot().getCorePixel(ARROW_SIZE);

        Stroke oldStroke = graphics.getStroke();
        graphics.setColor(lineColor);

        graphics.setStroke(lineStroke);
        horizontalLine.setLine(left - size * 2, bottom - offset, right, bottom - offset);
        graphics.draw(horizontalLine);

        graphics.setStroke(arrowStroke);
        verticalLine.setLine(left - size * 2, bottom - offset, left, top + size - offset);
        graphics.draw(verticalLine);

        // Restores the caller's stroke before the arrow is drawn; the color stays set to the line
        // color.
        graphics.setStroke(oldStroke);

        if (arrowSize > 0) {
            CSSValueImpl cssValue = view.getCSSValue("-ro-bubble-line-end-orientation");
            // Any orientation other than the text up draws the arrow pointing down.
            if (cssValue != null && ORIENTATION_UP.equalsIgnoreCase(cssValue.getCssText())) {
                Painter.getPainter().drawArrowUp(graphics, right + 0.5f - arrowSize, bottom - 1, arrowSize, arrowSize,
                        lineColor);
            } else { // Default orientation
                Painter.getPainter().drawArrowDown(graphics, right + 0.5f - arrowSize, bottom - 1, arrowSize, arrowSize,
                        lineColor);
            }
        }
    }
}
