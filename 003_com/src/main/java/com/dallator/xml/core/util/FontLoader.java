package com.dallator.xml.core.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ReferenceCache;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.font.AwtTextFont;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontFace.FontSource;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.util.woff2decoder.Woff2Exception;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads AWT fonts from font data (static members), and, per instance, the font of one
 * {@link FontFace @font-face} descriptor: a source with a family name (local()) is looked up through
 * the font engine, a URL source is loaded and its font derived for each size and style.
 */
public class FontLoader {

  public static final boolean directFileAccess = "direct".equalsIgnoreCase(System.getProperty("com.dallator.font.fileAccess"));

  public static final String NAME_PREFIX = "name://";

  /**
   * Shared mutex serializing cache access and AWT font creation in loadFont().
   */
  private static final NamedMutex lock = new NamedMutex.AwtFontCreatorMutex();
  /** Cache of the created fonts by face index and source. */
  private static final ReferenceCache<String, Font> fontCache = ReferenceCache.createBounded(256);

  /**
   * Access-ordered (third argument true) and bounded: after a put, the least recently accessed
   * entry is dropped once more than 64 remain.
   */
  private static final LinkedHashMap<String, Font> recentFonts = new LinkedHashMap<>(64, 1, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Font> eldest) {
      return size() > 64;
    }
  };

  public static Font loadFont(byte[] data, String resolvedSource, int faceIndex) throws FontFormatException, IOException {
    /*
     * Cache lookups and font creation are serialized on a shared mutex.
     *
     * For font collections, the selected face is made the first one of the
     * collection before the font is created from the data.
     */
    synchronized (lock) {
      int faceIndex2 = resolveFaceIndex(faceIndex, data);

      String key = TextUtils.toStringOrEmpty(resolvedSource);
      // The face index prefixes the source. For example, face 2 of "file:/a.ttc" gives
      // "2file:/a.ttc", and a non-collection gives just the source.
      String cacheKey2 = ((faceIndex2 < 0) ? "" : (faceIndex2 + "")) + key;

      Font result = fontCache.get(cacheKey2);
      if (result != null) return result;

      // Only non-collections are read straight from the file; any failure leaves result null, so
      // the data is used instead.
      if(directFileAccess && (faceIndex2 < 0) && key.startsWith("file:/")) {
        // direct load from the file
        try {
          result = Font.createFont(Font.TRUETYPE_FONT, SecurityContext.trusted().newFile(key));
        } catch (Exception ex) {
          // ignore - falls back to loading from the data
        }
      } else if (key.startsWith(NAME_PREFIX)) {
        try {
          result = new Font(key.substring(NAME_PREFIX.length()), Font.PLAIN, 1);
        } catch (Exception ex) {
          // ignore - falls back to loading from the data
        }
      }

      if (result == null) {
        if (faceIndex2 > 0) {
          // A copy is patched so the caller's array stays untouched. Face 0 needs no patch because
          // it is already first. Face 2, for example, copies bytes 20..23 into 12..15.
          byte[] data2 = new byte[data.length];
          System.arraycopy(data, 0, data2, 0, data.length);
          data = data2;
          // the face offsets of the collection header start at byte 12, 4 bytes each;
          // copy the offset of the selected face into the first entry
          data[12] = data[(3+faceIndex2)*4 + 0];
          data[13] = data[(3+faceIndex2)*4 + 1];
          data[14] = data[(3+faceIndex2)*4 + 2];
          data[15] = data[(3+faceIndex2)*4 + 3];
        }
        result = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
        recentFonts.put(key, result);
      }

      fontCache.put(cacheKey2, result);
      return result;
    }
  }

  public static int resolveFaceIndex(int faceIndex, byte[] data) {
    boolean isFontCollection;
    try {
      // "ttcf" marks a collection. Data shorter than four bytes, or null, ends in the catch and
      // counts as a single font.
      isFontCollection = new String(data, 0, 4, "Cp1252").equals("ttcf");
    } catch (Exception ex) {
      isFontCollection = false;
    }

    // Non-collections give -1; for collections a negative index selects face 0.
    return !isFontCollection ?
        -1 :
        ((faceIndex < 0) ? 0 : faceIndex);
  }


  /** Thread-safe; font bytes by URL, shared by all loaders. */
  private static final ReferenceCache<String, byte[]> fontBytesCache = ReferenceCache.createBounded(32);

  private final FontFace descriptor;
  private final URLStreamHandler streamHandler;
  private final String baseUrl;
  private final Log log;

  /**
   * familyName and fontUrl record the source in use; both null means none has been chosen yet
   * and create walks the descriptor's sources.
   */
  private String familyName;
  private String fontUrl;
  /** Once set, create returns null for every later size and style. */
  private boolean failed;
  /** True while a connection for the current source has been opened. */
  private boolean loadingUrl;
  /** The font of the current URL source at its own size and style, derived for each request. */
  private TextFont genericFont;

  /**
   * @param descriptor    the @font-face descriptor
   * @param streamHandler stream handler for URL connections
   * @param baseUrl       base URL for resolving relative URLs
   * @param log           the logging object (may be null)
   */
  public FontLoader(FontFace descriptor, URLStreamHandler streamHandler, String baseUrl, Log log) {
    this.descriptor = descriptor;
    this.streamHandler = streamHandler;
    this.baseUrl = baseUrl;
    this.log = log;
  }

  /**
   * Creates the font of this face at the given size and style, or null if it can't be loaded.
   */
  public final TextFont create(float size, float weight, boolean italic, FontStretch stretch, FontEngine fontEngine) {
    if (failed) {
      return null;
    }
    if (familyName == null && fontUrl == null) {
      return createFromSources(size, weight, italic, stretch, fontEngine);
    }
    // A family name chosen earlier wins; the URL is only tried when the family yields no font.
    if (familyName != null) {
      TextFont font = createByFamily(familyName, size, weight, italic, stretch, fontEngine);
      if (font != null || fontUrl == null) {
        return font;
      }
    }
    try {
      return createFromUrl(size, weight, italic, stretch);
    } catch (Exception ex) {
      if (log != null) {
        log.warn("[Font] Could not process font " + descriptor.getFamily());
      }
      failed = true;
      return null;
    }
  }

  /** Tries the sources in declaration order and returns the first font produced. */
  private TextFont createFromSources(float size, float weight, boolean italic, FontStretch stretch, FontEngine fontEngine) {
    if (descriptor.getSources() != null) {
      for (FontSource source : descriptor.getSources()) {
        TextFont font = null;
        try {
          if (source.hasAlias()) {
            familyName = source.getAlias();
            font = createByFamily(familyName, size, weight, italic, stretch, fontEngine);
          } else if (isLoadableFormat(source.getFormat())) {
            fontUrl = resolveUrl(source.getUrl());
            loadingUrl = false;
            font = createFromUrl(size, weight, italic, stretch);
          }
        } catch (Exception e) {
          font = null;
        }
        if (font != null) {
          return font;
        }
        familyName = null;
        fontUrl = null;
        loadingUrl = false;
        genericFont = null;
      }
    }
    if (log != null) {
      log.warn("[Font] Could not process font " + descriptor.getFamily());
    }
    failed = true;
    return null;
  }

  /** Only an empty format or truetype, opentype, woff or woff2 (any case) is attempted. */
  private static boolean isLoadableFormat(String format) {
    return TextUtils.isEmpty(format) || format.equalsIgnoreCase("truetype") || format.equalsIgnoreCase("opentype")
        || format.equalsIgnoreCase("woff") || format.equalsIgnoreCase("woff2");
  }

  private String resolveUrl(String url) {
    // Each resolution step is best effort; if one throws, the URL from the previous step is kept.
    try {
      url = SecurityContext.trusted().getCleanURI(url).toString();
    } catch (Exception e) {
    }
    try {
      url = SecurityContext.untrusted().withResourceType(ResourceType.FONT).newURL(baseUrl, url, streamHandler).toString();
    } catch (Exception e) {
    }
    return url;
  }

  /** Loads the face's font data once and derives the requested size and style from it. */
  private TextFont createFromUrl(float size, float weight, boolean italic, FontStretch stretch) throws Exception {
    TextFont font = genericFont;
    if (font == null) {
      byte[][] bytes = fetchFontData();
      if (bytes == null) {
        return null;
      }
      font = AwtTextFont.wrap(loadFont(bytes[0], fontUrl, descriptor.getSourceIndex()));
      genericFont = font;
    } else {
      openUrlConnection(true);
    }
    // Bold and italic are synthesized only when requested and the face itself is not.
    return font.deriveStyled(weight, !descriptor.isBold() && FontEngine.isBoldWeight(weight),
        !descriptor.isItalic() && italic, stretch, size);
  }

  /** Looks the family up through the engine's local and system fonts (not its web fonts). */
  private TextFont createByFamily(String fontFamily, float size, float weight, boolean italic, FontStretch stretch, FontEngine fontEngine) {
    if (fontFamily == null || fontEngine == null) {
      return null;
    }
    return fontEngine.resolveFontFlags(fontFamily, size,
        FontEngine.boldOrNormalWeight(!descriptor.isBold() && FontEngine.isBoldWeight(weight)),
        !descriptor.isItalic() && italic, stretch, false, true, true);
  }

  private URLConnection openUrlConnection(boolean alreadyLoaded) throws IOException {
    // On cache hits the connection is still opened once, so the URL handler sees the request.
    if (alreadyLoaded && (loadingUrl || descriptor.isSynthesized())) {
      return null;
    }
    try {
      loadingUrl = true;
      return SecurityContext.untrusted().withResourceType(ResourceType.FONT)
          .newURL(baseUrl, fontUrl, streamHandler).openConnection();
    } catch (IOException e) {
      loadingUrl = false;
      failed = true;
      if (log != null) {
        log.resourceWarning(ResourceType.FONT, "Font %%url%% could not be loaded", fontUrl, e);
      }
      throw e;
    }
  }

  /**
   * @return the font bytes and, in the second array, the face index; null if the face's URL
   *         source could not be read
   */
  public final byte[][] fetchFontData() {
    if (fontUrl == null) {
      return null;
    }
    byte[] bytes;
    synchronized (fontBytesCache) {
      bytes = fontBytesCache.get(fontUrl);
      if (bytes != null) {
        try {
          openUrlConnection(true);
          return new byte[][] { bytes, new byte[] { (byte) descriptor.getSourceIndex() } };
        } catch (IOException e) {
          return null;
        }
      }
      try {
        // Synthesized faces read through a trusted context, bypassing the failed flag.
        if (descriptor.isSynthesized()) {
          bytes = ResourceIo.readConnectionBytes(SecurityContext.trusted().withResourceType(ResourceType.FONT)
              .newURL(baseUrl, fontUrl).openConnection());
        } else {
          bytes = ResourceIo.readConnectionBytes(openUrlConnection(false));
        }
        return new byte[][] { fontBytesCache.put(fontUrl, CssFontUtil.unwrapWebFont(bytes)),
            new byte[] { (byte) descriptor.getSourceIndex() } };
      } catch (Woff2Exception e) {
        if (log != null) {
          log.resourceWarning(ResourceType.FONT, "Font %%url%% (" + (bytes != null ? bytes.length : 0)
              + " bytes) could not be decoded: " + e.getMessage(), fontUrl, null);
        }
      } catch (Exception e) {
        if (log != null && (descriptor.isSynthesized() || !(e instanceof ConnectionSecurityException))) {
          log.resourceWarning(ResourceType.FONT, "Font %%url%% could not be loaded", fontUrl, e);
        }
      }
      return null;
    }
  }

  /** The URL of the face's source in use, or null. */
  public String getUrl() {
    return fontUrl;
  }

  /** The family name of the face, as its @font-face rule declares it. */
  public String getName() {
    return descriptor.getFamily();
  }

  public boolean isBoldFace(TextFont font) {
    return descriptor.isBold() || font.isBold();
  }

  public boolean isItalicFace(TextFont font) {
    return descriptor.isItalic() || font.isItalic();
  }

}
