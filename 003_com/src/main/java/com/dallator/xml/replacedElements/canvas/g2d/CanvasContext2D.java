package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;
import com.dallator.xml.replacedElements.canvas.Bitmap;
import com.dallator.xml.replacedElements.canvas.Canvas;
import com.dallator.xml.replacedElements.canvas.CanvasContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * The HTML canvas 2D context: draws into the Graphics2D of its Canvas's surface. The drawing
 * settings are held in a DrawingState (saved and restored as a stack), the current path in
 * device space in a Path. Colours, fonts and images are resolved by the ColorParser, FontParser
 * and ImageProvider given as properties (see CanvasContext2DProperties).
 */
public class CanvasContext2D implements CanvasContext, CanvasRenderingContext2D {

  private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

  private final Canvas canvas;
  private final HashMap<String, Object> properties = new HashMap<String, Object>();
  private final LinkedList<DrawingState> savedStates = new LinkedList<DrawingState>();
  private final Path path;
  private ShadowPainter shadowPainter;

  /** The current drawing settings (read by Path and ShadowPainter). */
  DrawingState state;

  public CanvasContext2D(Canvas canvas) {
    this.canvas = canvas;
    this.path = new Path(this);
    this.state = new DrawingState(this);
  }

  // CanvasContext

  @Override
  public void putProperty(String name, Object value) {
    properties.put(name, value);
  }

  @Override
  public Object getProperty(String name) {
    return properties.get(name);
  }

  @Override
  public void reset() {
    savedStates.clear();
    state = new DrawingState(this);
    path.beginPath();
    if (shadowPainter != null) {
      shadowPainter.reset();
    }
  }

  // Helpers of the g2d package

  public Canvas getCanvasInternal() {
    return canvas;
  }

  public ImageProvider getImageProvider() {
    Object provider = properties.get(CanvasContext2DProperties.IMAGE_PROVIDER);
    return provider instanceof ImageProvider ? (ImageProvider) provider : null;
  }

  /**
   * Uses the ColorParser property; without one only hexadecimal colours (#rgb, #rrggbb) are
   * understood. Returns null for a colour that cannot be parsed.
   */
  public Color parseColor(String color) {
    if (color == null) {
      return null;
    }
    Object parser = properties.get(CanvasContext2DProperties.COLOR_PARSER);
    if (parser instanceof ColorParser) {
      return ((ColorParser) parser).parseColor(color);
    }
    String value = color.trim();
    if (value.length() == 4 && value.charAt(0) == '#') {
      value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
    }
    if (value.length() == 7 && value.charAt(0) == '#') {
      try {
        return Color.decode(value);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Uses the FontParser property; returns null without one or for a font that cannot be parsed.
   */
  public Font parseFont(String font) {
    Object parser = properties.get(CanvasContext2DProperties.FONT_PARSER);
    return parser instanceof FontParser ? ((FontParser) parser).parseFont(font) : null;
  }

  private ShadowPainter getShadowPainter() {
    if (shadowPainter == null) {
      shadowPainter = new ShadowPainter(this);
    }
    return shadowPainter;
  }

  /**
   * Sets up the surface's Graphics2D for the current state: the canvas transform on top of the
   * surface's base transform, composite, clip, stroke and the given paint. Composites other than
   * source-over need the pixels of a raster surface.
   */
  private Graphics2D prepareGraphics(Paint paint) {
    if (state.hasNonSourceOverGlobalComposite()) {
      canvas.ensureBitmap();
    }
    canvas.resetG2dTransform();
    Graphics2D g = canvas.getGraphics2D();
    g.transform(state.getTransform());
    g.setComposite(state.getComposite());
    g.setClip(state.getClipShape());
    if (paint != null) {
      g.setPaint(paint);
    }
    g.setStroke(state.buildStroke());
    return g;
  }

  /**
   * Fills or strokes a shape given in user space, with its shadow first when one is set.
   */
  private void paintShape(Shape shape, boolean fill) {
    if (shape == null) {
      return;
    }
    Paint paint = fill ? state.getFillPaint() : state.getStrokePaint();
    if (paint == null) {
      return;
    }
    Graphics2D g = prepareGraphics(paint);
    if (state.isShadowEnabled()) {
      Shape outline = fill ? shape : state.buildStroke().createStrokedShape(shape);
      Graphics2D shadow = getShadowPainter().getGraphics2D(outline.getBounds());
      shadow.setPaint(paint);
      shadow.fill(outline);
      getShadowPainter().paintShadow(g);
    }
    if (fill) {
      g.fill(shape);
    } else {
      g.draw(shape);
    }
    canvas.fireBitmapChanged();
  }

  // CanvasRenderingContext2D

  @Override
  public HTMLCanvasElement getCanvas() {
    return canvas.getCanvasElement();
  }

  @Override
  public void save() {
    savedStates.push(new DrawingState(state));
  }

  @Override
  public void restore() {
    if (!savedStates.isEmpty()) {
      state = savedStates.pop();
    }
  }

  @Override
  public void scale(double x, double y) {
    state.scale(x, y);
  }

  @Override
  public void rotate(double angle) {
    state.rotate(angle);
  }

  @Override
  public void translate(double x, double y) {
    state.translate(x, y);
  }

  @Override
  public void transform(double a, double b, double c, double d, double e, double f) {
    state.transform(a, b, c, d, e, f);
  }

  @Override
  public void setTransform(double a, double b, double c, double d, double e, double f) {
    state.setTransform(a, b, c, d, e, f);
  }

  @Override
  public void resetTransform() {
    state.resetTransform();
  }

  @Override
  public void setGlobalAlpha(double alpha) {
    state.setGlobalAlpha(alpha);
  }

  @Override
  public double getGlobalAlpha() {
    return state.getGlobalAlpha();
  }

  @Override
  public void setGlobalCompositeOperation(String op) {
    state.setGlobalCompositeOperation(op);
  }

  @Override
  public String getGlobalCompositeOperation() {
    return state.getGlobalCompositeOperation();
  }

  @Override
  public void setStrokeStyle(Object value) {
    state.setStrokeStyle(value);
  }

  @Override
  public Object getStrokeStyle() {
    return state.getStrokeStyle();
  }

  @Override
  public void setFillStyle(Object value) {
    state.setFillStyle(value);
  }

  @Override
  public Object getFillStyle() {
    return state.getFillStyle();
  }

  @Override
  public CanvasGradient createLinearGradient(double x0, double y0, double x1, double y1) {
    return new LinearGradient(this, x0, y0, x1, y1);
  }

  @Override
  public CanvasGradient createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1) {
    return new RadialGradient(this, x0, y0, r0, x1, y1, r1);
  }

  @Override
  public CanvasPattern createPattern(HTMLImageElement image, String repetition) {
    return new CanvasPatternImpl(this, image, repetition);
  }

  @Override
  public CanvasPattern createPattern(HTMLCanvasElement image, String repetition) {
    return new CanvasPatternImpl(this, image, repetition);
  }

  @Override
  public CanvasPattern createPattern(HTMLVideoElement image, String repetition) {
    return new CanvasPatternImpl(this, image, repetition);
  }

  @Override
  public void setLineWidth(double width) {
    state.setLineWidth(width);
  }

  @Override
  public double getLineWidth() {
    return state.getLineWidth();
  }

  @Override
  public void setLineCap(String cap) {
    state.setLineCap(cap);
  }

  @Override
  public String getLineCap() {
    return state.getLineCap();
  }

  @Override
  public void setLineJoin(String join) {
    state.setLineJoin(join);
  }

  @Override
  public String getLineJoin() {
    return state.getLineJoin();
  }

  @Override
  public void setMiterLimit(double limit) {
    state.setMiterLimit(limit);
  }

  @Override
  public double getMiterLimit() {
    return state.getMiterLimit();
  }

  @Override
  public void setLineDash(float[] segments) {
    state.setLineDash(segments);
  }

  /**
   * Solid lines give an empty array.
   */
  @Override
  public float[] getLineDash() {
    float[] dash = state.getLineDash();
    return dash != null ? dash : new float[0];
  }

  @Override
  public void setLineDashOffset(float dashOffset) {
    state.setDashPhase(dashOffset);
  }

  @Override
  public float getLineDashOffset() {
    return state.getLineDashOffset();
  }

  @Override
  public void setShadowColor(String color) {
    state.setShadowColor(color);
  }

  @Override
  public String getShadowColor() {
    return state.getShadowColor();
  }

  @Override
  public void setShadowOffsetX(double x) {
    state.setShadowOffsetX(x);
  }

  @Override
  public double getShadowOffsetX() {
    return state.getShadowOffsetX();
  }

  @Override
  public void setShadowOffsetY(double y) {
    state.setShadowOffsetY(y);
  }

  @Override
  public double getShadowOffsetY() {
    return state.getShadowOffsetY();
  }

  @Override
  public void setShadowBlur(double blur) {
    state.setShadowBlur(blur);
  }

  @Override
  public double getShadowBlur() {
    return state.getShadowBlur();
  }

  @Override
  public void clearRect(double x, double y, double width, double height) {
    prepareGraphics(null);
    canvas.clear(new Rectangle2D.Double(x, y, width, height), state.getClipShape());
    canvas.fireBitmapChanged();
  }

  @Override
  public void fillRect(double x, double y, double width, double height) {
    paintShape(new Rectangle2D.Double(x, y, width, height), true);
  }

  @Override
  public void strokeRect(double x, double y, double width, double height) {
    paintShape(new Rectangle2D.Double(x, y, width, height), false);
  }

  @Override
  public void beginPath() {
    path.beginPath();
  }

  @Override
  public void closePath() {
    path.closePath();
  }

  @Override
  public void moveTo(double x, double y) {
    path.moveTo(x, y);
  }

  @Override
  public void lineTo(double x, double y) {
    path.lineTo(x, y);
  }

  @Override
  public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
    path.quadraticCurveTo(cpx, cpy, x, y);
  }

  @Override
  public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
    path.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
  }

  @Override
  public void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
    path.arc(x, y, radius, startAngle, endAngle, anticlockwise);
  }

  @Override
  public void arcTo(double x0, double y0, double x1, double y1, double radius) {
    path.arcTo(x0, y0, x1, y1, radius);
  }

  @Override
  public void rect(double x, double y, double width, double height) {
    path.rect(x, y, width, height);
  }

  /**
   * Fills the given shape (in user space) or, for anything else, the current path.
   */
  @Override
  public void fill(Object path) {
    if (path instanceof Shape) {
      paintShape((Shape) path, true);
    } else {
      paintShape(this.path.getShape(state.getTransform()), true);
    }
  }

  @Override
  public void stroke() {
    paintShape(path.getShape(state.getTransform()), false);
  }

  /**
   * No element has the focus in a rendered document, so there is no focus ring to draw.
   */
  @Override
  public void drawSystemFocusRing(Element element) {
  }

  @Override
  public boolean drawCustomFocusRing(Element element) {
    return false;
  }

  @Override
  public void scrollPathIntoView() {
    Rectangle bounds = path.getBounds();
    if (bounds != null) {
      canvas.fireScrollRectToVisible(bounds);
    }
  }

  @Override
  public void clip() {
    state.clip(path.getShape(null));
  }

  @Override
  public void resetClip() {
    state.resetClip();
  }

  @Override
  public boolean isPointInPath(double x, double y) {
    return path.isPointInPath(x, y);
  }

  @Override
  public void setFont(String font) {
    state.setFont(font);
  }

  @Override
  public String getFont() {
    return state.getFont();
  }

  @Override
  public void setTextAlign(String textAlign) {
    state.setTextAlign(textAlign);
  }

  @Override
  public String getTextAlign() {
    return state.getTextAlign();
  }

  @Override
  public void setTextBaseline(String textBaseline) {
    state.setTextBaseline(textBaseline);
  }

  @Override
  public String getTextBaseline() {
    return state.getTextBaseline();
  }

  @Override
  public void fillText(String text, double x, double y, double... maxWidth) {
    paintShape(createTextShape(text, x, y, maxWidth), true);
  }

  @Override
  public void strokeText(String text, double x, double y, double... maxWidth) {
    paintShape(createTextShape(text, x, y, maxWidth), false);
  }

  /**
   * The glyph outlines of the text, placed by text-align and text-baseline at x, y and narrowed
   * horizontally to maxWidth when wider.
   */
  private Shape createTextShape(String text, double x, double y, double... maxWidth) {
    if (text == null || text.isEmpty()) {
      return null;
    }
    Font font = state.getFontValue();
    GlyphVector glyphs = font.createGlyphVector(FONT_RENDER_CONTEXT, text);
    double width = glyphs.getLogicalBounds().getWidth();
    AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
    if (maxWidth != null && maxWidth.length > 0 && maxWidth[0] > 0 && width > maxWidth[0]) {
      tx.scale(maxWidth[0] / width, 1);
    }
    tx.translate(getAlignOffset(width), getBaselineOffset(font, text));
    return tx.createTransformedShape(glyphs.getOutline());
  }

  private double getAlignOffset(double width) {
    String align = state.getTextAlign();
    if (align.equals("end") || align.equals("right")) {
      return -width;
    } else if (align.equals("center")) {
      return -width / 2;
    }
    return 0;
  }

  private double getBaselineOffset(Font font, String text) {
    LineMetrics metrics = font.getLineMetrics(text, FONT_RENDER_CONTEXT);
    String baseline = state.getTextBaseline();
    if (baseline.equals("top")) {
      return metrics.getAscent();
    } else if (baseline.equals("hanging")) {
      return metrics.getAscent() * 0.8;
    } else if (baseline.equals("middle")) {
      return (metrics.getAscent() - metrics.getDescent()) / 2;
    } else if (baseline.equals("ideographic") || baseline.equals("bottom")) {
      return -metrics.getDescent();
    }
    return 0;
  }

  @Override
  public TextMetrics measureText(String text) {
    if (text == null || text.isEmpty()) {
      return new TextMetricsImpl(0, 0, 0, 0, 0);
    }
    Font font = state.getFontValue();
    GlyphVector glyphs = font.createGlyphVector(FONT_RENDER_CONTEXT, text);
    double width = glyphs.getLogicalBounds().getWidth();
    Rectangle2D bounds = glyphs.getVisualBounds();
    double dx = getAlignOffset(width);
    double dy = getBaselineOffset(font, text);
    return new TextMetricsImpl(width, -(dy + bounds.getMinY()), dy + bounds.getMaxY(),
        -(dx + bounds.getMinX()), dx + bounds.getMaxX());
  }

  @Override
  public void drawImage(HTMLImageElement image, double dx, double dy) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy);
  }

  @Override
  public void drawImage(HTMLImageElement image, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(HTMLImageElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, sx, sy, sw, sh, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(HTMLCanvasElement image, double dx, double dy) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy);
  }

  @Override
  public void drawImage(HTMLCanvasElement image, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(HTMLCanvasElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, sx, sy, sw, sh, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(CanvasRenderingContext2D context, double dx, double dy) {
    drawImage(getSurfaceOf(context), dx, dy);
  }

  @Override
  public void drawImage(CanvasRenderingContext2D context, double dx, double dy, double dw, double dh) {
    drawImage(getSurfaceOf(context), dx, dy, dw, dh);
  }

  @Override
  public void drawImage(CanvasRenderingContext2D context, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
    drawImage(getSurfaceOf(context), sx, sy, sw, sh, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(HTMLVideoElement image, double dx, double dy) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy);
  }

  @Override
  public void drawImage(HTMLVideoElement image, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, dx, dy, dw, dh);
  }

  @Override
  public void drawImage(HTMLVideoElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
    ImageProvider provider = getImageProvider();
    drawImage(provider != null ? provider.getImage(image) : null, sx, sy, sw, sh, dx, dy, dw, dh);
  }

  /**
   * The surface of another context's canvas; a snapshot when it is this context's own canvas.
   */
  private ImageProvider.SizedPaintable getSurfaceOf(CanvasRenderingContext2D context) {
    if (context instanceof CanvasContext2D) {
      Canvas source = ((CanvasContext2D) context).getCanvasInternal();
      return source == canvas ? canvas.createSnapshot() : source;
    }
    return null;
  }

  private void drawImage(ImageProvider.SizedPaintable image, double dx, double dy) {
    if (image != null) {
      drawImage(image, 0, 0, image.getWidth(), image.getHeight(), dx, dy, image.getWidth(), image.getHeight());
    }
  }

  private void drawImage(ImageProvider.SizedPaintable image, double dx, double dy, double dw, double dh) {
    if (image != null) {
      drawImage(image, 0, 0, image.getWidth(), image.getHeight(), dx, dy, dw, dh);
    }
  }

  /**
   * Maps the source rectangle of the image onto the destination rectangle (user space), clipped
   * to the destination.
   */
  private void drawImage(ImageProvider.SizedPaintable image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh) {
    if (image == null || sw == 0 || sh == 0 || dw == 0 || dh == 0) {
      return;
    }
    Rectangle2D destination = new Rectangle2D.Double(Math.min(dx, dx + dw), Math.min(dy, dy + dh), Math.abs(dw), Math.abs(dh));
    AffineTransform tx = AffineTransform.getTranslateInstance(dx, dy);
    tx.scale(dw / sw, dh / sh);
    tx.translate(-sx, -sy);
    Graphics2D g = prepareGraphics(null);
    g.clip(destination);
    if (state.isShadowEnabled()) {
      Graphics2D shadow = getShadowPainter().getGraphics2D(destination.getBounds());
      shadow.clip(destination);
      image.paint(shadow, new AffineTransform(tx));
      getShadowPainter().paintShadow(g);
    }
    image.paint(g, tx);
    canvas.fireBitmapChanged();
  }

  @Override
  public ImageData createImageData(double sw, double sh) {
    return new ImageDataImpl((int) Math.abs(sw), (int) Math.abs(sh), canvas.getPixelSize(), false);
  }

  @Override
  public ImageData createImageData(ImageData imagedata) {
    return new ImageDataImpl((ImageDataImpl) imagedata);
  }

  @Override
  public ImageData getImageData(double sx, double sy, double sw, double sh) {
    ImageDataImpl data = new ImageDataImpl((int) sw, (int) sh, canvas.getPixelSize(), false);
    Bitmap bitmap = canvas.getBitmap();
    if (bitmap != null) {
      data.getBitmap().setData(bitmap, (int) sx, (int) sy, (int) sw, (int) sh, 0, 0);
    }
    return data;
  }

  @Override
  public void putImageData(ImageData imagedata, double dx, double dy) {
    Bitmap source = ((ImageDataImpl) imagedata).getBitmap();
    putImageData(imagedata, dx, dy, 0, 0, source.getWidth(), source.getHeight());
  }

  @Override
  public void putImageData(ImageData imagedata, double dx, double dy, double dirtyX, double dirtyY, double dirtyWidth, double dirtyHeight) {
    Bitmap bitmap = canvas.getBitmap();
    if (bitmap != null) {
      Bitmap source = ((ImageDataImpl) imagedata).getBitmap();
      if (bitmap.setData(source, (int) dirtyX, (int) dirtyY, (int) dirtyWidth, (int) dirtyHeight, (int) (dx + dirtyX), (int) (dy + dirtyY))) {
        canvas.fireBitmapChanged();
      }
    }
  }

}
