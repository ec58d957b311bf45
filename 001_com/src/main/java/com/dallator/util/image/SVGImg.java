/*
 * Renders SVG data as an image by parsing it into a DOM, building a Batik graphics tree from it
 * once, and painting that tree scaled into a target box. The document size, rounded to whole
 * pixels, becomes width and height, and the image counts as valid only when both are positive.
 * Every failure during loading or building is swallowed, leaving the image invalid. Painting goes
 * through a Graphics2D wrapper that replaces simple two-stop linear gradients with plain AWT
 * gradients.
 */
package com.dallator.util.image;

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
import java.io.ByteArrayInputStream;
import java.net.URL;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.ext.awt.LinearGradientPaint;
import com.dallator.apache.batik.ext.awt.MultipleGradientPaint;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * <p>SVGImg</p>
 *
 */
public class SVGImg extends AbstractImage {

	/**
	 * Holds the bundled SAX parser class once it has been loaded.
	 */
	static Class cachedSAXParserClass;							// Cached Class

	static {
		// Remember what parser has been set using XMLResourceDescriptor
		Class c = null;
		// Any parser name that is set but cannot be loaded also leaves c null, so the bundled
		// parser replaces it too.
		try {
			String s = XMLResourceDescriptor.getXMLParserClassName();
			if (s != null)
				c = Class.forName(s);
		} catch (Exception e) {
			// Ignore
		}

		// If no parser has been set using XMLResourceDescriptor then use
		// our parser implementation.
		if (c == null)
			XMLResourceDescriptor
					.setXMLParserClassName((cachedSAXParserClass == null) ? (cachedSAXParserClass = loadClass(
							"com.dallator.apache.xerces.parsers.SAXParser")).getName()
							: cachedSAXParserClass.getName());
	}
	
	/**
	 * Set by buildGraphics even when the document size later proves non-positive; null after any
	 * build failure.
	 */
	private GraphicsNode graphicsNode = null;

	public SVGImg() {
		super();
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#createImage(java.net.URL,
	 *      byte[], com.dallator.xml.core.view.css.ViewRoot)
	 */
	public void createImage(URL baseURL, byte[] data, ViewRoot root) {
		try {
			UserAgentAdapter userAgent = new UserAgentAdapter();
			DocumentLoader loader = new DocumentLoader(userAgent);
			// The data arrives as bytes, so relative references in the SVG resolve against
			// baseURL, the image's own address, when one is given.
			Document svgDocument = loader.loadDocument(baseURL != null ? baseURL.toString() : "http://localhost/",
					new ByteArrayInputStream(data));
			this.buildGraphics(svgDocument, userAgent, loader);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Create the image from an already parsed SVG document.
	 */
	public void createImage(Document svgDocument, ViewRoot root) {
		try {
			UserAgentAdapter userAgent = new UserAgentAdapter();
			DocumentLoader loader = new DocumentLoader(userAgent);
			this.buildGraphics(svgDocument, userAgent, loader);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Shared by both createImage variants, so bytes and an already parsed document go through the
	 * same build and size rules.
	 */
	private void buildGraphics(Document svgDocument, UserAgent userAgent,
			DocumentLoader loader) {
		try {
			GVTBuilder builder = new GVTBuilder();
			BridgeContext ctx = new BridgeContext(userAgent, loader);
			// Static state builds the graphics tree once, without scripting or document links.
			ctx.setDynamicState(BridgeContext.STATIC);
			this.graphicsNode = builder.build(ctx, svgDocument);
			Dimension2D dim = ctx.getDocumentSize();
			// Rounds the document size, e.g. 99.6 by 40.4 becomes 100 by 40.
			width = (int) Math.round(dim.getWidth());
			height = (int) Math.round(dim.getHeight());
			validImage = (width > 0) && (height > 0);
		} catch (Throwable ex) {
			graphicsNode = null;
		}
	}

	/**
	 * 
	 * @see com.dallator.util.image.AbstractImage#draw(java.awt.Graphics2D,
	 *      float, float, float, float)
	 */
	public void draw(Graphics2D g, float left, float top, float width,
			float height) {
		if (graphicsNode != null) {
			AffineTransform at = AffineTransform
					.getTranslateInstance(left, top);
			// Scales from the rounded document size to the requested box, so drawing at 200x80
			// doubles a 100x40 document.
			at.scale((double) width / this.getWidth(), (double) height / this.getHeight());
			// Works on a copy of g, so the transform and paint changes never reach the caller's
			// graphics; dispose releases the copy.
			Graphics2D gnew = new SVGGraphics2DWrapper((Graphics2D) g.create());
			gnew.transform(at);
			graphicsNode.paint(gnew);
			gnew.dispose();
		}
	}

	/**
	 * Special Graphics2D-wrapper that passes non-cycling two-stop Batik linear
	 * gradients on as java.awt.GradientPaint.
	 */
	private static class SVGGraphics2DWrapper extends WrapperGraphics2D {
		/**
		 * Initialised after the superclass constructor has stored the wrapped graphics, so it
		 * starts as the paint the superclass reports.
		 */
		private Paint currentPaint = super.getPaint();
		
		public SVGGraphics2DWrapper(Graphics2D graphics) {
			super(graphics);
		}

		/**
		 * Graphics derived during painting are wrapped as well, so gradient conversion also
		 * applies inside nested painting.
		 */
		public Graphics create() {
			return new SVGGraphics2DWrapper(
					(Graphics2D) wrappedGraphics2d.create());
		}
		
		public Paint getPaint ()
		{
			return currentPaint;
		}

		public void setPaint(Paint paint) {

			// Null, and the same paint object set again, are ignored before any conversion or
			// delegation.
			if (paint != null && currentPaint != paint) {
				currentPaint = paint;
				if (paint instanceof LinearGradientPaint) {
					LinearGradientPaint linearpaint = (LinearGradientPaint) paint;
					float f[] = linearpaint.getFractions();
					if (linearpaint.getCycleMethod() == MultipleGradientPaint.NO_CYCLE && f.length == 2) {
						Color c[] = linearpaint.getColors();
						Point2D p0 = linearpaint.getStartPoint();
						Point2D p1 = linearpaint.getEndPoint();
						double px0 = p0.getX();
						double py0 = p0.getY();
						// With start (0,0), end (100,0) and fractions 0.2 and 0.8, the stops move
						// to (20,0) and (80,0), and the first and second colours are placed there.
						double p10 = p1.getX() - px0;
						double p11 = p1.getY() - py0;
						p0.setLocation(px0 + p10 * f[0], py0 + p11 * f[0]);
						p1.setLocation(px0 + p10 * f[1], py0 + p11 * f[1]);
						// Maps the stop points through the gradient's own transform into user
						// space, since the GradientPaint built from them carries no transform.
						linearpaint.getTransform().transform(p0, p0);
						linearpaint.getTransform().transform(p1, p1);
						// the converted paint is only passed on, getPaint() keeps the original
						paint = new GradientPaint (p0, c[0], p1, c[1]);
					}
				}

				super.setPaint(paint);
			}
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so the static initialiser gets an unchecked
	 * failure.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException cnfe) {
				throw (NoClassDefFoundError) new NoClassDefFoundError()
						.initCause(cnfe);
			}
		} catch (Throwable t) {
			// rethrow unchecked
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * T is inferred as an unchecked type at the call site and the cast is erased at run time, so
	 * any throwable is rethrown unchanged without being declared; the return type lets callers
	 * write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable t) throws T {
		throw (T) t;
	}
}
