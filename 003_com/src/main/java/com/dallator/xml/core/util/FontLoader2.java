/*
 * Loads a RenderableFont for one @font-face descriptor and caches it, first by family name through
 * the FontContext and otherwise from the descriptor's URL sources. At first neither familyName nor
 * fontUrl is set, so loadFont walks the sources. The source that succeeds leaves its name or URL
 * set, and later calls go straight to loadByFamily or createFont. createFont looks in the caches
 * from the most specific key down to a size-free key, fetches and unwraps bytes through
 * fetchFontData only on a miss, and then derives the requested style. Once failed is set, loadFont
 * returns null; the shared and byte caches are static and serve all loaders.
 */
package com.dallator.xml.core.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ReferenceCache;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.font.FontFactory2.FontLoadError;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.font.RenderableFont.FontSubsetting;
import com.dallator.xml.core.util.FontFace2.FontSource;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontWeight;
import com.dallator.xml.core.util.woff2decoder.Woff2Exception;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Objects;

/**
 * Loads a font from an {@link FontFace2 @font-face} descriptor.
 * <p>
 * The style-specific font loading follows this order:
 * <ol>
 * <li>try to discover font by family name</li>
 * <li>try to load the URL provided by the descriptor</li>
 * </ol>
 * If the first step is successful then loading the URL is not attempted.
 * </p>
 * <ul>
 * <li>Bitmap fonts are cached in the {@link #parentCache} of this object (if
 * any).</li>
 * <li>Other derived fonts are cached in the {@link #threadFontCache}.</li>
 * </ul>
 * <p>
 * Note: Connections to remote URLs are attempted, but files which do not exist
 * create a warning in the log
 * </p>
 */
public final class FontLoader2 {

  /**
   * This key matches only when URL, size, weight, italic, stretch, embedding type, the class name
   * of the context's font source and the collection index are all equal.
   */
  static final class DynFontCacheKey {
    private final String url;
    private final float size;
    private final float weight;
    private final boolean italic;
    private final FontStretch stretch;
    private final FontSubsetting embeddingType;
    private final String matcherSettingsKey;
    private final int collectionIndex;

    /**
     * Creates a key for a non-styled font
     * 
     * @param url             the font URL
     * @param embeddingType   the embedding type
     * @param collectionIndex the index in the font collection (if any)
     */
    public DynFontCacheKey(String url, FontSubsetting embeddingType,
        FontContext fontContext, int collectionIndex) {
      // This is the size-free key, with -1 as size, normal weight, no italic and normal stretch.
      // createFont uses it for the base font shared across sizes and styles.
      this(url, -1, FontWeight.NORMAL.getValue(),
          false, FontStretch.NORMAL, embeddingType,
          fontContext, collectionIndex);
    }

    public DynFontCacheKey(String url, float size,
        float weight, boolean italic, FontStretch stretch,
        FontSubsetting embeddingType, FontContext fontContext,
        int collectionIndex) {
      this.url = url;
      this.size = size;
      this.weight = weight;
      this.italic = italic;
      this.stretch = stretch;
      this.embeddingType = embeddingType;
      // The value is null when the context or its font source is missing. Such keys match each
      // other but never a key built with a font source.
      this.matcherSettingsKey = fontContext != null && fontContext.getFontSource() != null
          ? fontContext.getFontSource().className() : null;
      this.collectionIndex = collectionIndex;
    }

    @Override
    public int hashCode() {
      return Objects.hash(collectionIndex, embeddingType, italic,
          matcherSettingsKey, size, stretch, url, weight);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DynFontCacheKey other = (DynFontCacheKey) obj;
      // Floats compare by bit pattern, so NaN matches NaN while 0.0f and -0.0f differ. hashCode
      // agrees, because Objects.hash boxes each value to Float, whose hash uses the same bits.
      return collectionIndex == other.collectionIndex && embeddingType == other.embeddingType
          && italic == other.italic && Objects.equals(matcherSettingsKey, other.matcherSettingsKey)
          && Float.floatToIntBits(size) == Float.floatToIntBits(other.size) && stretch == other.stretch
          && Objects.equals(url, other.url) && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public String toString() {
      return "DynFontCacheKey [url=" + url + ", size=" + size + ", weight=" + weight + ", italic=" + italic
          + ", stretch=" + stretch + ", embeddingType=" + embeddingType + ", matcherSettingsKey=" + matcherSettingsKey
          + ", collectionIndex=" + collectionIndex + "]";
    }
  }

  /**
   * Per-thread cache of derived fonts (held by a {@link ThreadLocal}).
   */
  private static final ThreadLocal<ReferenceCache<DynFontCacheKey, RenderableFont>> threadFontCache
  = new ThreadLocal<ReferenceCache<DynFontCacheKey, RenderableFont>>() {
    @Override
    protected ReferenceCache<DynFontCacheKey, RenderableFont> initialValue() {
      // Each thread gets its own cache from createBounded(1024). Entries one thread puts are not
      // seen by another, and they need no lock.
      return ReferenceCache.createBounded(1024);
    }
  };
  
  /**
   * Holds size-free base fonts for every loader. createFont reads and writes it only inside
   * synchronized (sharedFontCache).
   */
  private static final ReferenceCache<DynFontCacheKey, RenderableFont> sharedFontCache
  = ReferenceCache.createBounded(1024);
  
  /**
   * Thread-safe
   */
  private static final ReferenceCache<String, byte[]> fontBytesCache = ReferenceCache.createBounded(32);



  private final FontFace2 descriptor;

  private String familyName;
  private String fontUrl;
  /**
   * Set when a load fails. Nothing shown clears it, so from then on loadFont returns null at once.
   */
  private boolean failed;
  /**
   * Becomes true once a connection for fontUrl is opened; openUrlConnection(true) then opens no
   * more.
   */
  private boolean loadingUrl;

  private final String baseUrl;
  private final URLStreamHandler streamHandler;
  private final Log log;

  private final ReferenceCache<DynFontCacheKey, RenderableFont> parentCache;

  /**
   * Constructor
   *
   * @param descriptor    the FontFace2 font descriptor encapsulating the
   *                      @font-face configuration
   * @param streamHandler stream handler for URL connections
   * @param baseUrl       base URL for resolving relative URLs
   * @param log           the logging object (may be null)
   * @param parentCache   the parent caching object (may be null)
   */
  public FontLoader2(FontFace2 descriptor, URLStreamHandler streamHandler, String baseUrl,
      Log log, ReferenceCache<DynFontCacheKey, RenderableFont> parentCache) {
    super();
    this.descriptor = descriptor;
    this.streamHandler = streamHandler;
    this.baseUrl = baseUrl;
    this.log = log;
    this.parentCache = parentCache;
  }

  /**
   * Loads a font if not already loaded
   */
  public final RenderableFont loadFont(float size, float weight, boolean italic,
      FontStretch stretch, FontContext fontContext) {
    if (failed) {
      return null;
    }

    // No family or URL has been picked yet, so the descriptor's sources are tried in order.
    if (hasNoSource()) {
      return loadFromSources(size, weight, italic, stretch, fontContext);
    }

    // A family found earlier is tried first. If it yields nothing, the URL path below runs, and
    // fontUrl may then be null.
    if (familyName != null) {
      RenderableFont font = loadByFamily(familyName, size, weight, italic, stretch, fontContext);
      if (font != null) {
        return font;
      }
    }

    try {
      return createFont(size, weight, italic, stretch, fontContext);
    } catch (Exception ex) {
      // Any exception lands here, including an IOException that openUrlConnection rethrows, and it
      // marks the loader failed.
      if (log != null) {
        log.warn("[Font] Could not process font " + descriptor.toCssFamily());
      }
      failed = true;
      return null;
    }
  }

  private final RenderableFont loadFromSources(float size, float weight, boolean italic,
      FontStretch stretch, FontContext fontContext) {
    RenderableFont font = null;

    // A source with a resolved name is looked up as a local family; any other source is fetched by
    // URL. The first non-null font wins. With no sources the loop is skipped and the loader is
    // marked failed.
    for (FontSource source : descriptor.getSources()) {
      if (!TextUtils.isEmpty(source.getResolved())) {
        font = loadFromFamilyName(source, size, weight, italic, stretch, fontContext);
      } else {
        font = loadFromSource(source, size, weight, italic,
            stretch, fontContext);
      }
      if (font != null) {
        return font;
      }

      // Clears what the failed source set, so the next source starts with no family, no URL and no
      // connection mark.
      familyName = null;
      fontUrl = null;
      loadingUrl = false;
    }

    if (log != null) {
      log.warn("[Font] Could not process font " + descriptor.toCssFamily());
    }
    failed = true;

    return null;
  }

  private RenderableFont loadFromSource(FontSource source,
      float size, float weight, boolean italic,
      FontStretch stretch, FontContext fontContext) {
    // getFaceCount holds the format hint here. A missing hint, or truetype, opentype, woff or
    // woff2 in any case, is accepted; "svg", for example, returns null without a fetch.
    String format = source.getFaceCount();
    if (TextUtils.isEmpty(format) || format.equalsIgnoreCase("truetype")
        || format.equalsIgnoreCase("opentype")
        || format.equalsIgnoreCase("woff")
        || format.equalsIgnoreCase("woff2")) {
      try {
        // getStretch holds the source URL. Each of the two steps below keeps the previous string
        // if it throws: first the URI is cleaned, then it is resolved against baseUrl as a font
        // resource.
        String url = source.getStretch();
        try {
          url = SecurityContext.trusted().getCleanURI(url).toString();
        } catch (Exception e) {
        }
        try {
          url = SecurityContext.untrusted().withResourceType(ResourceType.FONT).newURL(baseUrl, url, streamHandler).toString();
        } catch (Exception e) {
        }
        fontUrl = url;
        // A boolean XORed with itself is false, so this clears loadingUrl for the new URL.
        loadingUrl ^= loadingUrl;
        // Any exception from createFont is swallowed and null is returned, so loadFromSources
        // moves on to the next source.
        return createFont(size, weight, italic, stretch, fontContext);
      } catch (Exception e) {
      }
    }
    return null;
  }

  private URLConnection openUrlConnection(boolean alreadyLoaded) throws IOException {
    // Callers pass true on cache hits. In that case a connection opens at most once while
    // loadingUrl stays set, and never for a descriptor whose isUsed() is true. With false a
    // connection is always attempted.
    if (alreadyLoaded && (loadingUrl || descriptor.isUsed())) {
      return null;
    }

    try {
      loadingUrl = true;
      return SecurityContext
          .untrusted()
          .withResourceType(ResourceType.FONT)
          .newURL(baseUrl, fontUrl, streamHandler)
          .openConnection();
    } catch (IOException e) {
      // On failure the flag is cleared and the loader is marked failed, then the warning is logged
      // and the exception rethrown.
      loadingUrl ^= loadingUrl;
      failed = true;
      if (log != null) {
        log.resourceWarning(ResourceType.FONT, "Font %%url%% could not be loaded", fontUrl, e);
      }
      throw e;
    }
  }

  private final RenderableFont createFont(float size, float weight, boolean italic,
      FontStretch stretch, FontContext fontContext) throws Exception {
    // first check own cache
    RenderableFont font;
    // Full key for the sized, styled font. descriptor.getResolved() supplies the embedding type
    // and getFaceIndex the collection index.
    DynFontCacheKey key = new DynFontCacheKey(fontUrl, size, weight, italic,
        stretch, descriptor.getResolved(), fontContext, descriptor.getFaceIndex());
    font = threadFontCache.get().get(key);
    if (font == null && parentCache != null) {
      font = parentCache.get(key);
    }
    // A hit in the thread cache or in parentCache still passes through openUrlConnection(true).
    // The connection it returns is not used, and an IOException from it propagates.
    if (font != null) {
      // still need to call the loader
      openUrlConnection(true);
      return font;
    }

    // then check generic cache w/o size
    DynFontCacheKey genericKey = new DynFontCacheKey(fontUrl, descriptor.getResolved(),
        fontContext, descriptor.getFaceIndex());
    // The size-free lookup, the fetch and the store share one lock. A second thread that misses
    // the same key waits, then finds the stored base font, unless that font has bitmaps and
    // parentCache is null.
    synchronized (sharedFontCache) {
      font = sharedFontCache.get(genericKey);
      if (font == null && parentCache != null) {
        font = parentCache.get(genericKey);
      }
      if (font == null) {
        try {
          // A null result means the bytes could not be read or decoded. It returns null without
          // marking the loader failed. fontContext must be non-null here.
          byte[][] bytes = fetchFontData();
          if (bytes == null) {
            return null;
          }

          font = fontContext.getFontLoader()
              .createFont(bytes[0], descriptor.getFaceIndex(), fontUrl, descriptor.getResolved());
        } catch (FontLoadError e) {
          // A FontLoadError is logged as a licensing refusal, with its message used as the font
          // name. Other exceptions return null without a log entry.
          if (log != null) {
            log.warn("[Font] Font \"" + e.getMessage() + "\" "
                + (!TextUtils.isEmpty(fontUrl) ? "(" + fontUrl + ") " : "")
                + "may not be embedded due to its licensing flag and is ignored");
          }
          return null;
        } catch (Exception e) {
          return null;
        }
        // A base font with bitmaps goes only into parentCache and is not kept when there is none.
        // Other base fonts go into the shared cache.
        if (font.hasBitmaps()) {
          if (parentCache != null) {
            // cache here if no scaling was applied
            parentCache.put(genericKey, font);
          }
        } else {
          sharedFontCache.put(genericKey, font);
        }
      } else {
        openUrlConnection(true);
      }

      // Derives the requested weight, stretch and size from the base font. The two booleans are
      // true only when the request is bold or italic and the descriptor is not; an italic request
      // against a descriptor whose isItalic() is false, for example, passes true third.
      font = font.deriveStyle(weight, allowsSyntheticStyle(FontWeight.isBoldValue(weight)),
          allowsSyntheticWeight(italic), stretch, size);
    }

    // A derived font with bitmaps goes into parentCache under genericKey, not key. Other derived
    // fonts go into this thread's cache under the full key, which the next identical request
    // checks first.
    if (font.hasBitmaps()) {
      // put scaled bitmap fonts into the parent cache
      if (parentCache != null) {
        parentCache.put(genericKey, font);
      }
    } else {
      threadFontCache.get().put(key, font);
    }
    return font;
  }

  private RenderableFont loadFromFamilyName(FontSource fontSource,
      float size, float weight, boolean italic,
      FontStretch stretch, FontContext fontContext) {
    RenderableFont font = null;
    try {
      familyName = fontSource.getResolved();
      font = loadByFamily(familyName, size, weight, italic, stretch, fontContext);
    } catch (Exception e) {
    }
    return font;
  }

  private final RenderableFont loadByFamily(String fontFamily,
      float size, float weight, boolean italic, FontStretch stretch,
      FontContext fontContext) {
    // A family outside the context's names and registries is never looked up.
    if (!isAllowedFamily(fontContext, fontFamily)) {
      return null;
    }

    // The weight passed is CssFontUtil.getWeightForBold applied to whether the request is bold and
    // the descriptor is not.
    return fontContext.
        findFontWithSources(fontFamily, size,
            CssFontUtil.getWeightForBold(allowsSyntheticStyle
                (CssFontUtil.isBoldWeight(weight))),
            allowsSyntheticWeight(italic), stretch, false, true, true);
  }

  /**
   * Matches case-insensitively against the context's family names, so "arial" accepts "Arial". It
   * then checks the override and fallback registries. A null family is never allowed.
   */
  private final boolean isAllowedFamily(FontContext fontContext, String fontFamily) {
    if (fontFamily != null) {
      String[] allowedFamilies = fontContext.getFamilyNames();
      for (String familyName : allowedFamilies) {
        if (familyName.equalsIgnoreCase(fontFamily)) {
          return true;
        }
      }

      FontRegistry overrideFonts = fontContext.getOverrideFonts();
      FontRegistry fallbackFonts = fontContext.getFallbackFonts();

      return (overrideFonts != null && overrideFonts.hasFamily(fontFamily))
          || (fallbackFonts != null && fallbackFonts.hasFamily(fontFamily));
    }
    return false;
  }

  /**
   * @return bytes and face index
   */
  public final byte[][] fetchFontData() {
    byte[] bytes;
    // The whole lookup and fetch runs under the fontBytesCache lock, so fetches for any URL wait
    // on one another.
    synchronized (fontBytesCache) {
      bytes = fontBytesCache.get(fontUrl);
      if (bytes != null) {
        try {
          // still need to call the loader
          openUrlConnection(true);
          // The face index is cast to a byte, so indices above 127 wrap; 200, for example, becomes
          // -56. An IOException from the connection step yields null.
          return new byte[][] { bytes, new byte[] { (byte) descriptor.getFaceIndex() } };
        } catch (IOException e) {
          // ignore
          return null;
        }
      }

      Woff2Exception woff2Exception = null;

      try {
        // When isUsed() is true, the bytes come through a trusted context with no stream handler,
        // and loadingUrl is left alone. Otherwise they come through openUrlConnection(false),
        // which always connects.
        if (descriptor.isUsed()) {
          bytes = ResourceIo.readConnectionBytes(SecurityContext.trusted()
              .withResourceType(ResourceType.FONT)
              .newURL(baseUrl, fontUrl)
              .openConnection());
        } else {
          bytes = ResourceIo.readConnectionBytes(openUrlConnection(false));
        }
        // CssFontUtil.unwrapWebFont is applied before caching under fontUrl. The first element is
        // whatever fontBytesCache.put returns.
        return new byte[][] {
            fontBytesCache.put(fontUrl,
                CssFontUtil.unwrapWebFont(bytes)),
            new byte[] { (byte) descriptor.getFaceIndex() } };
      } catch (Woff2Exception e) {
        woff2Exception = e;
      } catch (Exception e) {
        if (log != null) {
          // A ConnectionSecurityException is logged only when the descriptor is used; every other
          // failure is logged.
          if ((descriptor.isUsed() || !(e instanceof ConnectionSecurityException))) {
            log.resourceWarning(ResourceType.FONT, "Font %%url%% could not be loaded", fontUrl, e);
          }
        }
      }

      if (woff2Exception != null) {
        if (log != null) {
          // The size given is that of the raw bytes read, or 0 when nothing was read.
          log.resourceWarning(ResourceType.FONT, "Font %%url%% (" + (bytes != null
              ? bytes.length : 0) + " bytes) could not be decoded: "
              + woff2Exception.getMessage(), fontUrl, null);
          if (woff2Exception.getCause() != null) {
          }
        }
      }

      return null;
    }
  }

  private boolean hasNoSource() {
    return familyName == null && fontUrl == null;
  }

  /**
   * True only for a bold request against a descriptor whose isBold() is false.
   */
  private boolean allowsSyntheticStyle(boolean bold) {
    return !descriptor.isBold() && bold;
  }

  /**
   * True only for an italic request against a descriptor whose isItalic() is false.
   */
  private boolean allowsSyntheticWeight(boolean italic) {
    return !descriptor.isItalic() && italic;
  }

  public String getUrl() {
    return fontUrl;
  }

  public String getFamilyName() {
    return familyName;
  }

  public boolean isShareable(RenderableFont font) {
    return descriptor.isBold() || font.isBold();
  }

  public boolean isCopyable(RenderableFont font) {
    return descriptor.isItalic() || font.isItalic();
  }

  public String getSourceId() {
    return descriptor.getFamily();
  }
}
