/*
 * Splits a line into segments of adjacent runs that share a colour, and also the same shadow
 * object when mergeSameStyle is set, then hands each segment to a subclass's drawSegment.
 * Subclasses pick the colour per run, and a null colour means that segment is skipped. The current
 * line is read from the DecorationBuilder, so paintRuns works only during layout.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.GeneralUtils;

import java.awt.Color;

/**
 * Base class for painters of text runs.
 */
abstract class RunPainter {
    final DecorationBuilder renderer;
    boolean snapToPixels;
    private boolean mergeSameStyle;

    public RunPainter(DecorationBuilder renderer) {
        this.renderer = renderer;
    }
    
    public void setMergeSameStyle(boolean mergeSameStyle) {
        this.mergeSameStyle = mergeSameStyle;
    }
    
    public boolean getMergeSameStyle() {
        return mergeSameStyle;
    }
    
    protected abstract Color colorOf(TextRun run);

    protected abstract void drawSegment(float startX, float endX, float y, Color color, boolean startsRightWhenRTL, boolean endsLeftWhenRTL, TextRun run);

    /**
     * Requires at least one run. Runs of widths 10, 20 and 5 coloured red, red and blue give a red
     * segment of width 30 at originX and a blue one of width 5 at originX + 30. The two flags say
     * whether the segment holds the first run and the last run; the final segment always passes
     * true for the last.
     */
    public void paintRuns(float originX, float originY) {
        LineBox line = renderer.line;
        float x = originX;
        int numRuns = line.runs.size();
        TextRun charRun = line.runs.get(0);
        float segmentWidth = charRun.width;
        for (int i = 1; i < numRuns; i++) {
            TextRun r = line.runs.get(i);
            Color color = colorOf(charRun);
            // Shadows are compared by reference here, not with equals.
            if (GeneralUtils.isEqual(colorOf(r), color) && (!mergeSameStyle || charRun.shadow == r.shadow)) {
                segmentWidth += r.width;
            } else {
                if (color != null) {
                    drawSegment(x, originY, segmentWidth, color, charRun == line.runs.get(0), charRun == line.runs.get(numRuns - 1), charRun);
                }
                x += segmentWidth;
                charRun = r;
                segmentWidth = r.width;
            }
        }
        Color color = colorOf(charRun);
        if (color != null) {
            drawSegment(x, originY, segmentWidth, color, charRun == line.runs.get(0), true, charRun);
        }
    }
    
    /**
     * With mergeSameStyle set, shadowed items are held in the builder's decorations for the merged
     * shadow group; all others go straight to the output.
     */
    protected void addItem(DecorationItem item) {
        if (mergeSameStyle && item.getShadow() != null) {
            renderer.decorations.add(item);
        } else {
            renderer.addItem(item);
        }
    }
}
