/*
 * Wraps a Graphics2D so that Batik output can be drawn with plain AWT, forwarding every call to
 * the wrapped target. setPaint records the caller's paint and, for a Batik linear or radial
 * gradient, builds the matching java.awt gradient before forwarding it, while getPaint hands back
 * the recorded paint. Each image drawing override brackets its forwarded call with
 * forceNearestNeighbor and restoreInterpolation, so the target's interpolation hint is switched
 * only for the duration of that one call. create wraps the child graphics so copies keep both
 * behaviours.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.ext.awt.LinearGradientPaint;
import com.dallator.apache.batik.ext.awt.MultipleGradientPaint;
import com.dallator.apache.batik.ext.awt.RadialGradientPaint;
import com.dallator.xml.core.color.ColorUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;

/**
 * Graphics2D wrapper for the Batik renderer. Converts Batik gradient paints to
 * AWT gradient paints and forces nearest neighbor interpolation while drawing
 * images.
 */
public final class InterpolatingGraphics2D extends com.dallator.util.awt.ForwardingGraphics2D
{

  /**
   * Holds the current paint instance.
   */
  private Paint currentPaint;

  /**
   * Creates a new {@link InterpolatingGraphics2D} instance.
   */
  public InterpolatingGraphics2D( Graphics2D base )
  {
    super( base );
    // Seeded from the wrapped graphics, so getPaint returns the target's current paint even before
    // any setPaint call.
    currentPaint = super.getPaint();
  }

  /**
   * @see java.awt.Graphics#create()
   */
  @Override
  public Graphics create()
  {
    // The child comes from the wrapped target, so its recorded paint starts as the target's paint,
    // which after a gradient conversion is the java.awt gradient rather than the Batik instance.
    return new InterpolatingGraphics2D( (Graphics2D)target.create() );
  }

  /**
   * @see java.awt.Graphics2D#getPaint()
   */
  @Override
  public Paint getPaint()
  {
    // Returns the paint as the caller passed it, such as the Batik gradient, not the converted
    // paint held by the target.
    return currentPaint;
  }

  /**
   * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
   */
  @Override
  public void setPaint( Paint paint )
  {
    // Every non-null paint is recorded and converted, also a repeat of the stored instance; every
    // paint is still forwarded at the end.
    if( paint != null )
    {
      // Recorded before the local variable is replaced by the converted gradient, so the caller's
      // instance is what getPaint later sees.
      currentPaint = paint;
      if( paint instanceof MultipleGradientPaint )
      {
        MultipleGradientPaint mgp = (MultipleGradientPaint)paint;
        // NO_CYCLE is the fallback: any Batik cycle method other than REPEAT or REFLECT maps to
        // it.
        java.awt.MultipleGradientPaint.CycleMethod cycleMethod = java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE;
        if( mgp.getCycleMethod() == MultipleGradientPaint.REPEAT )
        {
          cycleMethod = java.awt.MultipleGradientPaint.CycleMethod.REPEAT;
        }
        else if( mgp.getCycleMethod() == MultipleGradientPaint.REFLECT )
        {
          cycleMethod = java.awt.MultipleGradientPaint.CycleMethod.REFLECT;
        }
        // SRGB is used unless the Batik paint reports LINEAR_RGB.
        java.awt.MultipleGradientPaint.ColorSpaceType colorSpaceType = java.awt.MultipleGradientPaint.ColorSpaceType.SRGB;
        if( mgp.getColorSpace() == MultipleGradientPaint.LINEAR_RGB )
        {
          colorSpaceType = java.awt.MultipleGradientPaint.ColorSpaceType.LINEAR_RGB;
        }
        // Both gradient builds below take their fractions and colors from this result, not from
        // the raw arrays of the Batik paint.
        ColorUtils.ColorStops stops = ColorUtils.normalizeStops( mgp.getFractions(), mgp.getColors() );
        if( paint instanceof LinearGradientPaint )
        {
          LinearGradientPaint lgp = (LinearGradientPaint)mgp;
          // The Batik gradient transform is passed on unchanged as the AWT gradient transform.
          paint = new java.awt.LinearGradientPaint( lgp.getStartPoint(), lgp.getEndPoint(), stops.fractions, stops.colors, cycleMethod, colorSpaceType, mgp.getTransform() );
        }
        else if( paint instanceof RadialGradientPaint )
        {
          RadialGradientPaint rgp = (RadialGradientPaint)mgp;
          // Radius and focus point are copied as they are, so the focus stays where the Batik
          // paint placed it.
          paint = new java.awt.RadialGradientPaint( rgp.getCenterPoint(), rgp.getRadius(), rgp.getFocusPoint(), stops.fractions, stops.colors, cycleMethod, colorSpaceType, mgp.getTransform() );
        }
      }
    }
    // Null paints, non-gradient paints and a MultipleGradientPaint that is neither linear nor
    // radial all reach the target unchanged.
    super.setPaint( paint );
  }

  /**
   * @see java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage,
   *      java.awt.image.BufferedImageOp, int, int)
   */
  @Override
  public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
  {
    // The hint returned here is non-null only when it was actually changed, and
    // restoreInterpolation uses that to decide whether to write it back.
    Object interpolationHint = forceNearestNeighbor();
    super.drawImage( img, op, x, y );
    restoreInterpolation( interpolationHint );
  }

  /**
   * @see java.awt.Graphics2D#drawImage(java.awt.Image,
   *      java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, AffineTransform xform, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    // The draw result is captured first so it can be returned after the hint has been restored.
    boolean result = super.drawImage( img, xform, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color,
   *      java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    // Same bracket as the other overrides: switch to nearest neighbor, draw, then put the previous
    // hint back.
    boolean result = super.drawImage( img, x, y, bgcolor, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int,
   *      java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int x, int y, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    boolean result = super.drawImage( img, x, y, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int,
   *      java.awt.Color, java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    // Scaling to width and height is where the interpolation hint takes effect; nearest neighbor
    // copies source pixels instead of blending them.
    boolean result = super.drawImage( img, x, y, width, height, bgcolor, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int,
   *      java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    boolean result = super.drawImage( img, x, y, width, height, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int,
   *      int, int, int, java.awt.Color, java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    // The source-to-destination rectangle mapping is scaled by the target under nearest neighbor
    // too.
    boolean result = super.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int,
   *      int, int, int, java.awt.image.ImageObserver)
   */
  @Override
  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
  {
    Object interpolationHint = forceNearestNeighbor();
    boolean result = super.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    restoreInterpolation( interpolationHint );
    return result;
  }

  /**
   * @see java.awt.Graphics2D#drawRenderableImage(java.awt.image.renderable.RenderableImage,
   *      java.awt.geom.AffineTransform)
   */
  @Override
  public void drawRenderableImage( RenderableImage img, AffineTransform xform )
  {
    Object interpolationHint = forceNearestNeighbor();
    // Renderable and rendered images get the same hint bracket as the drawImage overloads.
    super.drawRenderableImage( img, xform );
    restoreInterpolation( interpolationHint );
  }

  /**
   * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage,
   *      java.awt.geom.AffineTransform)
   */
  @Override
  public void drawRenderedImage( RenderedImage img, AffineTransform xform )
  {
    Object interpolationHint = forceNearestNeighbor();
    super.drawRenderedImage( img, xform );
    restoreInterpolation( interpolationHint );
  }

  /*
   * Disable interpolation when drawing images.
   */
  private Object forceNearestNeighbor()
  {
    // Example: with BILINEAR set, the hint becomes NEAREST_NEIGHBOR and BILINEAR is returned for
    // restoring. With no hint set or NEAREST_NEIGHBOR already set, nothing changes and null is
    // returned.
    Object oldHint = getRenderingHint( RenderingHints.KEY_INTERPOLATION );
    if( (oldHint != null) && (oldHint != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) )
    {
      setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
      return oldHint;
    }
    return null;
  }

  /*
   * Restore the previous interpolation hint.
   */
  private void restoreInterpolation( Object oldHint )
  {
    // Null means forceNearestNeighbor left the hint alone, so writing anything back here would
    // overwrite a hint it never changed.
    if( oldHint != null )
    {
      setRenderingHint( RenderingHints.KEY_INTERPOLATION, oldHint );
    }
  }

}
