/*
 * Static helpers for content references. They reduce a CSS reference string to a fragment id
 * within the same document, find the first box registered under an id in the root's href group,
 * and refresh a box whose referenced content changed.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.security.SecurityContext;
import com.dallator.util.TextUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.inline.ContentGenerator;

import java.net.MalformedURLException;
import java.net.URL;

public final class ReferenceUtil
{

  /**
   * Returns the identifier part of the given CSS reference. The normalization
   * part is optional.
   */
  public static String resolveReference( final LayoutBox origins, final String source, final boolean normalize )
  {
    if ( TextUtils.isEmpty( source ) )
    {
      return null;
    }
    final int refPos0 = source.indexOf( '#' );
    // A missing '#' or one in the last position means there is no fragment, so "page" and "page#"
    // both give null.
    if ( ( refPos0 < 0 ) || ( refPos0 == source.length() - 1 ) )
    {
      return null; // Not a reference
    }
    // A leading '#' is taken verbatim: "#intro" yields "intro" with no base resolution or
    // encoding.
    if ( ( source.length() > 1 ) && ( source.charAt( 0 ) == '#' ) )
    {
      // Local reference
      return source.substring( 1 );
    }
    else
    {
      if ( origins == null )
      {
        return null;
      }
      final String base = origins.getBaseURI();
      if ( TextUtils.isEmpty( base ) )
      {
        return null;
      }
      String id = null;
      try
      {
        final URL baseUrl = SecurityContext.inert().newURL( base );
        final URL refURL = SecurityContext.inert().newURL( baseUrl, source );
        // A reference that resolves to a different file than the box's base URI yields null; a
        // malformed URL leaves id null, which also returns null.
        if ( !baseUrl.sameFile( refURL ) )
        {
          return null;
        }
        id = refURL.getRef();
      }
      catch ( final MalformedURLException mr )
      {
        /* Ignore. */
      }
      if ( TextUtils.isEmpty( id ) )
      {
        return null;
      }
      return ( normalize ) ? UrlUtils.encodeUri( id ) : id;
    }
  }


  /**
   * @return The box registered for the given id; null otherwise.
   */
  public static LayoutBox lookupNode( final ViewRoot rootView, final String id )
  {
    if ( rootView != null )
    {
      final HrefGroup group = rootView.getHrefGroup();
      if ( group != null )
      {
        return group.firstBoxFor( id );
      }
    }
    return null;
  }


  public static void invalidate( final LayoutBox targetBox )
  {
    // Generated text regenerates its content; any other box only refreshes its overflow.
    if ( targetBox.isGeneratedText() )
    {
      final ContentGenerator layoutNode = (ContentGenerator) targetBox.getLayoutNode();
      layoutNode.refreshText();
    }
    else targetBox.refreshOverflow();
  }

}
