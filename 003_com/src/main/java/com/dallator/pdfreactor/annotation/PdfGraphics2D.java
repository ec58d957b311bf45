/*
 * Implements a Graphics2D that writes drawing operations into PDF content. One Settings object
 * holds state that every graphics created from it reads and writes: the base-font cache, a weak
 * image cache, the interpolation and hidden flags, the curve mode, the color converter and an
 * optional image factory. Each Color passed to setPaint or setBackground, and each gradient stop,
 * goes through the converter, so the converter has to be set before any color is used. Gradients
 * become PDF shadings, with a gray soft mask when stop alphas differ, and pattern paints are
 * rendered through a nested graphics. Text drawn with a font set by setFontInfo is written as text
 * operators; raw glyph text is written as TJ arrays, and each glyph is registered with the
 * characters it stands for.
 */
package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.apache.batik.gvt.PatternPaint;
import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.ByteBuffer;
import com.dallator.lowagie.text.pdf.FontMapper;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.lowagie.text.pdf.PdfPatternPainter;
import com.dallator.lowagie.text.pdf.PdfShading;
import com.dallator.lowagie.text.pdf.PdfShadingPattern;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.SpotColor;
import com.dallator.pdfreactor.color.PdfColorConverter;
import com.dallator.pdfreactor.font.ReplacedElementFont;
import com.dallator.pdfreactor.image.ImageBox;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.decoration.DecorationLayout;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.effect.RenderingHintKeys;
import com.dallator.xml.core.view.font.VisibilityState;
import com.dallator.xml.core.view.image.ImageRenderingHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * A Graphics2D that draws into PDF content, with support for embedded fonts, gradients and pattern paints.
 */
public class PdfGraphics2D extends BasePdfGraphics {

  /**
   * Settings and caches shared by all graphics instances created from it; each instance refers to the caches by reference.
   */
  public static class Settings {

    /**
     * Content that createGraphics(float, float) draws into.
     */
    private PdfContentByte pcb;

    /**
     * Passed to the superclass of each new graphics; createBaseFont and getDocument cast it to
     * AbstractFontMapper.
     */
    private FontMapper fontMapper;

    /**
     * Shared by every instance using these settings, so setHidden on one graphics hides drawing on
     * all of them.
     */
    private boolean hidden = false;

    /**
     * Cache of BaseFont keyed by font name, installed as baseFonts in every instance, so access is
     * synchronized on it.
     */
    private HashMap fontCache;

    /**
     * Passed as the adjust flag to toDeviceColor for every converted color.
     */
    private boolean colorAdjust = false;

    /**
     * Drives both the interpolation rendering hint and the interpolation flag on created images.
     */
    private boolean interpolate;

    /**
     * Maps each AWT image to its ImageVariants; with weak keys, an entry can be dropped once the
     * image itself is no longer referenced elsewhere.
     */
    private Map imageCache;

    /**
     * Read together with curvesForClip by getCapStyle to choose the curve mode.
     */
    private boolean curves = true;

    private boolean curvesForClip = false;

    /**
     * Converts every Color before it reaches the superclass; it is dereferenced without a null
     * check.
     */
    private PdfColorConverter graphicsNode;

    /**
     * When set, createImage builds plain images, those with neither mask nor alpha, through this
     * factory instead of the superclass.
     */
    private ImageBox.ImageBoxFactory fontDetails;

    /**
     * The interpolation flag is stored inverted: passing true for disableInterpolation makes
     * interpolate false.
     */
    public Settings(PdfContentByte pcb, FontMapper fontMapper, boolean disableInterpolation) {
      this.pcb = pcb;
      this.fontMapper = fontMapper;
      fontCache = new HashMap();
      imageCache = new WeakHashMap();
      interpolate = !disableInterpolation;
    }

    /**
     * Creates a graphics instance that draws into the content of these settings.
     * 
     * @return a PdfGraphics2D object
     */
    public final PdfGraphics2D createGraphics(float width, float height) {
      // Delegates to the protected overload, so a subclass overriding that overload also changes
      // the type returned here.
      return createGraphics(pcb, width, height);
    }

    protected PdfGraphics2D createGraphics(PdfContentByte pcb, float width, float height) {
      return new PdfGraphics2D(this, pcb, width, height);
    }

    public void setColorAdjust(boolean colorAdjust) {
      this.colorAdjust = colorAdjust;
    }

    /**
     * Curves for clipping are only kept when curves are on; setCurves(false, true) leaves
     * curvesForClip false.
     */
    public void setCurves(boolean curves, boolean curvesForClip) {
      this.curves = curves;
      if (curves) {
        this.curvesForClip = curvesForClip;
      } else {
        this.curvesForClip = false;
      }
    }

    public final PdfColorConverter getGraphicsNode() {
      return graphicsNode;
    }

    public final void setGraphicsNode(PdfColorConverter node) {
      graphicsNode = node;
    }

    public ImageBox.ImageBoxFactory getFontDetails() {
      return fontDetails;
    }

    public void setFontDetails(ImageBox.ImageBoxFactory fontDetails) {
      this.fontDetails = fontDetails;
    }

  }

  /**
   * Lays out attributed text for drawString(AttributedCharacterIterator, float, float).
   */
  private final DecoratedTextLayout textLayout = new DecoratedTextLayout(null, null);

  /**
   * If set, paints are always handled by the superclass.
   */
  public boolean fallback = false;

  /**
   * The font to draw text with directly; null to let the superclass draw the text.
   */
  private ReplacedElementFont fontInfo;

  /**
   * Shared Settings; copies made by create or createGraphics refer to the same object.
   */
  protected Settings options;

  /**
   * Buffer for PathIterator.currentSegment in isEmptyShape, reused on each call instead of being
   * allocated.
   */
  private float[] segmentCoords = new float[6];

  /**
   * The color as the caller passed it; the superclass receives the converted device color.
   */
  private Color background;

  /**
   * The paint as the caller passed it, unconverted, so getPaint and getColor return the caller's
   * own object.
   */
  private Paint paint;

  /**
   * The options field must be assigned before applyInterpolation, because that method reads
   * options.interpolate.
   */
  protected PdfGraphics2D(Settings options, PdfContentByte pcb, float width, float height) {
    super(pcb, width, height, options.fontMapper, false, false, 0);
    this.options = options;
    // Sharing the settings' cache means a BaseFont created by one instance is reused by all of
    // them.
    baseFonts = options.fontCache;
    applyInterpolation();
  }

  /**
   * Used only through createInstance; such an instance has no options until copyFrom or create
   * assigns them.
   */
  protected PdfGraphics2D() {
  }

  /**
   * Creates a graphics for other content, such as a pattern cell, through the settings, then
   * copies this instance's state into it.
   */
  public final PdfGraphics2D createGraphics(PdfContentByte pcb, float width, float height) {
    PdfGraphics2D g2d = options.createGraphics(pcb, width, height);
    g2d.copyFrom(this);
    return g2d;
  }

  /**
   * Takes over the state of the given instance, including its settings.
   * 
   * @param copy
   *          A PdfGraphics2D instance to inherit settings from.
   */
  @Override
  protected void copyFrom(BasePdfGraphics copy) {
    super.copyFrom(copy);

    // The cast requires the source to be a PdfGraphics2D; any other BasePdfGraphics throws
    // ClassCastException here.
    PdfGraphics2D that = (PdfGraphics2D) copy;
    options = that.options;
  }

  /**
   * Creates a new, empty instance of this class.
   * 
   * @return The new Graphics2D instance of the same type as this class.
   */
  @Override
  protected BasePdfGraphics createInstance() {
    return new PdfGraphics2D();
  }

  /**
   * Create a PdfGraphics2D
   * 
   * @return a new Graphics2D that is a copy of this one
   */
  @Override
  public Graphics create() {
    // The settings are assigned explicitly so the copy shares the same Settings object as this
    // instance.
    PdfGraphics2D g2d = (PdfGraphics2D) super.create();
    g2d.options = options;
    return g2d;
  }

  /**
   * Draws attributed text by building a fresh layout state per call, giving it the current render
   * context and transform, and passing this instance to it as the drawing target.
   */
  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    DecorationLayout layout = textLayout.createLayoutState();
    layout.setText(new AttributedString(iterator));
    layout.setRenderContext(getFontRenderContext(), getTransform());
    layout.setX(x);
    layout.setY(y);
    layout.draw(this);
  }

  public AbstractFontMapper getDocument() {
    return (AbstractFontMapper) mapper;
  }

  @Override
  protected BaseFont createBaseFont(Font f, String logicalName) {
    // The cache is keyed only by font name, so fonts that differ only in size or style transform
    // share one BaseFont entry.
    synchronized (baseFonts) {
      BaseFont bf = (BaseFont) baseFonts.get(f.getFontName());
      if (bf == null) {
        bf = ((AbstractFontMapper) mapper).toBaseFont(f, false);
        baseFonts.put(f.getFontName(), bf);
      }
      return bf;
    }
  }

  @Override
  protected Image createImage(java.awt.Image image, Color background, boolean mask, boolean forAlpha)
    throws BadElementException, IOException {
    // Images are cached per AWT image and, within that, per mask flag, alpha flag and background
    // color.
    ImageVariants variants = (ImageVariants) options.imageCache.get(image);

    // Lookup variants
    Image iText = null;
    if (variants != null) {
      iText = variants.find(background, mask, forAlpha);
    } else {
      variants = new ImageVariants();
      options.imageCache.put(image, variants);
    }

    // If there is no variant, create it.
    if (iText == null) {
      // Check the font details
      if (!forAlpha && !mask && options.getFontDetails() != null) {
        iText = options.getFontDetails().create(image, null, false).getImage();
      } else {
        iText = super.createImage(image, background, mask, forAlpha);
      }
      // The interpolation flag is fixed when the image is created, so a cached variant keeps it
      // even if the hint or setting changes later.
      iText.setInterpolation(options.interpolate && ImageRenderingHints.isSmoothInterpolation(this));
      variants.store(iText, background, mask, forAlpha);
    }

    return iText;
  }

  /**
   * Holds up to four maps, one per combination of the mask and alpha flags, each mapping a
   * background color (null allowed) to an image.
   */
  private static final class ImageVariants {

    private final Map[] variants = { null, null, null, null };

    /**
     * Packs the flags into two bits, mask as 2 and forAlpha as 1; for example mask true and
     * forAlpha false gives index 2.
     */
    private int variantIndex(boolean mask, boolean forAlpha) {
      if (mask) {
        if (forAlpha) {
          return 0x03;
        }
        return 0x02;
      }

      if (forAlpha) {
        return 0x01;
      }

      return 0x00;
    }

    Image find(Color background, boolean mask, boolean forAlpha) {
      int index = variantIndex(mask, forAlpha);
      Map variantMap = variants[index];
      return variantMap != null ? (Image) variantMap.get(background) : null;
    }

    /**
     * The map for the index is created lazily on the first store.
     */
    Image store(Image image, Color background, boolean mask, boolean forAlpha) {
      Image old = find(background, false, forAlpha);
      int index = variantIndex(mask, forAlpha);
      Map variantMap = variants[index];
      if (variantMap == null) {
        variantMap = new HashMap();
        variants[index] = variantMap;
      }
      variantMap.put(background, image);
      return old;

    }

  }

  /**
   * Returns the unconverted color kept in the field, not the device color given to the superclass.
   */
  @Override
  public Color getBackground() {
    return background;
  }

  @Override
  public void setBackground(Color color) {
    // Only the identical object is skipped; an equal but distinct Color is converted and applied
    // again.
    if (background != color) {
      super.setBackground(options.getGraphicsNode().toDeviceColor(color, options.colorAdjust));
      background = color;
    }
  }

  @Override
  public Color getColor() {
    // Any paint other than a Color reports as black.
    if (paint instanceof Color) {
      return (Color) paint;
    }
    return Color.BLACK;
  }

  /**
   * Sets the fill or stroke opacity through a PdfGState cached per alpha value 0 to 255, and
   * returns the previous alpha. An unchanged or out-of-range alpha writes nothing. After a change,
   * the record of the applied paint is cleared when that paint's own alpha differs from the new
   * one. For example, setting fill alpha 128 while the applied paint is opaque red (alpha 255)
   * clears appliedFillPaint; non-Color paints count as alpha 255.
   */
  public int setOpacity(int alpha, boolean fill) {
    int oldAlpha = fill ? fillAlpha : strokeAlpha;
    if (alpha != oldAlpha && alpha >= 0 && alpha <= 255) {
      PdfGState pdfg;
      if (fill) {
        pdfg = fillStates[alpha];
        if (pdfg == null) {
          pdfg = new PdfGState();
          pdfg.setFillOpacity(alpha / 255.0f);
          fillStates[alpha] = pdfg;
        }

        fillAlpha = alpha;
        alpha = (appliedFillPaint instanceof Color) ? ((Color) appliedFillPaint).getAlpha() : 255;
        if (alpha != fillAlpha) {
          appliedFillPaint = null;
        }
      } else {
        pdfg = strokeStates[alpha];
        if (pdfg == null) {
          pdfg = new PdfGState();
          pdfg.setStrokeOpacity(alpha / 255.0f);
          strokeStates[alpha] = pdfg;
        }

        strokeAlpha = alpha;
        alpha = (appliedStrokePaint instanceof Color) ? ((Color) appliedStrokePaint).getAlpha() : 255;
        if (alpha != strokeAlpha) {
          appliedStrokePaint = null;
        }
      }

      // The state is written to the content for every change, including one served from the cache.
      getContentByte().setGState(pdfg);

      return oldAlpha;
    }

    return oldAlpha;
  }

  @Override
  public Paint getPaint() {
    return paint;
  }

  @Override
  public void setPaint(Paint paint) {
    // A null paint or the same paint object is ignored. Colors are converted before reaching the
    // superclass, while the field keeps the caller's object.
    if (paint != null && this.paint != paint) {
      Paint p = paint;
      if (paint instanceof Color) {
        p = options.getGraphicsNode().toDeviceColor((Color) paint, options.colorAdjust);
      }
      super.setPaint(p);
      this.paint = paint;
    }
  }

  @Override
  protected void fillOrStroke(Paint paint, boolean evenOdd, double x, double y, boolean fill) {
    // Each fill or stroke starts from full opacity for its mode; the gradient branch below may
    // lower it again from the stop alphas.
    setOpacity(255, fill);
    if (fallback) {
      super.fillOrStroke(paint, evenOdd, x, y, fill);
      return;
    }
    // Renders the pattern's node into a pattern cell the size of the pattern rectangle, shifted by
    // the rectangle's origin so that origin lands at the cell's corner. The matrix is then
    // computed from the current graphics, that origin and the paint's transform. Any exception
    // falls back to the superclass.
    if (paint instanceof PatternPaint) {
      PdfContentByte cb = getContentByte();

      try {
        PatternPaint p = (PatternPaint) paint;
        Rectangle2D bbox = p.getPatternRect();
        double bx = bbox.getX();
        double by = bbox.getY();
        float width = (float) bbox.getWidth();
        float height = (float) bbox.getHeight();
        PdfPatternPainter pattern = cb.createPattern(width, height);
        Graphics2D before = createGraphics(pattern, width, height);
        if (bx != 0 || by != 0) {
          before.translate(-bx, -by);
        }
        p.getGraphicsNode().paint(before);
        before.dispose();
        double[] points = PdfPaintUtils.computeMatrix(this, cb, bx, by, 1, 1, p.getPatternTransform(), true);
        pattern.setPatternMatrix((float) points[0], (float) points[1], (float) points[2], (float) points[3],
          (float) points[4], (float) points[5]);

        if (fill) {
          cb.setPatternFill(pattern);
        } else {
          cb.setPatternStroke(pattern);
        }
      } catch (Exception e) {
        super.fillOrStroke(paint, evenOdd, x, y, fill);
      }
    }

    else if (paint instanceof MultipleGradientPaint) {

      // MultipleGradientPaint.getColors returns a copy, so the stops are converted in place
      // without changing the paint.
      MultipleGradientPaint mp = (MultipleGradientPaint) paint;
      Color[] colors = mp.getColors();
      int oldAlpha = -1;
      boolean varAlpha = false;
      // Converts each stop and checks whether any stop alpha differs from the first. For stops
      // with alpha 255 and 128, varAlpha becomes true: the opacity stays 255 and a gray soft mask
      // carries the alpha. If both were 128, the opacity becomes 128 and no mask is made.
      for (int i = 0; i < colors.length; i++) {
        colors[i] = options.getGraphicsNode().toDeviceColor(colors[i], options.colorAdjust);
        if (oldAlpha < 0) {
          oldAlpha = colors[i].getAlpha();
        } else {
          if (oldAlpha != colors[i].getAlpha()) {
            varAlpha = true;
          }
        }
      }

      oldAlpha = (varAlpha ? 255 : oldAlpha);
      setOpacity(oldAlpha, fill);
      // A gradient whose stops all share the same color components, ignoring alpha, is drawn as a
      // flat color instead of a shading; a SpotColor first stop always gets a shading. For
      // example, opaque red fading to transparent red is flat red with a soft mask.
      boolean fixedColor = !(colors[0] instanceof SpotColor);

      if (fixedColor) {
        float[] first = colors[0].getColorComponents(null);
        for (int i = 1; i < colors.length; i++) {
          float[] offset = colors[i].getColorComponents(null);
          if (!Arrays.equals(offset, first)) {
            fixedColor = false;
            break;
          }
        }
      }

      PdfShading shading = null;
      PdfContentByte cb = getContentByte();
      PdfWriter writer = cb.getPdfWriter();

      // The page-space transform of the gradient, used for the distance test, the soft mask and
      // the shading matrix.
      AffineTransform at = PdfPaintUtils.getPageTransform(this, mp.getTransform());


      if (paint instanceof LinearGradientPaint) {
        try {
          LinearGradientPaint p = (LinearGradientPaint) paint;
          switch (p.getCycleMethod()) {
            case NO_CYCLE:
              if (!fixedColor) {
                shading = PdfPaintUtils.createLinearShading(p, writer, colors);
              }
              if (varAlpha) {
                PdfPaintUtils.applySoftMask(
                  PdfPaintUtils.createLinearShading(p, writer,
                    PdfPaintUtils.toGrayColors(colors)), at, getContentByte());
              }
              break;
            case REFLECT:
            case REPEAT:
              // Repeating gradients need a segment count based on the gradient length in page
              // space relative to the page diagonal. A length under 0.1 units is drawn as one
              // blended color, and the method returns.
              double distance = distanceBetween(p.getStartPoint(), p.getEndPoint(), at);
              int steps = PdfPaintUtils.computeSegmentCount(distance, pageDiagonal());
              if (distance < 0.1) {
                // Color is single color
                applyColor(ColorUtils.blendStops(colors, mp.getFractions()),
                  fill);
                return;
              }
              if (!fixedColor) {
                shading = PdfPaintUtils.createLinearShading(p, steps, writer, colors);
              }
              if (varAlpha) {
                PdfPaintUtils.applySoftMask(
                  PdfPaintUtils.createLinearShading(p, steps, writer,
                    PdfPaintUtils.toGrayColors(colors)), at, getContentByte());
              }
              break;
            default:
              super.fillOrStroke(p, evenOdd, x, y, fill);
              break;
          }
        } catch (Exception exception) {
          exception.printStackTrace();
          super.fillOrStroke(paint, evenOdd, x, y, fill);
        }
      } else if (paint instanceof RadialGradientPaint) {
        try {
          RadialGradientPaint p = (RadialGradientPaint) paint;
          switch (p.getCycleMethod()) {
            case NO_CYCLE:
              if (!fixedColor) {
                shading = PdfPaintUtils.createRadialShading(p, writer, colors);
              }
              if (varAlpha) {
                PdfPaintUtils.applySoftMask(
                  PdfPaintUtils.createRadialShading(p, writer,
                    PdfPaintUtils.toGrayColors(colors)), at, getContentByte());
              }
              break;
            case REFLECT:
            case REPEAT:
              // Repeating radial gradients use the radius after the transform as their length.
              double distance = PdfPaintUtils.getTransformedRadius(p, at);
              int steps = PdfPaintUtils.computeSegmentCount(distance, pageDiagonal());
              if (distance < 0.1) {
                // Color is single color
                applyColor(ColorUtils.blendStops(colors, mp.getFractions()),
                  fill);
                return;
              }
              // Repeating radial gradients with a focus away from the center are left to the
              // superclass.
              if (!p.getCenterPoint().equals(p.getFocusPoint())) {
                super.fillOrStroke(p, evenOdd, x, y, fill);
                return;
              }

              if (!fixedColor) {
                shading = PdfPaintUtils.createRadialShading(p, steps, writer, colors);
              }
              if (varAlpha) {
                PdfPaintUtils.applySoftMask(
                  PdfPaintUtils.createRadialShading(p, steps, writer,
                    PdfPaintUtils.toGrayColors(colors)), at, getContentByte());
              }
              break;
            default:
              super.fillOrStroke(p, evenOdd, x, y, fill);
              break;
          }
        } catch (Exception exception) {
          exception.printStackTrace();
          super.fillOrStroke(paint, evenOdd, x, y, fill);
        }
      }

      // Applies the result: a flat color uses the first stop made opaque, since alpha is handled
      // by the opacity or the mask; a shading becomes a shading pattern using the page transform
      // as its matrix. With neither, the superclass paints.
      if (fixedColor) {
        applyColor(ColorUtils.withAlpha(colors[0], 0xFF), fill);
      } else if (shading != null) {
        PdfShadingPattern shadingPattern = new PdfShadingPattern(shading);
        double[] matrix = new double[6];
        at.getMatrix(matrix);
        shadingPattern.setMatrix(new float[] { (float) matrix[0], (float) matrix[1], (float) matrix[2],
                (float) matrix[3], (float) matrix[4], (float) matrix[5] });
        if (fill) {
          cb.setShadingFill(shadingPattern);
        } else {
          cb.setShadingStroke(shadingPattern);
        }
      } else {
        super.fillOrStroke(mp, evenOdd, x, y, fill);
      }
    } else {
      super.fillOrStroke(paint, evenOdd, x, y, fill);
    }
  }


  /**
   * The length of the page diagonal; for a 595 by 842 page it is about 1031.
   */
  private double pageDiagonal() {
    return Math.sqrt(Math.pow(getContentByte().getPdfDocument().getPageSize().getHeight(), 2)
      + Math.pow(getContentByte().getPdfDocument().getPageSize().getWidth(), 2));
  }



  /**
   * For example, points (0,0) and (3,4) under the identity transform are 5 apart.
   */
  private double distanceBetween(Point2D p1, Point2D p2, AffineTransform at) {
    // Distance between the two points after applying the transform.
    Point2D point1 = at.transform(p1, null);
    Point2D point2 = at.transform(p2, null);
    return Math.sqrt(Math.pow(point2.getY() - point1.getY(), 2) + Math.pow(point2.getX() - point1.getX(), 2));
  }


  public void setFallback(boolean fallback) {
    this.fallback = fallback;
  }

  /**
   * This has to be called after setFont, because setFont clears it.
   */
  public void setFontInfo(ReplacedElementFont fontInfo) {
    this.fontInfo = fontInfo;
  }

  @Override
  public void setFont(Font font) {
    // Any font change drops the direct-drawing font, so text goes through the superclass until
    // setFontInfo is called again.
    fontInfo = null;
    super.setFont(font);
  }

  /**
   * With the raw hint and a font set, invisible characters are kept because each char is a glyph
   * code. Text goes through the superclass when no font is set. Otherwise it is either filled as
   * outlines or written as text operators in fill, fill-and-stroke or invisible mode.
   */
  @Override
  public void drawString(String s, float x, float y) {
    if (s == null) {
      return;
    }
    // Invisible characters are removed unless the font draws raw glyph codes (the raw hint). A
    // string that becomes empty draws nothing.
    if (fontInfo == null || !Boolean.TRUE.equals(getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE))) {
      s = TextUtils.removeInvisible(s);
    }
    if (s.length() < 1) {
      return;
    }

    if (fontInfo == null) {
      super.drawString(s, x, y);
    } else {
      // Check for outline rendering.
      Object bodyOutline = getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_THREE);
      boolean outline = bodyOutline instanceof Boolean && ((Boolean) bodyOutline).booleanValue();
      Object rawBoolean = getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE);
      final boolean raw = rawBoolean instanceof Boolean && ((Boolean) rawBoolean).booleanValue();
      if (outline) {
        // Render in outline mode.
        GlyphVector glyphs =
          GraphicsUtil.layoutGlyphsWithLigatures(fontInfo.getFont().deriveFont(1000f), s, getFontRenderContext(), raw);
        // Glyphs are laid out at size 1000 for precision. The x scale stretches the outline to the
        // width measured at the real size, and the y scale is size/1000. At size 12, y scales by
        // 0.012; an outline 5000 wide with a measured width of 58 gets scaleX 0.0116.
        double actual =
          raw ? GraphicsUtil.layoutDefaultGlyphs(fontInfo.getFont(), s, getFontRenderContext()).getLogicalBounds().getWidth()
            : fontInfo.getLineBounds(s, getFontRenderContext()).getWidth();
        Shape shape = glyphs.getOutline();
        double scaleX = actual / glyphs.getLogicalBounds().getWidth();

        AffineTransform at = getTransform();
        translate(x, y);
        scale(scaleX, 0.001 * fontInfo.getSize());
        // fill honours the hidden flag and restores nothing itself, so the saved transform is set
        // back right after.
        fill(shape);
        setTransform(at);
        return;
      }

      // Draw the text with the font itself.
      applyFillPaint();
      PdfContentByte cb = getContentByte();
      // The translated transform is set only long enough for getPdfTransform to include x and y.
      // Its y axis is flipped so glyphs are upright in PDF text space.
      AffineTransform at = getTransform();
      AffineTransform at2 = getTransform();
      at2.translate(x, y);
      setTransform(at2);

      AffineTransform new_transform = getPdfTransform();
      new_transform.concatenate(AffineTransform.getScaleInstance(1, -1));
      double matrix[] = new double[6];
      new_transform.getMatrix(matrix);
      cb.beginText();

      // In raw mode the font is chosen by the single character U+0001 rather than by the text,
      // since the text holds glyph codes.
      cb.setFontAndSize(fontInfo.selectFont(raw ? new String(Character.toChars(1)) : s), fontInfo.getSize());

      // The flag read through isSmallCaps turns on emulated bold, and the one read through
      // isUnderlined turns on emulated slant.
      boolean fakeBold = fontInfo.isSmallCaps();
      boolean fakeItalic = fontInfo.isUnderlined();

      // Check visibility state
      VisibilityState visibilityState = (VisibilityState) getRenderingHint(RenderingHintKeys.COLOR_MODE_KEY);
      // The visibility hint can switch the emulation off: bold when the state is not displayed,
      // slant when it is not printable.
      if (visibilityState != null) {
        if (fakeBold && !visibilityState.getDisplayed()) {
          fakeBold = false;
        }
        if (fakeItalic && !visibilityState.getPrintable()) {
          fakeItalic = false;
        }
      }
      if (fakeItalic) {
        // Adds 0.2 to the matrix's shear element, so x grows by 0.2 per unit of y and glyphs lean
        // about 11 degrees.
        matrix[2] += 0.2;
      }
      cb.setTextMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4],
        (float) matrix[5]);


      // Render in normal mode.

      boolean restore = false;
      // Emulate bold by drawing in fill and stroke mode
      if (fakeBold) {
        // Mode 2 fills and strokes each glyph, with a line width of size/40, for example 0.3 at
        // size 12. lastStroke is updated to match the stroke now in the content.
        restore = true;
        cb.setTextRenderingMode(2);
        BasicStroke stroke =
          new BasicStroke(fontInfo.getSize() / 40f);
        applyStroke(stroke, previousStroke);
        lastStroke = stroke;
        applyStrokePaint();
      }

      if (!raw && fontInfo.getTracking() != 0) {
        // Tracking is relative to the font size; tracking 0.05 at size 20 gives a spacing of 1
        // unit.
        cb.setCharacterSpacing(fontInfo.getTracking() * fontInfo.getSize());
      }

      if (isHidden()) {
        restore = true;
        // Mode 3 writes the text without painting it, so it stays in the content but is not
        // visible.
        cb.setTextRenderingMode(3);
      }

      if (raw) {
        showGlyphs(s);
      } else if (fontInfo.getKerning()) {
        cb.showTextKerned(s);
      } else {
        cb.showText(s);
      }

      // Rendering mode and spacing are reset before endText, so later text starts from the
      // defaults.
      if (restore) {
        cb.setTextRenderingMode(0);
      }
      if (!raw && fontInfo.getTracking() != 0) {
        cb.setCharacterSpacing(0);
      }

      cb.endText();

      setTransform(at);
    }
  }

  /**
   * Renders the string as individual glyphs in a specific X/Y position.
   * 
   * @param s
   *          The string to render.
   */
  private void showGlyphs(String s) {
    // With the right-to-left hint, glyphs are visited from last to first.
    Object bodyRTL = getRenderingHint(RenderingHintKeys.BOOLEAN_KEY_TWO);
    final boolean rtl = bodyRTL instanceof Boolean && ((Boolean) bodyRTL).booleanValue();

    PdfContentByte pcb = getContentByte();
    ByteBuffer cnt = pcb.getInternalBuffer();
    GlyphVector glyphVector =
      GraphicsUtil.layoutStyledGlyphs(fontInfo.getFont().deriveFont(1000f), s, getFontRenderContext(), rtl);
    float prevRise = 0;
    double prevAdvance = 0;
    boolean inText = false;
    StringBuilder str = new StringBuilder();
    // The TJ array is opened before the loop; openArray always reports it open.
    inText = openArray(inText, str, cnt);
    boolean sequential = true; // True while each glyph stands for the character that follows the previous glyph's.
    boolean runs = true; // True while the glyphs stand for ascending runs of characters.
    int prevCharIndex = -1;

    // Each entry is {glyph code, floor of logical width, character index}; the indexes are later
    // replaced by characters.
    ArrayList typeGlyphs = new ArrayList(glyphVector.getNumGlyphs() + 2);
    for (int glyphIndex = 0; glyphIndex < glyphVector.getNumGlyphs(); glyphIndex++) {
      int idx = rtl ? glyphVector.getNumGlyphs() - glyphIndex - 1 : glyphIndex;
      int val = glyphVector.getGlyphCode(idx);
      // These two glyph codes are skipped; they are neither written nor registered.
      if (val == 0xFFFF || val == 0xFFFE) {
        continue;
      }
      // The glyph's y offset at size 1000 becomes a text rise at the real size; y = -100 at size
      // 10 gives a rise of 1. Any change closes the array, sets the rise and reopens it.
      float rise =
        (float) (glyphVector.getGlyphPosition(idx).getY() / -1000 * fontInfo.getSize());
      if (rise != prevRise) {
        inText = closeArray(inText, str, cnt);
        pcb.setTextRise(rise);
        inText = openArray(inText, str, cnt);
        prevRise = rise;
      }

      double advance = glyphVector.getGlyphPosition(idx).getX();
      // At size 1000, positions are already in the thousandths used by TJ adjustments. The gap
      // between the previous glyph's end and this glyph's start is written as a number; a previous
      // end of 500 and a start of 520 write -20, moving the glyph right.
      if (prevAdvance - advance != 0) {
        flushText(str, cnt);
        cnt.append(prevAdvance - advance);
      }
      str.append((char) val);

      double width = glyphVector.getGlyphLogicalBounds(idx).getBounds2D().getWidth();
      double nextAdvance = advance + width;
      prevAdvance = nextAdvance;

      int charIndex = glyphVector.getGlyphCharIndex(idx);

      // Indexes 0,1,2 stay sequential; 0,2,3 break sequential but remain runs; 1,0 break both.
      if (sequential && charIndex != (prevCharIndex + 1)) {
        sequential = false;
      }
      if (!sequential && runs && charIndex <= prevCharIndex) {
        runs = false;
      }

      typeGlyphs.add(new int[] { val, (int) Math.floor(width), charIndex });
      prevCharIndex = charIndex;
    }

    // With no glyphs, the rise was never changed, so only the array is closed.
    if (typeGlyphs.size() < 1) {
      // There are no glyphs to register.
      inText = closeArray(inText, str, cnt);
      return;
    }


    inText = closeArray(inText, str, cnt);
    // The rise is reset so later text is not raised.
    if (prevRise != 0) {
      pcb.setTextRise(0);
    }

    // Now we need to add the glyphs in the mapping of the font. Some are straight forward conversion of the input string,
    // others may require building composite characters.

    if (sequential) {
      // The last glyph must also stand for the last character.
      sequential = ((int[]) typeGlyphs.get(typeGlyphs.size() - 1))[2] == (s.length() - 1);
    }
    if (sequential) {
      // Each glyph stands for exactly the character at its index.
      for (Iterator iterator = typeGlyphs.iterator(); iterator.hasNext();) {
        int[] glyph = (int[]) iterator.next();
        // The record becomes {code, width, character} and is stored under the glyph code in the
        // font details of the content.
        glyph[2] = s.charAt(glyph[2]);
        LibraryAccess.getGraphicStateFontDetailsLongTag(pcb).put(glyph[0], glyph);
      }
    } else if (runs) {
      // Each glyph stands for the characters up to the next glyph's index.
      for (int i = 0; i < typeGlyphs.size(); i++) {
        int[] glyph = (int[]) typeGlyphs.get(i);
        // A glyph covers the characters from its own index up to the next glyph's index minus one,
        // or up to the string's end. For "ffi" shown as one glyph at index 0, the record becomes
        // {code, width, 'f', 'f', 'i'}.
        int nextChar = i == typeGlyphs.size() - 1 ? s.length() : ((int[]) typeGlyphs.get(i + 1))[2];
        if ((glyph[2]) != (nextChar - 1)) {
          int[] compositeGlyph = new int[2 + nextChar - glyph[2]];
          compositeGlyph[0] = glyph[0];
          compositeGlyph[1] = glyph[1];
          for (int compositeGlyphIndex = 0; compositeGlyphIndex < (nextChar - glyph[2]); compositeGlyphIndex++) {
            compositeGlyph[2 + compositeGlyphIndex] = s.charAt(compositeGlyphIndex + glyph[2]);
          }
          LibraryAccess.getGraphicStateFontDetailsLongTag(pcb).put(compositeGlyph[0], compositeGlyph);
        } else {
          glyph[2] = s.charAt(glyph[2]);
          LibraryAccess.getGraphicStateFontDetailsLongTag(pcb).put(glyph[0], glyph);
        }
      }
    } else {
      // Default case: the character indexes of the glyphs repeat or go backwards.
      TreeSet singleCharacterMatches = new TreeSet();
      for (int i = 0; i < s.length(); i++) {
        singleCharacterMatches.add(i);
      }

      // Remove the indexes that a glyph already stands for.
      for (Iterator iterator = typeGlyphs.iterator(); iterator.hasNext();) {
        int[] glyph = (int[]) iterator.next();
        singleCharacterMatches.remove(glyph[2]);
      }

      // Give glyphs that repeat an index the next unused index.
      TreeSet sequenceScan = new TreeSet();
      // A glyph repeating an earlier index takes the next unused index at or above it, or else the
      // largest unused index, or else the last index. For "abc" with glyph indexes 0,0,2, the
      // second glyph takes 1.
      for (Iterator iterator = typeGlyphs.iterator(); iterator.hasNext();) {
        int[] glyph = (int[]) iterator.next();
        if (sequenceScan.contains(glyph[2])) {
          Integer index = (Integer) singleCharacterMatches.ceiling(glyph[2]);
          if (index == null) {
            if (!singleCharacterMatches.isEmpty()) {
              index = (Integer) singleCharacterMatches.last();
            } else {
              index = s.length() - 1;
            }
          }
          glyph[2] = index;
          singleCharacterMatches.remove(index);
        }
        sequenceScan.add(glyph[2]);
      }

      // Attach the remaining unused indexes to glyphs.
      Iterator compositeCandidates = singleCharacterMatches.iterator();
      int lastIndex = -1;
      int nextValue;
      // Advances while the unused indexes run 0, 1, 2 without a gap. It ends with lastIndex equal
      // to the length k of that run, and nextValue holding the first unused index after it, or -1.
      // For unused {0,2}, k is 1 and nextValue is 2.
      while (lastIndex++ + 1 == (nextValue = compositeCandidates.hasNext() ? (Integer) compositeCandidates.next() : -1)
        && nextValue > -1) {
        // Skip the unused indexes that run without a gap from the start of the string.
      }
      // The glyph mapping index k also takes indexes 0 to k-1, becoming {code, width, 0, …, k}.
      if (lastIndex > 0) {
        // The unused leading indexes go to the glyph that stands for the first used index.
        int[] targetGlyph = null;
        int glyphIndex = 0;
        for (glyphIndex = 0; glyphIndex < typeGlyphs.size(); glyphIndex++) {
          targetGlyph = (int[]) typeGlyphs.get(glyphIndex);
          if (targetGlyph[2] == lastIndex) {
            // Glyph found
            break;
          }
        }
        int[] newTargetGlyph = Arrays.copyOf(targetGlyph, lastIndex + 3);
        typeGlyphs.set(glyphIndex, newTargetGlyph);
        for (int i = 0; i <= lastIndex; i++) {
          newTargetGlyph[i + 2] = i;
        }
      }
      // Each remaining unused index is appended to the glyph whose last index is just below it.
      // For unused {1} with glyphs at 0 and 2, the glyph at 0 becomes {code, width, 0, 1}.
      for (; nextValue > 0; nextValue = compositeCandidates.hasNext() ? (Integer) compositeCandidates.next() : -1) {
        // Append the unused index to the glyph that ends just before it.
        int[] targetGlyph = null;
        int glyphIndex = 0;
        for (glyphIndex = 0; glyphIndex < typeGlyphs.size(); glyphIndex++) {
          targetGlyph = (int[]) typeGlyphs.get(glyphIndex);
          if (targetGlyph[targetGlyph.length - 1] == nextValue - 1) {
            // Glyph found
            break;
          }
        }
        int[] newTargetGlyph = Arrays.copyOf(targetGlyph, targetGlyph.length + 1);
        typeGlyphs.set(glyphIndex, newTargetGlyph);
        newTargetGlyph[newTargetGlyph.length - 1] = nextValue;
      }

      // Replace the indexes with the characters and register the mappings.
      for (Iterator iterator = typeGlyphs.iterator(); iterator.hasNext();) {
        int[] newTargetGlyph = (int[]) iterator.next();
        for (int i = 2; i < newTargetGlyph.length; i++) {
          newTargetGlyph[i] = s.charAt(newTargetGlyph[i]);
        }
        LibraryAccess.getGraphicStateFontDetailsLongTag(pcb).put(newTargetGlyph[0], newTargetGlyph);
      }
    }
  }

  /**
   * Writes "[" only when the array is not already open; the caller stores the returned true.
   */
  private boolean openArray(boolean array, StringBuilder str, ByteBuffer cnt) {
    if (!array) {
      getContentByte().getInternalBuffer().append("[");
    }
    return true;
  }

  /**
   * Pending glyph text is flushed first so it lands inside the array; "]TJ" is written only if the
   * array was open.
   */
  private boolean closeArray(boolean array, StringBuilder str, ByteBuffer cnt) {
    flushText(str, cnt);
    if (array) {
      getContentByte().getInternalBuffer().append("]TJ").append_i('\n');
    }
    return false;
  }

  /**
   * Writes the buffered glyph codes as an escaped PDF string into cnt, which in showGlyphs is the
   * same buffer the brackets go to, then empties the buffer.
   */
  private static void flushText(StringBuilder buffer, ByteBuffer cnt) {
    if (buffer.length() > 0) {
      LibraryAccess.escapeString(toUtf16Bytes(buffer), cnt);
      buffer.setLength(0);
    }
  }

  /**
   * Two bytes per char, high byte first; the char 0x0123 becomes 0x01, 0x23.
   */
  private static byte[] toUtf16Bytes(CharSequence text) {
    byte[] utf16Bytes = new byte[text.length() * 2];
    for (int i = 0; i < text.length(); i++) {
      utf16Bytes[i * 2] = (byte) (text.charAt(i) >> 8);
      utf16Bytes[i * 2 + 1] = (byte) (text.charAt(i) & 0xff);
    }
    return utf16Bytes;
  }

  public boolean isSmoothing() {
    return options.interpolate;
  }

  /**
   * Changes the shared setting only; an existing instance's interpolation hint is updated the next
   * time applyInterpolation runs, as in setRenderingHints.
   */
  public void setSmoothing(boolean interpolate) {
    options.interpolate = interpolate;
  }

  @Override
  protected CurveMode getCapStyle() {
    // The null check covers instances built by the no-arg constructor before options are assigned,
    // which fall back to LINES.
    if (options != null && options.curves) {
      if (options.curvesForClip) {
        return CurveMode.CURVES_INCLUDING_FOR_CLIP;
      }
      return CurveMode.CURVES;
    }

    return CurveMode.LINES;
  }

  /**
   * Replaces all hints; the interpolation hint from the settings is set first, so the given hints may override it.
   */
  @Override
  public void setRenderingHints(Map hints) {
    // Clears all hints, then sets interpolation from the settings, so a caller's hints applied
    // last can override it.
    super.setRenderingHints(Collections.EMPTY_MAP);
    applyInterpolation();
    super.addRenderingHints(hints);
  }

  /**
   * Sets the interpolation hint from the settings.
   */
  private void applyInterpolation() {
    setRenderingHint(RenderingHints.KEY_INTERPOLATION, options.interpolate ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
      : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
  }

  /**
   * @return true if shapes, images and text are not painted, false otherwise.
   */
  public boolean isHidden() {
    return options.hidden;
  }

  public void setHidden(boolean hidden) {
    options.hidden = hidden;
  }

  /**
   * Hidden drawing is dropped by the shape and image methods below; each drawImage then reports
   * true.
   */
  @Override
  public void draw(Shape shape) {
    if (!isHidden()) {
      super.draw(shape);
    }
  }

  @Override
  public void fill(Shape shape) {
    // A shape judged empty is not filled at all.
    if (!isHidden() && !isEmptyShape(shape)) {
      super.fill(shape);
    }
  }

  @Override
  public boolean drawImage(java.awt.Image img, AffineTransform xform, ImageObserver obs) {
    if (isHidden()) {
      return true;
    }
    return super.drawImage(img, xform, obs);

  }

  @Override
  public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    if (isHidden()) {
      return true;
    }
    return super.drawImage(img, x, y, width, height, bgcolor, observer);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
    Color bgcolor, ImageObserver observer) {
    if (isHidden()) {
      return true;
    }
    return super.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
  }

  /**
   * Rectangular shapes and areas answer directly. Other paths are walked until a segment has moved
   * both x and y away from the current move point; the flags reset at each move-to. The shape
   * counts as empty only when its bounds are empty and the walk either saw no change in x or y, or
   * ended with fewer than 3 segments. A line from (0,0) to (10,0) never changes y and has zero
   * height, so it is empty; a triangle (0,0),(10,0),(5,5) is not.
   */
  private boolean isEmptyShape(Shape shape) {
    if (shape == null) {
      return true;
    } else if (shape instanceof RectangularShape) {
      return ((RectangularShape) shape).isEmpty();
    } else if (shape instanceof Area) {
      return ((Area) shape).isEmpty();
    } else {
      // Now we iterate to determine if all vertices are in the same position.
      PathIterator iterator = shape.getPathIterator(null);
      float x = 0, y = 0;
      boolean diffx = false, diffy = false;
      int segments = 0;
      while (!diffx || !diffy) {
        if (iterator.isDone()) {
          break;
        }
        segments++;
        switch (iterator.currentSegment(segmentCoords)) {
          case PathIterator.SEG_MOVETO:
            x = segmentCoords[0];
            y = segmentCoords[1];
            diffx = false;
            diffy = false;
            break;
          case PathIterator.SEG_LINETO:
            diffx = diffx || x != segmentCoords[0];
            diffy = diffy || y != segmentCoords[1];
            break;
          case PathIterator.SEG_QUADTO:
            diffx = diffx || x != segmentCoords[0];
            diffy = diffy || y != segmentCoords[1];
            diffx = diffx || x != segmentCoords[2];
            diffy = diffy || y != segmentCoords[3];
            break;
          case PathIterator.SEG_CUBICTO:
            diffx = diffx || x != segmentCoords[0];
            diffy = diffy || y != segmentCoords[1];
            diffx = diffx || x != segmentCoords[2];
            diffy = diffy || y != segmentCoords[3];
            diffx = diffx || x != segmentCoords[4];
            diffy = diffy || y != segmentCoords[5];
            break;
          default:
            break;
        }
        iterator.next();
      }

      return (!diffx || !diffy || segments < 3 && iterator.isDone())
        && shape.getBounds2D().isEmpty();
    }
  }

}
