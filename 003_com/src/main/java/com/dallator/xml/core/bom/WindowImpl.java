/*
 * Provides the script-facing window object for one HTML document; createBrowsingContent builds it
 * and registers it as the document's default view. Helpers such as screen, location, navigator,
 * history, storage, console and CSS are created on first access and cached in fields, while
 * moving, scrolling, focusing and opening windows are ignored. Layout-dependent answers come from
 * a ViewRoot that the host sets or that is found through the layout of the document holding an
 * iframe. The parent window is the default view of the frame element's owner document, and timers,
 * events and on-handler properties go through the script context, the document and a per-window
 * handler map.
 */
package com.dallator.xml.core.bom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.MediaQueryListImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.css.dom.support.ListenerUtil.ListenerTarget;
import com.dallator.css.dom.support.ListenerUtil.Options2;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.w3c.dom.html.HTMLAppletElement;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.w3c.dom.html.HTMLFrameElement;
import com.dallator.w3c.dom.html.HTMLFrameSetElement;
import com.dallator.w3c.dom.html.HTMLIFrameElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.w3c.dom.html.HTMLObjectElement;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.MediaFeature.MediaFeatureName;
import com.dallator.xml.core.model.style.MediaQuery;
import com.dallator.xml.core.model.dom.html.EventHandlerMap;
import com.dallator.xml.core.model.dom.html.HTMLAreaElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLCollectionFilter;
import com.dallator.xml.core.model.dom.html.HTMLCollectionImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLEmbedElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * One instance serves as event target, CSS view and window interface at once, so the same object
 * is handed to scripts as window, self, frames and the document's default view.
 */
public class WindowImpl extends AbstractBomObject implements ListenerTarget, ViewCSS, com.dallator.xml.core.bom.interfaces.Window
{
	/**
	 * Event registration, dispatch, named access, nested frames and the CSS helper all go through
	 * this document, so those calls expect it to be non-null.
	 */
	private HTMLDocumentImpl document;

	/**
	 * Created on the first on-handler property access by getEventHandlerMap and then reused.
	 */
	private EventHandlerMap eventHandlerMap;
	/**
	 * Shared by setStatus and setDefaultStatus, so writing either one changes what both getters
	 * return.
	 */
	String status ="";
	String name ="";
	/**
	 * Null until the host calls setJavaScriptContext; until then the timer methods return null or
	 * do nothing, and getRo cannot be used.
	 */
	private JavaScriptContext javaScriptContext;
	private ScreenImpl screen;
	private LocationImpl location;
	private CssImpl css;
	private NavigatorImpl navigator;
	private ConsoleImpl console;

	private HistoryImpl history;

	private StorageImpl sessionStorage, localStorage;
	/**
	 * Negative until getDevicePixelRatio computes a value; once positive it acts as a cache and is
	 * never recomputed.
	 */
	private double devicePixelRatio = -1;

	/**
	 * The element that embeds this window in another document, or null for a window that is not
	 * nested; getParent, getTop and getOpener are all derived from it.
	 */
	private Element frameElement;
	private javax.swing.JFrame frame;

	/**
	 * Cached collection of the document's iframe elements, built by getNestedFrames once the
	 * document is known.
	 */
	private HTMLCollectionImpl nestedFrames;

	/**
	 * Only stores the two references; createBrowsingContent is the path that also registers the
	 * window as the document's default view, which getParent of nested windows relies on.
	 */
	public WindowImpl(HTMLDocumentImpl document,final Element frameElement )
	{
		super();
		this.document = document;
		this.frameElement = frameElement;
	}

	/**
	 * Windows are never reported as closed, consistent with close() doing nothing.
	 */
	public boolean getClosed()
	{
		return false;
	}

	public void setDefaultStatus( String status )
	{
		this.status = status;
	}
	public String getDefaultStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}

	/**
	 * Kept only in this field; named access in get(String) looks at element attributes, not at
	 * this value.
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * No browser chrome is modelled, so the inner size equals the outer size, which in turn is the
	 * screen's available size.
	 */
	public int getInnerWidth()
	{
		return getOuterWidth();
	}

	public int getInnerHeight()
	{
		return getOuterHeight();
	}


	/**
	 * Outer size and position are always read back from the screen, so the setters for them are
	 * ignored.
	 */
	public void setOuterWidth(int outerWidth )
	{
		// no-op
	}

	/**
	 * Derived from the lazily created screen, not from any host window size.
	 */
	public int getOuterWidth()
	{
		return getScreen().getAvailWidth();
	}

	public void setOuterHeight(int outerHeight )
	{
		//no-op;
	}

	public int getOuterHeight()
	{
		return getScreen().getAvailHeight();
	}

	/**
	 * Built once with whatever view root exists at the first call; if that is null, the ScreenImpl
	 * is built with null and is not rebuilt later.
	 */
	public ScreenImpl getScreen()
	{
		if ( screen == null )
		{
			screen = new ScreenImpl(getViewRoot());
		}
		return screen;
	}

	public void setScreenX(int screenX)
	{
		// no-op
	}
	/**
	 * Window position is the screen's available left and top offsets; setScreenX and setScreenY do
	 * not change it.
	 */
	public int getScreenX()
	{
		return getScreen().getAvailLeft();
	}


	public void setScreenY( int screenY)
	{
		// no-op
	}

	public int getScreenY()
	{
		return getScreen().getAvailTop();
	}

	/**
	 * Reads the resolution media feature from the view root's document model and converts it to
	 * dppx, so a configured resolution of 2dppx gives 2.0; an infinite resolution maps to 100.0.
	 */
	public double getDevicePixelRatio()
	{
		// Skip the lookup once a positive ratio has been cached.
		if ( devicePixelRatio <= 0 )
		{
			final ViewRoot viewRoot = getViewRoot();
			if ( viewRoot != null )
			{
				final CSSStyledDocument model = viewRoot.getModel();
				if ( model != null )
				{
					final MediaQuery mediaTypes = model.getMediaTypes();
					if ( mediaTypes != null )
					{
						final MediaFeature feature = mediaTypes.getFeature( MediaFeatureName.RESOLUTION );
						// Only a feature that really is the resolution feature is used; anything
						// else leaves the ratio unset.
						if ( feature != null && feature.getFeature() == MediaFeatureName.RESOLUTION )
						{
							final CSSValueImpl cssValue = feature.getCssValue();
							if ( cssValue != null )
							{
								if ( cssValue.isResolution() )
								{
									devicePixelRatio = cssValue.getFloatValue(CssUnit.DPPX);
								}
								else if ( cssValue.isIdentValue(CssKeyword.INFINITE) )
								{
									devicePixelRatio = 100.0;
								}
							}
						}
					}
				}
			}

		}

		// Any missing link in the chain (no view root, model, media types, feature or usable
		// value) ends here with 1.0, and that value is cached, so a view root set later does not
		// change the answer.
		if ( devicePixelRatio <= 0 )
		{
			devicePixelRatio = 1.0;
		}
		return devicePixelRatio;
	}

	/**
	 * The location receives the document URI as a string at first access, not the document, so
	 * later changes to the document URI are not seen by this cached object.
	 */
	public LocationImpl getLocation()
	{
		if ( location == null )
		{
			location = new LocationImpl(document.getDocumentURI());
		}
		return location;
	}

	/**
	 * Uses the top window's view root model, so every frame in the hierarchy describes the same
	 * outer environment; a missing top view root gives the navigator a null model.
	 */
	public NavigatorImpl getNavigator()
	{
		if ( navigator == null )
		{
			final ViewRoot topViewRoot = getTop().getViewRoot();
			navigator = new NavigatorImpl( (topViewRoot != null) ? topViewRoot.getModel() : null );
		}
		return navigator;
	}

	public HistoryImpl getHistory()
	{
		if ( history == null )
		{
			history = new HistoryImpl();
		}
		return history;
	}

	/**
	 * Each window gets its own session and local storage objects, created on first use; nothing
	 * here shares them between frames.
	 */
	public StorageImpl getSessionStorage()
	{
		if ( sessionStorage == null )
		{
			sessionStorage = new StorageImpl();
		}
		return sessionStorage;
	}

	public StorageImpl getLocalStorage()
	{
		if ( localStorage == null )
		{
			localStorage = new StorageImpl();
		}
		return localStorage;
	}

	/**
	 * Bound to the view root's log at first use; if no view root exists yet, the console is
	 * created with a null log and kept that way.
	 */
	public ConsoleImpl getConsole()
	{
		if ( console == null )
		{
			console = new ConsoleImpl( (getViewRoot() != null) ? getViewRoot().getLog() : null );
		}
		return console;
	}

	/**
	 * frames, self and window all resolve to this object, so indexed and named frame access
	 * reaches get(int) and get(String) on the window itself.
	 */
	public WindowImpl getFrames()
	{
		return this;
	}

	/**
	 * Returns this window (the script names window and self).
	 */
	public WindowImpl getSelf()
	{
		return this;
	}

	public WindowImpl getWindow()
	{
		return this;
	}

	@Override
	public DocumentView getDocument()
	{
		return document;
	}

	public void close()
	{
		// no-op
	}

	public void stop()
	{
		// no-op
	}

	public void focus()
	{
		// no-op
	}

	public void blur()
	{
		// no-op
	}

	/**
	 * Opening new windows is not supported: every open overload funnels here and yields null, e.g.
	 * open() passes about:blank, then _blank, then null features, then replace false.
	 */
	public WindowImpl open(String strUrl, String strWindowName, String strWindowFeatures, boolean replace)
	{
		// not supported
		return null;
	}

	public WindowImpl open(String strUrl, String strWindowName, String strWindowFeatures )
	{
		return open( strUrl, strWindowName, strWindowFeatures, false );
	}

	public WindowImpl open(String strUrl, String strWindowName )
	{
		return open( strUrl, strWindowName, null );
	}

	public WindowImpl open(String strUrl )
	{
		return open( strUrl, "_blank" );
	}

	/**
	 * Modal dialogs are not shown; every overload ends here and returns the empty string.
	 */
	public String showModalDialog(String strUrl, Object varArguments, String strFeatures )
	{
		return "";
	}

	public String showModalDialog(String strUrl, Object varArguments )
	{
		return showModalDialog( strUrl, varArguments, null );
	}

	public String showModalDialog(String strUrl )
	{
		return showModalDialog( strUrl, null );
	}

	public WindowImpl open()
	{
		return open( "about:blank" );
	}

	/**
	 * A top-level window is its own parent, so that case reports no opener; a nested window
	 * reports its parent as opener.
	 */
	public WindowImpl getOpener()
	{
		final WindowImpl parent = getParent();
		return parent != this ? parent : null;
	}


	/**
	 * Alert, confirm and prompt only forward the message to the console; no user is asked.
	 */
	public void alert(String message )
	{
		getConsole().alert( message );
	}

	public void print()
	{
		// no-op
	}

	public void postMessage( Object message, String targetOrigin, Object transfer )
	{
		// no-op
	}

	public void postMessage( Object message, String targetOrigin )
	{
		postMessage( message, targetOrigin, null );
	}

	/**
	 * Always answers true, as if the user had accepted.
	 */
	public boolean confirm(String message )
	{
		getConsole().confirm( message );
		return true;
	}

	/**
	 * Returns the supplied default unchanged, so prompt(message) yields the empty string.
	 */
	public String prompt(String message, String valueToReturnOnNullInput )
	{
		getConsole().prompt( message );
		return valueToReturnOnNullInput;
	}

	public String prompt(String message )
	{
		return prompt( message, "" );
	}


	/**
	 * Returns null when there is no view root, no document model, or the model yields no cascaded
	 * style for the element and pseudo-element; otherwise the cascaded style is wrapped together
	 * with the view root and element for resolution.
	 */
	@Override
	public ResolvedComputedStyle getComputedStyle(Element elt, String pseudoElt )
	{
		final ViewRoot viewRoot = getViewRoot();
		if ( viewRoot == null )
		{
			return null;
		}
		final CSSStyledDocument model = viewRoot.getModel();
		if ( model == null )
		{
			return null;
		}

		final CascadedStyle computedStyle = model.getComputedStyle( elt, pseudoElt );
		if ( computedStyle == null )
		{
			return null;
		}
		else
		{
			return new ResolvedComputedStyle( viewRoot, elt, computedStyle );
		}
	}

	public ResolvedComputedStyle getComputedStyle(Element elt )
	{
		return getComputedStyle( elt, null );
	}

	/**
	 * No scrolling is modelled: offsets are always 0, and the scroll, scrollTo and scrollBy
	 * overloads are ignored.
	 */
	public long getScrollX()
	{
		return 0;
	}

	public long getPageXOffset()
	{
		return getScrollX();
	}

	public long getScrollY()
	{
		return 0;
	}

	public long getPageYOffset()
	{
		return getScrollY();
	}

	public void scroll(long x, long y )
	{
		// no-op
	}

	public void scroll(Object options )
	{
		// no-op
	}

	public void scrollTo(long x, long y )
	{
		// no-op
	}

	public void scrollTo(Object options )
	{
		// no-op
	}


	public void scrollBy(long x, long y )
	{
		// no-op
	}

	public void scrollBy(Object options )
	{
		// no-op
	}

	/**
	 * Moving and resizing the window are ignored.
	 */
	public void moveBy(int x, int y )
	{
		// no-op
	}


	public void moveTo(int x, int y )
	{
		// no-op
	}

	public void resizeBy(int x, int y )
	{
		// no-op
	}

	public void resizeTo(int x, int y )
	{
		// no-op
	}

    /**
     * Delegates to the URI component escaper.
     */
    public String escape(String data) {
        return UrlUtils.escapeUriComponent(data);
    }

    /**
     * Plus signs are turned into %2B first because URLDecoder would otherwise decode them to
     * spaces, while unescape keeps them; for example a+b%20c becomes a+b c. Malformed escapes make
     * URLDecoder throw IllegalArgumentException, and then the input is returned unchanged; a null
     * argument throws from replace.
     */
    public String unescape(String buf) {
        try {
            return URLDecoder.decode(buf.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return buf;
        }
    }

    public String atob(String data) {
        // Each decoded byte becomes one character of the text.
        return new String(TextUtils.base64Decode(data), StandardCharsets.ISO_8859_1);
    }

    /**
     * Characters above U+00FF have no ISO-8859-1 byte, so getBytes substitutes the charset's
     * replacement byte for them before encoding.
     */
    public String btoa(String data) {
        // Each character of the text becomes one byte before encoding.
        return TextUtils.base64Encode(data.getBytes(StandardCharsets.ISO_8859_1));
    }

	/**
	 * Queued like a timeout with a delay of 0.
	 */
	public Object setImmediate(Object handler )
	{
		return setTimeout( handler, 0 );
	}

	/**
	 * Hands the handler to the script context's task queue with the repeat flag false; the handle
	 * is whatever the context returns, and null when no context has been set.
	 */
	public Object setTimeout( Object handler, int timeout )
	{
		if ( javaScriptContext != null )
		{
			return javaScriptContext.queueTask( handler, timeout, false );
		}
		return null;
	}

	/**
	 * Same queue as setTimeout, but the third argument true marks the task as repeating.
	 */
	public Object setInterval( Object handler, int timeout )
	{
		if ( javaScriptContext != null )
		{
			return javaScriptContext.queueTask( handler, timeout, true );
		}
		return null;
	}

	/**
	 * Timeouts, intervals and animation frames share one queue, so clearInterval and
	 * cancelAnimationFrame reuse this cancel path.
	 */
	public void clearTimeout( Object handle )
	{
		if ( javaScriptContext != null )
		{
			javaScriptContext.cancel( handle );
		}
	}

	public void clearInterval( Object handle )
	{
		clearTimeout( handle );
	}

	/**
	 * Animation frames are queued as one-shot tasks with a fixed delay of 30.
	 */
	public Object requestAnimationFrame(Object handler )
	{
		return setTimeout( handler, 30 );
	}

	public void cancelAnimationFrame( Object handle )
	{
		clearTimeout( handle );
	}

	/**
	 * Must be called by the host before scripts use timers or getRo.
	 */
	@HideFromJs
	public void setJavaScriptContext(JavaScriptContext javaScriptContext)
	{
		this.javaScriptContext = javaScriptContext;
	}

	/**
	 * Returns MediaQueryList based on the given (media query) string.
	 *
	 * @param query DOMString with a media query condition.
	 * @return A MediaQueryList object representing the media query condition; whether it matches is evaluated once,
	 *         when the list is created.
	 */
	public MediaQueryListImpl matchMedia(String query )
	{
		// Defaults returned when the query cannot be parsed or yields no media: no match, and the
		// media text not all.
		boolean matches = false;
		String actualQueryMedia = "not all";
		// A blank query matches and reports empty media text without any parsing; the query itself
		// must not be null.
		if ( query.trim().isEmpty() )
		{
			return new MediaQueryListImpl( true, "" );
		}
		try
		{
			// Requires a view root with a document model; only IOException from parsing is caught
			// here.
			final CSSStyledDocument ssd = getViewRoot().getModel();
			// The query is wrapped in an empty @media rule so the ordinary stylesheet parser can
			// read it; e.g. (min-width: 600px) is parsed as @media (min-width: 600px){}.
			final InputSource source = new InputSource( new StringReader( "@media " + query + "{}" ) );
			final CSSMediaRuleImpl mediaRule = (CSSMediaRuleImpl) ssd.getParser().parseRule( source );
			// A rule with no media queries leaves the defaults in place.
			if ( mediaRule != null && mediaRule.getMedia().getLength() > 0 )
			{
				actualQueryMedia = mediaRule.getMedia().toString();
				final MediaQuery mediaFeatures = ssd.getMediaTypes();
				final MediaListImpl mediaListImpl = (MediaListImpl) mediaRule.getMedia();
				// Matching compares the parsed media list with the document's media types under
				// the document's configuration.
				matches = mediaFeatures.matchesConfig( mediaListImpl, ssd.getConfiguration() );
			}
		} catch ( IOException io )
		{

		}
		return new MediaQueryListImpl( matches, actualQueryMedia );
	}

	/**
	 * Returns the top of the browsing context hierarchy.
	 *
	 * @return The top of the hierarchy of browsing contexts in which the current browsing context is nested. This can
	 *         be the current window object.
	 */
	public WindowImpl getTop()
	{
		// Walks up until a window is its own parent. Example: C nested in B nested in A; start
		// with top B and current C, then top A and current B, then A.getParent() returns A, equal
		// to current A, so A is returned.
		WindowImpl top = getParent();
		WindowImpl current = this;
		while ( top != current )
		{
			current = top;
			top = top.getParent();
		}
		return top;
	}

	/**
	 * Returns the current browsing context’s parent browsing context.
	 * @return The window of the document containing the frame element. When the browsing context is the top of the
	 * browsing context hierarchy, this is the current window object.
	 */
	public WindowImpl getParent()
	{
		// A window with no frame element, or whose frame element is not in an HTMLDocumentImpl
		// with a WindowImpl default view, is treated as top-level.
		if ( frameElement != null )
		{
			final Document ownerDocument = frameElement.getOwnerDocument();
			if ( ownerDocument instanceof HTMLDocumentImpl )
			{
				final AbstractView defaultView = ((HTMLDocumentImpl) ownerDocument).getDefaultView();
				if ( defaultView instanceof WindowImpl )
				{
					return (WindowImpl) defaultView;
				}
			}
		}

		// Without a parent browsing context, the parent is the current browsing context itself.
		return this;
	}

	/**
	 * Returns the element for the current browsing context.
	 *
	 * @return The element embedding the current browsing context, or null if the current browsing context is not a
	 *         nested browsing context.
	 */
	public Element getFrameElement()
	{
		return frameElement;
	}

	/**
	 * Returns the number of nested browsing context
	 * @return the number of nested browsing context the browsing context has.
	 */
	public int getLength()
	{
		// Count and index both use the same cached collection of iframe elements in this window's
		// document; without a document there are none.
		final HTMLCollectionImpl nestedFrames = getNestedFrames();
		return nestedFrames!=null?nestedFrames.getLength():0;

	}
	/**
	 * Returns the content window of the iframe at index, or null when the index is out of range or
	 * there is no document.
	 */
	public WindowImpl get(int index)
	{
		final HTMLCollectionImpl nestedFrames = getNestedFrames();
		if ( nestedFrames != null )
		{
			final HTMLIFrameElementImpl item = (HTMLIFrameElementImpl) nestedFrames.item( index );
			if ( item != null )
			{
				return (WindowImpl) item.getContentWindow();
			}
		}
		return null;
	}

	/**
	 * Built at most once; the filter accepts every HTMLIFrameElement.
	 */
	private HTMLCollectionImpl getNestedFrames()
	{
		if (nestedFrames == null && document != null)
		{
			nestedFrames = new HTMLCollectionImpl(document, new NestedBrowsingContextFilter(), true);
		}
		return nestedFrames;
	}

	/**
	 * Named access for window[name]: builds a fresh filtered collection on each call and returns
	 * the single matching element directly, the whole collection when several match, and null when
	 * none match or named access is disabled. For example, two forms named login give a collection
	 * of two.
	 */
	public Object get(String arg0 )
	{
        if ( document != null && !disableNamedAccess)
        {
            final HTMLCollectionImpl coll = new HTMLCollectionImpl( document, new NamedElementFilter( arg0 ), true );
			if ( coll != null && coll.getLength() != 0 )
			{
				return ( coll.getLength()== 1 ? coll.item( 0 ) : coll );
			}
        }
		return null;
	}

	/**
	 * Set by the host to turn off get(String) lookups; false by default.
	 */
	private boolean disableNamedAccess = false;
	@HideFromJs
	public void setDisableNamedAccess( boolean disable )
	{
		disableNamedAccess  = disable;
	}

	/**
	 * Boolean-capture listeners are stored by the document with this window as target, so
	 * dispatchEvent below reaches them.
	 */
	@Override
	@IdlParams(validCounts = {2, 3, 4}, nonOptionalCount = 2, nullables = 1)
	 public void addEventListener(String type, EventListener listener, boolean useCapture )
	{
		document.addEventListener( this, type, listener, useCapture );
	}


	@Override
	@IdlParams(validCounts = {2, 3}, nonOptionalCount = 2, nullables = 1)
	 public void removeEventListener(String type, EventListener listener, boolean useCapture )
	{
		document.removeEventListener( this, type, listener, useCapture );
	}

	/**
	 * The options-object form is handled by ListenerUtil with this window as the listener target.
	 */
	@Override
	public void addEventListener(String type, EventListener listener, Options2 options )
	{
		ListenerUtil.addListener(type, listener, options, this);
	}

	@Override
	public void removeEventListener(String type, EventListener listener, Options2 options )
	{
		ListenerUtil.removeListener(type, listener, options, this);
	}

	/**
	 * Dispatch is run by the document with this window as the target.
	 */
	@Override
	public boolean dispatchEvent( Event evt ) throws EventException
	{
		return document.dispatchEvent(this, evt);
	}

	/**
	 * Lazily created and bound to both the document and this window; every on-handler property
	 * below shares this one map.
	 */
	final EventHandlerMap getEventHandlerMap()
	{
		if ( eventHandlerMap == null )
		{
			eventHandlerMap = new EventHandlerMap( document, this );
		}
		return eventHandlerMap;
	}

	/**
	 * Each onX property pair follows this pattern: the setter stores the value through the
	 * IDL-attribute path of the event handler map under the property name, and the getter reads
	 * the handler stored under that same name, so the two strings must match exactly.
	 */
	public void setOnabort(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onabort", value );
	}

	public Object getOnabort()
	{
		return getEventHandlerMap().getEventHandler( "onabort" );
	}

	public void setOnafterprint(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onafterprint", value );
	}

	public Object getOnafterprint()
	{
		return getEventHandlerMap().getEventHandler( "onafterprint" );
	}

	public void setOnbeforeprint(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onbeforeprint", value );
	}

	public Object getOnbeforeprint()
	{
		return getEventHandlerMap().getEventHandler( "onbeforeprint" );
	}

	public void setOnbeforeunload(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onbeforeunload", value );
	}

	public Object getOnbeforeunload()
	{
		return getEventHandlerMap().getEventHandler( "onbeforeunload" );
	}

	public void setOnblur(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onblur", value );
	}

	public Object getOnblur()
	{
		return getEventHandlerMap().getEventHandler( "onblur" );
	}

	public void setOncancel(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oncancel", value );
	}

	public Object getOncancel()
	{
		return getEventHandlerMap().getEventHandler( "oncancel" );
	}

	public void setOncanplay(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oncanplay", value );
	}

	public Object getOncanplay()
	{
		return getEventHandlerMap().getEventHandler( "oncanplay" );
	}

	public void setOncanplaythrough(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oncanplaythrough", value );
	}

	public Object getOncanplaythrough()
	{
		return getEventHandlerMap().getEventHandler( "oncanplaythrough" );
	}

	public void setOnchange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onchange", value );
	}

	public Object getOnchange()
	{
		return getEventHandlerMap().getEventHandler( "onchange" );
	}

	public void setOnclick(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onclick", value );
	}

	public Object getOnclick()
	{
		return getEventHandlerMap().getEventHandler( "onclick" );
	}

	public void setOnclose(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onclose", value );
	}

	public Object getOnclose()
	{
		return getEventHandlerMap().getEventHandler( "onclose" );
	}

	public void setOncontextmenu(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oncontextmenu", value );
	}

	public Object getOncontextmenu()
	{
		return getEventHandlerMap().getEventHandler( "oncontextmenu" );
	}

	public void setOncuechange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oncuechange", value );
	}

	public Object getOncuechange()
	{
		return getEventHandlerMap().getEventHandler( "oncuechange" );
	}

	public void setOndblclick(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondblclick", value );
	}

	public Object getOndblclick()
	{
		return getEventHandlerMap().getEventHandler( "ondblclick" );
	}

	public void setOndrag(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondrag", value );
	}

	public Object getOndrag()
	{
		return getEventHandlerMap().getEventHandler( "ondrag" );
	}

	public void setOndragend(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondragend", value );
	}

	public Object getOndragend()
	{
		return getEventHandlerMap().getEventHandler( "ondragend" );
	}

	public void setOndragenter(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondragenter", value );
	}

	public Object getOndragenter()
	{
		return getEventHandlerMap().getEventHandler( "ondragenter" );
	}

	public void setOndragleave(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondragleave", value );
	}

	public Object getOndragleave()
	{
		return getEventHandlerMap().getEventHandler( "ondragleave" );
	}

	public void setOndragover(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondragover", value );
	}

	public Object getOndragover()
	{
		return getEventHandlerMap().getEventHandler( "ondragover" );
	}

	public void setOndragstart(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondragstart", value );
	}

	public Object getOndragstart()
	{
		return getEventHandlerMap().getEventHandler( "ondragstart" );
	}

	public void setOndrop(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondrop", value );
	}

	public Object getOndrop()
	{
		return getEventHandlerMap().getEventHandler( "ondrop" );
	}

	public void setOndurationchange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ondurationchange", value );
	}

	public Object getOndurationchange()
	{
		return getEventHandlerMap().getEventHandler( "ondurationchange" );
	}

	public void setOnemptied(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onemptied", value );
	}

	public Object getOnemptied()
	{
		return getEventHandlerMap().getEventHandler( "onemptied" );
	}

	public void setOnended(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onended", value );
	}

	public Object getOnended()
	{
		return getEventHandlerMap().getEventHandler( "onended" );
	}

	public void setOnerror(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onerror", value );
	}

	public Object getOnerror()
	{
		return getEventHandlerMap().getEventHandler( "onerror" );
	}

	public void setOnfocus(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onfocus", value );
	}

	public Object getOnfocus()
	{
		return getEventHandlerMap().getEventHandler( "onfocus" );
	}

	public void setOnhaschange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onhaschange", value );
	}

	public Object getOnhaschange()
	{
		return getEventHandlerMap().getEventHandler( "onhaschange" );
	}

	public void setOninput(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oninput", value );
	}

	public Object getOninput()
	{
		return getEventHandlerMap().getEventHandler( "oninput" );
	}

	public void setOninvalid(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "oninvalid", value );
	}

	public Object getOninvalid()
	{
		return getEventHandlerMap().getEventHandler( "oninvalid" );
	}

	public void setOnkeydown(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onkeydown", value );
	}

	public Object getOnkeydown()
	{
		return getEventHandlerMap().getEventHandler( "onkeydown" );
	}

	public void setOnkeypress(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onkeypress", value );
	}

	public Object getOnkeypress()
	{
		return getEventHandlerMap().getEventHandler( "onkeypress" );
	}

	public void setOnkeyup(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onkeyup", value );
	}

	public Object getOnkeyup()
	{
		return getEventHandlerMap().getEventHandler( "onkeyup" );
	}

	public void setOnload(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onload", value );
	}

	public Object getOnload()
	{
		return getEventHandlerMap().getEventHandler( "onload" );
	}

	public void setOnloadeddata(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onloadeddata", value );
	}

	public Object getOnloadeddata()
	{
		return getEventHandlerMap().getEventHandler( "onloadeddata" );
	}

	public void setOnloadedmetadata(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onloadedmetadata", value );
	}

	public Object getOnloadedmetadata()
	{
		return getEventHandlerMap().getEventHandler( "onloadedmetadata" );
	}

	public void setOnloadstart(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onloadstart", value );
	}

	public Object getOnloadstart()
	{
		return getEventHandlerMap().getEventHandler( "onloadstart" );
	}

	public void setOnmessage(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmessage", value );
	}

	public Object getOnmessage()
	{
		return getEventHandlerMap().getEventHandler( "onmessage" );
	}

	public void setOnmousedown(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmousedown", value );
	}

	public Object getOnmousedown()
	{
		return getEventHandlerMap().getEventHandler( "onmousedown" );
	}

	public void setOnmousemove(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmousemove", value );
	}

	public Object getOnmousemove()
	{
		return getEventHandlerMap().getEventHandler( "onmousemove" );
	}

	public void setOnmouseout(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmouseout", value );
	}

	public Object getOnmouseout()
	{
		return getEventHandlerMap().getEventHandler( "onmouseout" );
	}

	public void setOnmouseover(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmouseover", value );
	}

	public Object getOnmouseover()
	{
		return getEventHandlerMap().getEventHandler( "onmouseover" );
	}

	public void setOnmouseup(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmouseup", value );
	}

	public Object getOnmouseup()
	{
		return getEventHandlerMap().getEventHandler( "onmouseup" );
	}

	public void setOnmousewheel(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onmousewheel", value );
	}

	public Object getOnmousewheel()
	{
		return getEventHandlerMap().getEventHandler( "onmousewheel" );
	}

	public void setOnoffline(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onoffline", value );
	}

	public Object getOnoffline()
	{
		return getEventHandlerMap().getEventHandler( "onoffline" );
	}

	public void setOnonline(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ononline", value );
	}

	public Object getOnonline()
	{
		return getEventHandlerMap().getEventHandler( "ononline" );
	}

	public void setOnpause(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onpause", value );
	}

	public Object getOnpause()
	{
		return getEventHandlerMap().getEventHandler( "onpause" );
	}

	public void setOnplay(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onplay", value );
	}

	public Object getOnplay()
	{
		return getEventHandlerMap().getEventHandler( "onplay" );
	}

	public void setOnplaying(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onplaying", value );
	}

	public Object getOnplaying()
	{
		return getEventHandlerMap().getEventHandler( "onplaying" );
	}

	public void setOnpagehide(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onpagehide", value );
	}

	public Object getOnpagehide()
	{
		return getEventHandlerMap().getEventHandler( "onpagehide" );
	}

	public void setOnpageshow(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onpageshow", value );
	}

	public Object getOnpageshow()
	{
		return getEventHandlerMap().getEventHandler( "onpageshow" );
	}

	public void setOnpopstate(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onpopstate", value );
	}

	public Object getOnpopstate()
	{
		return getEventHandlerMap().getEventHandler( "onpopstate" );
	}

	public void setOnprogress(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onprogress", value );
	}

	public Object getOnprogress()
	{
		return getEventHandlerMap().getEventHandler( "onprogress" );
	}

	public void setOnratechange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onratechange", value );
	}

	public Object getOnratechange()
	{
		return getEventHandlerMap().getEventHandler( "onratechange" );
	}

	public void setOnreset(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onreset", value );
	}

	public Object getOnreset()
	{
		return getEventHandlerMap().getEventHandler( "onreset" );
	}

	public void setOnresize(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onresize", value );
	}

	public Object getOnresize()
	{
		return getEventHandlerMap().getEventHandler( "onresize" );
	}

	public void setOnscroll(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onscroll", value );
	}

	public Object getOnscroll()
	{
		return getEventHandlerMap().getEventHandler( "onscroll" );
	}

	public void setOnseeked(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onseeked", value );
	}

	public Object getOnseeked()
	{
		return getEventHandlerMap().getEventHandler( "onseeked" );
	}

	public void setOnseeking(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onseeking", value );
	}

	public Object getOnseeking()
	{
		return getEventHandlerMap().getEventHandler( "onseeking" );
	}

	public void setOnselect(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onselect", value );
	}

	public Object getOnselect()
	{
		return getEventHandlerMap().getEventHandler( "onselect" );
	}

	public void setOnshow(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onshow", value );
	}

	public Object getOnshow()
	{
		return getEventHandlerMap().getEventHandler( "onshow" );
	}

	public void setOnstalled(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onstalled", value );
	}

	public Object getOnstalled()
	{
		return getEventHandlerMap().getEventHandler( "onstalled" );
	}

	public void setOnstorage(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onstorage", value );
	}

	public Object getOnstorage()
	{
		return getEventHandlerMap().getEventHandler( "onstorage" );
	}

	public void setOnsubmit(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onsubmit", value );
	}

	public Object getOnsubmit()
	{
		return getEventHandlerMap().getEventHandler( "onsubmit" );
	}

	public void setOnsuspend(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onsuspend", value );
	}

	public Object getOnsuspend()
	{
		return getEventHandlerMap().getEventHandler( "onsuspend" );
	}

	public void setOntimeupdate(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "ontimeupdate", value );
	}

	public Object getOntimeupdate()
	{
		return getEventHandlerMap().getEventHandler( "ontimeupdate" );
	}

	public void setOnunload(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onunload", value );
	}

	public Object getOnunload()
	{
		return getEventHandlerMap().getEventHandler( "onunload" );
	}

	public void setOnvolumechange(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onvolumechange", value );
	}

	public Object getOnvolumechange()
	{
		return getEventHandlerMap().getEventHandler( "onvolumechange" );
	}

	public void setOnwaiting(Object value )
	{
		getEventHandlerMap().setEventHandlerByIDLAttr( "onwaiting", value );
	}

	public Object getOnwaiting()
	{
		return getEventHandlerMap().getEventHandler( "onwaiting" );
	}

	/**
	 * Matches elements that window named access can expose: the listed embedding, link, image and
	 * form element kinds by their name attribute, and any HTMLElement by its id.
	 */
	static final class NamedElementFilter implements HTMLCollectionFilter
	{
		private final String name;

		public NamedElementFilter(String name )
		{
			this.name = name;
		}

		@Override
		public boolean acceptNode(Node elt )
		{
			// The single-argument form checks against the name given to the constructor.
			return acceptNodeInternal( elt, name );
		}

		@Override
		public boolean acceptNode(Node elt, String expr )
		{
			// The two-argument form first requires expr to equal the stored name, so the filter
			// never matches any other name.
			return ( expr != null && expr.equals( name ) && acceptNodeInternal( elt, expr ) );
		}

		public boolean acceptNodeInternal(Node elt, String expr )
		{
			// Example: an img with name logo matches logo; a div with name logo does not, but a
			// div with id logo does, through the second branch.
			if ( ( elt instanceof HTMLAnchorElement || elt instanceof HTMLAppletElement || elt instanceof HTMLAreaElementImpl
					|| elt instanceof HTMLEmbedElementImpl || elt instanceof HTMLFormElement
					|| elt instanceof HTMLFrameElement || elt instanceof HTMLFrameSetElement
					|| elt instanceof HTMLIFrameElement || elt instanceof HTMLImageElement || elt instanceof HTMLObjectElement )
					&& expr != null
					&& expr.equals( ( (Element) elt ).getAttribute( "name" ) ) )
			{
				return true;
			}
			else
			{
				if ( elt instanceof HTMLElement && expr != null && expr.equals( ( (HTMLElement) elt ).getAttribute( "id" ) ) )
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}


	/**
	 * Either set directly by the host or resolved lazily from the iframe element in getViewRoot.
	 */
	private ViewRoot viewRoot;
	/**
	 * The iframe node that shows this window's document inside another layout; used only to find
	 * the inner view root.
	 */
	private Node iframeElement;

	@HideFromJs
	public ViewRoot getViewRoot()
	{
		// Resolves and caches an iframe's inner view root through the iframe's box in its owner
		// document's layout, only when that layout is valid and the box's replaced content is an
		// inner XHTML element; otherwise viewRoot stays null and the lookup is tried again on the
		// next call.
		if ( viewRoot == null && iframeElement != null )
		{
			try
			{
				final ViewRoot iframeViewRoot = DomUtils.getComputedStyle(  iframeElement.getOwnerDocument() );
				// Auto update is switched on for the lookup, and the value this call returns is
				// passed back in the finally block, even when the lookup throws.
				boolean autoUpdate = JsToolkit.setViewRootAutoUpdate( true, iframeViewRoot );
				try
				{
					if ( iframeViewRoot.isLayoutValid() )
					{
						final LayoutBox iframeBox = iframeViewRoot.getBox(iframeElement);
						if ( iframeBox != null )
						{
							final ReplacedElement replacedElementImage = iframeBox.getReplacedElementImage();
							if ( replacedElementImage instanceof InnerXhtmlElement )
							{
								setViewRoot( ((InnerXhtmlElement) replacedElementImage).getInnerContext() );
							}
						}
					}
				} finally
				{
					JsToolkit.setViewRootAutoUpdate( autoUpdate, iframeViewRoot );
				}

			} catch ( Exception e )
			{
				// view root not available
			}

		}
		return viewRoot;
	}

	@HideFromJs
	public void setViewRoot(ViewRoot viewRoot)
	{
		this.viewRoot = viewRoot;
	}

	/**
	 * The host's frame (the preview GUI's main window); null detaches it.
	 */
	@HideFromJs
	public void setFrame(javax.swing.JFrame frame)
	{
		this.frame = frame;
	}

	@HideFromJs
	public void setIframeElement(Node iframe)
	{
		this.iframeElement = iframe;
	}

	/**
	 * Creates a top-level window with no frame element.
	 */
	public static WindowImpl createBrowsingContent(HTMLDocumentImpl document) {
		return createBrowsingContent(document, null);
	}
	/**
	 * The window is registered as the document's default view so that windows of nested documents
	 * can find it through getParent.
	 */
	public static WindowImpl createBrowsingContent(HTMLDocumentImpl document, final Element frameElement)
	{
		final WindowImpl win = new WindowImpl(document, frameElement);
		document.setDefaultView(win);
		return win;
	}

	/**
	 * Requires the script context to have been set; otherwise this throws NullPointerException.
	 */
	public RoProvider getRo()
	{
		return javaScriptContext.getRoProvider();
	}

	/**
	 * Exposed to scripts as CSS and created once per window for this document.
	 */
	@JSName(name="CSS")
	public CssImpl getCSS()
	{
		if (css == null)
		{
			css = new CssImpl(document);
		}
		return css;
	}

	/**
	 * Accepts every iframe element for frames length and indexing; the named form never matches,
	 * so lookups by name through this filter find nothing.
	 */
	static final class NestedBrowsingContextFilter implements HTMLCollectionFilter
	{
		@Override
		public boolean acceptNode(Node elt )
		{
			return elt instanceof HTMLIFrameElement;
		}

		@Override
		public boolean acceptNode(Node elt, String expr )
		{
			return false;
		}
	}

}
