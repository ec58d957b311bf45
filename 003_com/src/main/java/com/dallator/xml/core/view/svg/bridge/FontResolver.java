package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.bridge.FontFace;
import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.util.FontContext;

import java.io.InputStream;

/**
 * Batik font family resolver, delegating to the font context and the font
 * information provider.
 */
public class FontResolver implements FontFamilyResolver
{

  /**
   * The font registry to resolve font family against.
   */
  private final FontContext fontRegistry;

  /**
   * Supplies the default family list and the font lookup per character.
   */
  private final com.dallator.xml.core.view.font.FontResolver fontInfo;

  /**
   * The default font family.
   */
  private final GVTFontFamily defaultFamily;

  /**
   * Creates a new {@link FontResolver} instance.
   */
  public FontResolver( FontContext fontRegistry, com.dallator.xml.core.view.font.FontResolver fontInfo )
  {
    super();
    this.fontRegistry = fontRegistry;
    this.fontInfo = fontInfo;
    // The default family name is the provider's quoted family list, or an empty string if that is
    // null.
    String defaultFamilyName = TextUtils.toStringOrEmpty( (Object)this.fontInfo.getFamiliesQuoted() );
    this.defaultFamily = new FontFamily( defaultFamilyName, null, fontRegistry );
  }

  /**
   * Returns a {@link FontFamily} with the specified family name.
   */
  private FontFamily resolveFamily( String familyName, FontFace fontFace )
  {
    // A family unknown to the registry resolves to null, not to the default family.
    String foundFamily = availableFamily( familyName );
    if( foundFamily != null )
    {
      return new FontFamily( familyName, fontFace, fontRegistry );
    }
    return null;
  }

  /**
   * Returns the given family name if the {@link #fontRegistry} has a matching
   * font family, otherwise <code>null</code>.
   */
  private String availableFamily( String familyName )
  {
    if( fontRegistry.hasFontFamily( familyName ) )
    {
      return familyName;
    }

    return null;
  }

  /**
   * @see com.dallator.apache.batik.bridge.FontFamilyResolver#getDefault()
   */
  @Override
  public GVTFontFamily getDefault()
  {
    return defaultFamily;
  }

  /**
   * @see com.dallator.apache.batik.bridge.FontFamilyResolver#resolve(String)
   */
  @Override
  public GVTFontFamily resolve( String familyName )
  {
    return resolveFamily( familyName, null );
  }

  /**
   * @see com.dallator.apache.batik.bridge.FontFamilyResolver#resolve(String,
   *      com.dallator.apache.batik.bridge.FontFace)
   */
  @Override
  public GVTFontFamily resolve( String familyName, FontFace fontFace )
  {
    return resolveFamily( familyName, fontFace );
  }

  /**
   * Always returns null, so font streams are never turned into a family here.
   */
  @Override
  public GVTFontFamily loadFont( InputStream isFont, FontFace sourceFontFace ) throws Exception
  {
    // does nothing
    return null;
  }

  @Override
  public GVTFontFamily getFamilyThatCanDisplay( char c )
  {
    // Without a font for the character, no family is returned.
    String font = fontInfo.getFontNameForCodePoint( c );
    if( font != null )
    {
      return resolveFamily( font, null );
    }
    return null;
  }

}
