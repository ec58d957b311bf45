/*
 * Wraps a Graphics2D so that Batik's linear and radial gradient paints are replaced by the
 * matching java.awt gradients before they reach the delegate, while getPaint still reports the
 * paint the caller set. Other paints pass through unchanged, as does a Batik gradient that is
 * neither linear nor radial. Copies made with create are wrapped again, so conversion also holds
 * in derived graphics contexts.
 */
package com.dallator.xml.core.view.css.svgbridge;

import com.dallator.apache.batik.ext.awt.LinearGradientPaint;
import com.dallator.apache.batik.ext.awt.MultipleGradientPaint;
import com.dallator.apache.batik.ext.awt.RadialGradientPaint;
import com.dallator.util.awt.DelegatingGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * Wraps a {@link Graphics2D} as a delegate, converting Batik gradient
 * paints to standard Java gradients when they are set.
 */
public final class PaintConvertingGraphics extends DelegatingGraphics2D {

    /**
     * Last non-null paint given to setPaint, kept unconverted; it starts as the delegate's paint.
     */
    private Paint currentPaint;

    public PaintConvertingGraphics(Graphics2D delegate) {
        super(delegate);
        this.currentPaint = super.getPaint();
    }

    @Override
    public Graphics create() {
        // Wrapping the copy keeps paint conversion in effect for child contexts.
        return new PaintConvertingGraphics((Graphics2D) delegate.create());
    }

    @Override
    public Paint getPaint() {
        return currentPaint;
    }

    @Override
    public void setPaint(Paint paint) {
        // A null paint skips conversion but is still forwarded to the delegate below.
        if (paint != null) {
            // Stored before conversion, so getPaint returns the Batik paint object rather than the
            // java.awt one sent to the delegate.
            currentPaint = paint;
            if (paint instanceof MultipleGradientPaint) {
                MultipleGradientPaint gradientPaint = (MultipleGradientPaint) paint;
                // REPEAT and REFLECT map to their java.awt counterparts; any other cycle method
                // becomes NO_CYCLE.
                java.awt.MultipleGradientPaint.CycleMethod cycleMethod = gradientPaint.getCycleMethod() == MultipleGradientPaint.REPEAT
                        ? java.awt.MultipleGradientPaint.CycleMethod.REPEAT
                        : gradientPaint.getCycleMethod() == MultipleGradientPaint.REFLECT
                        ? java.awt.MultipleGradientPaint.CycleMethod.REFLECT
                        : java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE;
                // Only SRGB maps to SRGB; every other color space is treated as LINEAR_RGB.
                java.awt.MultipleGradientPaint.ColorSpaceType colorSpace = gradientPaint.getColorSpace() == MultipleGradientPaint.SRGB
                        ? java.awt.MultipleGradientPaint.ColorSpaceType.SRGB
                        : java.awt.MultipleGradientPaint.ColorSpaceType.LINEAR_RGB;
                if (paint instanceof LinearGradientPaint) {
                    LinearGradientPaint linearPaint = (LinearGradientPaint) gradientPaint;
                    // Start and end points, fractions, colors and the gradient transform are
                    // carried over unchanged.
                    paint = new java.awt.LinearGradientPaint(
                            linearPaint.getStartPoint(),
                            linearPaint.getEndPoint(),
                            gradientPaint.getFractions(),
                            gradientPaint.getColors(),
                            cycleMethod,
                            colorSpace,
                            gradientPaint.getTransform()
                    );
                } else if (paint instanceof RadialGradientPaint) {
                    RadialGradientPaint radialPaint = (RadialGradientPaint) gradientPaint;
                    // Center, radius and focus point are copied separately, so a focus away from
                    // the center is kept.
                    paint = new java.awt.RadialGradientPaint(
                            radialPaint.getCenterPoint(),
                            radialPaint.getRadius(),
                            radialPaint.getFocusPoint(),
                            gradientPaint.getFractions(),
                            gradientPaint.getColors(),
                            cycleMethod,
                            colorSpace,
                            gradientPaint.getTransform()
                    );
                }
            }
        }
        super.setPaint(paint);
    }
}
