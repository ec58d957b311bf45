/*
 * Loads an SVG DOM document into a graphics tree and paints it into a Graphics2D at any requested
 * size. It paints either directly or through a cached raster buffer when the tree holds filters,
 * masks or non-default composites. The constructor applies the size resolver, builds the tree
 * through buildGvtTree and decides whether that buffer is needed; the setters change resolution,
 * area limit and offscreen handling and clear the cached buffer. An inner text painter can draw a
 * simple text run with the view's own text toolkit instead of glyph outlines. Static helpers walk
 * DOM elements and their graphics nodes to collect link areas and element outlines.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.BridgeException;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.ViewBox;
import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.anim.dom.SVGOMElement;
import com.dallator.apache.batik.anim.dom.SVGURIReferenceGraphicsElement;
import com.dallator.apache.batik.anim.dom.SVG12OMDocument;
import com.dallator.apache.batik.ext.awt.RenderingHintsKeyExt;
import com.dallator.apache.batik.gvt.AbstractGraphicsNode;
import com.dallator.apache.batik.gvt.CompositeGraphicsNode;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.apache.batik.gvt.ShapeNode;
import com.dallator.apache.batik.bridge.TextNode;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.gvt.font.GVTFont;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.apache.batik.bridge.StrokingTextPainter;
import com.dallator.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import com.dallator.apache.batik.gvt.text.TextPaintInfo;
import com.dallator.apache.batik.util.XMLResourceDescriptor;
import com.dallator.apache.xerces.parsers.SAXParser;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ForwardingGraphics2D;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.TextFont;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.svg.SVGElement;
import com.dallator.w3c.dom.svg.SVGLocatable;
import com.dallator.w3c.dom.svg.SVGMatrix;
import com.dallator.w3c.dom.svg.SVGRect;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.NodeLookup;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.agent.ComputedStyleLoader;
import com.dallator.xml.core.view.css.agent.GradientFixGraphics;
import com.dallator.xml.core.view.css.agent.SvgColorBridgeContext;
import com.dallator.xml.core.view.css.agent.SvgSizeResolver;
import com.dallator.xml.core.view.css.agent.SvgUserAgent;

import java.awt.AlphaComposite;
import java.awt.Color;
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
import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exposes the SVG through the image interfaces it implements; the odd setter and getter names map
 * onto resolution, area limit, offscreen avoidance, text vectorizing and a hit-test flag as shown
 * in each method.
 */
public class SvgImageRenderer implements LoadedImage, VectorImage {

    /**
     * isPainterGraphics compares the class name of the unwrapped target graphics against this
     * exact string, so only that one graphics class enables the fast text path.
     */
    private static final String PAINTER_CLASS_NAME = "com.dallator.pdfreactor.i.b";

    /**
     * Matched case-insensitively by setLabel to switch offscreen handling off.
     */
    private static final String AVOID = "avoid";

    static {
        // Only set the SAX parser if none is configured or the configured one cannot be loaded
        Class parserClass = null;
        try {
            String cls = XMLResourceDescriptor.getXMLParserClassName();
            if (cls != null) {
                parserClass = Class.forName(cls);
            }
        } catch (Exception e) {
            // Just continue
        }
        // Class.forName throwing leaves parserClass null, so a configured name that cannot be
        // loaded is replaced the same way as no name at all.
        if (parserClass == null) {
            XMLResourceDescriptor.setXMLParserClassName(SAXParser.class.getName());
        }
    }

    /**
     * Supplies the log, colour parsing, style parser, font matcher and text toolkit used while
     * building and painting.
     */
    private final ViewRoot context;
    /**
     * Holds the intrinsic width and height; it is applied to the document element before the tree
     * is built.
     */
    private final SvgSizeResolver sizer;
    private final String sourceName;
    private final Document document;
    /**
     * Set only when the layout box node is an element named svg, ignoring case; selects
     * ComputedStyleLoader over SvgColorBridgeContext in buildGvtTree.
     */
    private final Element svgElement;
    private final BlockBox layoutBox;
    /**
     * Replaced on each rebuild; after a BridgeException it keeps the previous tree, or an empty
     * CompositeGraphicsNode if there was none.
     */
    private GraphicsNode gvtRoot;
    /**
     * Raster of the whole image made by paintToBuffer; any setter that changes resolution, area
     * limit or avoidance clears it so the next draw paints it again.
     */
    private BufferedImage cachedImage = null;
    /**
     * True when draw must go through the buffer; recomputed by the constructor and by setLabel.
     */
    private boolean offscreen = false;
    /**
     * Buffer pixels per user unit when no area limit applies; setCount accepts only values above
     * zero.
     */
    private int resolution = 2;
    /**
     * Upper bound for the value computed in computeScale; zero or below, including the initial -1,
     * means no bound.
     */
    private long maxArea = -1;
    /**
     * Factor actually used for the last buffer; draw divides by it to map buffer pixels back to
     * user units.
     */
    private float scale = 1;
    private boolean avoidFlag = false;
    /**
     * Read by the inner text painter; when true, every text run goes through the standard glyph
     * painter.
     */
    private boolean vectorizeFlag = false;
    private boolean hitTestEnabled = false;
    /**
     * Fill painted under the image; only derived when there is no layout box, and null when fully
     * transparent.
     */
    private Color background = null;

    /**
     * Uses the layout box fonts if present, otherwise those of the first child box of the view
     * root whose node is the root element.
     */
    private FontResolver getFontData2() {
        return layoutBox != null ? layoutBox.getFontData() : context.getFirstChild().getFirstChildWithCondition(c -> NodeUtils.isRootElement(c.getNode())).getFontData();
    }

    /**
     * The sizer is applied before building because the tree is built from the sized document;
     * offscreen is computed with avoidFlag false, which buildGvtTree has just set.
     */
    public SvgImageRenderer(Document document, ViewRoot context, String sourceName, BlockBox layoutBox, SvgSizeResolver sizer) {
        Node el = null;
        if (layoutBox != null) {
            el = layoutBox.getNode();
            if (!(el instanceof Element && "svg".equalsIgnoreCase(el.getNodeName()))) {
                el = null;
            }
        }
        this.svgElement = el instanceof Element ? (Element) el : null;
        // Apply SVG sizer
        sizer.applyTo(document.getDocumentElement());
        this.document = document;
        this.context = context;
        this.sourceName = sourceName;
        this.layoutBox = layoutBox;
        this.sizer = sizer;
        this.buildGvtTree();
        this.offscreen = this.hasOffscreenContent(this.gvtRoot, this.avoidFlag);
    }

    /**
     * A BridgeException is logged rather than thrown, while a null build result raises
     * IllegalArgumentException to the caller.
     */
    private void buildGvtTree() {
        try {
            SvgUserAgent userAgent = new SvgUserAgent(this.context, this.getFontData2(), this.layoutBox, this.sizer);
            DocumentLoader loader = new DocumentLoader(userAgent);
            GVTBuilder builder = new GVTBuilder();
            // An SVG element in the layout resolves styles from that element's computed style; a
            // standalone document only gets the view's colour conversion.
            BridgeContext bridgeContext = (this.svgElement != null ? new ComputedStyleLoader(userAgent, loader, this.svgElement, this.context) : new SvgColorBridgeContext(userAgent, loader, this.context.getColorConverter()));
            // The inner painter reads vectorizeFlag on every paint, so the flag can change without
            // a rebuild.
            bridgeContext.setTextPainter(new TextPainter(userAgent, context));
            // A dynamic bridge keeps the element-to-node bindings and SVG contexts that
            // getLinkAreas, getElementShape and collectShape read later.
            bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
            GraphicsNode root = builder.build(bridgeContext, document);
            if (root == null) {
                throw new IllegalArgumentException("GVT tree could not be created");
            }
            this.gvtRoot = root;
            // Invalidate cache
            this.cachedImage = null;
            // A fresh tree still has all filters, masks and composites, so it is no longer in the
            // stripped avoid state.
            this.avoidFlag = false;
            // Determine background color if SVG image is not in some layout box
            if (this.layoutBox == null) {
                this.background = null;
                String style = this.document.getDocumentElement().getAttribute("style");
                // Cheap text check on the inline style before running the CSS parser; any parse
                // failure is swallowed and leaves whatever colour was already set.
                if (!StringUtils.isEmpty(style) && style.toLowerCase().contains(CssProperty.BACKGROUND.toString())) {
                    try {
                        InputSource source = new InputSource(new StringReader(style));
                        CSSStyleDeclaration declaration = this.context.getCSSStyledDocument().getStyleParser().parseStyleDeclaration(source);
                        // An explicit background-color wins; the background shorthand is expanded
                        // only when that gives no colour.
                        CSSValueImpl value = (CSSValueImpl) declaration.getPropertyCSSValue(CssProperty.BACKGROUND_COLOR.toString());
                        if (value != null) {
                            this.background = this.context.parseColor(value);
                        }
                        if (this.background == null) {
                            value = (CSSValueImpl) declaration.getPropertyCSSValue(CssProperty.BACKGROUND.toString());
                            if (value != null) {
                                // The shorthand processor splits background into longhands, and
                                // the first one named background-color supplies the colour.
                                for (NonOMProperty property : DefaultShortHandProcessor.SHORTHAND_PROCESSOR.resolveShortHandProperty(new NonOMProperty(CssProperty.BACKGROUND, value))) {
                                    if (property.getName().equalsIgnoreCase(CssProperty.BACKGROUND_COLOR.toString())) {
                                        this.background = this.context.parseColor(property.getValue());
                                        break;
                                    }
                                }
                            }
                        }
                        if (this.background != null && this.background.getAlpha() == 0) {
                            this.background = null;    // Fully transparent == no background
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
        } catch (BridgeException ex) {
            this.context.getLog().warning("SVG error:\n" + ex.getMessage());
            if (this.gvtRoot == null) {
                this.gvtRoot = new CompositeGraphicsNode();
            }
        }
    }

    public ViewRoot getContext() {
        return this.context;
    }

    @Override
    public boolean isOpaque() {
        // Forwards to the sizer's width flag.
        return this.sizer.isWidthSpecified();
    }

    @Override
    public boolean isDisplayable() {
        // Forwards to the sizer's height flag.
        return this.sizer.isHeightSpecified();
    }

    @Override
    public float getWidth2() {
        return this.sizer.getWidth();
    }

    @Override
    public float getHeight2() {
        return this.sizer.getHeight();
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public Document getDocument() {
        return this.document;
    }

    public Shape getOutline() {
        return this.gvtRoot.getOutline();
    }

    @Override
    public RenderedImage getRenderedImage() {
        // No raster is exposed here; painting goes through draw.
        return null;
    }

    @Override
    public void setCount(int count) {
        // Zero and negative counts are ignored, and an unchanged value keeps the cached buffer.
        if (count > 0 && this.resolution != count) {
            this.resolution = count;
            this.cachedImage = null; // Invalidate cache
        }
    }

    @Override
    public void setOffset(long offset) {
        // Any change, including to zero or below which turns the limit off, drops the cached
        // buffer.
        if (this.maxArea != offset) {
            this.maxArea = offset;
            this.cachedImage = null; // Invalidate cache
        }
    }

    @Override
    public void setLabel(String value) {
        // Only the exact word avoid, in any case, enables avoidance; any other value, null
        // included, disables it.
        boolean avoid = AVOID.equalsIgnoreCase(value);
        if (this.avoidFlag != avoid) {
            // Turning avoidance on strips nodes in place, so turning it off needs a new tree to
            // get the filters, masks and composites back.
            if (!avoid) {
                // Rebuild tree because info for offscreen content has been discarded
                this.buildGvtTree();
            }
            // With avoid true this call strips the tree and always returns false, so the buffer
            // path is never used while avoiding.
            this.offscreen = this.hasOffscreenContent(this.gvtRoot, avoid);
            this.avoidFlag = avoid;
            this.cachedImage = null; // Invalidate cache
        }
    }

    @Override
    public void setValue(String value) {
        // Case-sensitive exact match; unlike the other setters it does not clear the cached
        // buffer, which keeps text painted with the earlier setting.
        this.vectorizeFlag = "vectorize".equals(value);
    }

    @Override
    public boolean isClosed() {
        return this.hitTestEnabled;
    }

    @Override
    public void setFlag(boolean value) {
        this.hitTestEnabled = value;
    }

    @Override
    public void draw(Graphics2D g, float x, float y, float width, float height) {
        // Hints go on the caller's graphics before the copy is made, so the copy inherits them.
        RasterizationHints.applyHints(g, this);
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, RenderingHintsKeyExt.VALUE_TRANSCODING_VECTOR);
        AffineTransform trafo = AffineTransform.getTranslateInstance(x, y);
        // Maps intrinsic user units onto the target box; for example an image 100 wide drawn at
        // width 200 gets a horizontal factor of 2.
        trafo.scale((double) width / this.getWidth2(), (double) height / this.getHeight2());
        g2d.transform(trafo);
        // Paint background
        if (this.background != null) {
            g2d.setColor(this.background);
            g2d.fill(new Rectangle2D.Float(0, 0, this.getWidth2(), this.getHeight2()));
        }
        // Render SVG image
        if (this.offscreen) {
            // Paint to transparent buffered image first for offscreen support
            this.paintToBuffer();
            // The buffer holds scale pixels per user unit, so scaling by its inverse draws it at
            // intrinsic size inside the box transform; with scale 2 a 200 by 200 buffer covers 100
            // by 100 units.
            g2d.scale(1 / this.scale, 1 / this.scale);
            g2d.drawImage(this.cachedImage, 0, 0, null);
        } else {
            // Direct painting goes through the gradient wrapper with tile painting avoided.
            GradientFixGraphics gfxGraphics = new GradientFixGraphics(g2d);
            gfxGraphics.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING, RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
            this.gvtRoot.paint(gfxGraphics);
            // dispose is then called on the wrapper rather than on the plain copy.
            g2d = gfxGraphics;
        }
        g2d.dispose();
    }

    private void paintToBuffer() {
        // A buffer is reused across draws until a setter or rebuild clears it.
        if(this.cachedImage == null) {
            // Compute scaling factor
            this.scale = (float) this.computeScale();
            // Buffer size is the intrinsic size times the scale, rounded; TYPE_INT_ARGB keeps
            // areas not painted transparent so the target shows through.
            BufferedImage image = new BufferedImage(Math.round(getWidth2() * this.scale), Math.round(getHeight2() * this.scale), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) image.getGraphics();
            AwtUtils.applyDefaultQualityHints(g2d);
            // Passes the target image as a weak reference under a rendering hint.
            g2d.setRenderingHint(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference<>(image));
            g2d.scale(this.scale, this.scale);
            this.gvtRoot.paint(g2d);
            g2d.dispose();
            // Cache image
            this.cachedImage = image;
        }
    }

    /**
     * Returns resolution unless the limit is positive and exceeded; for example 100 by 100 units
     * at resolution 2 gives area 20000, and with maxArea 5000 the factor is the square root of
     * 0.25, which is 0.5.
     */
    private double computeScale() {
        if (this.maxArea > 0) {
            double area = (double) this.getWidth2() * this.getHeight2() * this.resolution;
            if (area > this.maxArea) {
                return Math.sqrt(this.maxArea / area);
            }
        }
        return this.resolution; // Just use desired factor
    }

    /**
     * Walks the tree depth first. Without avoid, it stops at the first visible node with a filter,
     * mask or composite other than SrcOver and leaves nodes untouched. With avoid it visits every
     * node, removes those effects in place and returns false.
     */
    private boolean hasOffscreenContent(GraphicsNode node, boolean avoid) {
        if (node instanceof AbstractGraphicsNode && (node.getFilter() != null || node.getMask() != null || (node.getComposite() != null && !AlphaComposite.SrcOver.equals(node.getComposite())))) {
            // Content is practically fully transparent
            boolean alpha = node.getComposite() instanceof AlphaComposite && ((AlphaComposite) node.getComposite()).getAlpha() < 1.0E-3;
            if (avoid) {
                // Discard offscreen content
                node.setFilter(null);
                node.setMask(null);
                if (alpha) {
                    // Once the composite is removed the node would paint at full opacity, so
                    // nearly transparent nodes are hidden instead.
                    node.setVisible(false);   // Hide invisible content since its alpha value is discarded
                }
                node.setComposite(null);
            } else if (!alpha) {
                // Visible content needs an offscreen buffer
                return true;
            }
        }
        if (node instanceof CompositeGraphicsNode) {
            for (Object child : (CompositeGraphicsNode) node) {
                if (child instanceof GraphicsNode && this.hasOffscreenContent((GraphicsNode) child, avoid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPainterGraphics(Graphics2D g) {
        // Forwarding wrappers are removed first so a wrapped target graphics still matches.
        return (ForwardingGraphics2D.unwrap(g).getClass().getName().equals(PAINTER_CLASS_NAME));
    }

    /**
     * Returns one area per link element in document order, in the image's intrinsic coordinates
     * after the viewBox transform; the result is empty when the document is not an SVGOMDocument
     * or has no SVG context.
     */
    public Collection<LinkArea> getLinkAreas() {
        LinkedHashMap<Node, LinkArea> areas = new LinkedHashMap<>();
        if (this.document instanceof SVGOMDocument) {
            // The cast assumes an SVG document whose SVG context is the bridge of the color
            // bridge context.
            SvgColorBridgeContext.ContextDocumentBridge conext = (SvgColorBridgeContext.ContextDocumentBridge) ((SVGOMDocument) this.document).getSVGContext();
            if (conext != null) {
                BridgeContext ctx2 = conext.getContext();
                // Compute viewbox transform
                AffineTransform vbox = ViewBox.getViewTransform(null, document.getDocumentElement(), this.getWidth2(), this.getHeight2(), ctx2);
                // Matches elements by the tag name a; only those of SVGURIReferenceGraphicsElement
                // type with a non-empty animated href are used.
                NodeList links = ((SVGOMDocument) this.document).getElementsByTagName("a");
                for (int index = 0; index < links.getLength(); index++) {
                    Node node = links.item(index);
                    if (!(node instanceof SVGURIReferenceGraphicsElement)) {
                        continue;
                    }
                    String href = ((SVGURIReferenceGraphicsElement) node).getHref().getAnimVal();
                    if (!StringUtils.isEmpty(href)) {
                        // Bounding-box mode is used, so each link yields painted areas, text
                        // bounds or a fallback box rather than exact outlines.
                        Shape area = collectShape(node, ctx2, null, true, vbox);
                        if (area != null) {
                            Rectangle2D rect = area.getBounds2D();
                            // Links whose union has zero width or height are dropped.
                            if (rect.getWidth() > 0 && rect.getHeight() > 0) {
                                areas.put(node, new LinkArea(href, area));
                            }
                        }
                    }
                }
            }
        }
        return areas.values();
    }

    /**
     * Glyph-based text painter that first tries to hand simple text to the view's text toolkit.
     */
    private final class TextPainter extends StrokingTextPainter {

        private final UserAgent userAgent;
        private final ViewRoot viewRoot;

        private TextPainter(UserAgent userAgent, ViewRoot viewRoot) {
            this.userAgent = userAgent;
            this.viewRoot = viewRoot;
        }

        @Override
        protected FontFamilyResolver getFontFamilyResolver() {
            // Fonts are resolved through the same user agent the bridge context uses.
            return this.userAgent.getFontFamilyResolver();
        }

        @Override
        protected void paintTextRuns(List runs, Graphics2D g2d) {
            // The fast path is only tried when vectorizing is off; if it returns false, the runs
            // are painted as glyph shapes.
            if (!SvgImageRenderer.this.vectorizeFlag) {
                if (this.paintSimpleRun(runs, g2d)) {
                    return;
                }
            }
            // Fall back to the standard text painter
            super.paintTextRuns(runs, g2d);
        }

        // Draws a single run of strokeless, colored text with the text toolkit instead of glyph shapes
        private boolean paintSimpleRun(List<?> runs, Graphics2D g2d) {
            if (runs == null || runs.size() != 1 || !isPainterGraphics(g2d)) {
                return false;
            }
            Object obj = runs.get(0);
            if (!(obj instanceof TextRun)) {
                return false;
            }
            TextRun run = (TextRun) obj;
            AttributedCharacterIterator aci = run.getACI();
            if (aci == null) {
                return false;
            }
            float x = 0;
            float y = 0;
            float dx = 0;
            float dy = 0;
            aci.first();
            // Positioned text puts position attributes on its first character only, so that
            // character forms its own run; for Hello at x 10, y 20 the runs are index 0 to 1 and 1
            // to 5.
            int limit = aci.getRunLimit();
            // The first run must consist of the first character only
            if (limit != 1) {
                return false;
            }
            if (limit != aci.getEndIndex()) {
                // The remaining characters must form a single run
                aci.next();
                // A second run break after index 1 means the attributes vary inside the text,
                // which one font and colour cannot reproduce.
                if (aci.getRunLimit() != aci.getEndIndex()) {
                    return false;
                }
                // Compare attributes with preceding character
                Map<AttributedCharacterIterator.Attribute, Object> attrs1 = new HashMap<AttributedCharacterIterator.Attribute, Object>(aci.getAttributes());
                aci.first();
                Map<AttributedCharacterIterator.Attribute, Object> attrs2 = new HashMap<AttributedCharacterIterator.Attribute, Object>(aci.getAttributes());
                // The first character must carry exactly 16 attributes, or 17 when a compound id
                // is present; any other count means the run has attributes this path does not
                // handle.
                if (attrs2.size() != 16 + (attrs2.containsKey(GVTAttributedCharacterIterator.TextAttribute.TEXT_COMPOUND_ID) ? 1 : 0)) { // May contain node reference
                    return false;
                }
                // Position of the first character is excluded from the comparison
                Object pos = attrs2.remove(GVTAttributedCharacterIterator.TextAttribute.X);
                if (!(pos instanceof Float)) {
                    return false;
                }
                x = (Float) pos;
                pos = attrs2.remove(GVTAttributedCharacterIterator.TextAttribute.Y);
                if (!(pos instanceof Float)) {
                    return false;
                }
                y = (Float) pos;
                pos = attrs2.remove(GVTAttributedCharacterIterator.TextAttribute.DX);
                if (pos instanceof Float) {
                    dx = (Float) pos;
                }
                pos = attrs2.remove(GVTAttributedCharacterIterator.TextAttribute.DY);
                if (pos instanceof Float) {
                    dy = (Float) pos;
                }
                if (!attrs2.equals(attrs1)) {
                    return false;
                }
            } else {
                // With a single character there is nothing to compare, and each missing position
                // attribute keeps its default of 0.
                Object pos = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.X);
                if (pos instanceof Float) {
                    x = (Float) pos;
                }
                pos = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.Y);
                if (pos instanceof Float) {
                    y = (Float) pos;
                }
                pos = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.DX);
                if (pos instanceof Float) {
                    dx = (Float) pos;
                }
                pos = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.DY);
                if (pos instanceof Float) {
                    dy = (Float) pos;
                }
            }
            // Has paint info, fill paint must be colored, stroke paint must be null
            aci.first();
            Object obj1 = aci.getAttribute(PAINT_INFO);
            if (!(obj1 instanceof TextPaintInfo)) {
                return false;
            }
            TextPaintInfo info = (TextPaintInfo) obj1;
            // The instanceof test already rejects a null fill; a gradient or pattern fill, or any
            // stroke, sends the run to the glyph painter.
            if ((info.fillPaint == null) || !(info.fillPaint instanceof Color) || (info.strokePaint != null)) {
                return false;
            }
            // Vertical writing not supported
            if (aci.getAttribute(WRITING_MODE) == WRITING_MODE_TTB) {
                return false;
            }
            // Shift of the start position caused by the text anchor
            float shift = 0;
            // Characters of the run
            StringBuilder charBuffer = new StringBuilder();
            // Attributes of the resulting string
            Map<AttributedCharacterIterator.Attribute, Object> strMap = new HashMap<AttributedCharacterIterator.Attribute, Object>();
            aci.first();
            if (info != null && info.composite != null) {
                // The composite from the paint info is set on the target graphics before drawing.
                g2d.setComposite(info.composite);
            }
            String ff = null;
            Object val = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT_FAMILIES);
            // The family name is taken from the first GVT font family, then the first GVT font,
            // then the single GVT font; the first non-empty name wins.
            if (val instanceof List && !((List) val).isEmpty()) {
                val = ((List) val).get(0);
                if (val instanceof GVTFontFamily) {
                    ff = ((GVTFontFamily) val).getFamilyName();
                }
            }
            if (StringUtils.isEmpty(ff)) {
                val = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONTS);
                if (val instanceof List && !((List) val).isEmpty()) {
                    val = ((List) val).get(0);
                    if (val instanceof GVTFont) {
                        ff = ((GVTFont) val).getFamilyName();
                    }
                }
            }
            if (StringUtils.isEmpty(ff)) {
                val = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.GVT_FONT);
                if (val instanceof GVTFont) {
                    ff = ((GVTFont) val).getFamilyName();
                }
            }
            if (StringUtils.isEmpty(ff)) {
                return false;
            }
            float fs = -1;
            val = aci.getAttribute(TextAttribute.SIZE);
            if (val instanceof Float) {
                fs = ((Float) val).floatValue();
            }
            if (fs <= 0) {
                return false;
            }
            // Check stylistic attributes
            boolean bold = false;
            val = aci.getAttribute(TextAttribute.WEIGHT);
            // Weights from 1.5 upward, which includes TextAttribute.WEIGHT_SEMIBOLD, count as
            // bold; postures from 0.1 upward count as italic.
            if (val instanceof Float && ((Float) val).floatValue() >= 1.5f) {
                bold = true;
            }
            boolean italic = false;
            val = aci.getAttribute(TextAttribute.POSTURE);
            if (val instanceof Float && ((Float) val).floatValue() >= 0.1f) {
                italic = true;
            }
            // Match font
            TextFont textFonts = viewRoot.getFontMatcher().resolveFont(ff, fs, bold, italic, FontFace.FontStretch.NORMAL);
            char currChar;
            TextFont actualFont;
            // Only the first character is used to pick a font from the matched set, and the whole
            // string is drawn in that font. The kerning value KERNING_ON minus one is zero, which
            // leaves kerning off.
            actualFont = SvgImageRenderer.this.getFontData2().findFontForCodePoint(aci.first(), textFonts, new String[]{ff})
                    .deriveFont2(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON - 1));
            strMap.put(TextAttribute.FONT, actualFont);
            strMap.put(TextAttribute.FOREGROUND, info.fillPaint);
            // Collect characters
            charBuffer.append(aci.first());
            while ((currChar = aci.next()) != CharacterIterator.DONE) {
                charBuffer.append(currChar);
            }
            // Shift start position according to the text anchor
            aci.first();
            val = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.ANCHOR_TYPE);
            if (val instanceof TextNode.Anchor) {
                int anchor = ((TextNode.Anchor) val).getType();
                // Start anchoring leaves shift at 0; middle takes half the layout advance and end
                // takes all of it. For example an advance of 100 gives a shift of 50 for middle
                // and 100 for end.
                if (anchor == TextNode.Anchor.ANCHOR_MIDDLE || anchor == TextNode.Anchor.ANCHOR_END) {
                    // Text is centered or right aligned
                    int factor = anchor == TextNode.Anchor.ANCHOR_MIDDLE ? 2 : 1;
                    float width = (float) run.getLayout().getAdvance2D().getX();
                    shift += width / factor;
                }
            }
            AttributedString attStr = new AttributedString(charBuffer.toString(), strMap);
            // Draw the text
            com.dallator.xml.core.view.css.decoration.TextRun textLine = viewRoot.getTextToolkit().createState();
            textLine.setRenderingState(viewRoot.getFontRenderContext(), viewRoot.getTransform());
            // setFontSize receives the horizontal start x + dx - shift, for example 10 + 0 - 50 =
            // -40 for middle-anchored text 100 wide at x 10; setBaseSize receives the baseline y +
            // dy.
            textLine.setFontSize(x + dx - shift);
            textLine.setBaseSize(y + dy);
            textLine.setText(attStr);
            textLine.paint(g2d);
            return true;
        }
    }

    /**
     * Immutable pair of a link target and its shape; only this class creates instances.
     */
    public static final class LinkArea {
        private final String href;
        private final Shape shape;

        private LinkArea(String href, Shape shape) {
            this.href = href;
            this.shape = shape;
        }

        public String getHref2() {
            return this.href;
        }

        public Shape getShape() {
            return this.shape;
        }

    }

    /**
     * Looks up an SVG element by id in the view and returns its outline, translated by the
     * offset's x and y when given. It returns null for an empty href or a node that is not an SVG
     * element, and an empty rectangle when the shape cannot be computed.
     */
    public static final Shape getElementShape(String href, ViewRoot viewRoot, Rectangle2D offset) {
        if (!StringUtils.isEmpty(href)) {
            Node node = NodeLookup.findSvgNodeById(viewRoot, href, false);
            if (node instanceof SVGOMElement) {
                Shape area = null;
                SvgColorBridgeContext.ContextDocumentBridge conext = (SvgColorBridgeContext.ContextDocumentBridge) ((SVGOMDocument) node.getOwnerDocument()).getSVGContext();
                if (conext != null) {
                    BridgeContext context = conext.getContext();
                    // Outline mode builds missing graphics nodes on demand and skips all
                    // transforms, so the shape stays in the graphics node's own coordinates.
                    area = collectShape(node, context, null, false, null);
                    // Apply offset if any
                    if (offset != null && area != null) {
                        area = AffineTransform.getTranslateInstance(offset.getX(), offset.getY()).createTransformedShape(area);
                    }
                }
                // Use empty shape instead of null in case of context errors or missing GVT node assignment
                return area != null ? area : new Rectangle2D.Float();
            }
        }
        return null;
    }

    /**
     * Recursively unites shapes into area, which is passed down and returned. In bounding-box mode
     * it uses painted areas, text bounds and element boxes mapped through the transform to the
     * root and then trafo. In outline mode it uses exact outlines without transforms.
     */
    private static Shape collectShape(Node node, BridgeContext context, Shape area, boolean useBBox, AffineTransform trafo) {
        GraphicsNode gvtNode = context.getGraphicsNode(node);
        if (!useBBox && gvtNode == null && node instanceof Element) {
            gvtNode = context.getGVTBuilder().build(context, (Element) node); // Create on demand
        }
        // In bounding-box mode a composite node is not used directly; its element children supply
        // the shapes instead.
        if (gvtNode == null || (useBBox && gvtNode instanceof CompositeGraphicsNode)) {
            if (useBBox && ((SVGOMElement) node).getFirstElementChild() == null) {
                // Fallback for link element with no sub elements
                while (!(node instanceof SVGLocatable) && (node instanceof SVGOMElement)) {
                    node = node.getParentNode();
                }
                if (node instanceof SVGLocatable) {
                    SVGRect bounds = ((SVGLocatable) node).getBBox();
                    if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                        return addShape(area, new Rectangle2D.Float(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), node, trafo, useBBox);
                    }
                }
                // The area collected so far is returned unchanged, which may be null.
                return area; // Outline computation not possible
            }
            // No usable graphics node present, traverse children which could have graphics nodes
            Element kid = ((SVGOMElement) node).getFirstElementChild();
            while (kid != null) {
                context.getGraphicsNode(kid);
                area = collectShape(kid, context, area, useBBox, trafo);
                kid = ((SVGOMElement) kid).getNextElementSibling();
            }
            return area;
        }
        Shape outline;
        if (!useBBox) {
            outline = gvtNode.getOutline();
        } else if (gvtNode instanceof ShapeNode) {
            // The painted area of a shape node is used in bounding-box mode.
            outline = ((ShapeNode) gvtNode).getShapePainter().getPaintedArea();
        } else {
            outline = gvtNode.getOutline();
            if (gvtNode instanceof TextNode) {
                outline = outline.getBounds2D();    // Text outline is a complex shape, so restrict it to bounding box
            }
        }
        return addShape(area, outline, node, trafo, useBBox);
    }

    private static Shape applyTransforms(Shape originalShape, Node currentNode, AffineTransform outerTrafo) {
        // The outer transform is copied so the caller's object is never changed; with none, an
        // identity start is used.
        AffineTransform trafo = outerTrafo != null ? new AffineTransform(outerTrafo) : new AffineTransform();
        // Walk up to the nearest locatable element that has an SVG context
        while (currentNode != null && currentNode.getNodeType() == Node.ELEMENT_NODE
                && (!(currentNode instanceof SVGLocatable) || ((SVGOMElement) currentNode).getSVGContext() == null)) {
            currentNode = currentNode.getParentNode();
        }
        if (currentNode instanceof SVGOMElement && currentNode instanceof SVGLocatable && ((SVGOMElement) currentNode).getSVGContext() != null) {
            try {
                SVGMatrix mat = ((SVGLocatable) currentNode).getTransformToElement((SVGElement) currentNode.getOwnerDocument().getDocumentElement());
                // The new transform is appended after the outer one, so a point is first mapped
                // into the root element's user space and then through the outer transform, such as
                // the viewBox mapping.
                trafo.concatenate(new AffineTransform(mat.getA(), mat.getB(), mat.getC(), mat.getD(), mat.getE(), mat.getF()));
            } catch (Exception ex) {
                // Ignore
            }
        }
        // Apply final transformation of whole chain
        return originalShape != null && !trafo.isIdentity() ? trafo.createTransformedShape(originalShape) : originalShape;
    }

    private static Shape addShape(Shape originalShape, Shape modifyingShape, Node currentNode, AffineTransform trafo, boolean useBBox) {
        // Outline mode leaves shapes untransformed; only bounding-box shapes get the element and
        // outer transforms.
        if (useBBox) {
            // Apply all transformations
            modifyingShape = applyTransforms(modifyingShape, currentNode, trafo);
        }
        return unite(originalShape, modifyingShape);
    }

    /**
     * Null on either side returns the other side. Otherwise the first shape is converted to an
     * Area if needed and grown in place, so an Area passed in is changed. An empty accumulated
     * area is replaced by the new shape, for example an empty rectangle plus a 10 by 10 box
     * returns that box.
     */
    private static Shape unite(Shape originalShape, Shape modifyingShape) {
        if (modifyingShape == null) {
            return originalShape;
        }
        if (originalShape == null) {
            return modifyingShape;
        }
        if (!(originalShape instanceof Area)) {
            originalShape = new Area(originalShape);
        }
        if (((Area) originalShape).isEmpty()) {
            return modifyingShape;
        }
        if (!(modifyingShape instanceof Area)) {
            modifyingShape = new Area(modifyingShape);
        }
        ((Area) originalShape).add((Area) modifyingShape);
        return originalShape;
    }

}
