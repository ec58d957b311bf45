/*
 * Turns a PaintGroup into a ClipShape that paintGroup draws. renderGroup rasterizes the group's
 * box into an ARGB image at a reduced linear scale, runs its filter effects over it in list order
 * and wraps the result, with a transform back to box coordinates, in a RenderedImagePaint. A group
 * with no effects, opacity 1, blend code 6 and no isolation gets null, as does one with empty
 * bounds, and paintGroup then returns false. A fully transparent group without paint-hook content
 * gets an empty paint that draws nothing. The Effect classes hold the parsed filter parameters,
 * report how far each spreads pixels and hand the pixel work to ImageFilters.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.apache.batik.ext.awt.image.rendered.BufferedImageCachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.GaussianBlurRed8Bit;
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.image.RasterizationHints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import com.dallator.util.LogLevel;

import javax.imageio.ImageIO;

/**
 * Renders a paint group into an image, applies its filter effects and
 * paints the result with the group's opacity and blend mode.
 */
public class PaintGroupRenderer {

  /**
   * Its paint hooks decide whether an opacity-0 group can skip rendering.
   */
  protected final BoxPainter owner;
  protected final boolean cacheResults;

  /**
   * Default supersampling factor of paint group images.
   */
  public static final int SURROUND_PIXELS = 2;

  public static final int DEFAULT_BLEND_PIXELS = 6;



  public PaintGroupRenderer(BoxPainter owner, boolean cacheResults) {
    this.owner     = owner;
    this.cacheResults = cacheResults;
  }

  /**
   * Paints the given {@link PaintGroup}, rendering it first if no cached paint exists.
   * Returns false if the group could not be rendered.
   */
  boolean paintGroup(Graphics2D g2d, PaintGroup group) {
    // A cached paint is reused as it is, so style or bounds changes made after caching only show
    // once the group's cache is cleared or reclaimed.
    ClipShape paint = group.getCachedPaint();

    if (paint == null) {
      // A failure is logged on the view root's log and then handled like a null result.
      try {
        paint = renderGroup(g2d, group);
      } catch (Exception ex) {
        group.getView().getViewRoot().getLog().throwable(ex, "Could not paint group");
      }

      if (paint == null) {
        return false;
      }
      if (!cacheResults) {
        group.setCachedPaint(paint);
      }
    }
    paint.paint(g2d);
    return true;
  }

  protected ClipShape renderGroup(Graphics2D g2d, PaintGroup group) {
    // Opacity 0 returns before any raster is allocated, unless paint hooks report content.
    if (group.getOpacity() == 0f && (owner.getPaintHooks() == null || !owner.getPaintHooks().hasContent())) {
      return createEmptyPaint();
    }
    int blurPixelMargin = group.getBlurPixelMargin();
    // Repeats PaintGroup's fallback so the scale can never be 0 or negative.
    blurPixelMargin = blurPixelMargin > 0 ? blurPixelMargin : SURROUND_PIXELS;
    List<Effect> effects = group.getFilterEffects();

    // A group without effects, opacity, blend mode or isolation needs no rendering
    if (!CollectionUtils.isEmpty(effects) || group.getOpacity() != 1F || group.getBlendMode() != 6 || group.getView().getEstablishesIsolationGroup()) {
      BoxRect bounds = group.getPaintGroupBounds();

      // An empty width or height yields null rather than an image.
      if (bounds.width <= 0) {
        return null;
      }
      if (bounds.height <= 0) {
        return null;
      }

      float deviceScale = group.getDeviceScale();
      float blurBoundaryMargin = SURROUND_PIXELS * deviceScale * blurPixelMargin;
      AwtUtils.inflateRectangle(bounds, blurBoundaryMargin);
      // Gives pixels per core unit. With deviceScale 25 and blurPixelMargin 2, the margin above is
      // 2 × 25 × 2 = 100 core units and this factor is 0.08, so an inflated width of 300 core
      // units gives ceil(24.0) = 24 pixels.
      float linearScaleFactor = blurPixelMargin / deviceScale;
      Rectangle imgBounds = new Rectangle(
          (int) Math.ceil(bounds.width * linearScaleFactor),
          (int) Math.ceil(bounds.height * linearScaleFactor));

      // For a 2000×1000 raster with a 1,000,000 limit the factor is sqrt(0.5) ≈ 0.707, giving
      // 1414×707.
      double pixelScale = computePixelScale(imgBounds, group.view);
      if (pixelScale > 0) {
        // Both sides and the scale factor shrink by the same factor, so the smaller raster still
        // covers all of bounds.
        imgBounds.width = (int) Math.round(imgBounds.width * pixelScale);
        imgBounds.height = (int) Math.round(imgBounds.height * pixelScale);
        linearScaleFactor *= pixelScale; // scale the raster down to stay within the pixel limit
        group.getView().getViewRoot().getLog().logConditionally(LogLevel.DEBUG, () -> "The size of a paint group (e.g. filter or opacity) exceeded the pixel limit (>" + RasterizationHints.getMaxRasterSize(group.view, SURROUND_PIXELS) + "). Its size has been reduced by factor " + String.format(Locale.US, "%.2f", pixelScale) + ".");
      }

      // Painting happens before the second opacity check, so an opacity-0 group with hook content
      // is still drawn once.
      CachableRed source = renderToImage(group, imgBounds.width, imgBounds.height, bounds.x, bounds.y, linearScaleFactor);
      // Check if is it worth to proceed with next steps e.g. opacity 0
      if (group.getOpacity() == 0) {
        return createEmptyPaint();
      }

      // Apply filter effect to top surface
      RenderedImage img = applyEffects(source, effects, linearScaleFactor * deviceScale);

      // Position the image relative to the border box and undo the raster scaling
      AffineTransform at = AffineTransform.getTranslateInstance(-(group.getView().getBorderBoxX() - bounds.x), -(group.getView().getBorderBoxY() - bounds.y));
      at.scale(1f / linearScaleFactor, 1f / linearScaleFactor);
      if (!cacheResults) {
        img = AwtUtils.copyToCompatibleImage(img);
      }

      return new RenderedImagePaint(group, img, at);
    }

    return null;
  }

  private CachableRed renderToImage(ClipShape clip, int width, int height, float x, float y, float scale) {
    // create surface with applied view-like scale
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setClip(0, 0, img.getWidth(), img.getHeight());
    AwtUtils.applyDefaultQualityHints(g);
    // Scaling before translating maps a core-unit point c to (c - x) × scale, so bounds.x lands on
    // pixel 0.
    g.scale(scale, scale);
    g.translate(-x, -y);
    clip.paint(g);

    return new BufferedImageCachableRed(img);
  }

  protected ClipShape createEmptyPaint() {
    return new EmptyPaint();
  }

  /**
   * Apply an ordered list of CSS effects to the supplied image based on the supplied pixel scaling.
   */
  protected RenderedImage applyEffects(RenderedImage img, List<Effect> effects, float scale) {
    // Each effect consumes the previous output, so the result depends on the CSS list order.
    for (Effect effect : effects) {
      img = effect.apply(img, scale);
    }

    return img;
  }



  /**
   * Returns the factor by which an image of the given size has to be scaled down to stay within
   * the maximum raster size, or -1 if no scaling is needed.
   */
  protected double computePixelScale(Rectangle bounds, BlockBox owner) {
    // A limit of 0 or less disables scaling.
    long maxBoundsSize = RasterizationHints.getMaxRasterSize(owner, SURROUND_PIXELS);

    if (maxBoundsSize > 0) {
      // The long product avoids int overflow for large rasters.
      long boundsSize = (long) bounds.width * bounds.height;

      if (boundsSize > maxBoundsSize) {
        // The square root of the area ratio, applied to each side, brings the area down to the
        // limit.
        double scale = Math.sqrt(maxBoundsSize / (double) boundsSize);
        return scale;
      }
    }
    return -1d; // not determined or not needed
  }

  @SuppressWarnings("unused")
  private void debugWriteImage(RenderedImage img) {
    try {
      String dir = "D:\\images\\";
      System.out.println("min:  " + new Rectangle(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight()));
      System.out.println("tile: " + new Rectangle(img.getMinTileX(), img.getMinTileY(), img.getTileWidth(), img.getTileHeight()));
      System.out.println("Writing image to " + dir);
      ImageIO.write(img, "png", new File(dir + "img-" + System.currentTimeMillis() + ".png"));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Returned for transparent groups; painting it leaves the target unchanged.
   */
  private static final class EmptyPaint implements ClipShape {

    @Override
    public final void paint(Graphics g) {
      // NO-OP
    }

  }
  //////////////////////////////////////////////////////////////////////////////////////
  //
  // Effect Definitions
  //
  //////////////////////////////////////////////////////////////////////////////////////

  /**
   * A filter effect
   */
  protected interface Effect {

    /**
     * How much does the filter blurs the image in each direction?
     *
     * @return the number of pixels that the source pixels affect
     */
    public int getMargin();

    /**
     * What is the type of effect to apply?
     */
    public EffectType getType();

    /**
     * Apply the effect to the image
     */
    public RenderedImage apply(RenderedImage src, float pixelScale);

  }

  protected enum EffectType {
    BLUR, BRIGHTNESS, CONTRAST, DROP_SHADOW, GRAYSCALE, HUE_ROTATE, INVERT, OPACITY, SATURATE, SEPIA, SHADOW_LIST;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // Blur filter
  //
  /////////////////////////////////////////////////////////////////////////////
  protected static final class BlurEffect implements Effect {

    /**
     * Deviations in CSS pixels, converted by pixelScale only in apply.
     */
    protected final float radiusX, radiusY;

    public BlurEffect(float deviationX, float deviationY) {
      radiusX = deviationX;
      radiusY = deviationY;
    }

    public BlurEffect(float deviation) {
      this(deviation, deviation);
    }

    @Override
    public RenderedImage apply(RenderedImage src, float pixelScale) {
      return ImageFilters.blurXY(src, radiusX * pixelScale, radiusY * pixelScale);
    }

    @Override
    public int getMargin() {
      // Uses the larger deviation so an elliptical blur reserves the wider spread on both axes.
      return 2 * GaussianBlurRed8Bit.surroundPixels(Math.max(radiusX, radiusY), null);
    }

    @Override
    public EffectType getType() {
      return EffectType.BLUR;
    }

  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // Single parameter color matrix
  //
  /////////////////////////////////////////////////////////////////////////////
  protected static class ColorEffect implements Effect {

    protected final EffectType type;
    protected final float amount;

    public ColorEffect(EffectType type, float strength) {
      this.type = type;
      this.amount = strength;
    }

    @Override
    public int getMargin() {
      // Color effects change each pixel in place and need no extra border.
      return 0;
    }

    @Override
    public EffectType getType() {
      return type;
    }

    @Override
    public RenderedImage apply(RenderedImage src, float pixelScale) {
      switch (type) {
        case BRIGHTNESS:
          return ImageFilters.brightness(src, amount);

        case CONTRAST:
          return ImageFilters.contrast(src, amount);

        case GRAYSCALE:
          return ImageFilters.grayscale(src, amount);

        case HUE_ROTATE:
          return ImageFilters.hueRotate(src, amount);

        case INVERT:
          return ImageFilters.invert(src, amount);

        case OPACITY:
          return ImageFilters.opacity(src, amount);

        case SATURATE:
          return ImageFilters.saturate(src, amount);

        case SEPIA:
          return ImageFilters.sepia(src, amount);


      }

      return null;
    }

  }

  /**
   * The blur radius is stored in the inherited amount field.
   */
  static final class DropShadow extends ColorEffect {
    private final float offsetX;
    private final float offsetY;
    private final Color color;
    private final float spread;
    private final boolean inset;
    private final boolean hasSpec;

    public DropShadow(float offsetX, float offsetY, float blurRadius, Color color, float spread, boolean inset,
        boolean hasSpec) {
      super(EffectType.DROP_SHADOW, blurRadius);
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.color = color;
      this.spread = spread;
      this.inset = inset;
      this.hasSpec = hasSpec;
    }

    @Override
    public int getMargin() {
      // For example, a blur surround of 3 gives 6, and an outer shadow with hasSpec, offsets 4 and
      // -5 and spread 2 then reaches 6 + 5 + 2 = 13; inset shadows count only the blur part.
      float m = 2 * GaussianBlurRed8Bit.surroundPixels(amount, null);
      if (!inset) {
        if (hasSpec) {
          m += Math.max(Math.abs(offsetX), Math.abs(offsetY));
        }
        if (spread > 0F) {
          m += spread;
        }
      }
      return (int) Math.ceil(m);
    }

    @Override
    public RenderedImage apply(RenderedImage src, float pixelScale) {
      return null;
    }

    public float getOffsetX() {
      return offsetX;
    }

    public float getOffsetY() {
      return offsetY;
    }

    public float getSpread() {
      return spread;
    }

    public Color getColor() {
      return color;
    }

    public boolean isInset() {
      return inset;
    }

    public float getBlurRadius() {
      return amount;
    }

  }

  protected static class ShadowList implements Effect {

    private final DropShadow[] shadows;
    private final int margin;
    private final BoxShadowPainter.ShadowSpec spec;

    public ShadowList(DropShadow[] shadows, BoxShadowPainter.ShadowSpec spec) {
      this.shadows = shadows;
      int m = 0;
      // The list margin is the largest single shadow's margin, computed once here, because the
      // shadows overlap rather than add.
      for (DropShadow item : shadows) {
        m = Math.max(m, item.getMargin());
      }
      this.margin = m;
      this.spec = spec;
    }

    @Override
    public int getMargin() {
      return margin;
    }

    @Override
    public EffectType getType() {
      return EffectType.SHADOW_LIST;
    }

    @Override
    public RenderedImage apply(RenderedImage src, float pixelScale) {
      // All shadows and the spec go to ImageFilters.drawShadows in one call.
      return ImageFilters.drawShadows(src, pixelScale, spec, shadows);
    }

  }

}
