package com.dallator.xml.core.util;

import com.dallator.util.Log;
import com.dallator.util.css.CssUtil;

import java.awt.Font;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class maintains a collection of {@link  WebFontLoader WebFontLoader} objects, indexed by
 * family, style, and weight. When a font is added to the <code>FontRegistry</code>, it is assigned to the appropriate font
 * slot based on its style and weight. The <code>FontRegistry</code> can supply a
 * {@link  WebFontLoader WebFontLoader}
 * given a font family name and descriptive attributes, or conversely, supply the
 * {@link  WebFontLoader WebFontLoader}
 * given a Java {@link  Font Font} object.
 * <p>
 * If a {@link  WebFontLoader WebFontLoader}
 * is not available for the style and weight of the requested font, another font of the same family is
 * picked in the order given by {@link #FALLBACK_ORDER} for the requested style.
 * If there is no version of the font available whatsoever, <code>null</code> is returned.
 */
public abstract class FontRegistry
{

  /**
   * Rows are indexed by styleIndex (bit 1 means bold, bit 2 means italic), and each lists the
   * slots to try in order. Example: for bold it tries bold, then normal, then bold-italic, then
   * italic.
   */
  protected static final int[][] FALLBACK_ORDER = new int[][]
  {
    { 0, 1, 2, 3 }, // normal
    { 1, 0, 3, 2 }, // bold
    { 2, 3, 0, 1 }, // italic
    { 3, 2, 1, 0 }, // bold&italic
  };

  private Map<String, FontStyleSlots>             fontsByFamily;

  private Map<FontKey, WebFontLoader>             fontsByKey;

  /*
   * ---------------- context stuff -----------------
   */

  private URLStreamHandler urlHandler;
  protected Log log;

  public FontRegistry(URLStreamHandler urlHandler, Logger logger)
  {
    this.urlHandler = urlHandler;
    this.log = new Log();
    log.setLogger(logger);
  }

  public void onStart()
  {
  }

  public void onStop()
  {
  }

  /**
   * Family names are unquoted and lower-cased so that lookups ignore quoting and case. A second
   * rule with the same family and style replaces the first.
   */
  public void addFont(FontFaceRule fontFaceRule)
  {
    if (fontsByFamily == null)
    {
      fontsByFamily = new HashMap<String, FontStyleSlots>();
    }

    String family = CssUtil.unquote(fontFaceRule.getFontFamily())
        .toLowerCase();
    int styleIndex = styleIndex(fontFaceRule.isBold(), fontFaceRule.isItalic());

    FontStyleSlots styles = getOrCreateSlots(family);
    // place the font in the correct slot
    styles.getSlotArray()[styleIndex] = new WebFontLoader(fontFaceRule, urlHandler, log.getLogger());

    // place the family in the styles collections
    fontsByFamily.put(family, styles);
  }

  public void removeFont(FontFaceRule fontFaceRule)
  {
  }

  public void onFontChanged(FontFaceRule fontFaceRule)
  {
  }

  public void clear()
  {
    // Only the family map is dropped. fontsByKey still maps fonts created earlier to their
    // loaders.
    fontsByFamily = null;
  }

  /**
   * Return the slots of a font family in the <code>FontRegistry</code>, or new empty slots if the family is not registered.
   * @param family name to search for
   */
  private FontStyleSlots getOrCreateSlots(String family)
  {
    FontStyleSlots slots = fontsByFamily.get(family);

    if (slots == null)
    {
      slots = new FontStyleSlots();
    }

    return slots;
  }

  /**************** Derive style loader from effective values ***************/
  /**
   * Create a Java font with the <code>WebFontLoader</code> matching the given CSS styles.
   * @param family The font family
   * @param size The font size
   * @param bold whether the font is bold
   * @param italic whether the font is italic
   * @param fontManager The font manager
   */
  public Font getFont(String family, float size, boolean bold, boolean italic, FontManager fontManager)
  {
    // May return a loader of a different style from the one requested, chosen by FALLBACK_ORDER.
    WebFontLoader fontFaceRule = findFontFace(family, bold, italic);

    if (fontFaceRule != null)
    {
      Font font = fontFaceRule.createFont(size, bold, italic, fontManager);

      if (font != null)
      {
        // shared lookup by Font key
        if (fontsByKey == null)
          fontsByKey = new HashMap<FontKey, WebFontLoader>();

        // Records which loader produced this Font so that getFontFace can answer for it later.
        // Only non-null fonts are recorded.
        fontsByKey.put(new FontKey(font), fontFaceRule);
      }

      return font;
    }
    return null;
  }

  /**
   * Attempt to find font families that could match for the given font family with the
   * given bold/italic settings.
   * @param family The font family
   * @param bold whether the font is bold
   * @param italic whether the font is italic
   */
  private WebFontLoader findFontFace(String family, boolean bold, boolean italic)
  {
    if (fontsByFamily != null)
    {
      // Unwrap quotes from both sides of the family name
      String simpleFamily = CssUtil.unquote(family).toLowerCase();

      // Check if this font family exists in the registry
      FontStyleSlots target = fontsByFamily.get(simpleFamily);

      if (target != null)
      {
        int styleIndex = styleIndex(bold, italic);

        // Try fonts in fallback order
        int[] slots = FALLBACK_ORDER[styleIndex];
        for(int slot : slots)
        {
          WebFontLoader fontFaceRule = target.getSlotArray()[slot];

          if (fontFaceRule != null)
          {
            return fontFaceRule;
          }
        }
      }
    }

    return null;
  }

  public WebFontLoader getFontFace(Font font)
  {
    return fontsByKey != null && font != null
    ? fontsByKey.get(new FontKey(font))
        : null;
  }

  public String[] getFamilyNames()
  {
    return fontsByFamily != null ?  fontsByFamily.keySet().toArray(new String[0]) : new String[0];
  }

  /*
   * ---------------- Static util methods -----------------
   */
  static final int styleIndex(boolean bold, boolean italic)
  {
    // Example: bold and italic together give 1 | 2 = 3.
    return 0
    | (bold ? 1 : 0)
    | (italic ? 2 : 0);
  }

  public boolean hasFamily(String family)
  {
    return fontsByFamily != null
    && fontsByFamily.get(CssUtil.unquote(family).toLowerCase()) != null;
  }

  /*
   * ---------------- Util classes -----------------
   */
  private static class FontKey
  {
    private final String family;
    private final int style;
    private transient int hashCache;

    public FontKey(Font font)
    {
      this.family = font.getFontName();
      this.style = font.getStyle();
    }

    @Override
    public int hashCode()
    {
      // A computed hash of 0 is never cached and is recomputed on every call, which is harmless.
      if (hashCache == 0)
        hashCache = family.hashCode() ^ style;

      return hashCache;
    }

    public String getFamily()
    {
      return family;
    }

    public int getStyle()
    {
      return style;
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof FontKey
      ? ((FontKey)o).getFamily().equals(family)
          && ((FontKey)o).getStyle() == style
          : false;
    }
  }

  private class FontStyleSlots
  {
    public static final short NORMAL      = 0;
    public static final short BOLD        = 1;
    public static final short ITALIC      = 2;
    public static final short BOLD_ITALIC = 3;

    private WebFontLoader[] slots = new WebFontLoader[4];

    public WebFontLoader[] getSlotArray()
    {
      return slots;
    }

    public WebFontLoader getNormal()
    {
      return slots[NORMAL];
    }

    public WebFontLoader getBold()
    {
      return slots[BOLD];
    }

    public WebFontLoader getItalic()
    {
      return slots[ITALIC];
    }

    public WebFontLoader getBoldItalic()
    {
      return slots[BOLD_ITALIC];
    }
  }

  public static interface FontListener
  {
    public void onStart();
    public void onStop();
    public void addFont(FontFaceRule fontFaceRule);
    public void removeFont(FontFaceRule fontFaceRule);
    public void onFontChanged(FontFaceRule fontFaceRule);
    public void clear();
  }
}
