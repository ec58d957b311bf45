/*
 * Ties an HTML canvas element to a Canvas drawing surface and keeps the surface size in step with
 * the width and height attributes. Sizes are updated both by the setters and by DOMAttrModified
 * listeners. Drawing, data URL export and context creation are delegated to that Canvas. When a 2d
 * context is created, the inner CanvasExt gives it color, font and image helpers that resolve
 * through the element's ViewRoot. It also derives supersampling and rasterization behavior from
 * the element's computed style. In those helpers, a missing view root or a handled parse failure
 * yields null.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueFactory;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.bom.ResolvedComputedStyle;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.javascript.html.HTMLCanvasElement2;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.canvas.Canvas;
import com.dallator.xml.replacedElements.canvas.CanvasContext;
import com.dallator.xml.replacedElements.canvas.g2d.ColorParser;
import com.dallator.xml.replacedElements.canvas.g2d.FontParser;
import com.dallator.xml.replacedElements.canvas.g2d.ImageProvider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

import javax.imageio.ImageIO;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public class HTMLCanvasElementImpl extends HTMLElementImpl implements HTMLCanvasElement, HTMLCanvasElement2 {

	/**
	 * Replaced with a fresh instance in cloneNode, so each element owns the surface it draws on.
	 */
	private Canvas canvas;

	public HTMLCanvasElementImpl(final HTMLDocumentImpl ownerDocument, final String nameSpaceURI, final String qualifiedNameArg) {
		super(ownerDocument, nameSpaceURI, qualifiedNameArg);
		canvas = new CanvasExt(this);
		// Registering after the canvas exists matters, because the listeners write straight into
		// this field.
		addSizeListeners();
	}

	private void addSizeListeners() {
		addEventListener("DOMAttrModified",new WidthListener(),false);
		addEventListener("DOMAttrModified",new HeightListener(),false);
	}

	public void setWidth(final int w) {
		setAttribute( "width", String.valueOf(w));
		// Pushes the parsed value to the canvas at once instead of relying only on the attribute
		// listener.
		updateCanvasWidth();
	}

	public int getWidth() {
		// Reads the attribute in the range 0 to Integer.MAX_VALUE, and falls back to 300 when it
		// is absent or invalid.
		return Utils.parseIntAttribute(getAttribute("width"),0, Integer.MAX_VALUE, 300, false);
	}

	final void updateCanvasWidth() {
		canvas.setWidth( Utils.parseIntAttribute(getAttribute("width"),0,Integer.MAX_VALUE,300, false));
	}

	public void setHeight(final int h) {
	    setAttribute( "height", String.valueOf(h));
		updateCanvasHeight();
	}

	public int getHeight() {
		// Same parsing as the width, but the fallback is 150.
		return Utils.parseIntAttribute(getAttribute("height"),0,Integer.MAX_VALUE,150, false);
	}

	final void updateCanvasHeight() {
		canvas.setHeight( Utils.parseIntAttribute(getAttribute("height"),0,Integer.MAX_VALUE,150, false));
	}

	@HideFromJs
	public final Canvas getCanvas() {
		return this.canvas;
	}

	public String toDataURL(
		final String type,
		final Object ...args) {
		return this.canvas.toDataURL(type,args);
	}

	public String roToDataURLHD(String type, Object... args) {
		return this.canvas.roToDataURLHD(type,args);
	}

	@Override
	public void toBlob() {
	}

	public Object getContext(final String contextId, final Object ...args) {
		return canvas.getContext(contextId,args);
	}

	@Override
	public Node cloneNode(final boolean deep) {
		// The copied node gets a new CanvasExt bound to itself rather than to this element. It is
		// then sized from its copied attributes and given its own size listeners.
		final Node node = super.cloneNode(deep);
		if(node instanceof HTMLCanvasElementImpl) {
			final HTMLCanvasElementImpl canvasImpl = (HTMLCanvasElementImpl) node;
			canvasImpl.canvas = new CanvasExt(canvasImpl);
			canvasImpl.updateCanvasWidth();
			canvasImpl.updateCanvasHeight();
			canvasImpl.addSizeListeners();
		}
		return node;
	}

	final ViewRoot getViewRoot() {
		return ViewUtils.getViewRootOf(this);
	}

	/**
	 * Adaption of Canvas to this element:
	 * <ul>
	 *  <li>Use color parsing of the {@link ViewRoot}</li>
	 *  <li>Use font parsing of the {@link ViewRoot}</li>
	 *  <li>Use image provider of the {@link ViewRoot}</li>
	 * </ul>
	 */
	final class CanvasExt extends Canvas {

		public CanvasExt(final HTMLCanvasElement element) {
			super(element);
		}

		/**
		 * @see com.dallator.xml.replacedElements.canvas.Canvas#initContext(java.lang.String, com.dallator.xml.replacedElements.canvas.CanvasContext)
		 */
		@Override
		protected void initContext(final String type, final CanvasContext context) {
			// Only the "2d" context receives the view root helpers and style-driven settings;
			// other types are left as the base Canvas created them.
			if( type.equals("2d")) {
				ViewRoot vr = ViewUtils.getViewRootOf(HTMLCanvasElementImpl.this);
				if( vr != null && !vr.isLayoutValid()) {
					// enable auto update once and restore the previous setting
					JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, vr), vr);
				}

				// The context looks these helpers up by these property names.
				context.putProperty("colorParser", new ViewRootColorParser());
				context.putProperty("fontParser",  new ViewRootFontParser());
				context.putProperty("imageProvider", new ViewRootImageProvider());

				ResolvedComputedStyle style = ViewUtils.getComputedStyleOf(HTMLCanvasElementImpl.this);
				if (style != null) {

					String supersamplingString = style.getPropertyValue(CssProperty.RO_RASTERIZATION_SUPERSAMPLING);
					// Defaults to 2 when the property is missing or not numeric; zero or negative
					// values are also reset to 2.
					int supersampling = ClassNames.toInt(supersamplingString, 2);
					if(supersampling < 1){
						supersampling = 2;
					}

					String maxSizeString = style.getPropertyValue(CssProperty.RO_RASTERIZATION_MAX_SIZE);
					// The limit is counted in units of 1024 * 1024. "auto" keeps 2, "none" becomes
					// -1 (no limit), and values that are unparsable or not positive also keep 2.
					float maxSize = 2f;
					if(!CssKeyword.AUTO.toString().equals(maxSizeString)){
						if(CssKeyword.NONE.toString().equals(maxSizeString)){
							maxSize = -1f;
						}
						else{
							try {
								float p = Float.parseFloat(maxSizeString);
								if(p > 0){
									maxSize = p;
								}
							}
							catch (NumberFormatException e) {
								// no valid value...just use auto
							}
						}
					}

					if(maxSize > 0 && supersampling > 1){
						// Example: 300 x 150 x 2 = 90,000, below the default limit of 2 * 1024 *
						// 1024 = 2,097,152, so nothing changes. With 2000 x 1000 x 2 = 4,000,000,
						// the factor 2,097,152 / 4,000,000 ≈ 0.52 gives 2 * 0.52 = 1.04, which
						// truncates to 1.
						long canvasSize = getHeight() * getWidth() * supersampling;

						long maxCanvasSize = (long)(maxSize * 1024f * 1024f);

						if(canvasSize > maxCanvasSize){
							supersampling = (int)(supersampling * ((float)maxCanvasSize / (float)canvasSize));
							if(supersampling < 1){
								supersampling = 1;
							}
						}
					}

					setPixelSize(supersampling);

					// Compared in lower case. "avoid" sets the flag, "always" forces a bitmap at
					// once, and any other value leaves the defaults.
					final String avoidMode = style.getPropertyValue(CssProperty.RO_RASTERIZATION);
					if (!TextUtils.isEmpty(avoidMode)) {
						final String lowerAvoidMode = avoidMode.toLowerCase();
						if (CssKeyword.AVOID.toString().equals(lowerAvoidMode)) {
							avoidRasterization = true;
						} else if (CssKeyword.ALWAYS.toString().equals(lowerAvoidMode)) {
							ensureBitmap();
						}

					}
				}
			}
		}

	}

	/**
	 * Reacts only to mutation events whose related attribute has the configured name. Any failure,
	 * such as a cast on an unexpected event type, is printed and swallowed so event dispatch
	 * continues.
	 */
	static class AttributeListener implements EventListener {

		private final String attributeName;

		public AttributeListener( final String name) {
			this.attributeName = name;
		}

		public void handleEvent(final Event evt) {
			try {
				final MutationEvent mvt = (MutationEvent) evt;
				final Attr attr = (Attr) mvt.getRelatedNode();
				if( attr.getName().equals( this.attributeName)) {
					onAttributeChanged();
				}
			} catch ( final Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Hook for subclasses; the base version does nothing.
		 */
		protected void onAttributeChanged() {
		}

	}

	/**
	 * Re-sizes the canvas whenever the width attribute is modified, including by direct
	 * setAttribute calls.
	 */
	final class WidthListener extends AttributeListener {

		public WidthListener() {
			super( "width");
		}

		@Override
        protected void onAttributeChanged() {
			updateCanvasWidth();
		}

	}

	/**
	 * Height counterpart of WidthListener.
	 */
	final class HeightListener extends AttributeListener {

		public HeightListener() {
			super( "height");
		}

		@Override
        protected void onAttributeChanged() {
			updateCanvasHeight();
		}

	}

	/**
	 * Parse colors using color parsing of the {@link ViewRoot}
	 */
	final class ViewRootColorParser implements ColorParser {

		/**
		 * Yields null without a view root, factory or converter, or on a parse failure. A
		 * DallaTorException is also reported to the view root.
		 */
		public Color parseColor(final String colorStr) {
			final ViewRoot vr = getViewRoot();
			if( vr != null) {
				final ColorFactory cf = vr.getColorContext().getColorFactory();
				final ColorConverter cc = vr.getColorContext().getColorConverter();
				if( cf != null && cc != null) {
					try {
						// The parsed color is handed through the converter's cachedColor before
						// being returned.
						return cc.cachedColor( cf.parseStringDefault( colorStr));
					} catch (final IOException e) {
						return null;
					} catch (final DallaTorException roe) {
						vr.setTerminatingException(roe);
						return null;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Parse fonts using css font parsing of the {@link ViewRoot}.
	 */
	final class ViewRootFontParser implements FontParser {

		public Font parseFont(final String fontValueString) {
			// Blank or null input returns null before any view root work.
			if( fontValueString == null || fontValueString.trim().length() == 0) {
				return null;
			}

			final ViewRoot vr = getViewRoot();
			if( vr == null) {
				return null;
			}

			final FontContext fontContext = vr.getFontContext();
			if( fontContext == null) {
				return null;
			}

			final ValueFactoryImpl vf = vr.getModel().getValueContext();
			ComputedValue v = null;
			try {
				v = vf.parseValue(fontValueString, CssProperty.FONT);
			} catch (final DOMException dome) {
				return null;
			}
			// Expands the font shorthand into longhands. By index, 0 is tested for italic, 2 gives
			// the weight, 3 the stretch, 4 the size and 6 the family.
			final ComputedValue vals[] = ShorthandRegistry.expandValues(CssProperty.FONT, v, vf, DefaultStyleTables::resolve);
			if( vals == null) {
				return null;
			}

			final String fontFamily = vals[6].getCssText();
			final CssValueExt fontSizeValue = vals[4];
			CssValueExt absFontSizeValue;
			// Absolute lengths are used as they are. Other sizes are re-parsed as a font value,
			// cascaded against this element's computed style, and the resulting FONT_SIZE is read
			// back.
			if( fontSizeValue.isAbsoluteLength()) {
				absFontSizeValue = fontSizeValue;
			} else {
				// resolve a relative font size against the computed style of this element
				CSSValueImpl fontSizeCssValue = null;
				try {
					fontSizeCssValue = CssValueFactory.INSTANCE.parseValue(fontValueString, CssProperty.FONT);
				} catch (final DOMException dome) {
					return null;
				}
				final CSSStyledDocument model = vr.getModel();
				final CascadedStyle cStyle = new CascadedStyle( model.getValueContext());
				cStyle.putProperty(new Property(
					CssProperty.FONT.toString(),
					CssProperty.FONT,
					fontSizeCssValue,
					false));
				model.getStyleRelations().cascadeStyle(
					cStyle,
					HTMLCanvasElementImpl.this,
					vr.getModel().getComputedStyle2(HTMLCanvasElementImpl.this),
					null); // dependency cache
				absFontSizeValue = cStyle.getValue(CssProperty.FONT_SIZE);
			}

			// The size is passed in px, taken from whichever size value was chosen above.
			return fontContext.findFontWithStretch(
				fontFamily,
				absFontSizeValue.getFloatValue(CssUnit.PX),
				CssFontUtil.getFontWeight((CssValueExt)vals[2]),
				CssFontUtil.isItalicValue(vals[0]),
				FontFace2.FontStretch.fromCss(vals[3])).getFont();
		}

	}

	/**
	 * Supplies drawable sources for the canvas drawImage path. Image elements load from src, video
	 * elements load their poster, and canvases are used directly as their own Canvas.
	 */
	final class ViewRootImageProvider implements ImageProvider {

		public SizedPaintable getImage(final HTMLImageElement img) {
			return ScaledImage.create(loadImage(img,"src"));
		}

		public SizedPaintable getImage(final HTMLCanvasElement canvas) {
			return ((HTMLCanvasElementImpl)canvas).getCanvas();
		}

		public SizedPaintable getImage(final HTMLVideoElement video) {
			return ScaledImage.create(loadImage(video,"poster"));
		}

		private Image loadImage(final Node element, final String attributeName) {
			final ViewRoot viewRoot = getViewRoot();
			if( viewRoot != null) {
				// The view root's image pool is tried first with the element's base URI and
				// attribute; loading from a URL happens only when the pool has nothing.
				final Image img = viewRoot.getImagePool().getImage(element.getBaseURI(),((Element)element).getAttribute(attributeName));
				if( img != null) {
					return img;
				}
				try {
					final String baseURI = element.getBaseURI();
					final String src  = ((Element)element).getAttribute(attributeName);
					final URLStreamHandler handler = viewRoot.getURLStreamHandler();
					// Without a base URI the attribute is resolved with a null base URL. Any
					// exception in resolving or reading ends in null.
					final URL baseURL = baseURI != null ? SecurityContext.untrusted().newURL(baseURI, handler) : null;
					final URL ru = SecurityContext.untrusted().newURL(baseURL, src, handler);
					final URL cru = SecurityContext.untrusted().withResourceType(ResourceType.IMAGE).getCleanURL(ru,handler);
					final Image pi = ImageIO.read(cru);
					return pi;
				} catch ( final Exception e) {
					return null;
				}
			}
			return null;
		}

	}

}
