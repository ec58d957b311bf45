/*
 * Supplies Batik with the application's font resolution, a viewport size that tracks the provider,
 * a replacement image for broken links, external node lookup and URL filtering. Every agent
 * created for the same view root shares one ResourceCache, which is stored as a property of that
 * root.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.w3c.dom.svg.SVGDocument;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.SvgImageLoader;

import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides batik with additional information for rendering svg.
 * <p>
 * Primarily, the custom font resolver, the viewport size, external node lookup and URL filtering are being provided.
 */
public final class SvgUserAgent extends UserAgentAdapter
{
  /**
   * Property key under which the shared ResourceCache is kept on the view root.
   */
  private static final String CACHE_KEY = ResourceCache.class.getName();

  /**
   * Batik's bundled user agent style sheet, as found on the class path, bypasses the untrusted URL check.
   */
  private static final String DEFAULT_STYLESHEET_PATH = "/com/dallator/apache/batik/dom/svg/resources/UserAgentStyleSheet.css";

  /**
   * The bundled style sheet's URL on the class path, looked up once; null if it is not there.
   */
  private static final URL BUNDLED_STYLESHEET = UserAgentAdapter.class.getResource( DEFAULT_STYLESHEET_PATH );

  private final Log log;
  private final SvgFontFamilyResolver fontFamilyResolver;
  private final BlockBox styleSource;
  private final ResourceCache resourceCache;
  private final URLStreamHandler urlStreamHandler;
  private final SvgSizeResolver viewportProvider;

  public SvgUserAgent( final ViewRoot context, final com.dallator.xml.core.view.css.font.FontResolver fontResolver, final BlockBox styleSource, final SvgSizeResolver viewportProvider )
  {
    //noinspection ConstantConditions
    this.log = context.getLog() != null ? context.getLog() : new Log();
    this.styleSource = styleSource;
    this.urlStreamHandler = context.getURLStreamHandler();
    this.viewportProvider = viewportProvider;
    // Double-checked creation under the context's lock ensures agents built at the same time on
    // one view root still end up with a single cache.
    if( context.getProperty( CACHE_KEY ) == null )
    {
      synchronized( context )
      {
        if( context.getProperty( CACHE_KEY ) == null )
        {
          context.setProperty( CACHE_KEY, new ResourceCache( context ) );
        }
      }
    }

    resourceCache = (ResourceCache)context.getProperty( CACHE_KEY );
    fontFamilyResolver = new SvgFontFamilyResolver( context.getFontMatcher(), fontResolver );
  }

  @Override
  public SVGDocument getBrokenLinkDocument( Element e, String url, String message )
  {
    // Newlines in the message become spaces. A URL longer than 250 characters is shortened to its
    // first and last 120 characters joined by " ... ", so 300 characters become 245.
    log.warning( "SVG Image error: " + StringUtils.toStringOrEmpty( message ).replaceAll( "\\n", " " ) + ": " + ( StringUtils.toStringOrEmpty( url ).length() > 250 ? url.substring( 0, 120 ) + " ... " + url.substring( url.length() - 120 ) : url ) );
    return createBrokenImageDocument();
  }

  @Override
  public FontFamilyResolver getFontFamilyResolver()
  {
    return fontFamilyResolver;
  }

  private static SVGDocument createBrokenImageDocument()
  {
    try
    {
      // Builds a 16-by-16 red box with a cross, or returns null if parsing fails.
      return (SVGDocument)SvgImageLoader.parseDocument( "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 16 16'><line x1='0' y1='0' x2='0' y2='16' stroke='red' stroke-width='1' /><line x1='0' y1='16' x2='16' y2='16' stroke='red' stroke-width='1' /><line x1='16' y1='16' x2='16' y2='0' stroke='red' stroke-width='1' /><line x1='16' y1='0' x2='0' y2='0' stroke='red' stroke-width='1' /><line x1='3' y1='3' x2='13' y2='13' stroke='red' stroke-width='1' /><line x1='13' y1='3' x2='3' y2='13' stroke='red' stroke-width='1' /></svg>".getBytes( StringUtils.UTF8_CHARSET ), null, null );
    }
    catch( IOException e )
    {
      return null;
    }
  }

  @Override
  public Dimension2D getViewportSize()
  {
    // Each call to getWidth or getHeight asks the provider again, so the size follows later
    // changes; setSize is ignored.
    return new Dimension2D()
    {
      @Override
      public double getWidth()
      {
        return viewportProvider.getWidth();
      }

      @Override
      public double getHeight()
      {
        return viewportProvider.getHeight();
      }

      @Override
      public void setSize( final double width, final double height )
      {
      }
    };
  }

  public Node findNodeExternal( final String id, final Element element )
  {
    // Without a style source there is nothing to search, so null is returned; otherwise the id is
    // looked up in the shared cache's view root.
    if( styleSource == null )
    {
      return null;
    }
    return resourceCache.findNode( id );
  }

  public URL filterUrl( final URL url ) throws IOException
  {
    // Any other URL is rebuilt in the untrusted security context with the view root's stream
    // handler, so its loading goes through that handler.
    if( BUNDLED_STYLESHEET != null && url.toExternalForm().equals( BUNDLED_STYLESHEET.toExternalForm() ) )
    {
      return url;
    }
    return SecurityContext.untrusted().newURL( url.toExternalForm(), urlStreamHandler );
  }

  /**
   * Returns the map shared by all agents on this view root, not a copy.
   */
  public Map<Object, Object> getCache()
  {
    return resourceCache.getCache();
  }
}
