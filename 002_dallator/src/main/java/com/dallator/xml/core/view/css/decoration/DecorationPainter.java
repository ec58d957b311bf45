/*
 * Draws a background rectangle for each run segment handed over by RunPainter.paintRuns. The
 * rectangle spans the text block's top and bottom, or the line metrics around the baseline where
 * those are NaN. Subclasses choose the colour and decide whether a segment at the line's start or
 * end stretches to the block's startX or endX.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.Color;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Base class for painters that fill a rectangle spanning the line height
 * behind runs of text.
 */
abstract class DecorationPainter extends RunPainter {
    protected abstract boolean isStartInset();
    protected abstract boolean isEndInset();
        
    
    public DecorationPainter(DecorationBuilder renderer) {
        super(renderer);
    }
    
    /**
     * left becomes block.startX when the segment starts at the first run and start inset is on;
     * the width reaches block.endX when the segment ends at the last run and end inset is on. The
     * variable bottom ends up holding a height: from block edges top 10 and bottom 20 it is 20 -
     * 10 + 1 = 11; from metrics with baseline 100, ascent 12, descent 3 and leading 1, top is 88
     * and the height is 100 + 4 - 88 = 16.
     */
    @Override
    protected void drawSegment(float x, float y, float width, Color color,
            boolean startsRightWhenRTL, boolean endsLeftWhenRTL, TextRun run) {
        LineMetrics lineMetrics = run.getLineMetrics(renderer.fontContext);
        float offsetX = x + width;
        float left = startsRightWhenRTL && isStartInset() ? renderer.block.startX : x;
        boolean endInset = isEndInset();
        float w = endsLeftWhenRTL && endInset ? renderer.block.endX - left : offsetX - left;
        float top = renderer.block.top;
        float bottom = renderer.block.bottom;
        // When snapping, positions are floored to the pixel grid, and the ascent and the descent
        // plus leading are rounded to at least one pixel. The right edge is snapped separately
        // before left is subtracted, so widths stay whole device pixels.
        if (snapToPixels) {
            left = (float) renderer.snapToPixels(left, false);
            w = (endsLeftWhenRTL && endInset ? (float) renderer.snapToPixels(renderer.block.endX, false) : (float) renderer.snapToPixels(offsetX, false)) - left;
            top = Float.isNaN(top) ? y - (float) renderer.snapToPixels(lineMetrics.getAscent(), true) : (float) renderer.snapToPixels(top, false);
            bottom = Float.isNaN(bottom) ? y + (float) renderer.snapToPixels(lineMetrics.getDescent() + lineMetrics.getLeading(), true) - top : (float) renderer.snapToPixels(bottom - top + 1, true);
            renderer.addItem(new RectangleItem(new Rectangle2D.Float(left, top, w, bottom), color, run.shadow));
        } else {
            top = Float.isNaN(top) ? y - lineMetrics.getAscent() : top;
            bottom = Float.isNaN(bottom) ? y + lineMetrics.getDescent() + lineMetrics.getLeading() - top : bottom - top + 1;
            renderer.addItem(new RectangleItem(new Rectangle2D.Float(left, top, w, bottom), color, run.shadow));
        }
    }


    static class SolidDecorationPainter extends DecorationPainter {
        public SolidDecorationPainter(DecorationBuilder renderer) {
            super(renderer);
        }
    
        @Override
        protected Color colorOf(TextRun run) {
            return run.decorationColor;
        }
    
        @Override
        protected boolean isStartInset() {
            return renderer.block.startInset;
        }

        @Override
        protected boolean isEndInset() {
            return renderer.block.endInset;
        }
    }

    static class TranslucentDecorationPainter extends DecorationPainter {
        public TranslucentDecorationPainter(DecorationBuilder renderer) {
            super(renderer);
        }
    
        @Override
        protected Color colorOf(TextRun run) {
            Color c = run.decorationColor;
            // Half-transparent copy of the decoration colour with alpha 127; a null colour stays
            // null, so paintRuns draws nothing for that segment.
            return c != null ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 127) : null;
        }
    
        @Override
        protected boolean isStartInset() {
            return renderer.block.startInset;
        }

        @Override
        protected boolean isEndInset() {
            return renderer.block.endInset;
        }
    }
}
