/*
 * Renders an SVG document through Batik: the constructor builds the graphics node tree once and
 * reads the document size, which becomes the fixed intrinsic width and height. draw scales that
 * tree into the requested rectangle on a wrapped copy of the caller's graphics. The wrapper
 * replaces simple two-stop linear gradients with plain AWT gradient paints. A custom user agent
 * logs broken links and substitutes a shared placeholder document, a red-outlined 16 by 16 square
 * with a cross. The static block settles which XML parser Batik uses before the placeholder is
 * parsed.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.apache.xerces.parsers.SAXParser;
import com.dallator.util.Log;
import com.dallator.util.awt.WrapperGraphics2D;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.ext.awt.LinearGradientPaint;
import com.dallator.apache.batik.ext.awt.MultipleGradientPaint;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.dallator.w3c.dom.svg.SVGDocument;

/**
 * An Image implementation using Batik to render SVG files.
 */
public class SVGImg implements Image {

  private static final SVGDocument placeholderDocument;

  static {
    // try to use sax parser
    Class parserClass = null;
    // If the configured parser name is null or its class cannot be loaded, the exception is
    // swallowed and parserClass stays null, so the bundled SAX parser is set instead.
    try {
      String parser = XMLResourceDescriptor.getXMLParserClassName();
      if (parser != null) {
        parserClass = Class.forName(parser);
      }
    } catch (Exception e) {
      
    }
    if (parserClass == null) {
      XMLResourceDescriptor.setXMLParserClassName(SAXParser.class.getName());
    }
    
    // create placeholder document
    placeholderDocument = createPlaceholderDocument();
  }

  private final ViewRoot viewRoot;

  private final GraphicsNode graphicsNode;

  private final int width;

  private final int height;

  private final String description;

  public SVGImg(Document document, ViewRoot viewRoot, String description) {
    
    UserAgentAdapter ua = new MarthaUserAgentAdapter(viewRoot.getLog());
    DocumentLoader loader = new DocumentLoader(ua);
    GVTBuilder builder = new GVTBuilder();
    BridgeContext bridgeContext = new BridgeContext(ua, loader);
    bridgeContext.setDynamicState(2);
    GraphicsNode node = builder.build(bridgeContext, document);
    // Both checks throw IllegalArgumentException, which SVGImageCreator catches and turns into a
    // null image.
    if (node == null) {
      throw new IllegalArgumentException("GVT tree could not be created");
    }
    
    Dimension2D size = bridgeContext.getDocumentSize();
    if (size == null) {
      throw new IllegalArgumentException("document size could not be determined");
    }
    
    this.viewRoot = viewRoot;
    this.graphicsNode = node;
    // Fractional sizes are rounded, e.g. 99.5 by 40.4 becomes 100 by 40.
    this.width = (int)Math.round(size.getWidth());
    this.height = (int)Math.round(size.getHeight());
    this.description = description;
  }

  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  @Override
  public boolean hasIntrinsicWidth() {
    return true;
  }

  @Override
  public boolean hasIntrinsicHeight() {
    return true;
  }

  @Override
  public int getIntrinsicWidth() {
    return width;
  }

  @Override
  public int getIntrinsicHeight() {
    return height;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The scale maps intrinsic size onto the target, e.g. a 16 by 16 document drawn at 32 by 48
   * scales by 2 and 3. Painting happens on a copy created from g and disposed afterwards, so the
   * transform and paint changes do not stay on the caller's graphics.
   */
  @Override
  public void draw(Graphics2D g, float x, float y, float width, float height) {
    AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
    transform.scale((double)width / getIntrinsicWidth(), (double)height / getIntrinsicHeight());
    Graphics2D g2 = new SVGGraphics2DWrapper((Graphics2D)g.create());
    g2.transform(transform);
    graphicsNode.paint(g2);
    g2.dispose();
  }

  /**
   * Creates a placeholder document which indicates an erronous element.
   * 
   * @return Placeholder document.
   */
  private static SVGDocument createPlaceholderDocument() {
    // Returns null if parsing throws, in which case broken links resolve to null.
    try {
      return (SVGDocument)SVGImageCreator.createSVGDocument(
        ("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'>" + 
        "<line x1='0' y1='0' x2='0' y2='16' stroke='red' stroke-width='1' />" +
        "<line x1='0' y1='16' x2='16' y2='16' stroke='red' stroke-width='1' />" +
        "<line x1='16' y1='16' x2='16' y2='0' stroke='red' stroke-width='1' />" +
        "<line x1='16' y1='0' x2='0' y2='0' stroke='red' stroke-width='1' />" +
        "<line x1='3' y1='3' x2='13' y2='13' stroke='red' stroke-width='1' />" +
        "<line x1='13' y1='3' x2='3' y2='13' stroke='red' stroke-width='1' /></svg>").
        getBytes("utf-8"));
    } catch (UnsupportedEncodingException e) {
      // should not happen
    } catch (IOException e) {
      // should not happen
    }
    return null;
  }

  /*
   * An UserAgentAdapter which logs broken links as warnings and substitutes the placeholder document.
   */
  static final class MarthaUserAgentAdapter extends UserAgentAdapter {

    /**
     * Never null, because the constructor falls back to a new Log when the view root has none.
     */
    private final Log log;
    
    public MarthaUserAgentAdapter(Log log) {
      this.log = log != null ? log : new Log();
    }

    public SVGDocument getBrokenLinkDocument(Element e, String url, String message) {
      // URLs longer than 250 characters are shortened to their first and last 120 characters
      // around " ... ", e.g. a 300-character URL is logged as 245 characters.
      log.warning("SVG error: " + message + ": " + (url.length() > 250 ? url.substring(0, 120) + " ... " + url.substring(url.length() - 120) : url));
      return placeholderDocument;
    }
  }

  static final class SVGGraphics2DWrapper extends WrapperGraphics2D {

    /**
     * The paint as last requested by the caller; getPaint returns it rather than any converted
     * paint.
     */
    private Paint paint;

    public SVGGraphics2DWrapper(Graphics2D wrappedGraphics2d) {
      super(wrappedGraphics2d);
      this.paint = super.getPaint();
    }

    @Override
    public Graphics create() {
      // Copies made during painting are wrapped too, so gradient conversion also applies inside
      // them.
      return new SVGGraphics2DWrapper((Graphics2D)wrappedGraphics2d.create());
    }

    @Override
    public Paint getPaint() {
      return paint;
    }

    @Override
    public void setPaint(Paint p) {
      // Null and a repeat of the current paint are ignored.
      if (p != null && this.paint != p) {
        this.paint = p;
        if (p instanceof LinearGradientPaint) {
          LinearGradientPaint g = (LinearGradientPaint)p;
          // try to simplify the gradient
          float[] fractions = g.getFractions();
          // Only non-cycling gradients with exactly two stops are converted; all others pass
          // through unchanged.
          if (g.getCycleMethod() == MultipleGradientPaint.NO_CYCLE && fractions.length == 2) {
            // convert the gradient
            Color[] colors = g.getColors();
            Point2D p1 = g.getStartPoint();
            Point2D p2 = g.getEndPoint();
            double px = p1.getX();
            double py = p1.getY();
            double dx = p2.getX() - px;
            double dy = p2.getY() - py;
            // Moves the endpoints to where the stops lie, e.g. start (0,0), end (100,0) and
            // fractions 0.2 and 0.8 give (20,0) and (80,0); the gradient's own transform is then
            // applied to both points.
            p1.setLocation(px + dx * fractions[0], py + dy * fractions[0]);
            p2.setLocation(px + dx * fractions[1], py + dy * fractions[1]);
            g.getTransform().transform(p1, p1);
            g.getTransform().transform(p2, p2);
            p = new GradientPaint(p1, colors[0], p2, colors[1]);
          }
        }
        super.setPaint(p);
      }
    }
  }
}
