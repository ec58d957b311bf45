/*
 * Wraps a Graphics2D and replaces Batik linear and radial gradient paints with equivalent JDK
 * gradient paints before forwarding them. The paint the caller set is cached, because the target
 * holds the converted object. create wraps the child graphics as well, so derived contexts convert
 * in the same way.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.ext.awt.LinearGradientPaint;
import com.dallator.apache.batik.ext.awt.MultipleGradientPaint;
import com.dallator.apache.batik.ext.awt.RadialGradientPaint;
import com.dallator.util.awt.ForwardingGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;

/**
 * This graphics wrapper replaces the Batik gradient paint objects by JDK gradient paints that have
 * an identical behavior. In contrast to the original, the gradient fractions are forced to be
 * strictly increasing.
 */
public final class GradientFixGraphics extends ForwardingGraphics2D
{
  // Need to keep paint because wrapped version is not equal
  private Paint paint;

  /**
   * Seeds the cache with the target's current paint, so getPaint works before any setPaint call.
   */
  public GradientFixGraphics( Graphics2D b )
  {
    super( b );
    paint = super.getPaint();
  }

  @Override
  public Graphics create()
  {
    return new GradientFixGraphics( (Graphics2D)target.create() );
  }

  @Override
  public Paint getPaint()
  {
    return paint;
  }

  @Override
  public void setPaint( Paint paint )
  {
    // Only a non-null paint that differs from the cached one is converted and cached. A null or
    // identical paint is forwarded as given and leaves the cache unchanged.
    if( paint != null && this.paint != paint )
    {
      this.paint = paint;
      if( paint instanceof MultipleGradientPaint )
      {
        final MultipleGradientPaint mp = (MultipleGradientPaint)paint;
        // Batik REPEAT and REFLECT map to the JDK equivalents, and any other cycle method becomes
        // NO_CYCLE; color spaces other than SRGB become LINEAR_RGB.
        final CycleMethod cycleMethod = mp.getCycleMethod() == MultipleGradientPaint.REPEAT
          ? CycleMethod.REPEAT
          : (mp.getCycleMethod() == MultipleGradientPaint.REFLECT 
            ? CycleMethod.REFLECT
            : CycleMethod.NO_CYCLE);
        final ColorSpaceType colorSpace = mp.getColorSpace() == MultipleGradientPaint.SRGB
          ? ColorSpaceType.SRGB
          : ColorSpaceType.LINEAR_RGB;

        // Fix gradients. They NEED (!!!) to be strict increasing
        final float[] fractions = mp.getFractions();
        // Each fraction not above its predecessor is raised to the next float after it, and later
        // entries are compared with the raised value: {0, 0.5, 0.5, 0.5} becomes 0, 0.5, then
        // successive nudged values just above 0.5.
        for( int i = 1; i < fractions.length; i++ )
        {
          if( fractions[i] <=  fractions[i-1] )
          {
            fractions[i] = Math.nextAfter( fractions[i - 1], Double.MAX_VALUE );
          }
        };
        // A gradient paint that is neither linear nor radial keeps its Batik object and is
        // forwarded unchanged.
        if( paint instanceof LinearGradientPaint )
        {
          final LinearGradientPaint lp = (LinearGradientPaint)mp;
          paint = new java.awt.LinearGradientPaint
          (
            lp.getStartPoint(), 
            lp.getEndPoint(),
            fractions,
            mp.getColors(),
            cycleMethod,
            colorSpace,
            mp.getTransform()
          );
        }
        else if ( paint instanceof RadialGradientPaint )
        {
          final RadialGradientPaint rp = (RadialGradientPaint)mp;
          paint = new java.awt.RadialGradientPaint
          (
            rp.getCenterPoint(),
            rp.getRadius(),
            rp.getFocusPoint(),
            fractions,
            mp.getColors(),
            cycleMethod,
            colorSpace,
            mp.getTransform()
          );
        }
      }
    }
    super.setPaint( paint );
  }
}
