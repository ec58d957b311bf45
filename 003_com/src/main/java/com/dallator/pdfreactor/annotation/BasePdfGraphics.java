package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.FontMapper;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.lowagie.text.pdf.PdfPatternPainter;
import com.dallator.lowagie.text.pdf.PdfShading;
import com.dallator.lowagie.text.pdf.PdfShadingPattern;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * A Graphics2D that writes into a PDF content stream. Coordinates are transformed here and written
 * in the content's own space (y up, the origin at the bottom of an area of the given height); the
 * colours, opacities and the stroke that the content holds are tracked, so that only changes are
 * written. A clip saves the graphics state of the content once and restores it when the clip is
 * replaced; a graphics made by {@link #create()} works inside its own saved state until it is
 * disposed.
 */
public abstract class BasePdfGraphics extends Graphics2D {

  /** How paths are written: flattened to lines, or with curves (also for clipping paths). */
  protected enum CurveMode {
    LINES, CURVES, CURVES_INCLUDING_FOR_CLIP
  }

  /** The PDF default stroke: width 1, butt caps, miter joins, miter limit 10. */
  private static final BasicStroke PDF_DEFAULT_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);

  private static final double FLATNESS = 0.1;

  /** Gives font metrics and the device configuration; PDF has no device of its own. */
  private static final Graphics2D METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private PdfContentByte cb;

  private float width;

  private float height;

  private boolean onlyShapes;

  private boolean convertImagesToJPEG;

  private float jpegQuality;

  protected FontMapper mapper;

  /** BaseFonts by font name. */
  protected Map baseFonts = new HashMap();

  /** The opacities the content holds, 0..255. */
  protected int fillAlpha = 255;

  protected int strokeAlpha = 255;

  /** Graphics states by opacity, written once each. */
  protected PdfGState[] fillStates = new PdfGState[256];

  protected PdfGState[] strokeStates = new PdfGState[256];

  /** The paints the content holds for filling and stroking; null when unknown. */
  protected Paint appliedFillPaint;

  protected Paint appliedStrokePaint;

  /** The stroke this class last wrote into the content. */
  protected Stroke previousStroke = PDF_DEFAULT_STROKE;

  /** The stroke the content holds, also when a subclass wrote it. */
  protected Stroke lastStroke = PDF_DEFAULT_STROKE;

  private AffineTransform transform = new AffineTransform();

  /** The clip in device space, null for none. */
  private Area clip;

  /** Whether the content's state was saved for a clip or by {@link #create()}. */
  private boolean stateSaved;

  private boolean disposed;

  /** The tracked state when the content's state was saved. */
  private Object[] savedState;

  private Paint paint = Color.BLACK;

  private Color background = Color.WHITE;

  private Font font = new Font("sans-serif", Font.PLAIN, 12);

  private Stroke stroke = new BasicStroke();

  private Composite composite = AlphaComposite.SrcOver;

  private float compositeAlpha = 1f;

  private RenderingHints hints = new RenderingHints(null);

  protected BasePdfGraphics() {
  }

  /**
   * @param cb the content to write into
   * @param width the width of the area
   * @param height the height of the area; y is flipped about it
   * @param fontMapper gives the PDF fonts of AWT fonts
   * @param onlyShapes whether text is drawn as glyph outlines
   * @param convertImagesToJPEG whether images are embedded as JPEG
   * @param quality the JPEG quality, 0..1
   */
  protected BasePdfGraphics(PdfContentByte cb, float width, float height, FontMapper fontMapper, boolean onlyShapes,
    boolean convertImagesToJPEG, float quality) {
    this.cb = cb;
    this.width = width;
    this.height = height;
    this.mapper = fontMapper;
    this.onlyShapes = onlyShapes;
    this.convertImagesToJPEG = convertImagesToJPEG;
    this.jpegQuality = quality;
  }

  /** A new, empty instance of the concrete class, for {@link #create()}. */
  protected abstract BasePdfGraphics createInstance();

  /**
   * Sets the opacity of filling or stroking.
   *
   * @return the opacity before
   */
  public abstract int setOpacity(int alpha, boolean fill);

  /** How paths are written; curves by default. */
  protected CurveMode getCapStyle() {
    return CurveMode.CURVES;
  }

  /** Takes over the rendering state of the given graphics (not its transform, clip or content). */
  protected void copyFrom(BasePdfGraphics copy) {
    mapper = copy.mapper;
    baseFonts = copy.baseFonts;
    onlyShapes = copy.onlyShapes;
    convertImagesToJPEG = copy.convertImagesToJPEG;
    jpegQuality = copy.jpegQuality;
    paint = copy.paint;
    background = copy.background;
    font = copy.font;
    stroke = copy.stroke;
    composite = copy.composite;
    compositeAlpha = copy.compositeAlpha;
    hints = (RenderingHints) copy.hints.clone();
  }

  public PdfContentByte getContentByte() {
    return cb;
  }

  /** The transform from user space into the content's space. */
  public AffineTransform getPdfTransform() {
    AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
    at.concatenate(transform);
    return at;
  }

  @Override
  public Graphics create() {
    BasePdfGraphics g = createInstance();
    g.cb = cb;
    g.width = width;
    g.height = height;
    g.copyFrom(this);
    g.transform = new AffineTransform(transform);
    g.clip = clip == null ? null : new Area(clip);
    g.fillStates = fillStates;
    g.strokeStates = strokeStates;
    g.fillAlpha = fillAlpha;
    g.strokeAlpha = strokeAlpha;
    g.appliedFillPaint = appliedFillPaint;
    g.appliedStrokePaint = appliedStrokePaint;
    g.previousStroke = lastStroke;
    g.lastStroke = lastStroke;
    g.saveState();
    g.setPaint(getPaint());
    g.setBackground(getBackground());
    return g;
  }

  @Override
  public void dispose() {
    if (!disposed && stateSaved) {
      cb.restoreState();
      stateSaved = false;
      restoreTracked();
    }
    disposed = true;
  }

  private void saveState() {
    cb.saveState();
    stateSaved = true;
    savedState = new Object[] {fillAlpha, strokeAlpha, appliedFillPaint, appliedStrokePaint, lastStroke};
  }

  private void restoreTracked() {
    fillAlpha = (Integer) savedState[0];
    strokeAlpha = (Integer) savedState[1];
    appliedFillPaint = (Paint) savedState[2];
    appliedStrokePaint = (Paint) savedState[3];
    lastStroke = (Stroke) savedState[4];
    previousStroke = lastStroke;
  }

  // ---- paint and stroke ----

  /** Writes the fill paint if the content doesn't hold it. */
  protected void applyFillPaint() {
    if (appliedFillPaint != paint) {
      fillOrStroke(paint, false, 0, 0, true);
      appliedFillPaint = paint;
    }
  }

  protected void applyStrokePaint() {
    if (appliedStrokePaint != paint) {
      fillOrStroke(paint, false, 0, 0, false);
      appliedStrokePaint = paint;
    }
  }

  /**
   * Writes a paint for filling or stroking: a colour with its opacity, a two-colour gradient as an
   * axial shading, any other paint as an image pattern over the whole area. invert, x and y are
   * for subclasses' paints.
   */
  protected void fillOrStroke(Paint paint, boolean invert, double x, double y, boolean fill) {
    if (paint instanceof Color) {
      Color color = (Color) paint;
      setOpacity(Math.round(color.getAlpha() * compositeAlpha), fill);
      applyColor(color, fill);
    } else if (paint instanceof GradientPaint && !((GradientPaint) paint).isCyclic()) {
      GradientPaint gp = (GradientPaint) paint;
      setOpacity(Math.round(255 * compositeAlpha), fill);
      AffineTransform at = getPdfTransform();
      Point2D p1 = at.transform(gp.getPoint1(), null);
      Point2D p2 = at.transform(gp.getPoint2(), null);
      PdfShading shading = PdfShading.simpleAxial(cb.getPdfWriter(), (float) p1.getX(), (float) p1.getY(), (float) p2.getX(),
        (float) p2.getY(), gp.getColor1(), gp.getColor2());
      PdfShadingPattern pattern = new PdfShadingPattern(shading);
      if (fill) {
        cb.setShadingFill(pattern);
      } else {
        cb.setShadingStroke(pattern);
      }
    } else if (paint != null) {
      setOpacity(Math.round(255 * compositeAlpha), fill);
      applyImagePattern(paint, fill);
    }
  }

  /** Writes a colour, leaving the opacity as it is. */
  protected void applyColor(Color color, boolean fill) {
    if (fill) {
      cb.setColorFill(color);
    } else {
      cb.setColorStroke(color);
    }
  }

  private void applyImagePattern(Paint paint, boolean fill) {
    int w = Math.max(1, (int) Math.ceil(width));
    int h = Math.max(1, (int) Math.ceil(height));
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Rectangle area = new Rectangle(0, 0, w, h);
    PaintContext context = paint.createContext(image.getColorModel(), area, area, transform, hints);
    Raster raster = context.getRaster(0, 0, w, h);
    image.setData(context.getColorModel().equals(image.getColorModel()) ? raster : convert(raster, context, w, h).getRaster());
    context.dispose();
    try {
      PdfPatternPainter pattern = cb.createPattern(width, height);
      pattern.addImage(createImage(image, null, false, false), width, 0, 0, height, 0, 0);
      if (fill) {
        cb.setPatternFill(pattern);
      } else {
        cb.setPatternStroke(pattern);
      }
    } catch (DocumentException | IOException e) {
      applyColor(Color.GRAY, fill);
    }
  }

  private static BufferedImage convert(Raster raster, PaintContext context, int w, int h) {
    BufferedImage source = new BufferedImage(context.getColorModel(), raster.createCompatibleWritableRaster(w, h), false, null);
    source.setData(raster);
    BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    target.createGraphics().drawImage(source, 0, 0, null);
    return target;
  }

  /** Writes the differences between two strokes. */
  protected void applyStroke(Stroke newStroke, Stroke oldStroke) {
    if (!(newStroke instanceof BasicStroke)) {
      return;
    }
    BasicStroke n = (BasicStroke) newStroke;
    BasicStroke o = oldStroke instanceof BasicStroke ? (BasicStroke) oldStroke : null;
    if (o == null || n.getLineWidth() != o.getLineWidth()) {
      cb.setLineWidth(n.getLineWidth());
    }
    // Java's cap and join constants have the PDF's numbers.
    if (o == null || n.getEndCap() != o.getEndCap()) {
      cb.setLineCap(n.getEndCap());
    }
    if (o == null || n.getLineJoin() != o.getLineJoin()) {
      cb.setLineJoin(n.getLineJoin());
    }
    if (o == null || n.getMiterLimit() != o.getMiterLimit()) {
      cb.setMiterLimit(n.getMiterLimit());
    }
    if (o == null || !java.util.Arrays.equals(n.getDashArray(), o.getDashArray()) || n.getDashPhase() != o.getDashPhase()) {
      if (n.getDashArray() == null) {
        cb.setLineDash(0);
      } else {
        cb.setLineDash(n.getDashArray(), n.getDashPhase());
      }
    }
  }

  // ---- shapes ----

  @Override
  public void draw(Shape s) {
    if (s == null) {
      return;
    }
    double scale = uniformScale(transform);
    if (!(stroke instanceof BasicStroke) || scale < 0) {
      // the outline in user space, transformed as any filled shape
      fill(stroke.createStrokedShape(s));
      return;
    }
    BasicStroke bs = (BasicStroke) stroke;
    float[] dash = bs.getDashArray();
    if (dash != null) {
      dash = dash.clone();
      for (int i = 0; i < dash.length; i++) {
        dash[i] *= scale;
      }
    }
    BasicStroke scaled = new BasicStroke((float) (bs.getLineWidth() * scale), bs.getEndCap(), bs.getLineJoin(),
      bs.getMiterLimit(), dash, (float) (bs.getDashPhase() * scale));
    applyStroke(scaled, lastStroke);
    lastStroke = scaled;
    previousStroke = scaled;
    applyStrokePaint();
    if (writePath(s, getPdfTransform(), false) >= 0) {
      cb.stroke();
    }
  }

  /** The scale of a transform that scales both axes alike, else -1. */
  private static double uniformScale(AffineTransform at) {
    double a = at.getScaleX(), b = at.getShearY(), c = at.getShearX(), d = at.getScaleY();
    double sx = a * a + b * b;
    double sy = c * c + d * d;
    if (Math.abs(sx - sy) > 1e-9 * Math.max(sx, sy) || Math.abs(a * c + b * d) > 1e-9 * Math.max(sx, sy)) {
      return -1;
    }
    return Math.sqrt(sx);
  }

  @Override
  public void fill(Shape s) {
    if (s == null) {
      return;
    }
    applyFillPaint();
    int rule = writePath(s, getPdfTransform(), false);
    if (rule == PathIterator.WIND_EVEN_ODD) {
      cb.eoFill();
    } else if (rule >= 0) {
      cb.fill();
    }
  }

  /**
   * Writes a path in the content's space.
   *
   * @return the winding rule, or -1 if the path is empty
   */
  private int writePath(Shape s, AffineTransform at, boolean forClip) {
    CurveMode mode = getCapStyle();
    boolean curves = mode == CurveMode.CURVES_INCLUDING_FOR_CLIP || (mode == CurveMode.CURVES && !forClip);
    PathIterator it = curves ? s.getPathIterator(at) : s.getPathIterator(at, FLATNESS);
    float[] c = new float[6];
    float x = 0, y = 0;
    boolean any = false;
    for (; !it.isDone(); it.next()) {
      switch (it.currentSegment(c)) {
        case PathIterator.SEG_MOVETO:
          cb.moveTo(c[0], c[1]);
          x = c[0];
          y = c[1];
          any = true;
          break;
        case PathIterator.SEG_LINETO:
          cb.lineTo(c[0], c[1]);
          x = c[0];
          y = c[1];
          break;
        case PathIterator.SEG_QUADTO:
          // the quadratic curve as the cubic curve it equals
          cb.curveTo(x + 2f / 3 * (c[0] - x), y + 2f / 3 * (c[1] - y), c[2] + 2f / 3 * (c[0] - c[2]),
            c[3] + 2f / 3 * (c[1] - c[3]), c[2], c[3]);
          x = c[2];
          y = c[3];
          break;
        case PathIterator.SEG_CUBICTO:
          cb.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
          x = c[4];
          y = c[5];
          break;
        case PathIterator.SEG_CLOSE:
          cb.closePath();
          break;
        default:
          break;
      }
    }
    return any ? it.getWindingRule() : -1;
  }

  @Override
  public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
    if (onStroke) {
      s = stroke.createStrokedShape(s);
    }
    return transform.createTransformedShape(s).intersects(rect);
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    draw(new Line2D.Float(x1, y1, x2, y2));
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    fill(new Rectangle(x, y, width, height));
  }

  @Override
  public void clearRect(int x, int y, int width, int height) {
    Paint saved = paint;
    setPaint(background);
    fillRect(x, y, width, height);
    setPaint(saved);
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
  }

  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
  }

  @Override
  public void drawOval(int x, int y, int width, int height) {
    draw(new Ellipse2D.Float(x, y, width, height));
  }

  @Override
  public void fillOval(int x, int y, int width, int height) {
    fill(new Ellipse2D.Float(x, y, width, height));
  }

  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
  }

  @Override
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    if (nPoints > 0) {
      java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
      path.moveTo(xPoints[0], yPoints[0]);
      for (int i = 1; i < nPoints; i++) {
        path.lineTo(xPoints[i], yPoints[i]);
      }
      draw(path);
    }
  }

  @Override
  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    draw(new Polygon(xPoints, yPoints, nPoints));
  }

  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    fill(new Polygon(xPoints, yPoints, nPoints));
  }

  /** PDF content can't be copied within itself; nothing is done. */
  @Override
  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
  }

  // ---- text ----

  /** The PDF font for an AWT font, cached by font name; null if the mapper has none. */
  protected BaseFont createBaseFont(Font f, String logicalName) {
    synchronized (baseFonts) {
      BaseFont bf = (BaseFont) baseFonts.get(f.getFontName());
      if (bf == null && mapper != null) {
        bf = mapper.awtToPdf(f);
        baseFonts.put(f.getFontName(), bf);
      }
      return bf;
    }
  }

  @Override
  public void drawString(String s, float x, float y) {
    if (s == null || s.isEmpty()) {
      return;
    }
    BaseFont bf = onlyShapes ? null : createBaseFont(font, font.getName());
    if (bf == null) {
      drawGlyphVector(font.createGlyphVector(getFontRenderContext(), s), x, y);
      return;
    }
    applyFillPaint();
    AffineTransform m = getPdfTransform();
    m.translate(x, y);
    m.concatenate(font.getTransform());
    // text space has y up
    m.scale(1, -1);
    cb.beginText();
    cb.setFontAndSize(bf, font.getSize2D());
    cb.setTextMatrix((float) m.getScaleX(), (float) m.getShearY(), (float) m.getShearX(), (float) m.getScaleY(),
      (float) m.getTranslateX(), (float) m.getTranslateY());
    cb.showText(s);
    cb.endText();
  }

  @Override
  public void drawString(String str, int x, int y) {
    drawString(str, (float) x, (float) y);
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
  }

  @Override
  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    drawString(iterator, (float) x, (float) y);
  }

  @Override
  public void drawGlyphVector(GlyphVector g, float x, float y) {
    fill(g.getOutline(x, y));
  }

  @Override
  public Font getFont() {
    return font;
  }

  @Override
  public void setFont(Font font) {
    if (font != null) {
      this.font = font;
    }
  }

  @Override
  public FontMetrics getFontMetrics(Font f) {
    return METRICS.getFontMetrics(f);
  }

  @Override
  public FontRenderContext getFontRenderContext() {
    return new FontRenderContext(null, RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
      RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
  }

  // ---- images ----

  /**
   * The PDF image of an AWT image. Transparent pixels become a soft mask, unless a background is
   * given, which they are blended with.
   *
   * @param mask whether the image is reduced to black and white
   * @param forAlpha whether the image is made a mask for another image
   */
  protected Image createImage(java.awt.Image image, Color background, boolean mask, boolean forAlpha)
    throws BadElementException, IOException {
    Image result;
    if (convertImagesToJPEG && !mask && !forAlpha) {
      result = Image.getInstance(toJpeg(image, background));
    } else {
      result = Image.getInstance(image, background, mask);
    }
    if (forAlpha) {
      try {
        result.makeMask();
      } catch (BadElementException e) {
        throw e;
      } catch (DocumentException e) {
        throw new BadElementException(e);
      }
    }
    return result;
  }

  private byte[] toJpeg(java.awt.Image image, Color background) throws IOException {
    BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = rgb.createGraphics();
    g.setColor(background != null ? background : Color.WHITE);
    g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
    g.drawImage(image, 0, 0, null);
    g.dispose();
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(jpegQuality);
      writer.write(null, new IIOImage(rgb, null, null), param);
    } finally {
      writer.dispose();
    }
    return out.toByteArray();
  }

  /** Draws the image, its pixels mapped into user space by xform. */
  private boolean drawImage(java.awt.Image img, Color bgcolor, AffineTransform xform) {
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    if (w <= 0 || h <= 0) {
      return false;
    }
    try {
      Image pdfImage = createImage(img, bgcolor, false, false);
      AffineTransform m = getPdfTransform();
      if (xform != null) {
        m.concatenate(xform);
      }
      // the image's unit square, top row first, onto its pixels
      m.concatenate(new AffineTransform(w, 0, 0, -h, 0, h));
      setOpacity(Math.round(255 * compositeAlpha), true);
      cb.addImage(pdfImage, (float) m.getScaleX(), (float) m.getShearY(), (float) m.getShearX(), (float) m.getScaleY(),
        (float) m.getTranslateX(), (float) m.getTranslateY());
      return true;
    } catch (DocumentException | IOException e) {
      return false;
    }
  }

  @Override
  public boolean drawImage(java.awt.Image img, AffineTransform xform, ImageObserver obs) {
    return drawImage(img, null, xform);
  }

  @Override
  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    drawImage(op != null ? op.filter(img, null) : img, x, y, null);
  }

  @Override
  public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    BufferedImage image;
    if (img instanceof BufferedImage) {
      image = (BufferedImage) img;
    } else {
      image = new BufferedImage(img.getColorModel(), img.copyData(null), img.getColorModel().isAlphaPremultiplied(), null);
    }
    drawImage(image, null, xform);
  }

  @Override
  public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    drawRenderedImage(img.createDefaultRendering(), xform);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int x, int y, ImageObserver observer) {
    return drawImage(img, x, y, null, observer);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int x, int y, Color bgcolor, ImageObserver observer) {
    return drawImage(img, bgcolor, AffineTransform.getTranslateInstance(x, y));
  }

  @Override
  public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, ImageObserver observer) {
    return drawImage(img, x, y, width, height, null, observer);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    if (w <= 0 || h <= 0) {
      return false;
    }
    AffineTransform at = AffineTransform.getTranslateInstance(x, y);
    at.scale(width / (double) w, height / (double) h);
    return drawImage(img, bgcolor, at);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
    ImageObserver observer) {
    return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
  }

  @Override
  public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
    Color bgcolor, ImageObserver observer) {
    int sw = Math.abs(sx2 - sx1);
    int sh = Math.abs(sy2 - sy1);
    if (sw == 0 || sh == 0 || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
      return false;
    }
    BufferedImage source;
    if (img instanceof BufferedImage) {
      source = (BufferedImage) img;
    } else {
      source = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = source.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();
    }
    BufferedImage part = source.getSubimage(Math.min(sx1, sx2), Math.min(sy1, sy2), sw, sh);
    AffineTransform at = AffineTransform.getTranslateInstance(dx1, dy1);
    at.scale((dx2 - dx1) / (double) (sx2 - sx1), (dy2 - dy1) / (double) (sy2 - sy1));
    if (sx2 < sx1 || sy2 < sy1) {
      // a mirrored source: the part is placed from its far edge
      at.translate(sx2 < sx1 ? -sw : 0, sy2 < sy1 ? -sh : 0);
    }
    return drawImage(part, bgcolor, at);
  }

  // ---- state ----

  @Override
  public GraphicsConfiguration getDeviceConfiguration() {
    return METRICS.getDeviceConfiguration();
  }

  @Override
  public void setComposite(Composite comp) {
    if (comp != null) {
      composite = comp;
      compositeAlpha = comp instanceof AlphaComposite ? ((AlphaComposite) comp).getAlpha() : 1f;
      // the opacity of the paints changes with it
      appliedFillPaint = null;
      appliedStrokePaint = null;
    }
  }

  @Override
  public Composite getComposite() {
    return composite;
  }

  @Override
  public void setPaint(Paint paint) {
    if (paint != null) {
      this.paint = paint;
    }
  }

  @Override
  public Paint getPaint() {
    return paint;
  }

  @Override
  public Color getColor() {
    return paint instanceof Color ? (Color) paint : Color.BLACK;
  }

  @Override
  public void setColor(Color c) {
    setPaint(c);
  }

  /** PDF has no XOR painting; paint mode stays. */
  @Override
  public void setPaintMode() {
  }

  @Override
  public void setXORMode(Color c1) {
  }

  @Override
  public void setBackground(Color color) {
    background = color;
  }

  @Override
  public Color getBackground() {
    return background;
  }

  @Override
  public void setStroke(Stroke s) {
    if (s != null) {
      stroke = s;
    }
  }

  @Override
  public Stroke getStroke() {
    return stroke;
  }

  @Override
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
    hints.put(hintKey, hintValue);
  }

  @Override
  public Object getRenderingHint(RenderingHints.Key hintKey) {
    return hints.get(hintKey);
  }

  @Override
  public void setRenderingHints(Map<?, ?> hints) {
    this.hints.clear();
    this.hints.putAll(hints);
  }

  @Override
  public void addRenderingHints(Map<?, ?> hints) {
    this.hints.putAll(hints);
  }

  @Override
  public RenderingHints getRenderingHints() {
    return (RenderingHints) hints.clone();
  }

  // ---- transform ----

  @Override
  public void translate(int x, int y) {
    transform.translate(x, y);
  }

  @Override
  public void translate(double tx, double ty) {
    transform.translate(tx, ty);
  }

  @Override
  public void rotate(double theta) {
    transform.rotate(theta);
  }

  @Override
  public void rotate(double theta, double x, double y) {
    transform.rotate(theta, x, y);
  }

  @Override
  public void scale(double sx, double sy) {
    transform.scale(sx, sy);
  }

  @Override
  public void shear(double shx, double shy) {
    transform.shear(shx, shy);
  }

  @Override
  public void transform(AffineTransform tx) {
    transform.concatenate(tx);
  }

  @Override
  public void setTransform(AffineTransform tx) {
    transform = new AffineTransform(tx);
  }

  @Override
  public AffineTransform getTransform() {
    return new AffineTransform(transform);
  }

  // ---- clip ----

  @Override
  public Shape getClip() {
    if (clip == null) {
      return null;
    }
    try {
      return transform.createInverse().createTransformedShape(clip);
    } catch (NoninvertibleTransformException e) {
      return null;
    }
  }

  @Override
  public Rectangle getClipBounds() {
    Shape s = getClip();
    return s == null ? null : s.getBounds();
  }

  @Override
  public void clipRect(int x, int y, int width, int height) {
    clip(new Rectangle(x, y, width, height));
  }

  @Override
  public void setClip(int x, int y, int width, int height) {
    setClip(new Rectangle(x, y, width, height));
  }

  @Override
  public void clip(Shape s) {
    if (s == null) {
      setClip(null);
      return;
    }
    Shape device = transform.createTransformedShape(s);
    if (clip == null) {
      clip = new Area(device);
    } else {
      clip.intersect(new Area(device));
    }
    if (!stateSaved) {
      saveState();
    }
    writeClip(device);
  }

  @Override
  public void setClip(Shape s) {
    if (stateSaved) {
      cb.restoreState();
      restoreTracked();
      stateSaved = false;
    }
    clip = null;
    if (s != null) {
      saveState();
      clip = new Area(transform.createTransformedShape(s));
      writeClip(clip);
    }
  }

  private void writeClip(Shape device) {
    int rule = writePath(device, new AffineTransform(1, 0, 0, -1, 0, height), true);
    if (rule < 0) {
      // an empty clip shows nothing
      cb.rectangle(0, 0, 0, 0);
    }
    if (rule == PathIterator.WIND_EVEN_ODD) {
      cb.eoClip();
    } else {
      cb.clip();
    }
    cb.newPath();
  }
}
