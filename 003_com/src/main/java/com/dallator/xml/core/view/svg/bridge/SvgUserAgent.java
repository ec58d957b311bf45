package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.apache.batik.anim.dom.SVGDOMImplementation;
import com.dallator.apache.batik.bridge.ExternalResourceSecurity;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.bridge.NoLoadScriptSecurity;
import com.dallator.apache.batik.bridge.RelaxedExternalResourceSecurity;
import com.dallator.apache.batik.bridge.ScriptSecurity;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.util.ParsedURL;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.svg.SVGDocument;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.image.SvgLoader;

import java.awt.Color;
import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Batik User Agent adapter implementation.
 */
public final class SvgUserAgent extends UserAgentAdapter
{

  /**
   * Constant holding the cache control instance key.
   */
  private static final String resourceCacheKey = ResourceCache.class.getName();

  /**
   * Locations of the user agent style sheets of the SVG DOM implementations.
   */
  private static final Set<String> userAgentStyleSheets = loadUserAgentStyleSheets();

  /**
   * Relaxed security for external resources.
   */
  private static final RelaxedExternalResourceSecurity externalResourceSecurity = new RelaxedExternalResourceSecurity( null, null );

  /**
   * Holds the log.
   */
  private final Log log;

  /**
   * Adapted font resolver.
   */
  private final FontResolver fontResolver;

  /**
   * Holds the styled element to relate SVG against.
   */
  private final LayoutBox styledElement;

  /**
   * Resource control: Cache for DOM resource access.
   */
  private final ResourceCache resourceCache;

  /**
   * URL stream handler to use for SVGs.
   */
  private final URLStreamHandler urlStreamHandler;

  /**
   * Viewport size. Varies depending on the actual image size.
   */
  private final ViewportSize viewportSize;

  /**
   * Creates a new {@link SvgUserAgent} instance.
   */
  public SvgUserAgent( ViewRoot renderContext, com.dallator.xml.core.view.font.FontResolver fontInfo, LayoutBox styledElement, ViewportSize viewportSize )
  {
    super();

    // Falls back to a fresh Log, so log.warn never runs against null.
    this.log = renderContext.getLog() != null ? renderContext.getLog() : new Log();
    this.styledElement = styledElement;

    this.urlStreamHandler = renderContext.getUrlStreamHandler();

    this.viewportSize = viewportSize;

    // Double-checked creation under the render context's lock. All user agents of one render
    // context share a single ResourceCache. The inner check stops two threads from each storing
    // their own.
    if( renderContext.getProperty( resourceCacheKey ) == null )
    {
      synchronized( renderContext )
      {
        if( renderContext.getProperty( resourceCacheKey ) == null )
        {
          renderContext.setProperty( resourceCacheKey, new ResourceCache( renderContext ) );
        }
      }
    }

    // Reads back the stored instance, which may have been created by another thread.
    this.resourceCache = (ResourceCache)renderContext.getProperty( resourceCacheKey );

    this.fontResolver = new FontResolver( renderContext.getFontContext(), fontInfo );
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#getBrokenLinkDocument(Element,String,String)
   */
  @Override
  public SVGDocument getBrokenLinkDocument( Element originalElement, String uri, String rawUri )
  {
    // Newlines in rawUri become spaces. A uri longer than 250 characters is cut to its first 120
    // and last 120 characters joined by " ... ". For example, 300 characters become 245.
    String error = "SVG Image error: " + TextUtils.toStringOrEmpty( (Object)rawUri ).replaceAll( "\\n", " " ) + ": " + (TextUtils.toStringOrEmpty( (Object)uri ).length() > 250 ? uri.substring( 0, 120 ) + " ... " + uri.substring( uri.length() - 120 ) : uri);
    log.warn( error );
    return createBrokenLinkDocument();
  }

  /**
   * Create a fallback image to be displayed in a broken link operation.
   */
  private static SVGDocument createBrokenLinkDocument()
  {
    try
    {
      // A 16x16 red frame with a red cross. If parsing fails, null is returned instead of a
      // document.
      return (SVGDocument)SvgLoader.parseDocument( ("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'>" + "<line x1='0' y1='0' x2='0' y2='16' stroke='red' stroke-width='1' />" + "<line x1='0' y1='16' x2='16' y2='16' stroke='red' stroke-width='1' />" + "<line x1='16' y1='16' x2='16' y2='0' stroke='red' stroke-width='1' />" + "<line x1='16' y1='0' x2='0' y2='0' stroke='red' stroke-width='1' />" + "<line x1='3' y1='3' x2='13' y2='13' stroke='red' stroke-width='1' />" + "<line x1='13' y1='3' x2='3' y2='13' stroke='red' stroke-width='1' />" + "</svg>" ).getBytes( TextUtils.DEFAULT_CHARSET ), null, null );
    }
    catch( IOException e )
    {
      return null;
    }
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#getFontFamilyResolver()
   */
  @Override
  public FontFamilyResolver getFontFamilyResolver()
  {
    return fontResolver;
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#getViewportSize()
   */
  @Override
  public Dimension2D getViewportSize()
  {
    // The size is read from viewportSize on every call, so a later reset and re-resolve is
    // visible. setSize is ignored.
    return new Dimension2D()
    {

      @Override
      public double getWidth()
      {
        return viewportSize.getWidth();
      }

      @Override
      public double getHeight()
      {
        return viewportSize.getHeight();
      }

      @Override
      public void setSize( double width, double height )
      {
        // n/a
      }
    };
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#findNodeExternal(String, Element)
   */
  public Node findNodeExternal( String uri, Element element )
  {
    // Without a styled element, external nodes are never looked up.
    if( styledElement == null )
    {
      return null;
    }
    return resourceCache.findNode( uri );
  }

  /**
   * Collect the user agent style sheet locations for
   * {@link #userAgentStyleSheets}.
   */
  private static Set<String> loadUserAgentStyleSheets()
  {
    Set<String> rc = new HashSet<String>();
    Class<?>[] utilClasses = new Class<?>[] {SVGDOMImplementation.class, SVG12DOMImplementation.class};
    for( Class<?> qn : utilClasses )
    {
      // The relative path resolves against each implementation class's own package. A missing
      // resource is simply skipped.
      URL resource = qn.getResource( "resources/UserAgentStyleSheet.css" );
      if( resource != null )
      {
        // Stored as strings, so lookups compare external forms instead of using URL.equals, which
        // may resolve host names.
        rc.add( resource.toExternalForm() );
      }
    }

    return rc;
  }

  /**
   * Check if the given {@link URL} is a user agent style sheet.
   * 
   * @param url
   *          Style sheet resource to check for.
   * @return Returns <code>true</code> if this is a user agent style sheet,
   *         otherwise <code>false</code>.
   */
  public static boolean isUserAgentStyleSheet( URL url )
  {
    return userAgentStyleSheets.contains( url.toExternalForm() );
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#filterUrl(java.net.URL)
   */
  public URL filterUrl( URL url ) throws IOException
  {
    // The implementations' own user agent style sheets pass unchanged. Every other URL is rebuilt
    // through the untrusted security context with the render context's stream handler.
    if( isUserAgentStyleSheet( url ) )
    {
      return url;
    }
    else
    {
      return SecurityContext.untrusted().newURL( url.toExternalForm(), urlStreamHandler );
    }
  }

  /**
   * Access to resource cache map.
   * 
   * @see com.dallator.xml.core.view.svg.bridge.ResourceCache#getCache()
   */
  public Map<Object, Object> getCache()
  {
    return resourceCache.getCache();
  }

  /**
   * Access to named colors registry.
   * 
   * @see com.dallator.xml.core.view.svg.bridge.ResourceCache#getNamedColors()
   */
  public Map<String, Color> getNamedColors()
  {
    return resourceCache.getNamedColors();
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#getExternalResourceSecurity(com.dallator.apache.batik.util.ParsedURL,
   *      com.dallator.apache.batik.util.ParsedURL)
   */
  @Override
  public ExternalResourceSecurity getExternalResourceSecurity( ParsedURL resourceURL, ParsedURL docURL )
  {
    // One static instance is shared by all documents and resources.
    return externalResourceSecurity;
  }

  /**
   * @see com.dallator.apache.batik.bridge.UserAgentAdapter#getScriptSecurity(java.lang.String,
   *      com.dallator.apache.batik.util.ParsedURL,
   *      com.dallator.apache.batik.util.ParsedURL)
   */
  @Override
  public ScriptSecurity getScriptSecurity( String scriptType, ParsedURL scriptURL, ParsedURL docURL )
  {
    // A new instance is created per call, keyed to the given script type.
    return new NoLoadScriptSecurity( scriptType );
  }

}
