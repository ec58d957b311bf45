/*
 * Turns link information from laid-out boxes into PDF link annotations and named destinations
 * while pages are painted. paintBackground runs for each box drawn on a PdfGraphics2D and builds
 * the page transform. addLinks registers the box's anchor as a named destination once per id. If
 * the box's style yields a link value, addLinks resolves it with resolveUrl and turns it into a
 * page, local or external action. The box's area is gathered as padding rectangles, mapped into
 * page space through QuadShape and written by addAnnotation2; link areas inside SVG content of
 * replaced elements take the same path with their own transform.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.lowagie.text.pdf.PdfAction;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.pdfreactor.graphics.QuadShape;
import com.dallator.util.Log;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.groups.AnchorGroup;
import com.dallator.xml.core.view.css.paint.BoxPainter2;
import com.dallator.xml.core.view.css.raster.LoadedImage;
import com.dallator.xml.core.view.css.raster.PaintWrapper;
import com.dallator.xml.core.view.css.raster.SvgRasterizer;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Paints nothing; it uses the BoxPainter2 callbacks only as a per-box hook and passes every
 * annotation it adds to notifyAnnotation of AnnotationEventSource.
 */
public class HyperlinkAnnotator extends AnnotationEventSource implements
    BoxPainter2 {

  /**
   * Leading character that marks a same-document reference: resolveUrl returns such values
   * unchanged and addLink treats the rest as an anchor name.
   */
  private static char fragmentPrefix = '#';

  private Log log = new Log();
  /**
   * An id is added only after pdfContent accepts it, so a repeated id is skipped, while a failed
   * one is tried and warned about again whenever it is met.
   */
  private Set<String> containingAnchors; // Contains already set anchor ids

  private ViewRoot cssContext;
  private PdfContentByte pdfContent;
  /**
   * Layout-to-point factor, used by createDestination only when no base transform is given.
   */
  private float scale = 1f;

  public HyperlinkAnnotator(Logger logger, ViewRoot cssContext, PdfContentByte pdfContent, float scale) {
    // Checked only when assertions are enabled; the anchor group and the styled document are read
    // from this context later.
    assert (cssContext.isInitialized());
    log.setLogger(logger);
    this.cssContext = cssContext;
    this.pdfContent = pdfContent;
    this.scale = scale;

    log.finer("Getting containing anchors.");
    containingAnchors = new HashSet<String>();
  }

  @Override
  public BoxPainter2.BookmarkMode getBookmarkMode() {
    return BoxPainter2.BookmarkMode.ALL;
  }

  /**
   * Checks the element for being an anchor (absolute link
   * destination). If so, a PDF destination is set for later
   * references from within this document.
   */
  @Override
  public void paintBackground(final BoxView box, Graphics2D g) {

    // Annotations need a PDF writer and page space, so any other Graphics2D, such as a raster
    // image, gets no links.
    if (g instanceof PdfGraphics2D) {

      AffineTransform baseTransform = PdfPaintUtil.createBasePageTransform((PdfGraphics2D) g);

      // add normal links
      addLinks(box, baseTransform);

      // add links in replaced elements
      addReplacedElementLinks(box, baseTransform);
    }
  }

  /**
   * Link areas come either straight from an SVG element or from an image whose loaded form, after
   * unwrapping any chain of PaintWrapper layers, is an SvgRasterizer; any other replaced element,
   * or none, leaves links null and nothing is added.
   */
  private void addReplacedElementLinks(BoxView box, AffineTransform baseTransform) {
    List links = null;

    ReplacedElement el = box.getReplacedElement();

    if (el instanceof SVGReplacedElement) {
      SVGReplacedElement svgEl = (SVGReplacedElement) el;
      links = svgEl.getLinks();
    }
    else if (el instanceof ImageReplacedElement) {
      LoadedImage image = ((ImageReplacedElement) el).getImage();
      while (image instanceof PaintWrapper) {
        image = ((PaintWrapper) image).getWrappedImage();
      }
      if (image instanceof SvgRasterizer) {
        SvgRasterizer rasterizer = (SvgRasterizer) image;
        links = rasterizer.getLinks();
      }
    }

    if (links != null) {
      Rectangle contentRectangle = box.getContentRectangle();
      double x = contentRectangle.getX();
      double y = contentRectangle.getY();

      // Layout length of one CSS pixel, used below to step between the SVG's pixel units and
      // layout units.
      float onePx = cssContext.getCorePixel(1);
      for (Object aLink : links) {
        final SvgRasterizer.LinkArea la = (SvgRasterizer.LinkArea) aLink;
        final Rectangle linkPoint = la.getBounds();
        // Link bounds are in SVG pixels: each value is converted with getCorePixel, the position
        // is offset by the content box origin, and all four are rounded to whole layout units.
        final Rectangle actualPoint = new Rectangle((int) Math.round(x + cssContext.getCorePixel((float) linkPoint.getX())),
            (int) Math.round(y + cssContext.getCorePixel((float) linkPoint.getY())),
            Math.round(cssContext.getCorePixel((float) linkPoint.getWidth())),
            Math.round(cssContext.getCorePixel((float) linkPoint.getHeight())));

        // Builds base · T(x,y) · S(px) · link transform · S(1/px) · T(-x,-y), so the link's own
        // transform, given in pixel units relative to the SVG origin, acts about the content
        // origin in layout units before the result is mapped into page space.
        AffineTransform transform = new AffineTransform(baseTransform);
        transform.translate(x, y);
        transform.scale(onePx, onePx);
        transform.concatenate(la.getTransform());
        transform.scale(1/onePx, 1/onePx);
        transform.translate(-x, -y);

        addAnnotation2(box,
            actualPoint,
            new PdfAction(la.getHref()),
            transform);
      }
    }
  }

  @Override
  public void paintForeground(BoxView box, Graphics2D g) {
    // nop
  }

  private void addLinks(BoxView box, AffineTransform baseTransform) {
    // The anchor group maps boxes to anchor ids and ids back to boxes; it is fetched from the view
    // root on each call.
    AnchorGroup anchorGroup = (AnchorGroup) cssContext.getBoxGroup(AnchorGroup.NAME);

    if (anchorGroup.hasAnchor(box)) {
      String anchor = (String) anchorGroup.getAnchor(box);
      // Only the first box met with a given id becomes its destination.
      if (!containingAnchors.contains(anchor)) {
        if (addLocalDestination(anchor, box, baseTransform)) {
          containingAnchors.add(anchor);
        }
        else {
          log.warning("Hyperlink: Anchor \"" + anchor + "\" could not be set");
        }

      }
    }

    ComputedCSSStyleDeclaration style = box.getComputedStyle();
    AbstractStyleResolver styleResolver = (AbstractStyleResolver) cssContext.getCSSStyledDocument();

    // A null value means the style defines no link, so only the anchor handling above applies to
    // this box.
    String href = styleResolver.getLinkValue(style);
    if (href != null) {
      NodeImpl node = (NodeImpl) box.getNodeOrAnonymousNode();
      if (node == null) {
        // without a node, the document's base URI is used
        node = (NodeImpl) cssContext.getDocument();
      }
      final String baseUrl = node.getBaseURI();

      // By default each inline fragment or descendant rectangle gets its own annotation. "block"
      // uses the box's own padding rectangle (inline boxes still split into fragments) merged into
      // one area. "content-block" gathers the descendants' rectangles and merges them into their
      // bounding box.
      boolean collectRectangles = true;
      boolean mergeRectangles = false;

      String linkArea = box.getPropertyValue("-ro-link-area");
      if ("block".equals(linkArea)) {
        collectRectangles = false;
        mergeRectangles = true;
      }
      else if ("content-block".equals(linkArea)) {
        collectRectangles = true;
        mergeRectangles = true;
      }

      addLink(href, baseUrl, box, baseTransform, collectRectangles, mergeRectangles);
    }
  }

  private void addLink(String href, String baseUrl, BoxView box, AffineTransform baseTransform, boolean collectRectangles, boolean mergeRectangles) {
    final String url = resolveUrl(href, baseUrl);
    final PdfAction action;

    // An empty or bare "#" link names no target, so it goes to page 1.
    if (url.length() == 0 || (url.length() == 1 && url.charAt(0) == fragmentPrefix)) {
      // 1: go to the first page
      action = new PdfAction(1);
      log.finest("Hyperlink: Creating internal link to first page ");
    }
    else if (url.charAt(0) == fragmentPrefix) {
      String target = url.substring(1, url.length());
      AnchorGroup anchorGroup = (AnchorGroup) cssContext.getBoxGroup(AnchorGroup.NAME);
      // A local link is made only if some box carries the anchor; the goto uses the anchor name,
      // which addLinks registers as a destination when that box is painted.
      final BoxView anchorBox = anchorGroup.findAnchor(target);
      if (anchorBox != null) {
        action = LibraryAccess.getLocalGotoAction(pdfContent.getPdfDocument(), target);
        log.finest("Hyperlink: Creating local goto to anchor \"" + target + '"');
      }
      else {
        log.warning("Hyperlink: Anchor \"" + target
            + "\" isn't present in current document - link not set.");
        return;
      }
    }
    else {
      // Everything else, including values resolveUrl could not parse and returned unchanged,
      // becomes a URI action.
      action = new PdfAction(url);
      log.finest("Hyperlink: Creating external link to destination \"" + url + '"');
    }

    // an inline box may be fragmented, so we may have to create
    // several hyperlink regions here:
    LinkedList<Rectangle> rectangles = collectRectangles(box, collectRectangles);

    if (!mergeRectangles) {
      for (Rectangle rect : rectangles) {
        addAnnotation2(box, rect, action, baseTransform);
      }
    }
    else {
      // Rectangle(-1, -1) has negative size, so java.awt.Rectangle.union returns a copy of the
      // first part and grows from there; with no parts, merged stays (0, 0, -1, -1).
      Rectangle merged = new Rectangle(-1, -1);
      for (Rectangle part : rectangles) {
        merged = merged.union(part);
      }
      addAnnotation2(box, merged, action, baseTransform);
    }
  }

  private LinkedList<Rectangle> collectRectangles(BoxView box, boolean strictLinkArea) {
    LinkedList<Rectangle> result = new LinkedList<Rectangle>();
    collectRectanglesInto(box, strictLinkArea, result);
    return result;
  }

  /**
   * Inline boxes add one padding rectangle per fragment, following the wrapped-fragment chain. A
   * non-inline box is descended into only when strictLinkArea is set and it has children;
   * otherwise its own padding rectangle is used. With strictLinkArea, a block holding two one-line
   * spans yields two rectangles, not the block's area.
   */
  private void collectRectanglesInto(BoxView box, boolean strictLinkArea, LinkedList<Rectangle> result) {
    if (box.isInline()) {
      InlineBoxView ibox = (InlineBoxView) box;
      if (ibox.isFragmented()) {
        InlineFragment iFragment = ibox.getFirstFragment();
        while (iFragment != null) {
          result.add(iFragment.getPaddingRectangle());
          iFragment = iFragment.getWrappedFragment();
        }
      }
      else {
        result.add(ibox.getPaddingRectangle());
      }
    }
    else if (strictLinkArea && box.hasChildren()) {
      // iterate over children
      BoxView child = (BoxView) box.getFirstChild();
      while (child != null) {
        collectRectanglesInto(child, strictLinkArea, result);
        child = (BoxView) child.getNextSibling();
      }
    }
    else {
      result.add(box.getPaddingRectangle());
    }
  }

  /**
   * Maps the layout rectangle into page space as a quadrilateral; point1 and point2 act as
   * lower-left and upper-right corners while the shape stays axis-aligned.
   */
  private void addAnnotation2(final BoxView box, final Rectangle rect, final PdfAction action, AffineTransform baseTransform) {
    final QuadShape shape = new QuadShape(rect, baseTransform);
    float left = shape.getPoint1X();
    float bottom = shape.getPoint1Y();
    float right = shape.getPoint2X();
    float top = shape.getPoint2Y();

    // A shape whose mapped left and right are both 0 gets no annotation.
    if (left != 0 || right != 0) {
      float quadPoints[] = null;

      PdfArray array = new PdfArray();

      // Under rotation or skew the quad is written as QuadPoints in the order 1, 3, 2, 4, and the
      // annotation rectangle becomes the quad's bounding box so that it still encloses the area.
      if (!shape.isAxisAligned()) {
        quadPoints = new float[]{shape.getPoint1X(), shape.getPoint1Y(),
            shape.getPoint3X(), shape.getPoint3Y(),
            shape.getPoint2X(), shape.getPoint2Y(),
            shape.getPoint4X(), shape.getPoint4Y()};
        array.add(quadPoints);
        Rectangle2D bounds = shape.getBounds2D();
        left = (float) bounds.getX();
        bottom = (float) bounds.getY();
        right = left + (float) bounds.getWidth();
        top = bottom + (float) bounds.getHeight();
      }

      try {
        PdfAnnotation annotation = new PdfAnnotation(pdfContent.getPdfWriter(),
            left, bottom, right, top,
            action);
        // remove the border color of the link
        annotation.remove(PdfName.C);
        annotation.setFlags(4); // print flag
        if (quadPoints != null) {
          annotation.put(PdfName.QUADPOINTS, array);

          annotation.put(PdfName.H, PdfName.I); // highlight mode: invert
        }
        pdfContent.getPdfWriter().addAnnotation(annotation);
        notifyAnnotation(box, annotation);
      }
      catch (PdfXConformanceException e) {
        box.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e));
      }
    }
  }


  /**
   * @param box             Box to get the upper left corner of
   * @param scale           Scale factor that the given layout is rendered with in the underlying stream
   * @param baseTransform   Transform into page space, may be null
   * @return A destination pointing to the upper left corner of the
   *         given layout
   */
  static PdfDestination createDestination(PdfContentByte pcb,
                                          BoxView box,
                                          float scale,
                                          AffineTransform baseTransform) {

    // Stays null for a null box; otherwise it becomes an XYZ destination whose zoom of 0 leaves
    // the viewer's zoom unchanged.
    PdfDestination result = null;
    if (box != null) {
      float pageHeight = pcb.getPdfDocument().getPageSize().getHeight();
      Rectangle boxRectangle;

      // A fragmented inline box points at its first fragment, where the box starts.
      if (box.isInlineBoxView() && ((InlineBoxView) box).isFragmented()) {
        InlineBoxView anchorInline = (InlineBoxView) box;
        InlineFragment first = anchorInline.getFirstFragment();
        boxRectangle = first.getContentRectangle();
      }
      else {
        boxRectangle = box.getContentRectangle();
      }

      float x = 0;
      float y = 0;
      // x is moved 2 points left of the box.
      final float pushUpPoints = 2f;
      // With a transform, y is the top edge of the transformed bounds, the largest y in page
      // space. Without one, layout y grows downward and is flipped: page height 842 and a box at x
      // 40, y 100 with scale 0.75 give x = 40 * 0.75 - 2 = 28 and y = 842 - 75 = 767.
      if (baseTransform != null) {
        Shape pageRect = baseTransform.createTransformedShape(boxRectangle);
        Rectangle2D bounds2D = pageRect.getBounds2D();
        x = (float) bounds2D.getX() - pushUpPoints;
        y = (float) (bounds2D.getY() + bounds2D.getHeight());
        
      }
      else {
        x = boxRectangle.x * scale - pushUpPoints;
        y = pageHeight - (boxRectangle.y * scale);
      }
      // 0: XYZ destination
      result = new PdfDestination(0,
          x, y, 0);
    }
    return result;
  }

  /**
   * Returns what pdfContent.localDestination reports; false makes addLinks warn and leave the id
   * unregistered.
   */
  private boolean addLocalDestination(String anchor, BoxView box,
                                      AffineTransform baseTransform) {
    return pdfContent.localDestination(anchor, createDestination(pdfContent,
        box,
        scale,
        baseTransform));
  }

  /**
   * Takes a urlString which may be original relative,
   * e.g. /manual/index.html, and expands it to an absolute (modulo
   * the DocumentBase URL) URL or returns the argument if it cannot
   * be parsed.
   */
  private String resolveUrl(String urlString, String baseUrlString) {
    String result = urlString;
    // Empty values and "#fragment" values are already final and are returned unchanged.
    if (result.length() != 0 && result.charAt(0) != fragmentPrefix) {
      URL baseURL = null;
      URL url = null;
      try {
        // A missing, empty or malformed base leaves baseURL null; new URL(null, spec) then accepts
        // only an absolute spec, so a relative one fails below and is returned as given.
        if (baseUrlString != null && baseUrlString.length() > 0) {
          baseURL = new URL(baseUrlString);
        }
      }
      catch (Exception e) {
        log.warning("Hyperlink: Malformed BaseURL: \"" + baseUrlString + '"');
      }
      try {
        url = new URL(baseURL, result);
      }
      catch (Exception e) {
        log.warning("Hyperlink: Malformed URL: \"" + baseURL + "\" , \"" + result + '"');
        return result;
      }
      // sameFile ignores the fragment, so "doc.html#sec" resolved against a base ending in
      // doc.html becomes "#sec" and is later handled as a local anchor.
      if (baseURL != null && url.getRef() != null && url.sameFile(baseURL)) {
        // it is a relative URL to an anchor in the current document; make
        // it local
        return fragmentPrefix + url.getRef();
      }

      result = url.toExternalForm();
      // Only values without a colon, that is relative ones, log their expansion.
      if (urlString.indexOf(':') < 0) {
        log.finer("Hyperlink: URL expanded: " + result);
      }
    }
    return result;
  }

  /**
   * Callback that receives each added annotation together with the box it belongs to.
   */
  public static interface AnnotationListener {

    void onAnnotationAdded(BoxView box, PdfAnnotation annotation);
  }
}
