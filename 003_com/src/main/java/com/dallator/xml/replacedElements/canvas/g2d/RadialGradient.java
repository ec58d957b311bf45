/*
 * Converts a canvas radial gradient between two circles into an AWT RadialGradientPaint, which has
 * one circle and a focus point. Stop offsets are rescaled onto the end circle's radius, and the
 * focus is placed where the cone through both circles narrows to a point.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.xml.core.color.ColorUtils;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.util.ArrayList;

final class RadialGradient extends BaseGradient {

    private final double focalX;
    private final double focalY;
    private final double startRadius;
    private final double centerX;
    private final double centerY;
    private final double endRadius;

    public RadialGradient(CanvasContext2D context, double focalX, double focalY, double startRadius, double centerX,
            double centerY, double endRadius) {
        super(context);
        this.focalX = focalX;
        this.focalY = focalY;
        this.startRadius = startRadius;
        this.centerX = centerX;
        this.centerY = centerY;
        this.endRadius = endRadius;
    }

    @Override
    protected Paint createPaint() {
        final ArrayList<ColorStop> colorStops = getColorStops();
        if (colorStops != null) {
            final int count = colorStops.size();
            // A single stop gives a solid color, since AWT gradient paints need at least two
            // colors; fractions are then nudged upward as in LinearGradient.
            if (count == 1) {
                return colorStops.get(0).getColor();
            }
            final float[] fractions = new float[count];
            final Color[] colors = new Color[count];
            float maxFraction = -1f;
            // Offset 0 must land at the start radius, not the center: with radii 10 and 50, factor
            // is 0.2 and scale 0.8, so offset 0.5 becomes 0.6, that is radius 30.
            final float factor = (float) (startRadius / endRadius);
            final float scale = (float)((endRadius - startRadius) / endRadius);
            for (int i = 0; i < count; i++) {
                final ColorStop colorStop = colorStops.get(i);
                float fraction = factor + (float) colorStop.getOffset() * scale;
                if (fraction <= maxFraction) {
                    fraction = Math.nextAfter(maxFraction, Double.POSITIVE_INFINITY);
                }
                maxFraction = fraction;
                fractions[i] = fraction;
                colors[i] = colorStop.getColor();
            }
            final ColorUtils.ColorStops stops = ColorUtils.normalizeStops(fractions, colors);
            // With the start circle at (0, 0), radius 10, and the end circle at (40, 0), radius
            // 50, the focus x is 0 + 10 * (0 - 40) / 40 = -10, where the radius would reach zero.
            return new RadialGradientPaint(new Point2D.Double(centerX, centerY), (float) endRadius,
                    new Point2D.Double(focalX + (startRadius * (focalX - centerX) / (endRadius - startRadius)),
                            focalY + (startRadius * (focalY - centerY) / (endRadius - startRadius))),
                    stops.fractions, stops.colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        } else {
            return null;
        }
    }

}
