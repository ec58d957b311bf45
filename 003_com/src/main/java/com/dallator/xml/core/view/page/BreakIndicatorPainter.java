/*
 * Draws break-before and break-after markers to the left of a box's margin rectangle, and a dashed
 * rule above or below it for forced breaks. paint sets the color once, then sorts each edge's
 * break keyword into forced, avoid or none; none draws nothing. Forced and avoid breaks both draw
 * a pair of stacked triangles, in opposite orders. The triangles are filled unless the keyword
 * names a column or region break, in which case only their outlines are drawn. expandBounds must
 * cover everything these draw, so its margins follow the offsets used in drawRule and drawArrows.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * Paints indicators for the break-before and break-after values of a box.
 * 
 */
public class BreakIndicatorPainter {

    private static final Color defaultColor = Color.BLACK;
    /**
     * Dash pattern of one unit drawn and three skipped, used only for the forced-break rule.
     */
    private static final Stroke dashedStroke = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1f,
                                                               new float[]{1f, 3f}, 0.0f);
    private static final Stroke thinStroke = new BasicStroke(0.5f);
    /**
     * Break kinds returned by getBreakKind; only BREAK_FORCED is compared directly, to choose the
     * triangle order.
     */
    private static final int BREAK_NONE = 0;
    private static final int BREAK_FORCED = 1;
    private static final int BREAK_AVOID = 2;

    private final ViewRoot context;
    /**
     * One path is reused for every triangle; drawTriangle resets it first so earlier outlines are
     * not drawn again.
     */
    private final GeneralPath path;

    /**
     * Creates a new instance of the painter
     * 
     * @param context the render context, used to access the margin manager
     */
    public BreakIndicatorPainter (final ViewRoot context) {
        this.context = context;
        path = new GeneralPath();
    }

    /**
     * Expands the given bounds rectangle to include this painter's content.
     * 
     * @param bounds the rectangle to be expanded
     * @param box the box to be painted
     */
    public void expandBounds (final FloatRect bounds,
                              final LayoutBox box) {
        final FloatRect marginRect = box.getMarginRectangle();
        // The left and top margins cover the triangles. They start 12 units left of the margin
        // rectangle and are 7 wide, and the upper before-triangle starts 7 above its top.
        bounds.add(marginRect.x - 13f, marginRect.y - 8.0f);
        // After the box, y1 is the bottom plus 4 and the lower triangle spans the bottom plus 2 to
        // the bottom plus 6, so 7 covers it; the extra unit on the right covers the rounded end of
        // the dashed rule.
        bounds.add(marginRect.getMaxX() + 1d, marginRect.getMaxY() + 7f);
    }

    /**
     * Draws the break indicators for the given box.
     * 
     * @param g the graphics context
     * @param box the box to be painted
     */
    public void paint (final Graphics2D g,
                       final LayoutBox box) {
        // The caller's color, stroke and font are saved and restored at the end, so the strokes
        // set by the draw helpers do not leak out.
        final Color color = g.getColor();
        final Stroke stroke = g.getStroke();
        final Font font = g.getFont();
        // One color serves both edges: the highlighter's border color for the box, or black when
        // it gives none.
        g.setColor(resolveColor(box));
        paintBreak(true, box.getBreakBefore(), g, box);
        paintBreak(false, box.getBreakAfter(), g, box);
        g.setColor(color);
        g.setStroke(stroke);
        g.setFont(font);
    }

    private Color resolveColor (final LayoutBox box) {
        final Color color = context.getContextCompositeHighlighter().getBorderColor(box);
        return color != null ? color : defaultColor;
    }

    private void paintBreak (final boolean isBefore,
                             final CssKeyword value,
                             final Graphics2D g2,
                             final LayoutBox box) {
        final int breakType = getBreakKind(value);
        if (breakType != BREAK_NONE) {
            // This is the same test as breakType == BREAK_FORCED; avoid values get only the
            // triangles, with no rule.
            if (isForcedBreak(value))
                drawRule(g2, isBefore, box);

            // Example: break-before: column is forced but disallows markers, so a rule is drawn
            // above the box and both triangles are outlined rather than filled.
            drawArrows(g2, isBefore, allowsMarkers(value), breakType == BREAK_FORCED, box);
        }
    }

    private int getBreakKind (final CssKeyword value) {
        if (isForcedBreak(value))
            return BREAK_FORCED;
        else if (isAvoidBreak(value))
            return BREAK_AVOID;
        else
            return BREAK_NONE;
    }

    private boolean isForcedBreak (final CssKeyword value) {
        switch (value) {
            case ALWAYS:
            case PAGE:
            case LEFT:
            case RIGHT:
            case COLUMN:
            case REGION:
                return true;
            default:
                return false;
        }
    }

    private boolean isAvoidBreak (final CssKeyword value) {
        switch (value) {
            case AVOID:
            case AVOID_COLUMN:
            case AVOID_PAGE:
            case AVOID_REGION:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false for the column and region variants, both forced and avoid; drawTriangle then
     * draws outlines instead of filling.
     */
    private boolean allowsMarkers (final CssKeyword value) {
        switch (value) {
            case COLUMN:
            case REGION:
            case AVOID_COLUMN:
            case AVOID_REGION:
                return false;
            default:
                return true;
        }
    }

    private void drawRule (final Graphics2D g2,
                           final boolean isBefore,
                           final LayoutBox box) {
        final FloatRect marginRect = box.getMarginRectangle();
        final int lx = Math.round(marginRect.x);
        final int rx = (int) Math.round(marginRect.getMaxX());
        // The rule sits 2 units outside the margin rectangle, above it for before and below it for
        // after. The Math.round(double) overloads return long, hence the int casts; the float
        // overloads already return int.
        final int y = isBefore ? Math.round(marginRect.y - 2) : (int) Math.round(marginRect.getMaxY() + 2d);
        g2.setStroke(dashedStroke);
        g2.drawLine(lx, y, rx, y);
    }

    private void drawArrows (final Graphics2D g2,
                             final boolean isBefore,
                             final boolean isNotCol,
                             final boolean innerFirst,
                             final LayoutBox box) {
        final FloatRect marginRect = box.getMarginRectangle();
        final float x = marginRect.x - 12f;
        // Before-arrows end at the top of the margin rectangle; after-arrows are shifted to the
        // bottom plus 4, so they sit below the box.
        final float y1 = isBefore ? marginRect.y : (float) marginRect.getMaxY() + 4f;
        g2.setStroke(thinStroke);
        // Two 7 by 4 triangles are drawn, the first spanning y1 - 7 to y1 - 3 and the second y1 -
        // 2 to y1 + 2, with a 1-unit gap between them. For a forced break the upper one has its
        // apex at the top; for an avoid break the order is swapped.
        if (innerFirst) {
            drawTriangle(g2, x, y1 - 7f, 7f, 4f, true, isNotCol);
            drawTriangle(g2, x, y1 - 2f, 7f, 4f, false, isNotCol);
        }
        else {
            drawTriangle(g2, x, y1 - 7f, 7f, 4f, false, isNotCol);
            drawTriangle(g2, x, y1 - 2f, 7f, 4f, true, isNotCol);
        }
    }

    private void drawTriangle (final Graphics2D g2,
                               final float x,
                               final float y,
                               final float w,
                               final float h,
                               final boolean turnDown,
                               final boolean isNotCol) {
        path.reset();
        // With turnDown, the apex is at (x + w/2, y) and the base runs along y + h; otherwise the
        // base runs along y and the apex is at y + h. Example: x 0, w 7 and h 4 give an apex at
        // (3.5, 0) and a base from (0, 4) to (7, 4).
        if (turnDown) {
            path.moveTo(x + (w / 2f), y);
            path.lineTo(x + w, y + h);
            path.lineTo(x, y + h);
        }
        else {
            path.moveTo(x, y);
            path.lineTo(x + w, y);
            path.lineTo(x + (w / 2f), y + h);
        }

        path.closePath();
        if (isNotCol)
            g2.fill(path);
        else
            g2.draw(path);
    }

}
