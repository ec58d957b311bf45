package com.dallator.xml.core.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.ReferenceCache;
import com.dallator.util.TextUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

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

}
