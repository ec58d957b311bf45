package com.dallator.xml.core.view.layout.replaced;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.form.FormElement;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.replaced.content.ContentFactory;
import com.dallator.xml.core.view.replaced.content.ContentProvider;
import com.dallator.xml.core.view.replaced.content.ContentReplacedElement;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.BaseReplacedElement;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;
import com.dallator.xml.replacedElements.EmptySourceReplacedElement;
import com.dallator.xml.replacedElements.ForcedSourceReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.IFrameReplacedElement;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import com.dallator.xml.replacedElements.MathMLReplacedElement;
import com.dallator.xml.replacedElements.PosterElement;
import com.dallator.xml.replacedElements.QrCodeElement;
import com.dallator.xml.replacedElements.BarcodeElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.barcode.BarcodeReplacedElement;
import com.dallator.xml.replacedElements.canvas.CanvasReplacedElement;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class decides which type of content creator will be used creating any
 * given replaced element during a layout.
 * 
 */
public final class ReplacedElementFactory extends BoxContextHolder {
	/**
	 * Image.
	 */
	public static final String TYPE_IMAGE = "image";
	/**
	 * Barcode.
	 */
	public static final String TYPE_BARCODE = "barcode";
	/**
	 * Legacy barcode (available with Barcode4J).
	 */
	public static final String TYPE_LEGACY_BARCODE = "legacy-barcode";
	/**
	 * QR code.
	 */
	public static final String TYPE_QRCODE = "qrcode";
	/**
	 * SVG.
	 */
	public static final String TYPE_EMBEDDED_SVG = "embedded-svg";
	/**
	 * MathML.
	 */
	public static final String TYPE_EMBEDDED_MATHML = "embedded-mathml";
	/**
	 * HTML form control.
	 */
	public static final String TYPE_HTML_FORM_CONTROL = "html-form-control";
	/**
	 * HTML canvas.
	 */
	public static final String TYPE_HTML_CANVAS = "html-canvas";
	/**
	 * HTML iframe.
	 */
	public static final String TYPE_HTML_IFRAME = "html-iframe";
	/**
	 * HTML audio.
	 */
	public static final String TYPE_HTML_AUDIO = "html-audio";
	/**
	 * HTML video.
	 */
	public static final String TYPE_HTML_VIDEO = "html-video";
	/**
	 * HTML object.
	 */
	public static final String TYPE_HTML_OBJECT = "html-object";
	/**
	 * HTML embed.
	 */
	public static final String TYPE_HTML_EMBED = "html-embed";
	/**
	 * CSS XHTML.
	 */
	public static final String TYPE_CSS_XHTML = "css-xhtml";
	/**
	 * CSS XHTML URL.
	 */
	public static final String TYPE_CSS_XHTML_URL = "css-xhtml-url";
	public static final float DEFAULT_WIDTH = 300f;
	
	public static final float DEFAULT_HEIGHT = 150f;
	
	/**
	 * Keys are the strings given to putCache. A null model removes the key.
	 */
	private final HashMap<String, ContentProvider> replacedElementCache = new HashMap<>();

	public ReplacedElementFactory(ViewRoot viewRoot) {
		super(viewRoot);
	}

	/**
	 * Determines whether there is a replaced type associated with the given
	 * style declaration.
	 *
	 * @param style The style to evaluate.
	 * @param element The element of the style.
	 * @return <code>true</code> if there is a replaced type.
	 */
	public static boolean hasReplacedType( CascadedStyle style, Element element ) {
		// No log is passed, so object fallback warnings are not reported from this call.
		return getReplacedType(style, element, null) != null;
	}

	/**
	 * Returns the replaced type corresponding to the given style.
	 *
	 * @param style The style declaration to evaluate replaced type.
	 * @param element The element of the style declaration or {@code null}.
	 * @param log Optional logger used for displaying warnings.
	 * @return The replaced type represented by the constants on this class.
	 */
	public static String getReplacedType(CascadedStyle style, Element element, Log log) {
		if (style != null) {
			ComputedValue replacedElementValue = style.getValue(CssProperty.RO_REPLACEDELEMENT);
			// An absent value or none means the box has no replaced type.
			if (replacedElementValue != null && !replacedElementValue.isIdentValue(CssKeyword.NONE)) {
				String replacedType = null;
				// Keywords are mapped by toReplacedTypeName. Strings are used verbatim, which is
				// the only way to reach types with no keyword, such as css-xhtml.
				if (replacedElementValue.isIdent()) {
					replacedType = toReplacedTypeName(replacedElementValue.getIdentValue());
				} else if (replacedElementValue.isString()) {
					replacedType = replacedElementValue.getStringValue();
				}

				// An empty or unmapped type yields null. The fallback analysis runs only for
				// html-object, and a needed fallback also yields null.
				if ( replacedType != null && !replacedType.isEmpty() && !(replacedType.equals(TYPE_HTML_OBJECT) && ObjectFallbackAnalyzer.isFallbackNeeded(replacedType, style, element, log))) {
					// Only the barcode keyword is split further by ro-barcode-type. A string
					// naming a type is returned as given.
					if (replacedElementValue.isIdentValue(CssKeyword.BARCODE)) {
						return getBarcodeType(style);
					} else {
						return replacedType;
					}
				}
			}
		}

		return null;
	}

	private static String getBarcodeType(CascadedStyle style) {
		ComputedValue barcodeTypeValue = style.getValueOrNull(CssProperty.RO_BARCODE_TYPE);
		return barcodeTypeValue != null && barcodeTypeValue.isIdentValue(CssKeyword.RO_LEGACY) ? TYPE_LEGACY_BARCODE : TYPE_BARCODE;
	}

	/**
	 * Keywords without a case here return null.
	 */
	private static String toReplacedTypeName(CssKeyword type) {
		if (type != null) {
			switch (type) {
				case IMAGE:
					return TYPE_IMAGE;
				case BARCODE:
					return TYPE_BARCODE;
				case LEGACY_BARCODE:
					return TYPE_LEGACY_BARCODE;
				case QRCODE:
					return TYPE_QRCODE;
				case EMBEDDED_SVG:
					return TYPE_EMBEDDED_SVG;
				case EMBEDDED_MATHML:
					return TYPE_EMBEDDED_MATHML;
				case HTML_FORM_CONTROL:
					return TYPE_HTML_FORM_CONTROL;
				case HTML_CANVAS:
					return TYPE_HTML_CANVAS;
				case HTML_IFRAME:
					return TYPE_HTML_IFRAME;
				case HTML_AUDIO:
					return TYPE_HTML_AUDIO;
				case HTML_VIDEO:
					return TYPE_HTML_VIDEO;
				case HTML_OBJECT:
					return TYPE_HTML_OBJECT;
				case HTML_EMBED:
					return TYPE_HTML_EMBED;
			}
		}

		return null;
	}

	/**
	 * Creates a replaced element for the given box.
	 */
	public ReplacedElement createReplacedElement(LayoutBox box) {
		String replacedElementType = box.getReplacedElementType();

		// Without a type there is no replaced element, and loadReplacedElement then reports false.
		if (replacedElementType == null || replacedElementType.isEmpty()) {
			return null;
		}

		// The type name is the cache key. A hit wraps the cached factory and skips the type
		// dispatch.
		ContentFactory cachedModel = this.getCachedModel(replacedElementType);
		if (cachedModel != null) {
			return new ContentReplacedElement(cachedModel);
		}

		ReplacedElement replacedElement = this.createByTypeName(box, replacedElementType);
		// An unsupported type, or a missing barcode library, still yields a BaseReplacedElement
		// instead of null.
		return replacedElement != null ? replacedElement : new BaseReplacedElement();
	}
	
	/**
	 * Given the replaced element type delegates handling to a known
	 * {@code ReplacedElement} implementation according to it's contents.
	 * 
	 * @param box The box of the replaced element.
	 * @param replacedElementType The replaced element type name.
	 * @return The replaced element or <code>null</code> if the type is not supported.
	 */
	private ReplacedElement createByTypeName(LayoutBox box, String replacedElementType) {
		switch (replacedElementType) {
			case TYPE_IMAGE:
				return new ImageReplacedElement();
			case TYPE_BARCODE:
				// Each barcode kind needs its library. Without it the switch breaks out and
				// returns null.
				if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.OKAPI)) {
					return new BarcodeReplacedElement();
				}
				break;
			case TYPE_LEGACY_BARCODE:
				if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.BARCODE4J)) {
					return new BarcodeElement(); // legacy uses BarcodeElement
				}
				break;
			case TYPE_QRCODE:
				if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.ZXING)) {
					return new QrCodeElement();
				}
				break;
			case TYPE_EMBEDDED_SVG:
				return new EmbeddedSvgReplacedElement();
			case TYPE_EMBEDDED_MATHML:
				return new MathMLReplacedElement();
			case TYPE_HTML_FORM_CONTROL:
				return new FormElement();
			case TYPE_HTML_CANVAS:
				return new CanvasReplacedElement();
			case TYPE_HTML_IFRAME:
				return new IFrameReplacedElement();
			case TYPE_HTML_AUDIO:
				return new EmptySourceReplacedElement();
			case TYPE_HTML_VIDEO:
				return new PosterElement();
			case TYPE_HTML_OBJECT:
			case TYPE_HTML_EMBED:
				return this.createObjectElement(box);
			case TYPE_CSS_XHTML:
				return new InnerXhtmlElement();
			case TYPE_CSS_XHTML_URL:
				return new ForcedSourceReplacedElement();
			default:
				break;
		}
		return null;
	}

	/**
	 * Creates an object or an embedded element.
	 */
	private ReplacedElement createObjectElement(LayoutBox box) {
	    final Element element = box.getElement();
		// Without a DOM element this returns null, and the caller substitutes a
		// BaseReplacedElement.
		if( element == null ) {
			return null;
		}

	    // explicitly check MIME-type (if provided) for supported image types
        String mime = element.getAttribute( "type" );
        // An empty type attribute falls back to the content type of the source URL. Empty and
        // fragment-only sources are skipped. An IOException leaves mime empty, and detection goes
        // on below.
        if ( TextUtils.isEmpty( mime ) )
        {
            try
            {
                ComputedValue source = box.getCssValue( CssProperty.RO_SOURCE );
                if ( CssValues.isNotNone( source ) && source.isStringOrIdent() )
                {
                    String data = source.getStringValue();
                    if( !data.isEmpty() && !data.startsWith( "#" ) )
                    {
                        mime = SecurityContext.trusted().getContentType(
                                SecurityContext.untrusted().withResourceType( ResourceType.OBJECT ).newURL(
                                        box.getBaseURI(), data, box.getLayoutContext().getURLStreamHandler() ) );
                    }
                }
            } catch ( IOException e )
            {
                // MalformedUrlException or ressource not found
            }
        }
        if ( !TextUtils.isEmpty( mime ) )
        {

            // Only these five image types and text/html are decided here. Any other MIME type
            // falls through to the checks on children and file suffix.
            if ( mime.equalsIgnoreCase( "image/svg+xml" ) || mime.equalsIgnoreCase( "image/tiff" )
                || mime.equalsIgnoreCase( "image/gif" )
                || mime.equalsIgnoreCase( "image/png" )
                || mime.equalsIgnoreCase( "image/jpeg" ) )
            {
                return new ImageReplacedElement();
            } else if ( mime.equalsIgnoreCase( "text/html" ) )
            {
                return new ForcedSourceReplacedElement();
            }

        }

        /* Test if there some <embed> elements. */
        NodeList nl = element.getChildNodes();
        // Only direct children are examined, and the first one named embed (in any case) wins.
        if (nl != null) {
            for (int j = 0; j < nl.getLength(); j++) {
                String typeName = nl.item(j).getNodeName();
                if (typeName.equalsIgnoreCase("embed")) {
                    return new EmbedReplacedElement(nl.item(j));
                }
            }
        }

        /* Test for a data attribute and interpret it according to it's file suffix type. */
        ComputedValue source = box.getCssValue( CssProperty.RO_SOURCE );
        String sourceString = CssValues.isNotNone( source ) && source.isStringOrIdent() ? source.getStringValue() : null;
        if ( sourceString != null && sourceString.length() > 0){
            // The suffixes are compared case-sensitively. Any other non-empty source becomes an
            // EmbedReplacedElement, so the param checks below run only when there is no source.
            if( sourceString.endsWith(".tiff") || sourceString.endsWith(".tif") || sourceString.endsWith(".svg")
                    || sourceString.endsWith(".gif") || sourceString.endsWith(".png") || sourceString.endsWith(".jpg")) {
                return new ImageReplacedElement();
            }else if(sourceString.endsWith(".html") || sourceString.endsWith(".xhtml") || sourceString.endsWith(".htm")) {
                return new ForcedSourceReplacedElement();
            }else {
                return new EmbedReplacedElement();
            }
        }

        /* Check and evaluate param elements. */
        if( nl != null ){
            int length = nl.getLength();
            for (int i = 0; i < length; i++) {
                Node child = nl.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element paramElement = (Element) child;
                    // Only a direct child element with name movie (in any case) and a non-empty
                    // value counts.
                    if (paramElement.getAttribute("name").equalsIgnoreCase("movie")) {
                        if (TextUtils.isNotEmpty(paramElement.getAttribute("value"))) {
                            return new EmbedReplacedElement();
                        }
                    }
                }
            }
        }

        /* Check for alternative and fallback content. */
        String fallbackText = element.getAttribute("alt");
        // getAttribute returns an empty string for a missing attribute, hence the length check.
        if ( fallbackText != null && fallbackText.length() > 0 )
            return new AltTextReplacedElement();

        // Text from all descendants serves as fallback when there is no alt attribute.
        StringBuilder text = this.collectText( element, null );
        if( text != null && text.length() > 0)
            return new AltTextReplacedElement( text.toString(), false );

        // Reached when no source, child or text identifies the content.
        return new BaseReplacedElement();
	}

	/**
	 * Depth-first walk that appends each non-blank text or CDATA node, trimmed and followed by one
	 * space. The builder is created lazily, so the result is null when there is no text. Example:
	 * text nodes "  Hello " and "World" give "Hello World ".
	 */
	private StringBuilder collectText( Node element, StringBuilder text )
    {
        NodeList childPages = element.getChildNodes();
        if( childPages != null )
        {
            for( int i = 0; i < childPages.getLength(); i++ )
            {
                Node page = childPages.item( i );
                if(NodeUtils.isTextOrCDATA( page ))
                {
                	String alt = page.getNodeValue();
                	if( alt != null && alt.trim().length() > 0 )
                	{
                		if (text == null)
                		{
                			text = new StringBuilder();
                		}
                		text.append( alt.trim() ).append( ' ' );
                	}
                } else
                {
                	// The recursion goes as deep as the element nesting.
                	text = this.collectText( page, text );
                }
            }
        }
        return text;
    }

	/**
	 * Gets the intrinsic width of the content of this element.
	 * 
	 * @param e The box of the replaced element.
	 * @return The intrinsic width in layout units.
	 */
	public float getIntrinsicWidth(LayoutBox e) {
		// Requires the box to have a replaced element. Unlike the hasFixed methods, there is no
		// null check here.
		return this.getContext().scaleLength(e.getReplacedElementImage().getIntrinsicWidth());
	}

	/**
	 * Gets the intrinsic height of the content of this element.
	 * 
	 * @param e The box of the replaced element.
	 * @return The intrinsic height in layout units.
	 */
	public float getIntrinsicHeight(LayoutBox e) {
		return this.getContext().scaleLength(e.getReplacedElementImage().getIntrinsicHeight());
	}

	/**
	 * Determines whether the element contents have a fixed width.
	 */
	public boolean hasFixedWidth(LayoutBox e) {
		if (e != null) {
			ReplacedElement replaced = e.getReplacedElementImage();
			// A null box or a box without a replaced element gives false. The same holds for the
			// two methods below.
			return replaced != null && replaced.isReplaced();
		}

		return false;
	}

	/**
	 * Determines whether the element contents have a fixed height.
	 */
	public boolean hasFixedHeight(LayoutBox e) {
		if (e != null) {
			ReplacedElement replaced = e.getReplacedElementImage();
			return replaced != null && replaced.isInline();
		}

		return false;
	}

	/**
	 * Determines whether the element contents have a fixed size.
	 */
	public boolean hasFixedSize(LayoutBox e) {
		if (e != null) {
			ReplacedElement replaced = e.getReplacedElementImage();
			return replaced != null && replaced.isVisible();
		}

		return false;
	}

	/**
	 * Determines whether the replaced content gives both an intrinsic width and height.
	 */
	public boolean hasIntrinsicSize(ReplacedElement replaced) {
		return replaced != null && replaced.hasIntrinsicWidth() && replaced.hasIntrinsicHeight();
	}

	/**
	 * Gets the intrinsic ratio.
	 */
	public float getIntrinsicRatio(LayoutBox e) {
		if (e != null) {
			ReplacedElement replaced = e.getReplacedElementImage();
			if (replaced != null) {
				// The ratio is whatever getAscent returns. Without a replaced element, the ratio
				// is infinity.
				return replaced.getAscent();
			}
		}

		/* Replaced element does not have an intrinsic ratio */
		return Float.POSITIVE_INFINITY;
	}

	/**
	 * Determines whether the element is a boxed element (currently only
	 * working for an inner XHTML box area - just like floats are).
	 */
	/**
	 * @return the boxes of this view whose replaced element is an inner XHTML document, in tree
	 * order (the views nested in this one)
	 */
	public java.util.List<LayoutBox> getElements() {
		java.util.List<LayoutBox> elements = new java.util.ArrayList<>();
		for (LayoutBox box = getContext(); box != null; box = box.getNextDescendant()) {
			if (TYPE_CSS_XHTML.equals(box.getReplacedElementType()) && box.getReplacedElementImage() instanceof InnerXhtmlElement) {
				elements.add(box);
			}
		}
		return elements;
	}

	public boolean isBoxedElement(ReplacedElement replaced) {
		return replaced instanceof InnerXhtmlElement;
	}

	/**
	 * Converts layout units to device specific values.
	 */
	public float aspectScale(ReplacedElement replaced, float value) {
		return value * replaced.getAscent();
	}

	/**
	 * Converts device specific values to layout units.
	 */
	public float inverseAspectScale(ReplacedElement replaced, float value) {
		// Avoid a division by zero
		float ratio = replaced.getAscent();
		// A zero ratio becomes infinity, so a finite value maps to 0 instead of dividing by zero.
		if (ratio == 0) {
			ratio = Float.POSITIVE_INFINITY;
		}
		return value / ratio;
	}

	/**
	 * Retrieves the containing box, e.g. for a content object.
	 * 
	 * @param e
	 *            The element to return details for.
	 * @return The rectangle containing the box.
	 */
	public FloatRect getContainingBox(LayoutBox e) {
		// 1 selects the padding rectangle, 2 the margin rectangle, and any other value the content
		// rectangle. Requires a replaced element.
		switch (e.getReplacedElementImage().getBaseline()) {
		case 1:
			return e.getPaddingRectangle();
		case 2:
			return e.getMarginRectangle();
		default:
			return e.getContentRectangle();
		}
	}

	/**
	 * Retrieves whether the size can be determined by the element itself, e.g.
	 * does not need a container for size requests.
	 * 
	 * @param replaced
	 *            The replaced element to evaluate.
	 * @return <code>true</code> if the element is self-sizing.
	 */
	public boolean isSelfSizing(ReplacedElement replaced) {
		Class<? extends ReplacedElement> cz = replaced.getClass();

		// Exact class comparison: subclasses of these types are not self-sizing.
		return cz == InnerXhtmlElement.class
				|| cz == ForcedSourceReplacedElement.class
				|| cz == EmbeddedSvgReplacedElement.class
				|| cz == BarcodeReplacedElement.class;
	}

	/**
	 * Puts a content model into the local cache.
	 * 
	 * @param url
	 *            The URL to cache.
	 * @param cm
	 *            The content model to store.
	 */
	public void putCache(String url, ContentProvider cm) {
		if (cm != null) {
			this.replacedElementCache.put(url, cm);
		} else {
			this.replacedElementCache.remove(url);
		}
	}

	/**
	 * Retrieves a content model for a given URL.
	 * 
	 * @param url
	 *            The URL to load.
	 * @return The stored data or <code>null</code> if the content model has not
	 *         been accessed before or there is no such model.
	 */
	public ContentFactory getCachedModel(String url) {
		ContentProvider cp = this.replacedElementCache.get(url);

		return cp != null ? cp.getContentFactory() : null;
	}

	/**
	 * Safely performs a float division (e.g. does not throw an exception if
	 * the divisor is zero). If the divisor is zero, zero is returned.
	 * 
	 * @param dividend
	 *            The dividend - typically the content width/height.
	 * @param divisor
	 *            The divisor - typically the ascent width/height.
	 */
	public static float safeDivide(float dividend, float divisor) {
		// Example: safeDivide(10, 4) is 2.5 and safeDivide(10, 0) is 0. An infinite dividend with
		// a zero divisor gives NaN.
		return dividend / (divisor != 0 ? divisor : Float.POSITIVE_INFINITY);
	}

	/**
	 * Draws the standard replaced element placeholder graphics.
	 * 
	 * @param g2d
	 *            The graphics context to use.
	 * @param width
	 *            The width of the placeholder box.
	 * @param height
	 *            The height of the placeholder box.
	 * @param el
	 *            The related box (used to retrieve the color handler).
	 */
	public static void paintPlaceholder(Graphics2D g2d, float width, float height, LayoutBox el) {
		// Gray is painted first, so silver overwrites the two corner pixels where the lines
		// overlap. The bottom and right lines sit at height - 1 and width - 1, inside the box.
		ColorContext colorContext = el.getLayoutContext().getColorContext();
		// Darker upper and left edges
		SpotColor2 col = colorContext.getColorFactory().parseString("gray");
		g2d.setColor(colorContext.getColorConverter().cachedColor(col));
		// top line
		g2d.fill(new Rectangle2D.Float(0, 0, width, 1));
		// left line
		g2d.fill(new Rectangle2D.Float(0, 0, 1, height));

		// Lighter lower and right edges
		col = colorContext.getColorFactory().parseString("silver");
		g2d.setColor(colorContext.getColorConverter().cachedColor(col));
		// bottom line
		g2d.fill(new Rectangle2D.Float(0, height - 1, width, 1));
		// right line
		g2d.fill(new Rectangle2D.Float(width - 1, 0, 1, height));
	}

	/**
	 * Detects if an object-element should use the fallback text instead of the object's source.
	 */
	private static final class ObjectFallbackAnalyzer
	{
		/**
		 * One analyzer is stored per document under this key, so its result cache lasts as long as
		 * the document.
		 */
		private static final String ANALYZER_KEY = "ObjectFallbackAnalyzer";
		private static final String UNKNOWN_TYPE_MIME = "application/x-unknown";
		private static final String LOAD_WARNING = "Object %%url%% could not be loaded";

		private final HashMap<String, Boolean> resultCache = new HashMap<>();
		private final Log log;

		private ObjectFallbackAnalyzer(Log log)
		{
			this.log = log;
		}

		public static boolean isFallbackNeeded(String replacedType, CascadedStyle style, Element element, Log log)
		{
			// A null element or documents of any other type never use the fallback.
			if ( element != null && element.getOwnerDocument() instanceof PSVIDocumentImplExt )
			{
				final ComputedValue sourceValue = style.getValue(CssProperty.RO_SOURCE);

				if ( sourceValue.isIdentValue( CssKeyword.NONE ) )
				{
					// no source: use the fallback
					return true;
				}else {
					String type = element.getAttribute( "type" );
					// Exactly this type value, compared case-sensitively, forces the fallback
					// without fetching anything.
					if ( type.equals( UNKNOWN_TYPE_MIME ) )
					{
						return true;
					}
					else
					{
						// for data-resources, check URL according to object behavior
						PSVIDocumentImplExt document = (PSVIDocumentImplExt) element.getOwnerDocument();

					 	// Created on first use. The log of that first call is kept, and logs
					 	// passed on later calls are ignored.
					 	ObjectFallbackAnalyzer analyzer = (ObjectFallbackAnalyzer) document.getUserData( ANALYZER_KEY );
						if ( analyzer == null )
						{
							analyzer = new ObjectFallbackAnalyzer( log );
							document.setUserData( ANALYZER_KEY, analyzer, null );
						}

						return analyzer.isResourceUnloadable( sourceValue, element, type, document.getURLStreamHandler() );
					}
				}
			}
			return false;
		}

		/**
		 * Determines if a given resource (initially and finally (in case of redirects)) can be loaded.
		 */
		private boolean isResourceUnloadable(ComputedValue sourceValue, Element element, String type, URLStreamHandler streamHandler )
		{
			// A source that is neither a URI nor a string or keyword never triggers the fallback.
			if ( sourceValue != null && (sourceValue.isURI() || sourceValue.isStringOrIdent()))
			{
				String sourceURLString = sourceValue.getStringValue();
				// determine absolute URL
				try
				{
					// A relative source is resolved against the element's base URI. A malformed
					// URL counts as unloadable and is not cached.
					sourceURLString = SecurityContext.untrusted().newURL( element.getBaseURI(), sourceURLString, streamHandler ).toExternalForm();
				}
				catch ( MalformedURLException e )
				{
					// treat as unloadable
					warnUnloadable( sourceURLString, e );
					return true;
				}
				// Results are cached per absolute URL, so each resource is checked once per
				// document. Failures are cached as unloadable too.
				Boolean unloadable = resultCache.get( sourceURLString );
				if ( unloadable == null )
				{
					try
					{
						unloadable = isUnknownContentType( sourceURLString, streamHandler, type );
					}
					catch ( IOException e )
					{
						unloadable = true;
						// warn if the resource can't be accessed (e.g. broken URL or URL not found)
						warnUnloadable( sourceURLString, e );
					}
					resultCache.put( sourceURLString, unloadable );
				}
				return unloadable;

			}
			return false;
		}

		/**
		 * Checks whether the resource has an unknown mime type.
		 *
		 * @param url the resource URL
		 * @param streamHandler stream handler to lookup the URL protocol
		 * @param type the mime type of the resource, if known
		 * @return <code>true</code> if the content type is unknown
		 * @throws IOException if the resource can't be accessed
		 */
		private static boolean isUnknownContentType( String url, URLStreamHandler streamHandler, String type ) throws IOException
		{
			String contentType = SecurityContext.trusted().getContentType(
					SecurityContext.untrusted().withResourceType( ResourceType.OBJECT  ).getCleanURL( SecurityContext.inert().newURL( url ), streamHandler ) );
			// Only this exact content type counts as unknown. Any other or null content type
			// counts as loadable.
			if ( UNKNOWN_TYPE_MIME.equals( contentType ) )
			{
				return true;
			}
			return false;
		}

		private void warnUnloadable( String url, Exception e )
		{
			// Without a log the warning is dropped, as happens with calls coming from
			// hasReplacedType.
			if ( log != null )
			{
				log.resourceWarning( ResourceType.OBJECT, LOAD_WARNING, url, e );
			}
		}
	}
}
