/*
 * Wraps a parsed SVG document as replaced image content. On first use it builds a graphics tree
 * through a bridge context and then paints it, either as vectors or, when needsRasterization finds
 * filters, masks or non-default composites, through a cached raster whose resolution follows the
 * scale, target-size and pixel-cap settings. Loading is lazy: getDocument, getOutline, paint and
 * getLinkAreas each call ensureLoaded first, and the setters that change raster resolution drop
 * the cached raster so the next paint redraws it. A nested text painter can draw simple single-run
 * text as real text instead of glyph outlines, and static helpers derive link areas and element
 * outlines from the bridge's graphics nodes.
 */
package com.dallator.xml.core.view.image;

import com.dallator.apache.batik.anim.dom.SVG12OMDocument;
import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.anim.dom.SVGOMElement;
import com.dallator.apache.batik.anim.dom.SVGURIReferenceGraphicsElement;
import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.BridgeException;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.bridge.StrokingTextPainter;
import com.dallator.apache.batik.bridge.TextNode;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.ViewBox;
import com.dallator.apache.batik.ext.awt.RenderingHintsKeyExt;
import com.dallator.apache.batik.gvt.AbstractGraphicsNode;
import com.dallator.apache.batik.gvt.CompositeGraphicsNode;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.apache.batik.gvt.ShapeNode;
import com.dallator.apache.batik.gvt.font.GVTFont;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import com.dallator.apache.batik.gvt.text.TextPaintInfo;
import com.dallator.apache.batik.util.XMLResourceDescriptor;
import com.dallator.apache.xerces.parsers.SAXParser;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.FloatTolerance;
import com.dallator.util.NumberFormatter;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.ForwardingGraphics2D;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.svg.SVGElement;
import com.dallator.w3c.dom.svg.SVGLocatable;
import com.dallator.w3c.dom.svg.SVGMatrix;
import com.dallator.w3c.dom.svg.SVGRect;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.decoration.DecorationLayout;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.svg.bridge.ColorAwareBridgeContext;
import com.dallator.xml.core.view.svg.bridge.FilteringGVTBuilder;
import com.dallator.xml.core.view.svg.bridge.InlineStyleBridgeContext;
import com.dallator.xml.core.view.svg.bridge.InterpolatingGraphics2D;
import com.dallator.xml.core.view.svg.bridge.SvgUserAgent;
import com.dallator.xml.core.view.svg.bridge.ViewportSize;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SvgImage implements ImageContent, RenderControl
{
  private static final String    AVOID             = "avoid";
  /**
   * Fully qualified class name compared against the unwrapped graphics in isPdfReactorGraphics;
   * only on that exact class does the text painter try to draw text directly.
   */
  private static final String    PDFREACTOR_GRAPHICS_CLASS = "com.dallator.pdfreactor.i.b";

  /**
   * Raster of the whole graphics tree, built lazily by rasterize. Any change to scale, pixel cap,
   * target size or the tree itself sets it back to null so the next raster paint rebuilds it.
   */
  private BufferedImage cachedImage      = null;
  /**
   * True when paintContent must draw the cached raster instead of painting the tree; decided by
   * needsRasterization after each load or avoid-mode change.
   */
  private boolean       rasterized       = false;
  /**
   * Default raster scale factor used by computeRasterScale when no target size is set; setScale
   * accepts only positive values.
   */
  private int           scale            = 2;
  /**
   * Pixel cap for the raster; a value of zero or below, such as the initial -1, means no cap.
   */
  private long          maxPixels        = -1;
  /**
   * Scale actually used for the current cachedImage; paintContent divides by it to map raster
   * pixels back to SVG units.
   */
  private double        rasterScale      = 1;
  /**
   * Top-left of the inflated tree bounds at raster time; paintContent translates by these so the
   * raster lands where the tree would have painted.
   */
  private double        offsetX          = 0;
  private double        offsetY          = 0;
  /**
   * Desired raster size for the shorter image side; zero or below means the plain scale factor is
   * used instead.
   */
  private float         targetSize       = -1;
  private boolean       avoidMode        = false;
  private boolean       vectorize        = false;

  private final ViewRoot        renderContext;
  private final Document        document;
  private GraphicsNode          graphicsNode;
  /**
   * Set by each loadDocument call and read by the public entry points when they open a
   * UserAgentScope.
   */
  private volatile UserAgent    userAgent;
  private final ViewportSize    options;
  private final String          sourceUri;
  /**
   * The inline svg element of the source box, or null when the image is external or the source box
   * is not an svg element.
   */
  private final Element         svgElement;
  /**
   * Layout box the SVG is embedded in, or null for an external image file; several branches switch
   * between inline and external behaviour on this.
   */
  private final LayoutBox source;
  private boolean               forced             = false;
  private Color                 backgroundColor    = null;
  /**
   * Optional filter handed to the GVT builder; null is passed through unchanged.
   */
  private final Predicate<Element> elementFilter;

  /**
   * Set before the first load runs, so a load that throws or fails is not retried by later
   * ensureLoaded calls.
   */
  private boolean               initialized = false;

  /**
   * Runs once per class load: if no XML parser class name is configured, or the configured one
   * cannot be loaded, the SAX parser class is installed as the parser for SVG documents.
   */
  static
  {
    Class parserClass = null;
    try
    {
      String parserClassName = XMLResourceDescriptor
          .getXMLParserClassName();
      if (parserClassName != null)
      {
        parserClass = Class.forName(parserClassName);
      }
    }
    catch (Exception ex)
    {
      // do nothing if an exception occurs; we default to the SAX parser
    }
    if (parserClass == null)
    {
      XMLResourceDescriptor
          .setXMLParserClassName(SAXParser.class.getName());
    }
  }

  /**
   * Text metrics come from the embedding box for inline SVG; for an external image the first box
   * under the root with the element flag is used instead. That box must exist, since its result is
   * dereferenced without a check.
   */
  private FontResolver getFontResolver()
  {
    if (source != null)
    {
      return source.getTextMetricsOrCreate();
    }
    else
    {
      LayoutBox body = renderContext.getRootBox().findFirstChild(box -> box.isElementFlag());
      return body.getTextMetricsOrCreate();
    }
  }

  public SvgImage(Document document, ViewRoot renderContext, String sourceUri, LayoutBox source, ViewportSize options)
  {
    this(document, renderContext, sourceUri, source, options, null);
  }

  /**
   * The element filter is optional. applySizeTo writes the viewport size onto the document's root
   * element right away, before any lazy loading, so the DOM is already changed when the
   * constructor returns.
   */
  public SvgImage(Document document, ViewRoot renderContext, String sourceUri, LayoutBox source, ViewportSize options,
                  Predicate<Element> elementFilter)
  {
    Element svgElement = null;
    // Only an element named svg, compared case-insensitively, counts as inline SVG; any other
    // element leaves svgElement null, so the external-image bridge context is used.
    if (source != null)
    {
      svgElement = source.getElement();
      if (svgElement != null && !"svg".equalsIgnoreCase(svgElement.getNodeName()))
      {
        svgElement = null;
      }
    }
    this.svgElement = svgElement;
    options.applySizeTo(document.getDocumentElement());
    this.document = document;
    this.renderContext = renderContext;
    this.sourceUri = sourceUri;
    this.source = source;
    this.options = options;
    this.elementFilter = elementFilter;
  }

  /**
   * Loads the tree at most once and then decides rasterization. If the load failed with a bridge
   * error, graphicsNode stays null; needsRasterization then returns false and paintContent draws a
   * placeholder.
   */
  private void ensureLoaded()
  {
    if (initialized)
    {
      return;
    }
    initialized = true;

    loadDocument();

    // determine whether the image needs to be rasterized
    rasterized = needsRasterization(graphicsNode, false);

  }

  /**
   * Try-with-resources wrapper opened around every entry point that touches the graphics tree; its
   * close method does nothing.
   */
  private static final class UserAgentScope implements AutoCloseable
  {
    private final UserAgent previousAgent;
    private final boolean active;

    private UserAgentScope(UserAgent agent)
    {
      // Batik 1.17's ParsedURLData holds no default bridge user agent: its loads consult the agent
      // handed to the DocumentLoader and BridgeContext, so there is nothing to install or restore.
      this.active = agent != null;
      this.previousAgent = null;
    }

    @Override
    public void close()
    {
    }
  }

  /**
   * Builds the graphics tree from the DOM and stores it in graphicsNode, resetting the raster
   * cache and avoid mode, then for external images reads a background colour from the root
   * element's style attribute. A BridgeException is logged and swallowed, leaving graphicsNode
   * unchanged, which is null on the first load. A null build result throws
   * IllegalArgumentException, which is not caught here.
   */
  private void loadDocument()
  {
    UserAgentScope scope = null;
    try
    {
      final SvgUserAgent userAgent = new SvgUserAgent(renderContext,
          getFontResolver(), source, options);

      this.userAgent = userAgent;
      scope = new UserAgentScope(userAgent);

      DocumentLoader loader = new DocumentLoader(userAgent);
      FilteringGVTBuilder builder = new FilteringGVTBuilder(elementFilter);

      // External SVG gets a bridge context tied to the view's colour context; inline SVG gets one
      // that takes the svg element and view root, so styles of the surrounding document can apply.
      BridgeContext ctx;
      if (svgElement == null)
      {
        ctx = new ColorAwareBridgeContext(userAgent, loader,
            renderContext.getColorContext());
      }
      else
      {
        ctx = new InlineStyleBridgeContext(userAgent, loader, svgElement, renderContext);
      }
      // The custom painter lets simple text runs be drawn as real text instead of outlines; it
      // reads the vectorize flag of this instance at paint time.
      ctx.setTextPainter(
          new SvgImage.TextRunPainter(userAgent, renderContext));

      // Dynamic state keeps the DOM linked to the built graphics nodes, which collectLinkAreas and
      // getOutlineById reach later through getSVGContext, getGraphicsNode and getBBox.
      ctx.setDynamicState(BridgeContext.DYNAMIC);

      GraphicsNode result = builder.build(ctx, document);
      if (result == null)
      {
        throw new IllegalArgumentException("GVT tree could not be created");
      }
      graphicsNode = result;
      cachedImage = null;
      avoidMode = false;

      // Background colour is taken only for external images; for inline SVG it is left unchanged
      // by this method.
      if (source == null)
      {
        backgroundColor = null;
        String style = document.getDocumentElement().getAttribute("style");
        // Cheap pre-check: the style string is parsed only when it contains the background
        // property name, compared in lower case.
        if (!TextUtils.isEmpty(style) && style.toLowerCase()
            .contains(CssProperty.BACKGROUND.toString()))
        {
          try
          {
            CSSStyleDeclaration styles = renderContext.getModel()
                .getParser().parseStyleDeclaration(new InputSource(new StringReader(style)));
            CSSValueImpl bgColorColor = (CSSValueImpl) styles
                .getPropertyCSSValue(
                    CssProperty.BACKGROUND_COLOR.toString());
            if (bgColorColor != null)
            {
              backgroundColor = renderContext.toColor(bgColorColor);
            }

            // Without an explicit background-color longhand, the background shorthand is expanded
            // and the value in the background-color slot is used. The longhand list and computed
            // values are taken as index-aligned, and the scan stops at the last matching slot.
            if (backgroundColor == null)
            {
              CSSValueImpl background = (CSSValueImpl) styles
                  .getPropertyCSSValue(
                      CssProperty.BACKGROUND.toString());
              if (background != null)
              {
                final CssProperty[] shorthands = CssPropertyValidator
                    .getShorthandLonghands(CssProperty.BACKGROUND);
                final ComputedValue[] computed = ShorthandRegistry
                    .expandValues(CssProperty.BACKGROUND, background,
                        renderContext.getSettings(),
                        DefaultStyleTables::resolve);
                for (int i = shorthands.length - 1; i >= 0; i--)
                {
                  if (shorthands[i] == CssProperty.BACKGROUND_COLOR)
                  {
                    backgroundColor = renderContext.toColor(computed[i]);
                    break;
                  }
                }
              }
            }

            // A fully transparent colour is dropped, so paintContent fills no background for it.
            if (backgroundColor != null
                && backgroundColor.getAlpha() == 0)
            {
              backgroundColor = null;
            }
          }
          catch (Exception ex)
          {
            /* Ignore this style attribute */
          }
        }
      }
    }
    catch (BridgeException ex)
    {
      // External images log a resource warning with the document URI; inline SVG logs a
      // non-repeating warning that names the embedding view.
      if (source == null)
      {
        renderContext.getLogger().resourceWarning(ResourceType.IMAGE,
            "[SVG] %%url%% could not be decoded: " + ex.getMessage(),
            document.getDocumentURI(), null);
      }
      else
      {
        renderContext.getLogger().warnNonRepeating("[SVG] Embedded SVG"
            + ViewUtils.describeView(source) + " could not be decoded: "
            + ex.getMessage());
      }
    }
    finally
    {
      if (scope != null)
      {
        scope.close();
      }
    }
  }

  public ViewRoot getRenderContext()
  {
    return renderContext;
  }

  /**
   * Intrinsic size comes from the viewport options passed to the constructor, not from the loaded
   * tree, so these getters never trigger a load.
   */
  @Override
  public boolean hasIntrinsicWidth()
  {
    return options.isWidthSpecified();
  }

  @Override
  public boolean hasIntrinsicHeight()
  {
    return options.isHeightSpecified();
  }

  @Override
  public float getWidth()
  {
    return options.getWidth();
  }

  @Override
  public float getHeight()
  {
    return options.getHeight();
  }

  public String getUri()
  {
    return sourceUri;
  }

  public Document getDocument()
  {
    ensureLoaded();
    return document;
  }

  /**
   * Returns an empty rectangle when the tree could not be built.
   */
  public Shape getOutline()
  {
    ensureLoaded();
    try (UserAgentScope scope = new UserAgentScope(userAgent))
    {
      return graphicsNode == null ? new Rectangle2D.Float() : graphicsNode.getOutline();
    }
  }

  /**
   * Always returns null: this content has no pre-rendered image and paints itself through paint.
   */
  @Override
  public RenderedImage getRenderedImage()
  {
    return null;
  }

  /**
   * Non-positive values are ignored; the cache is dropped only when the value actually changes.
   */
  @Override
  public void setScale(int scale)
  {
    if (scale > 0 && this.scale != scale)
    {
      this.scale = scale;
      cachedImage = null;
    }
  }

  @Override
  public void setMaxPixels(long maxPixels)
  {
    // Any change drops the cache, including a change to a non-positive value, which removes the
    // cap.
    if (this.maxPixels!=maxPixels)
    {
      this.maxPixels = maxPixels;
      cachedImage = null;
    }
  }

  /**
   * Only the value avoid, in any case, turns avoid mode on; any other string, including null,
   * turns it off. Entering avoid mode strips filters, masks and composites from the current tree
   * in place through needsRasterization, so that tree can no longer be rasterized and paints as
   * vectors. Nothing happens when the mode is unchanged.
   */
  @Override
  public void setAvoidMode(String mode)
  {
    boolean newAvoid = AVOID.equalsIgnoreCase(mode);
    if (avoidMode != newAvoid)
    {
      // avoid mode strips filters, masks and composites from the tree, so leaving it needs a fresh tree
      if (!newAvoid || !initialized)
      {
        // The load resets avoidMode to false, which is why avoidMode is assigned after it.
        initialized = true;
        loadDocument();
      }
      rasterized = needsRasterization(graphicsNode, newAvoid);
      avoidMode = newAvoid;
      cachedImage = null;
    }
  }

  @Override
  public void setVectorizeMode(String mode)
  {
    // Case-sensitive exact match; any other value, including null, turns vectorize off, making the
    // text painter always draw outlines.
    vectorize = "vectorize".equals(mode);
  }

  /**
   * Only stored and returned here; nothing in this class reads the flag.
   */
  @Override
  public boolean isForced()
  {
    return forced;
  }

  @Override
  public void setForced(boolean forced)
  {
    this.forced = forced;
  }

  /**
   * Paints into the rectangle x, y, w, h after loading the tree on first use.
   */
  @Override
  public void paint(Graphics2D graphics, float x, float y, float w, float h)
  {
    ensureLoaded();
    try (UserAgentScope scope = new UserAgentScope(userAgent))
    {
      paintContent(graphics, x, y, w, h);
    }
  }

  /**
   * Maps the SVG viewport of getWidth by getHeight onto the target rectangle. For example, options
   * of 100 by 50 painted into 200 by 100 at 10, 20 translate by 10, 20 and scale by 2 in both
   * directions. Drawing happens on a copy of the graphics so the caller's transform, hints and
   * colour are untouched.
   */
  private void paintContent(Graphics2D g2d, float x, float y, float w, float h)
  {
    // Without a tree a placeholder is painted in the target rectangle, on its own graphics copy
    // translated to x, y.
    if (graphicsNode == null)
    {
      Graphics2D paintGraphics = (Graphics2D) g2d.create();
      paintGraphics.translate(x, y);
      ReplacedElementFactory.paintPlaceholder(paintGraphics, w, h, renderContext);
      paintGraphics.dispose();
      return;
    }
    ImageRenderingHints.readRenderingHints(g2d, this);
    final String defaultTranscoding = RenderingHintsKeyExt.VALUE_TRANSCODING_VECTOR;
    Graphics2D g = (Graphics2D) g2d.create();
    g.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, defaultTranscoding);

    AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
    double scaleX = (double) w / getWidth();
    double scaleY = (double) h / getHeight();
    transform.scale(scaleX, scaleY);
    g.transform(transform);

    // Paint (set background) if necessary
    if (backgroundColor != null)
    {
      g.setColor(backgroundColor);
      g.fill(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
    }

    // Raster path: rasterize fills cachedImage if needed, then the translate and 1/rasterScale
    // scale undo the mapping used when the raster was drawn, so at rasterScale 2 each raster pixel
    // covers half an SVG unit.
    if (rasterized)
    {
      rasterize();
      g.translate(offsetX, offsetY);
      g.scale(1 / rasterScale, 1 / rasterScale);
      g.drawImage(cachedImage, 0, 0, null);

      // Reports the effective resolution as 96 times rasterScale, for example 192.00 dpi at scale
      // 2; the dpi part is left out when a target size drives the scale.
      String rasterMessage = "[SVG] "
          + (source != null ? "Internal" : "External") + " SVG is rasterized"
          + (targetSize > 0
              ? ""
              : " (at "
                  + NumberFormatter.formatFixed(96.0 * rasterScale, 2) + " dpi)")
          + " because it contains masks, filters or non-default composites.";
      String location = ViewUtils.describeView(source);
      // Falls back to the normalized document URI when the source view gives no description.
      if (location.isEmpty() && document != null && !document.getDocumentURI().isEmpty())
      {
        location = " [" + UrlUtils.normalizeUriOrOriginal(document.getDocumentURI()) + "]";
      }
      renderContext.getLogger().debugNonRepeating(rasterMessage+location);
    }
    else
    {
      // Vector path: the tree paints straight into a wrapping graphics, with the hint asking that
      // tile painting be avoided.
      g = new InterpolatingGraphics2D(g);
      g.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING,
          RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
      graphicsNode.paint(g);
    }
    g.dispose();
  }

  /**
   * Does nothing while a raster is cached. Otherwise it picks the scale, takes the tree bounds
   * (the viewport when bounds are null), inflates them by 2/rasterScale user units, and paints the
   * tree into an ARGB image whose size is the bounds times the scale, rounded up. For example,
   * bounds of 50.2 by 30 at scale 2 give a 101 by 60 image.
   */
  private void rasterize()
  {
    if (cachedImage == null)
    {
      // The scale is narrowed to float before it is stored, so paintContent undoes exactly the
      // scale used here.
      rasterScale = (float) computeRasterScale();

      Rectangle2D bounds = graphicsNode.getBounds();
      if (bounds==null)
      {
        bounds = new Rectangle2D.Float(0, 0, getWidth(), getHeight());
      }
      else
      {
        GraphicsUtil.inflateRect(bounds, (float) (2/rasterScale)); // inflate bounds
      }
      offsetX = bounds.getMinX();
      offsetY = bounds.getMinY();

      double w = bounds.getWidth() * rasterScale;
      double h = bounds.getHeight() * rasterScale;
      BufferedImage rasterImage = new BufferedImage((int) Math.ceil(w), (int) Math.ceil(h), BufferedImage.TYPE_INT_ARGB);

      Graphics2D g = (Graphics2D) rasterImage.getGraphics();
      GraphicsUtil.applyDefaultRenderHints(g);

      // Hands the target image to the tree's painting code as a rendering hint, held weakly so the
      // hint does not keep the image alive.
      g.setRenderingHint(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference<>(rasterImage));
      g.scale(rasterScale, rasterScale);
      // Scale then translate maps the bounds' top-left to pixel 0,0, the inverse of what
      // paintContent applies.
      g.translate(-offsetX, -offsetY);
      graphicsNode.paint(g);
      g.dispose();

      cachedImage = rasterImage;
    }
  }

  /**
   * The cache is dropped only on a real change; the value is stored either way.
   */
  public void setTargetSize(float size)
  {
    if (targetSize != size)
    {
      cachedImage = null;
    }
    targetSize = size;
  }

  /**
   * Starts from scale; a positive target size replaces it with target divided by the shorter side,
   * so target 300 on a 200 by 150 image gives 2. A positive pixel cap then shrinks it by the
   * square root of the excess ratio: 200 by 150 at scale 2 is 120000 pixels, a cap of 30000
   * multiplies by 0.5, giving scale 1 and exactly 30000 pixels.
   */
  private double computeRasterScale()
  {
    double result = scale;
    if (targetSize > 0)
    {
      result = targetSize / Math.min(getWidth(), getHeight());
    }
    if (maxPixels > 0)
    {
      double pixels = (double) getWidth() * getHeight() * result * result;
      if (pixels > maxPixels)
      {
        result *= Math.sqrt(maxPixels / pixels);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  /**
   * Whether the node is painted through an offscreen buffer: it has a filter, a mask or a
   * composite other than plain source-over (Batik 1.17 keeps its own test protected).
   */
  private static boolean isOffscreenBufferNeeded(GraphicsNode node)
  {
    return node.getFilter() != null || node.getMask() != null
        || (node.getComposite() != null && !AlphaComposite.SrcOver.equals(node.getComposite()));
  }

  /**
   * Walks the tree depth first. Without avoid it returns true at the first node needing an
   * offscreen buffer, unless that node's composite is an AlphaComposite with alpha below 0.001.
   * With avoid it never returns true: it visits every node, removes filter, mask and composite,
   * and hides nodes whose composite was nearly transparent, changing the tree in place.
   */
  private boolean needsRasterization(GraphicsNode node, boolean avoid)
  {
    // Only AbstractGraphicsNode instances have their own filter, mask and composite checked; any
    // other node type is still searched if it is a composite.
    if (node instanceof AbstractGraphicsNode
        && isOffscreenBufferNeeded(node))
    {
      boolean linkComposite = node.getComposite() instanceof AlphaComposite
          && ((AlphaComposite) node.getComposite()).getAlpha() < 1e-3;
      if (avoid)
      {
        node.setFilter(null);
        node.setMask(null);
        if (linkComposite)
        {
          // a nearly transparent node is hidden instead of being painted opaque
          node.setVisible(false);
        }
        node.setComposite(null);
      }
      else
      {
        if (!linkComposite)
        {
          return true;
        }
      }
    }

    // Children are searched in order and the search stops at the first child that needs
    // rasterization, so in non-avoid mode later siblings are not visited.
    if (node instanceof CompositeGraphicsNode)
    {
      CompositeGraphicsNode composite = (CompositeGraphicsNode) node;
      for (Object n : composite)
      {
        if (n instanceof GraphicsNode)
        {
          if (needsRasterization((GraphicsNode) n, avoid))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Unwraps forwarding wrappers and compares the exact runtime class name, so subclasses of that
   * class do not match.
   */
  private static boolean isPdfReactorGraphics(Graphics2D g)
  {
    return ForwardingGraphics2D.unwrap(g).getClass()
        .getName().equals(PDFREACTOR_GRAPHICS_CLASS);
  }

  public Collection<LinkArea> getLinkAreas()
  {
    ensureLoaded();
    try (UserAgentScope scope = new UserAgentScope(userAgent))
    {
      return collectLinkAreas();
    }
  }

  /**
   * Finds every a element whose animated href is non-empty, takes the union of the bounding
   * outlines of its content mapped through the viewBox transform into viewport units, and keeps
   * those with positive width and height. The LinkedHashMap keeps document order, and the values
   * view is returned. Documents that are not SVGOMDocument, or that have no SVG context, yield an
   * empty collection.
   */
  private Collection<LinkArea> collectLinkAreas()
  {
    LinkedHashMap<Node, LinkArea> result = new LinkedHashMap<>();
    if (document instanceof SVGOMDocument)
    {
      ColorAwareBridgeContext.BridgeContextDocumentBridge svgContext = (ColorAwareBridgeContext.BridgeContextDocumentBridge) ((SVG12OMDocument) document)
          .getSVGContext();
      if (svgContext != null)
      {
        final BridgeContext ctx = svgContext.getBridgeContext();
        // Maps viewBox coordinates onto the width and height of the viewport options, matching the
        // space paintContent draws in before its own scaling.
        AffineTransform transform = ViewBox.getViewTransform(null,
            document.getDocumentElement(), getWidth(), getHeight(), ctx);

        NodeList links = ((SVGOMDocument) document).getElementsByTagName("a");
        for (int i = 0; i < links.getLength(); i++)
        {
          Node link = links.item(i);
          if ((link instanceof SVGURIReferenceGraphicsElement))
          {
            String uri = ((SVGURIReferenceGraphicsElement) link)
                .getHref().getAnimVal();
            if (!TextUtils.isEmpty(uri))
            {
              Shape outline = computeNodeShape(link, ctx, null, true, transform);
              if (outline != null)
              {
                Rectangle2D bounds = outline.getBounds2D();
                if (bounds.getWidth()>0 && bounds.getHeight()>0) // discard empty links
                {
                  result.put(link, new LinkArea(uri, outline));
                }
              }
            }
          }
        }
      }
    }
    return result.values();
  }

  /**
   * Attributes allowed on the first character of a run that canPaintDirectly draws itself; a first
   * character carrying any other attribute falls back to outline painting. Capacity 22 with load
   * factor 1 holds the 20 entries without rehashing.
   */
  private static final class TextAttributes
  {
    private static final HashSet<AttributedCharacterIterator.Attribute> ATTRIBUTES;

    static
    {
      final HashSet<AttributedCharacterIterator.Attribute> attributes = new HashSet<>(22, 1f);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.ANCHOR_TYPE);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.GVT_FONTS);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT_FAMILIES);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.HORIZONTAL_ORIENTATION_ANGLE);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.PAINT_INFO);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.TEXT_COMPOUND_DELIMITER);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.TEXT_COMPOUND_ID);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.VERTICAL_ORIENTATION);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.WRITING_MODE);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.X);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.Y);
      attributes.add(TextAttribute.POSTURE);
      attributes.add(TextAttribute.SIZE);
      attributes.add(TextAttribute.WEIGHT);
      attributes.add(TextAttribute.WIDTH);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.LETTER_SPACING);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.BBOX_WIDTH);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.LENGTH_ADJUST);
      attributes.add(GVTAttributedCharacterIterator.TextAttribute.CUSTOM_SPACING);
      ATTRIBUTES = attributes;
    }
  }

  /**
   * Text painter that, for a single simple run on the specific graphics class, draws the text as a
   * laid-out string with a real font and leaves glyph-outline painting to the superclass
   * otherwise. It is an inner class so it can read vectorize and the enclosing font resolver.
   */
  private final class TextRunPainter extends StrokingTextPainter
  {
    private final UserAgent userAgent;
    private final ViewRoot context;

    private TextRunPainter(UserAgent userAgent, ViewRoot context)
    {
      this.userAgent = userAgent;
      this.context = context;
    }

    /**
     * Font families are resolved through the user agent built for this image.
     */
    @Override
    protected FontFamilyResolver getFontFamilyResolver()
    {
      return userAgent.getFontFamilyResolver();
    }

    /**
     * canPaintDirectly paints as a side effect when it returns true, so the superclass runs only
     * when direct painting is ruled out or vectorize is set.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void paintTextRuns(List textRuns, Graphics2D g2d)
    {
      if (vectorize || !canPaintDirectly(textRuns, g2d))
      {
        super.paintTextRuns(textRuns, g2d);
      }
    }

    /**
     * Returns false without painting when any condition fails: exactly one TextRun with an
     * iterator, the specific graphics class, uniform attributes, a plain Color fill with no
     * stroke, no top-to-bottom writing mode, a resolvable family and a positive size. Otherwise it
     * lays out and paints the text and returns true. A negative bbox width is rejected after
     * layout but before anything is drawn.
     */
    private boolean canPaintDirectly(List<?> textRuns, Graphics2D g2d)
    {
      if (textRuns == null || textRuns.size() != 1 || !isPdfReactorGraphics(g2d))
      {
        return false;
      }
      Object painter = textRuns.get(0);
      if (!(painter instanceof TextRun))
      {
        return false;
      }
      TextRun textRun = (TextRun) painter;
      AttributedCharacterIterator aci = textRun.getACI();
      if (aci == null)
      {
        return false;
      }

      float x = 0f;
      float y = 0f;
      float dx = 0f;
      float dy = 0f;

      {
        aci.first();
        int runLimit = aci.getRunLimit();
        // The first attribute run must be exactly one character long, since GVT puts position
        // attributes on the first character only.
        if (runLimit != 1)
        {
          return false;
        }
        // A single-character string: x, y, dx and dy are read if they are Floats and otherwise
        // stay 0.
        if (runLimit == aci.getEndIndex())
        {
          final Object xObj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.X);
          if (xObj instanceof Float)
          {
            x = (Float) xObj;
          }
          final Object yObj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.Y);
          if (yObj instanceof Float)
          {
            y = (Float) yObj;
          }
          final Object dxObj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.DX);
          if (dxObj instanceof Float)
          {
            dx = (Float) dxObj;
          }
          final Object dyObj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.DY);
          if (dyObj instanceof Float)
          {
            dy = (Float) dyObj;
          }
        }
        else
        {
          // Longer text must have exactly two runs: the first character and the rest.
          aci.next();
          if (aci.getRunLimit() != aci.getEndIndex())
          {
            return false;
          }
          final HashMap<AttributedCharacterIterator.Attribute, Object> expectedAttributes = new HashMap<>(aci.getAttributes());
          aci.first();
          final HashMap<AttributedCharacterIterator.Attribute, Object> attributes = new HashMap<>(aci.getAttributes());
          for (AttributedCharacterIterator.Attribute attribute : attributes.keySet())
          {
            if (!TextAttributes.ATTRIBUTES.contains(attribute))
            {
              return false;
            }
          }
          // The first character must carry Float x and y. After x, y, dx and dy are removed from
          // its attributes, what is left must equal the attributes of the rest of the run, so all
          // characters share one style.
          final Object xObj = attributes.remove(GVTAttributedCharacterIterator.TextAttribute.X);
          if (xObj instanceof Float)
          {
            x = (Float) xObj;
          }
          else
          {
            return false;
          }
          final Object yObj = attributes.remove(GVTAttributedCharacterIterator.TextAttribute.Y);
          if (yObj instanceof Float)
          {
            y = (Float) yObj;
          }
          else
          {
            return false;
          }
          final Object dxObj = attributes.remove(GVTAttributedCharacterIterator.TextAttribute.DX);
          if (dxObj instanceof Float)
          {
            dx = (Float) dxObj;
          }
          final Object dyObj = attributes.remove(GVTAttributedCharacterIterator.TextAttribute.DY);
          if (dyObj instanceof Float)
          {
            dy = (Float) dyObj;
          }
          if (!attributes.equals(expectedAttributes))
          {
            return false;
          }
        }
      }

      aci.first();
      Object obj = aci.getAttribute(PAINT_INFO);
      if (!(obj instanceof TextPaintInfo))
      {
        return false;
      }
      final TextPaintInfo paintInfo = (TextPaintInfo) obj;
      // Only a plain Color fill without a stroke can be handed to the text layout as its
      // foreground.
      if (paintInfo.fillPaint == null || !(paintInfo.fillPaint instanceof Color) || paintInfo.strokePaint != null)
      {
        return false;
      }

      obj = aci.getAttribute(WRITING_MODE);
      if (obj == WRITING_MODE_TTB)
      {
        return false;
      }

      float xAnchorOffset = 0f;
      char c;
      StringBuilder sb = new StringBuilder();
      HashMap<AttributedCharacterIterator.Attribute, Object> oas = new HashMap<>();
      aci.first();
      Composite composite = null;
      String fontFamily = null;
      // The family name comes from the first font family, else the first GVT font, else the single
      // GVT font; without a name the run is left to the superclass.
      obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT_FAMILIES);
      if (obj instanceof List)
      {
        List l = (List) obj;
        if (!l.isEmpty())
        {
          obj = l.get(0);
          if (obj instanceof GVTFontFamily)
          {
            fontFamily = ((GVTFontFamily) obj).getFamilyName();
          }
        }
      }
      if (TextUtils.isEmpty(fontFamily))
      {
        obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONTS);
        if (obj instanceof List)
        {
          List l = (List) obj;
          if (!l.isEmpty())
          {
            obj = l.get(0);
            if (obj instanceof GVTFont)
            {
              fontFamily = ((GVTFont) obj).getFamilyName();
            }
          }
        }
      }
      if (TextUtils.isEmpty(fontFamily))
      {
        obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT);
        if (obj instanceof GVTFont)
        {
          fontFamily = ((GVTFont) obj).getFamilyName();
        }
      }
      if (TextUtils.isEmpty(fontFamily))
      {
        return false;
      }
      float fontSize = -1f;
      obj = aci.getAttribute(TextAttribute.SIZE);
      if (obj instanceof Float)
      {
        fontSize = (Float) obj;
      }
      if (fontSize <= 0)
      {
        return false;
      }
      obj = aci.getAttribute(TextAttribute.WEIGHT);
      // Weight of at least 1.5 counts as bold and posture of at least 0.1 as italic, mapping
      // continuous values onto the two style flags the font lookup takes.
      boolean bold = obj instanceof Float && (Float) obj >= 1.5F;
      obj = aci.getAttribute(TextAttribute.POSTURE);
      boolean italic = obj instanceof Float && (Float) obj >= 0.1F;
      final RenderableFont renderableFont = context.getFontContext()
          .findFontStyled(
              fontFamily,
              fontSize,
              bold,
              italic,
              FontFace2.FontStretch.NORMAL);
      // The styled font is passed to the resolver together with the first character, so a font
      // covering that character is chosen.
      RenderableFont font = SvgImage.this.getFontResolver().findFontForCodePointIn(aci.first(),
          renderableFont, new String[] {fontFamily});
      // a kerning value of zero switches kerning off
      font = font.deriveWithAttributes(Collections.singletonMap(TextAttribute.KERNING,
          TextAttribute.KERNING_ON.intValue() - 1));

      // Letter spacing becomes tracking, which is relative to font size: a spacing of 2 at size 16
      // gives tracking 0.125.
      obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.LETTER_SPACING);
      if (obj instanceof Float)
      {
        if (aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.BBOX_WIDTH)==null) // don't need this if we have bbox width, since we'll adjust for it anyway
        {
          font = font.deriveWithAttributes(
              Collections.singletonMap(TextAttribute.TRACKING, (Float.valueOf((Float) obj / font.getSize()))));
        }
      }
      // The font and fill colour are applied to the whole string, which is valid because all
      // characters were checked to share their attributes.
      oas.put(TextAttribute.FONT, font);
      oas.put(TextAttribute.FOREGROUND, paintInfo.fillPaint);
      sb.append(aci.first());
      while ((c = aci.next()) != AttributedCharacterIterator.DONE)
      {
        sb.append(c);
      }
      aci.first();
      // End anchoring shifts the start left by the full layout advance and middle anchoring by
      // half of it; for an advance of 40, middle moves x by -20.
      obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.ANCHOR_TYPE);
      int anchor = 0;
      if (obj instanceof TextNode.Anchor)
      {
        anchor = ((TextNode.Anchor) obj).getType();
        if (anchor == TextNode.Anchor.ANCHOR_END || anchor == TextNode.Anchor.ANCHOR_MIDDLE)
        {
          float advance = (float) textRun.getLayout().getAdvance2D().getX();
          if (anchor == TextNode.Anchor.ANCHOR_MIDDLE)
          {
            advance /= 2;
          }
          xAnchorOffset += advance;
        }
      }

      final AttributedString as = new AttributedString(sb.toString(), oas);
      DecorationLayout layout = context.getDecoratedTextLayout().createLayoutState();
      layout.setRenderContext(context.getFontRenderContext(), context.getViewTransform());
      layout.setX(x+dx-xAnchorOffset);
      layout.setY(y+dy);
      layout.setText(as);

      AffineTransform oldTransform = null;
      // A bbox width forces the text to that width. Unless length adjust is set to adjust all, it
      // first spreads the difference as letter spacing over the gaps: width 100, text 90 and 6
      // characters give 2 per gap.
      obj = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.BBOX_WIDTH);
      if (obj instanceof Float)
      {
        float bboxWidth = (Float) obj;
        if (bboxWidth<0)
        {
          return false;
        }
        float textWidth = (float)layout.getBounds().getWidth();
        if (sb.length()>1 && !Integer.valueOf(GVTAttributedCharacterIterator.TextAttribute.ADJUST_ALL.intValue()).equals(aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.LENGTH_ADJUST)))
        {
          float adjustedLetterSpacing = (bboxWidth-textWidth)/(sb.length()-1);
          font = font.deriveWithAttributes(
              Collections.singletonMap(TextAttribute.TRACKING, (Float.valueOf(adjustedLetterSpacing / font.getSize()))));
          oas.put(TextAttribute.FONT, font);
          layout.setText(new AttributedString(sb.toString(), oas));
          // The re-measured width includes spacing after the last character, which is subtracted
          // so it compares with bboxWidth.
          textWidth = (float)layout.getBounds().getWidth()-adjustedLetterSpacing; // the spacing after the last letter is excluded
          if (anchor==TextNode.Anchor.ANCHOR_END)
          {
            layout.setX(layout.getX()+adjustedLetterSpacing/2f);
          }
          else if (anchor==TextNode.Anchor.ANCHOR_MIDDLE)
          {
            layout.setX(layout.getX()+adjustedLetterSpacing/4f);
          }
        }
        // Any remaining difference, or the whole difference in the adjust-all case, is removed by
        // scaling horizontally around the layout origin; the layout is moved to 0,0 because the
        // translate now carries its position.
        if (FloatTolerance.isNotEqual(bboxWidth, textWidth))
        {
          oldTransform = g2d.getTransform();
          g2d.translate(layout.getX(), layout.getY());
          g2d.scale(bboxWidth/textWidth, 1);
          layout.setX(0);
          layout.setY(0);
        }
      }
      // The run's own composite is applied only around this paint; both the transform and the
      // composite are restored afterwards so the shared graphics is left as it was.
      if (paintInfo != null && paintInfo.composite != null)
      {
        composite = g2d.getComposite();
        g2d.setComposite(paintInfo.composite);
      }
      layout.paint(g2d);

      if (oldTransform!=null)
      {
        g2d.setTransform(oldTransform);
      }
      if (composite != null)
      {
        g2d.setComposite(composite);
      }
      return true;
    }

  }

  /**
   * Link target and its clickable outline in viewport units, as built by collectLinkAreas.
   */
  public static final class LinkArea
  {
    private final String href;
    private final Shape area;

    private LinkArea(String href, Shape area)
    {
      this.href = href;
      this.area = area;
    }

    public String getHref()
    {
      return href;
    }

    public Shape getArea()
    {
      return area;
    }
  }

  /**
   * Looks up an element by id in the view and returns its outline unioned over its content,
   * translated by the origin of bounds when bounds are given. Returns null for an empty id or when
   * no SVG element is found, and an empty rectangle when the document has no SVG context or no
   * outline results.
   */
  public final static Shape getOutlineById(String id, ViewRoot context, Rectangle2D bounds)
  {
    if (TextUtils.isEmpty(id))
    {
      return null;
    }
    Node node = SvgUtils.findNodeById(context, id, false);
    if (!(node instanceof SVGOMElement))
    {
      return null;
    }
    ColorAwareBridgeContext.BridgeContextDocumentBridge svgContext = (ColorAwareBridgeContext.BridgeContextDocumentBridge) ((SVG12OMDocument)node.getOwnerDocument())
        .getSVGContext();
    if (svgContext != null)
    {
      final BridgeContext ctx = svgContext.getBridgeContext();
      Shape shape;
      try (UserAgentScope scope = new UserAgentScope(ctx.getUserAgent()))
      {
        // Outline mode, not bbox mode: missing graphics nodes are built on demand and no element
        // transform is applied.
        shape = computeNodeShape(node, ctx, null, false, null);
      }
      if (shape != null)
      {
        if (bounds != null)
        {
          AffineTransform transform = AffineTransform
              .getTranslateInstance(bounds.getX(), bounds.getY());
          return transform.createTransformedShape(shape);
        }
        return shape;
      }
    }
    return new Rectangle2D.Float();
  }

  /**
   * Accumulates outlines into shape. In bbox mode a composite node is not measured itself: its
   * element children are visited, and a leaf element without its own node falls back to getBBox of
   * the nearest locatable ancestor. Shape nodes give their painted area, text nodes their bounding
   * rectangle, and other nodes their outline. Bbox results pass through applyNodeTransform and
   * outline results do not.
   */
  private static Shape computeNodeShape(Node node, BridgeContext ctx, Shape shape, boolean bbox, AffineTransform transform)
  {
    GraphicsNode graphicsNode = ctx.getGraphicsNode(node);
    if (!bbox && graphicsNode == null && node instanceof Element)
    {
      graphicsNode = ctx.getGVTBuilder().build(ctx, (Element) node);
    }

    if (graphicsNode == null || (bbox && graphicsNode instanceof CompositeGraphicsNode))
    {
      // A leaf element in bbox mode climbs through SVG element parents to the nearest locatable
      // one; a bbox with zero width or height adds nothing.
      if (bbox && ((SVGOMElement)node).getFirstElementChild()==null)
      {
        while (!(node instanceof SVGLocatable))
        {
          if (node instanceof SVGOMElement)
          {
            node = node.getParentNode();
          }
          else
          {
            break;
          }
        }
        if (node instanceof SVGLocatable)
        {
          SVGRect bounds = ((SVGLocatable) node).getBBox();
          if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0)
          {
            return combineOutline(shape,
                new Rectangle2D.Float(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), node,
                transform, bbox);
          }
        }

      }
      else
      {
        Element current = ((SVGOMElement) node).getFirstElementChild();
        while (current != null)
        {
          // Asking the context for the child's node first ensures it is built before the recursive
          // call reads it.
          ctx.getGraphicsNode(current); // Just build the node
          shape = computeNodeShape(current, ctx, shape, bbox, transform);
          current = ((SVGOMElement) current).getNextElementSibling();
        }
      }
      return shape;
    }
    Shape outline;
    if (!bbox)
    {
      outline = graphicsNode.getOutline();
    }
    else if (graphicsNode instanceof ShapeNode)
    {
      outline = ((ShapeNode) graphicsNode).getShapePainter().getPaintedArea();
    }
    else
    {
      outline = graphicsNode.getOutline();
      if (graphicsNode instanceof TextNode)
      {
        outline = outline.getBounds2D();
      }
    }
    return combineOutline(shape, outline, node, transform, bbox);
  }

  /**
   * Maps a shape from element user space to the root element's space, composed after
   * parentTransform. It climbs to the nearest locatable element with an SVG context; if none is
   * found, or computing the matrix throws, only parentTransform is applied. A null shape or an
   * identity result returns the shape as given.
   */
  private static Shape applyNodeTransform(Shape shape, Node node, AffineTransform parentTransform)
  {
    AffineTransform transform = parentTransform != null ? new AffineTransform(parentTransform) : new AffineTransform();
    while (node != null && node.getNodeType() == Node.ELEMENT_NODE && (!(node instanceof SVGLocatable) || ((SVGOMElement) node).getSVGContext() == null))
    {
      node = node.getParentNode();
    }

    if (node instanceof SVGOMElement && (node instanceof SVGLocatable) && ((SVGOMElement) node).getSVGContext() != null)
    {
      try
      {
        SVGMatrix ctm = ((SVGLocatable) node).getTransformToElement((SVGElement) node.getOwnerDocument().getDocumentElement());
        transform.concatenate(new AffineTransform(ctm.getA(), ctm.getB(), ctm.getC(), ctm.getD(), ctm.getE(), ctm.getF()));
      }
      catch (Exception e)
      {
        // Ignore
      }
    }
    return shape == null || transform.isIdentity() ? shape :transform.createTransformedShape(shape);

  }

  private static Shape combineOutline(Shape shape, Shape outline, Node node, AffineTransform transform, boolean bbox)
  {
    return unionShapes(shape, bbox?applyNodeTransform(outline, node, transform):outline);
  }

  /**
   * Null on either side yields the other, and an empty accumulator yields s2. The accumulated Area
   * is changed in place by add, so callers must only pass accumulators built up inside this chain
   * of calls.
   */
  private static Shape unionShapes(Shape s1, Shape s2)
  {
    if (s2 == null)
    {
      return s1;
    }
    if (s1 == null)
    {
      return s2;
    }
    if (!(s1 instanceof Area))
    {
      s1 = new Area(s1);
    }
    if (((Area) s1).isEmpty())
    {
      return s2;
    }
    if (!(s2 instanceof Area))
    {
      s2 = new Area(s2);
    }
    ((Area) s1).add((Area) s2);
    return s1;
  }

}
