/*
 * Keeps font faces grouped under a normalized family key, each family in a FontMatcher that picks
 * a face by weight, style and stretch. createFont reuses one FontRequest key in a KeyedValueCache.
 * The request is configured and looked up; on a miss, its create method finds a face, asks that
 * face's FontLoader2 to load the font, and records the font-to-face link that getFaceFor reads.
 * All loaders share one bounded glyph cache. Adding a face or clearing the registry drops the
 * request cache and the family-existence cache, since their earlier answers may no longer hold.
 */
package com.dallator.xml.core.util;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.util.Log;
import com.dallator.util.ReferenceCache;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontStyle;

import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * A registry of font faces by family. Requested font parameters are matched
 * against the registered faces, and the created fonts are cached.
 */
public abstract class FontRegistry {

  protected final String baseName;

  protected final Log log;

  /**
   * Passed to every FontLoader2 created here, so all faces share it.
   */
  private final ReferenceCache<FontLoader2.DynFontCacheKey, RenderableFont> glyphCache
          = ReferenceCache.createBounded(1024);
  private final URLStreamHandler urlHandler;

  /**
   * Keyed by the family string exactly as it is passed to hasFamily, without normalization.
   */
  private WeakValueHashMap existsCache;
  private Map<String, FontMatcher> families;
  private KeyedValueCache<FontRequest, RenderableFont> requestCache = new KeyedValueCache<>(() -> new FontRequest());
  private Map<FontKey, FontLoader2> facesByKey;

  public FontRegistry(URLStreamHandler urlHandler, String baseName, Logger logger) {
    this.urlHandler = urlHandler;
    this.baseName = baseName;

    this.log = new Log();
    this.log.setLogger(logger);
  }

  public void addFontFace(FontFace2 face) {
    if (families == null) {
      families = new LinkedHashMap<>();
    }
    // findFace and hasFamily apply the same trimming, unquoting and lower-casing, so their lookups
    // match how faces were stored.
    String key = CssValues.trimAndUnquote(face.getFamily()).toLowerCase();
    FontMatcher subs = families.get(key);
    if (subs == null) {
      subs = new FontMatcher(key);
      families.put(key, subs);
    }

    // The italic flag maps to ITALIC or NORMAL; OBLIQUE is never registered here.
    subs.add(
            new FontLoader2(face, urlHandler, this.baseName, this.log, this.glyphCache),
            face.getWeight(),
            face.isItalic() ? FontStyle.ITALIC : FontStyle.NORMAL,
            face.getStretch()
    );
    /* reset the cache when adding a font */
    requestCache.clear();
    existsCache = null;
  }

  /**
   * Only the families and the two caches are reset; facesByKey and glyphCache keep their entries.
   */
  public void clear() {
    /* reset the font repository */
    families = null;

    requestCache.clear();
    existsCache = null;
  }

  /**
   * The shared key is overwritten in place, so every field is set on each call. A null result is
   * not stored by the cache, so the same request is tried again on the next call.
   */
  public RenderableFont createFont(String family, float size, float weight, boolean italic, FontStretch stretch, FontContext fcontext) {
    requestCache.getKey().configure(family, size, weight, italic, stretch, fcontext);
    return requestCache.getValue();
  }

  private FontLoader2 findFace(String family, float weight, FontStyle style, FontStretch stretch) {
    if (families == null) {
      return null;
    }
    String key = CssValues.trimAndUnquote(family).toLowerCase();
    FontMatcher matcher = families.get(key);
    // Null when no face of that family was registered or when the matcher selects none.
    return matcher != null ? matcher.select(weight, style, stretch) : null;
  }

  public FontLoader2 getFaceFor(RenderableFont font) {
    // Matches by PostScript name and style flags only, so any font with those two values maps back
    // to the face, whatever its size.
    return facesByKey != null && font != null ? facesByKey.get(new FontKey(font)) : null;
  }

  public String[] getFamilyNames() {
    return families != null ? families.keySet().toArray(new String[families.size()]) : new String[0];
  }

  public boolean hasFamily(String family) {
    if (existsCache == null) {
      existsCache = new WeakValueHashMap();
    }
    // Both true and false results are cached, so a miss is remembered until the next addFontFace
    // or clear.
    if (existsCache.containsKey(family)) {
      return (Boolean) existsCache.get(family);
    }

    boolean result = families != null &&
        families.get(CssValues.trimAndUnquote(family).toLowerCase()) != null;
    existsCache.put(family, result);

    return result;
  }


  private static class FontKey {

    private final String family;
    private final int size;
    private transient int hash;

    /**
     * The field named size holds the style flags, not a point size.
     */
    public FontKey(RenderableFont font) {
      family = font.getPostScriptName();
      size = font.getStyleFlags();
    }

    @Override
    public int hashCode() {
      // A hash that computes to 0 is recomputed on every call.
      if (hash == 0) {
        hash = family.hashCode() ^ size;
      }
      return hash;
    }

    public String getFamily() {
      return family;
    }

    public int getSize() {
      return size;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FontKey ?
          ((FontKey)obj).getFamily().equals(this.family) && ((FontKey)obj).getSize() == this.size :
          false;
    }
  }

  private final class FontRequest implements KeyedValueCache.CacheKey<RenderableFont> {

    private String family;
    private float size;
    private FontStretch stretch;
    private float weight;
    private boolean italic;
    private FontContext context;

    /** Sets the configuration prior to obtaining the instance */
    public void configure(String family, float size, float weight, boolean italic, FontStretch stretch, FontContext context) {
      this.family = family;
      this.size = size;
      this.weight = weight;
      this.italic = italic;
      this.stretch = stretch;
      this.context = context;
    }

    @Override
    public int hashCode() {
      // The context is not part of hashCode or equals, so requests that differ only in context
      // share one cached font.
      return Objects.hash(italic, family, size, stretch, weight);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final FontRequest other = (FontRequest) obj;
      // Floats are compared by bit pattern, consistent with Float.hashCode: NaN equals NaN, while
      // 0.0 and -0.0 differ.
      return this.italic == other.italic
              && Objects.equals(this.family, other.family)
              && Float.floatToIntBits(this.size) == Float.floatToIntBits(other.size)
              && this.stretch == other.stretch
              && Float.floatToIntBits(this.weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public RenderableFont create() {
      RenderableFont result = null;
      // Only ITALIC or NORMAL is requested, matching how addFontFace registers faces.
      FontLoader2 face = findFace(family, weight, italic ? FontStyle.ITALIC : FontStyle.NORMAL, stretch);
      if (face != null) {
        result = face.loadFont(size, weight, italic, stretch, context);
        if (result != null) {
          if (facesByKey == null) {
            facesByKey = new HashMap<>();
          }
          // Recorded only for successful loads, so getFaceFor can later map the font back to its
          // loader.
          facesByKey.put(new FontKey(result), face);
        }
      }
      return result;
    }
  }
}
