package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.BridgeException;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.dom.svg.SVGOMDocument;
import com.dallator.apache.batik.dom.svg.SVGURIReferenceGraphicsElement;
import com.dallator.apache.batik.ext.awt.RenderingHintsKeyExt;
import com.dallator.apache.batik.gvt.CompositeGraphicsNode;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.bridge.StrokingTextPainter;
import com.dallator.apache.batik.util.XMLResourceDescriptor;
import com.dallator.apache.xerces.parsers.SAXParser;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.svgbridge.BrokenLinkUserAgent;
import com.dallator.xml.core.view.css.svgbridge.CssBridgeContext;
import com.dallator.xml.core.view.css.svgbridge.PaintConvertingGraphics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ElementTraversal;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.svg.SVGElement;
import com.dallator.w3c.dom.svg.SVGLocatable;
import com.dallator.w3c.dom.svg.SVGMatrix;
import com.dallator.w3c.dom.svg.SVGRect;

/**
 * SVG document used as a LoadedImage. The GVT tree is painted directly as vectors or, if it uses
 * effects that require it, through a cached supersampled raster image.
 */
public class SvgRasterizer implements LoadedImage, RasterConfig
{

	static
	{
		// make sure that a usable XML parser is configured, falling back to SAX.
		Class parserClass = null;
		try
		{
			String className = XMLResourceDescriptor.getXMLParserClassName();
			if (className != null)
				parserClass = Class.forName(className);
		} catch (Exception e)
		{
			// ignore
		} // of try - catch
		if (parserClass == null)
			XMLResourceDescriptor.setXMLParserClassName(SAXParser.class.getName());
	}

	private static final String AVOID_VALUE = "avoid";

	private final Document document;
	private final ViewRoot owner;
	private GraphicsNode gvtRoot;
	private final FontResolver fontData;
	private int width, height;
	private final String uri;
	private int supersampling = RasterizationHints.DEFAULT_SUPERSAMPLING;
	private boolean directPaintable = false;
	private BufferedImage cachedImage = null;
	private final Element svgRoot;
	private boolean avoidMode = false;

	/**
	 * Create a new rasterizer for the given SVG document.
	 *
	 * @param document the SVG document.
	 * @param owner the view root this image will be used with.
	 * @param uri the URI the SVG has been loaded from.
	 * @param box the box the SVG will be drawn in.
	 */
	public SvgRasterizer(Document document, ViewRoot owner, String uri, BoxView box)
	{
		Node root = null;
		if (box != null)
		{
			root = box.getNode();
			if (!(root instanceof Element) || !"svg".equalsIgnoreCase(root.getNodeName()))
				root = null;
		} // of if
		svgRoot = (Element) root;
		this.document = document;
		this.owner = owner;
		this.uri = uri;
		if (box != null)
		{
			fontData = box.getFontData();
		} // of if
		else
		{
			// fall back to the font data of the first child of the view root's first child.
			BoxView box2 = (BoxView) owner.getFirstChild().getFirstChild();
			fontData = box2.getFontData();  
		} // of if-else
		buildGvtTree();
		resolveSize(box);
		// check whether effects require painting through the cached raster image
		directPaintable = applyNodeEffects(gvtRoot, false);
	}

	private void buildGvtTree()
	{
		// build GVT tree
		try
		{
			BrokenLinkUserAgent userAgent = new BrokenLinkUserAgent(owner.getLog(), owner.getFontMatcher(), fontData);
			DocumentLoader loader = new DocumentLoader(userAgent);
			GVTBuilder builder = new GVTBuilder();
			BridgeContext ctx = svgRoot == null ? new BridgeContext(userAgent, loader) : new CssBridgeContext(userAgent, loader, svgRoot, owner);
			ctx.setTextPainter(new StrokingTextPainter() {
				@Override
				protected FontFamilyResolver getFontFamilyResolver() {
					return ((UserAgent) userAgent).getFontFamilyResolver();
				} 
			});
			ctx.setDynamicState(BridgeContext.DYNAMIC);
			GraphicsNode built = builder.build(ctx, document);
			if (built == null)
				throw new IllegalArgumentException("GVT tree could not be created");
			Dimension2D size = ctx.getDocumentSize();
			if (size == null)
				throw new IllegalArgumentException("document size could not be determined");
			gvtRoot = built;
			width = (int) Math.round(size.getWidth());
			height = (int) Math.round(size.getHeight());
			cachedImage = null;
			avoidMode = false;
		} catch (BridgeException e)
		{
			owner.getLog().warning("SVG error:\n" + e.getMessage());
		} // of try-catch
	}

	public ViewRoot getOwner()
	{
		return owner;
	}

	/**
	 * Always resizable.
	 *
	 * @return {@code true}.
	 */
	@Override
	public boolean isResizable()
	{
		return true;
	}

	/**
	 * Always scalable.
	 *
	 * @return {@code true}.
	 */
	@Override
	public boolean isScalable()
	{
		return true;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	public String getUri()
	{
		return uri;
	}

	public Document getDocument()
	{
		return document;
	}

	@Override
	public void setSupersampling(final int supersampling)
	{
		if ((supersampling > 0) && (this.supersampling != supersampling))
		{
			this.supersampling = supersampling;
			// invalidate cache
			cachedImage = null;
		} // of if
	}

	@Override
	public void setAvoidMode(final String avoid)
	{
		boolean avoidMode = AVOID_VALUE.equalsIgnoreCase(avoid);
		if (this.avoidMode != avoidMode)
		{
			if (!avoidMode)
			{
				// node properties have changed and must be restored (this happens potentially multiple times)
				buildGvtTree();
			} // of if
			directPaintable = applyNodeEffects(gvtRoot, avoidMode);
			this.avoidMode = avoidMode;
			// invalidate cache, changes result of paint
			cachedImage = null;
		} // of if
	}

	@Override
	public void paint(final Graphics2D g, final float x, final float y, final float width, final float height)
	{
		RasterizationHints.applyHints(g, this);
		Graphics2D newGraphics = (Graphics2D) g.create();
		newGraphics.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, "Vector");
		AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
		tx.scale((double) width / getWidth(), (double) height / getHeight());
		newGraphics.transform(tx);
		if (directPaintable)
		{
			// shortcut, use a cached scaled image for paint
			renderToCache();
			newGraphics.scale(1.0f / supersampling, 1.0f / supersampling);
			newGraphics.drawImage(cachedImage, 0, 0, null);
		} // of if
		else
		{
			newGraphics = new PaintConvertingGraphics(newGraphics);
			newGraphics.setRenderingHint(RenderingHintsKeyExt.KEY_AVOID_TILE_PAINTING, RenderingHintsKeyExt.VALUE_AVOID_TILE_PAINTING_ON);
			gvtRoot.paint(newGraphics);
		} // of if-else
		newGraphics.dispose();
	}

	/**
	 * Render the SVG into our internal cache at the set supersampling factor.
	 */
	private void renderToCache()
	{
		if (cachedImage == null)
		{
			BufferedImage image = new BufferedImage(getWidth() * supersampling, getHeight() * supersampling, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D bufferG = (Graphics2D) image.getGraphics();
			bufferG.setRenderingHint(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference<BufferedImage>(image));
			bufferG.scale(supersampling, supersampling);
			gvtRoot.paint(bufferG);
			bufferG.dispose();
			cachedImage = image;
		} // of if
	}

	/**
	 * Check for nodes using complex effects that prevent painting the GVT tree directly.
	 * If the {@code forget} switch is set, the effects are removed instead.
	 * @param node the tree node to start from.
	 * @param forget {@code true} if we may forget those properties.
	 * @return {@code true} if there are effects remaining that require painting through the cached image.
	 */
	private boolean applyNodeEffects(GraphicsNode node, boolean forget)
	{
		if ((node.getFilter() != null) || (node.getMask() != null) || ((node.getComposite() != null) && !AlphaComposite.SrcOver.equals(node.getComposite())))
		{
			if (forget)
			{
				node.setFilter(null);
				node.setMask(null);
				node.setComposite(null);
			} // of if
			else
				return true;
		} // of if
		if (node instanceof CompositeGraphicsNode)
		{
			for (Object n : (CompositeGraphicsNode) node)
			{
				if ((n instanceof GraphicsNode) && applyNodeEffects((GraphicsNode) n, forget))
				{
					return true;
				} // of if
			} // of for
		} // of if
		return false;
	}

	/**
	 * Figure a width and height based on the context and strategy. Try attributes, CSS style, view box and finally content.
	 *
	 * @param box the box to use for figuring CSS styles.
	 */
	private void resolveSize(BoxView box)
	{
		boolean rebuild = false;
		// try to read CSS width and height styles if available & necessary.
		Element xmlRoot = document.getDocumentElement();
		if (box != null)
		{
			if (Strings.isEmpty(xmlRoot.getAttribute("width")))
			{
				// check for CSS
				try {
					CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple("width");
					if (value != null)
					{
						setPixelAttribute(xmlRoot, "width", 0, value.getFloatValue(CSSPrimitiveValue.CSS_PX, 
								box.getViewRoot().getCssPixelResolution()));
						rebuild = true;
					} // of if
				} catch (DOMException e) {
					// ignore
				} // of try - catch
			} // of if
			if (Strings.isEmpty(xmlRoot.getAttribute("height")))
			{
				// check for CSS
				try {
					CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple("height");
					if (value != null)
					{
						setPixelAttribute(xmlRoot, "height", 0, value.getFloatValue(CSSPrimitiveValue.CSS_PX, 
								box.getViewRoot().getCssPixelResolution()));
						rebuild = true;
					} // of if
				} catch (DOMException e) {
					// ignore
				} // of try - catch
			} // of if
		} // of if
		boolean needWidth = Strings.isEmpty(xmlRoot.getAttribute("width"));
		boolean needHeight = Strings.isEmpty(xmlRoot.getAttribute("height"));
		if (needWidth || needHeight)
		{
			String viewBox = xmlRoot.getAttribute("viewBox");
			if (!Strings.isEmpty(viewBox))
			{
				String[] valueString = viewBox.split("[\\s,]+"); // values may be separated by whitespace and/or commas
				List<Double> values = new LinkedList<Double>();
				for (String valueString2 : valueString)
				{
					try
					{
						values.add(Double.parseDouble(valueString2.trim()));
					} // of try
					catch (NumberFormatException nfe)
					{
						// ignore
					} // of try - catch
				} // of for

				if (values.size() == 4)
				{
					// fill in values
					if (needWidth)
						setPixelAttribute(xmlRoot, "width", values.get(0), values.get(2));
					if (needHeight)
						setPixelAttribute(xmlRoot, "height", values.get(1), values.get(3));
				} // of if
			} // of if
			else
			{
				// no view box, use the union of the content bounds
				Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1); 
				unionBounds(bounds, gvtRoot.getPrimitiveBounds());
				unionBounds(bounds, gvtRoot.getBounds());
				unionBounds(bounds, gvtRoot.getGeometryBounds());
				unionBounds(bounds, gvtRoot.getSensitiveBounds());
				if (needWidth)
					setPixelAttribute(xmlRoot, "width", bounds.getX(), bounds.getWidth());
				if (needHeight)
					setPixelAttribute(xmlRoot, "height", bounds.getY(), bounds.getHeight());
			} // of if-else
			rebuild = true;
		} // of if
		if (rebuild)
			buildGvtTree();
	}

	private static void unionBounds(Rectangle2D bounds, Rectangle2D add)
	{
		if (add != null)
			bounds.add(add);
	}

	private static void setPixelAttribute(Element node, String name, double origin, double value)
	{
		origin = Math.max(origin, 0);
		node.setAttribute(name, Math.round(origin + value) + "px");
	}

	/**
	 * List of covered URIs and areas linked.
	 *
	 * @return list of coverages and their target.
	 */
	public List<LinkArea> getLinks()
	{
		List<LinkArea> results = new LinkedList<LinkArea>();
		if (document instanceof SVGOMDocument)
		{
			NodeList anchorNodeList = ((SVGOMDocument) document).getElementsByTagName("a");
			for (int i = 0; i < anchorNodeList.getLength(); i++)
			{
				Node item = anchorNodeList.item(i);
				if (item instanceof SVGURIReferenceGraphicsElement)
				{
					SVGURIReferenceGraphicsElement anchor = (SVGURIReferenceGraphicsElement) item;
					String uri = anchor.getHref().getAnimVal();
					NodeList childList = anchor.getElementsByTagName("*");
					for (int j = 0; j < childList.getLength(); j++)
					{
						Node child = childList.item(j);
						if ((child instanceof SVGLocatable) && (child instanceof ElementTraversal) && (((ElementTraversal) child).getChildElementCount() < 1))
						{
							SVGRect rect = ((SVGLocatable) child).getBBox();
							if (rect != null)
							{
								SVGMatrix svgTransform = ((SVGLocatable) child).getTransformToElement(
										(SVGElement) child.getOwnerDocument().getDocumentElement());
								results.add(new LinkArea(uri, new Rectangle(Math.round(rect.getX()), Math.round(rect.getY()), Math.round(rect.getWidth()),
										Math.round(rect.getHeight())), new AffineTransform(svgTransform.getA(), svgTransform.getB(), svgTransform.getC(),
										svgTransform.getD(), svgTransform.getE(), svgTransform.getF())));
							} // of if
						} // of if
					} // of for
				} // of if
			} // of for
		} // of if
		return results;
	}

	/**
	 * Summary class for link areas within an SVG.
	 */
	public static final class LinkArea
	{

		private final String href;
		private final Rectangle bounds;
		private final AffineTransform transform;

		private LinkArea(final String href, final Rectangle bounds, final AffineTransform transform)
		{
			this.href = href;
			this.bounds = bounds;
			this.transform = transform;
		}

		public String getHref()
		{
			return href;
		}

		public Rectangle getBounds()
		{
			return bounds;
		}

		public AffineTransform getTransform()
		{
			return transform;
		}
	}

}
