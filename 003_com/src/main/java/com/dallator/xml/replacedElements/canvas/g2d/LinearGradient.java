/*
 * Converts a canvas linear gradient's color stops into an AWT LinearGradientPaint running from the
 * start point to the end point, with the end colors held beyond both ends.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.xml.core.color.ColorUtils;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.util.ArrayList;

final class LinearGradient extends BaseGradient {

    private final double startX;
    private final double startY;
    private final double endX;
    private final double endY;

    public LinearGradient(CanvasContext2D context, double startX, double startY, double endX, double endY) {
        super(context);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    protected Paint createPaint() {
        final ArrayList<ColorStop> colorStops = getColorStops();
        // A null stop list gives no paint, and a single stop gives its solid color, because AWT
        // multi-stop paints need at least two colors.
        if (colorStops != null) {
            final int count = colorStops.size();
            if (count == 1) {
                return colorStops.get(0).getColor();
            }
            final float[] fractions = new float[count];
            final Color[] colors = new Color[count];
            float maxFraction = -1f;
            for (int i = 0; i < count; i++) {
                final ColorStop colorStop = colorStops.get(i);
                float fraction = (float) colorStop.getOffset();
                // AWT needs strictly increasing fractions, so a repeated or falling offset is
                // nudged just above the previous one: stops at 0.5 and 0.5 become 0.5 and about
                // 0.50000006.
                if (fraction <= maxFraction) {
                    fraction = Math.nextAfter(maxFraction, Double.POSITIVE_INFINITY);
                }
                maxFraction = fraction;
                fractions[i] = fraction;
                colors[i] = colorStop.getColor();
            }
            final ColorUtils.ColorStops stops = ColorUtils.normalizeStops(fractions, colors);
            return new LinearGradientPaint(new Point2D.Double(startX, startY),
                    new Point2D.Double(endX, endY), stops.fractions, stops.colors,
                    MultipleGradientPaint.CycleMethod.NO_CYCLE);
        } else {
            return null;
        }
    }

}
