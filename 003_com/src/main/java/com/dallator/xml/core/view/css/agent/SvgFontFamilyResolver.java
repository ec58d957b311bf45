/*
 * Resolves SVG font family names through the application's font engine and resolver. A family is
 * returned only when the font engine reports it as available.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.bridge.FontFace;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.gvt.font.AWTFontFamily;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.util.FontEngine;

import java.awt.Font;
import java.io.InputStream;

public class SvgFontFamilyResolver implements FontFamilyResolver
{
  private final FontEngine fontEngine;
  private final com.dallator.xml.core.view.css.font.FontResolver fontResolver;
  private final GVTFontFamily defaultFamily;

  public SvgFontFamilyResolver( final FontEngine fontEngine, final com.dallator.xml.core.view.css.font.FontResolver fontResolver )
  {
    this.fontEngine = fontEngine;
    this.fontResolver = fontResolver;
    final CSSValueImpl fontFamily = fontResolver.getFontFamily();
    // A missing family or missing CSS text yields an empty default family name, so the default
    // family is never built from null.
    String defaultFamilyName = fontFamily == null ? "" : fontFamily.getCssText();
    if( defaultFamilyName == null )
    {
      defaultFamilyName = "";
    }
    defaultFamily = new SvgFontFamily( defaultFamilyName, fontEngine );
  }

  private SvgFontFamily findFamily( final String familyName )
  {
    if( lookup( familyName ) != null )
    {
      return new SvgFontFamily( familyName, fontEngine );
    }
    return null;
  }

  /**
   * Returns the name unchanged when the font engine has that family, else null; resolve and
   * getFamilyThatCanDisplay both depend on this check.
   */
  public String lookup( String familyName )
  {
    if( fontEngine.isFamilyAvailable( familyName ) )
    {
      return familyName;
    }
    return null;
  }

  @Override
  public GVTFontFamily resolve( String familyName )
  {
    final SvgFontFamily family = findFamily( familyName );
    if( family != null )
    {
      return family;
    }
    return null;
  }

  @Override
  public GVTFontFamily resolve( final String familyName, final FontFace fontFace )
  {
    // The font face is not considered; the result depends only on the family name.
    return resolve( familyName );
  }

  @Override
  public GVTFontFamily loadFont( final InputStream in, final FontFace fontFace ) throws Exception
  {
    // A font embedded in the SVG (font-face src) is read as a TrueType font.
    return new AWTFontFamily( fontFace, Font.createFont( Font.TRUETYPE_FONT, in ) );
  }

  @Override
  public GVTFontFamily getDefault()
  {
    return defaultFamily;
  }

  @Override
  public GVTFontFamily getFamilyThatCanDisplay( char c )
  {
    // The resolver is asked with an empty array, and its answer is still checked for availability,
    // so this can return null even when a family was named.
    final String family = fontResolver.findFontFamilyForCodePoint( c, new String[0] );
    if( family != null )
    {
      return findFamily( family );
    }
    return null;
  }
}
