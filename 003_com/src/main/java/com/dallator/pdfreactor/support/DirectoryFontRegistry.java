/*
 * Builds a font source from font files found in a list of directories, plus optional custom fonts
 * and the core font list. findFonts works through the directories with a queue; for each one,
 * scanDirectory either reads a stored result from a static cache or lists the directory, registers
 * each font file and collection entry, and stores the result. reload passes the found, custom and
 * default faces to addFontFace, which also records family names for getFontFamilyNames. Those
 * names are sorted lazily by priority and then by name. Setting the source URLs, the cache
 * directory or the custom fonts triggers a reload.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.serializable.DirectoryFontCache;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.SerializedResourceCache;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.util.UrlFontSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class DirectoryFontRegistry extends UrlFontSource {

  /**
   * Directory that holds the cache files; while it is null no cache file name is built, so every
   * source directory is listed on each scan.
   */
  private Path directory = null;
  private static final int CACHE_SIZE = 128;

  /**
   * Static, so every registry instance shares the loaded directory results, keyed by the URL of
   * the cache file.
   */
  private static final SerializedResourceCache fontCache = new SerializedResourceCache(CACHE_SIZE, new NamedMutex.AdditionalFontPoolMutex());

  /**
   * Orders higher priority first and breaks ties by family name; for priorities 5 (o1) and 2 (o2)
   * it returns 2 - 5 = -3, so the priority-5 face sorts first.
   */
  private static final Comparator<FontFace> FONT_ORDER = new Comparator<FontFace>() {
    @Override
    public int compare(FontFace o1, FontFace o2) {
      if (o2.getPriority() != o1.getPriority()) {
        return o2.getPriority() - o1.getPriority();
      } else {
        return o1.getFamilyName().compareTo(o2.getFamilyName());
      }
    }
  };

  private final List<FontFace> defaultFonts;
  private List<FontFace> customFonts;

  /**
   * Insertion-ordered map from face to family name; getFontFamilyNames rebuilds it in FONT_ORDER,
   * so iterating its values yields sorted names.
   */
  private final LinkedHashMap<FontFace, String> fontNames = new LinkedHashMap<FontFace, String>();
  /**
   * Cleared by each addFontFace so that the next name query sorts again.
   */
  private boolean sorted = false;
  private final boolean cacheEnabled;

  public DirectoryFontRegistry(URLStreamHandler streamHandler, String protocol, Logger log, boolean cacheEnabled) {
    super(streamHandler, protocol, log);
    defaultFonts = CoreFontRegistry.fontList;
    this.cacheEnabled = cacheEnabled;
    // With false, only custom fonts (still null here) and the default fonts are added; source
    // directories are scanned only on a later refresh.
    reload(false);
  }

  /**
   * Returns the faces found in the given directories and their subdirectories, or an empty list
   * for null or empty input.
   */
  public List<FontFace> findFonts(List<String> sourceUrls) {
    List<FontFace> result = new LinkedList<FontFace>();

    if (sourceUrls == null || sourceUrls.isEmpty()) {
      return result;
    }

    String directoryString = null;
    if (directory != null) {
      final File directoryFile = directory.toFile();
      if (directoryFile != null) {
        directoryString = directoryFile.getAbsolutePath();
      }
    }

    // Stops a directory from being scanned twice, whether it is listed twice or reached again as a
    // subdirectory.
    HashSet<String> processed = new HashSet<String>(sourceUrls.size());
    LinkedList<String> queue = new LinkedList<String>(sourceUrls);
    while (!queue.isEmpty()) {
      String url = queue.removeFirst();
      // On Windows the path is lowercased before the duplicate check, so "C:\Fonts" and "c:\fonts"
      // count as one directory; the lowercased form is also what is scanned and what names the
      // cache file.
      if (SystemUtils.isWindows()) {
        url = url.toLowerCase();
      }
      if (processed.add(url)) {
        scanDirectory(url, directoryString, result, queue);
      }
    }

    return result;
  }

  /**
   * Adds one directory's faces to result and pushes its subdirectories onto the front of the
   * queue, either from the cache or by listing the directory.
   */
  private void scanDirectory(String fontDirectory, String cacheDirectory, List<FontFace> result, LinkedList<String> queue) {
    // Check cache first

    StringBuffer cacheFileName= new StringBuffer(fontDirectory);
    // Walks backwards so that inserting multi-character replacements does not shift the indexes
    // still to be visited. Each character that is not a letter or digit becomes "_" + its char
    // code + "_", so "C:\f" becomes "C_58__92_f" and then "dyn-font-C_58__92_f.dat".
    for (int i = cacheFileName.length()-1; i >= 0; i--) {
      char c = cacheFileName.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        cacheFileName.deleteCharAt(i);
        cacheFileName.insert(i, ("_" + ((int)c) + "_"));
      }
    }
    cacheFileName.insert(0, "dyn-font-");
    cacheFileName.append(".dat");
    File cacheFile = cacheDirectory == null? null : new File(cacheDirectory, cacheFileName.toString());

    if (cacheEnabled && cacheFile != null) {
      try {
        // On a hit, the cached subdirectory paths go to the front of the queue and are still
        // checked against the processed set by findFonts. Any exception falls through to the scan
        // below.
        DirectoryFontCache entry = (DirectoryFontCache) fontCache.get(cacheFile.toURI().toURL());
        result.addAll(entry.getFontDescriptions());
        queue.addAll(0, entry.getSubDirectories());
        return;
      } catch (Exception e) {
        // A serialVersionUID mismatch means the entry was written by an incompatible form of the
        // class; it is logged once and rebuilt by the scan. A missing cache file is silent, and
        // any other failure is logged with its stack trace at finer level.
        if (e instanceof InvalidClassException && e.toString().contains(" serialVersionUID ")) { // NOI18N
          log.infoNonRepeating("Recreating directory font cache.", "Recreating directory font cache.", true);
        } else if (e instanceof FileNotFoundException && !cacheFile.exists()) {
          // NOP
        } else {
          log.infoNonRepeating("An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.", "An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.", true);
          log.finer(Log.stackTraceToString(e), true);
        }
      }
    }

    // Scan the directory, as it was not found in the cache

    log.finer(String.format("Scanning font directory %s", fontDirectory), true);

    LinkedList<FontFace> partialResult = new LinkedList<FontFace>();
    LinkedList<String> subDirs = new LinkedList<String>();
    // listFiles returns null when the path is not a readable directory. In that case nothing is
    // added to the result, but an empty entry is still cached below.
    File[] files = new File(fontDirectory).listFiles();
    if (files == null) {
      log.info(String.format("%s does not exist.", fontDirectory), true);
    } else if (files.length <= 0) {
      log.info(String.format("%s does not contain any font files.", fontDirectory), true);
    } else {
      for (File file : files) {
        try {
          String path = file.getAbsolutePath().toLowerCase();
          if (path.endsWith(".ttf") || path.endsWith(".otf")) {
            // An index of -1 marks a standalone font file that is not part of a collection.
            registerFontFile(file, -1, partialResult);
          } else if (path.endsWith(".ttc") || path.endsWith(".otc")) {
            // Only the number of names is used: one face set is registered for each collection
            // index, from 0 up to the count minus one.
            String[] fontNames = BaseFont.enumerateTTCNames(file.getAbsolutePath());
            for (int ttcIndex = 0; ttcIndex < fontNames.length; ttcIndex++) {
              registerFontFile(file, ttcIndex, partialResult);
            }
          } else if (file.isDirectory()) {
            subDirs.add(file.getAbsolutePath());
            // Each subdirectory is pushed to the front of the shared queue, so findFonts scans it
            // before the remaining directories. It is also recorded for the cache entry, so a
            // later cache hit can queue it without listing this directory.
            queue.addFirst(file.getAbsolutePath());
          }
        } catch (Exception e) {
          log.warning(String.format("Could not register font file \"%s\" (%s)", file, StringUtils.isEmpty(e.getMessage()) ? "Unable to process font file" : e.getMessage()), true);
        }
      }
      // Faces are added only after every file has been tried; a file that throws is logged and
      // skipped.
      result.addAll(partialResult);
    }
    log.finer(String.format("%s font(s) registered from directory %s", partialResult.size(), fontDirectory), true);

    // Add to the cache

    if (cacheEnabled && cacheFile != null) {
      try {
        fontCache.put(cacheFile.toURI().toURL(), new DirectoryFontCache(partialResult, subDirs));
      } catch (IOException e) {
        log.throwable(e, "Unable to write to font cache file", true);
      } catch (Exception e) {
        log.throwable(e, "Unable to write to font cache file", true);
      }
    }
  }

  /**
   * For a collection entry the index is appended to the path, for example "/f/a.ttc,2", and the
   * whole file is read into memory. The face is added under its typographic family name with
   * weight and style. A second face is added under the plain family name when that name differs. A
   * file with no typographic family name is skipped with a warning.
   */
  private void registerFontFile(File fontFile, int ttcIndex, List<FontFace> result) throws Exception {
    BaseFont baseFont = BaseFont.createFont(fontFile.getAbsolutePath() + (ttcIndex < 0? "" : ("," + ttcIndex)), "Identity-H", true, false, IoUtils.readBytes(fontFile), null, false, false);
    String fontFamilyName = LibraryAccess.getTypographicFamilyFontNameEngl(baseFont);
    if (StringUtils.isEmpty(fontFamilyName)) {
      log.warning("No font family name found in font file \"" + fontFile.getAbsolutePath() + "\"", true);
      return;
    }
    String url = fontFile.toURI().toURL().toString();
    result.add(createFontDescriptor(fontFamilyName, url, baseFont, ttcIndex, true));
    String alternativeFontFamilyName = LibraryAccess.getFamilyFontNameEngl(baseFont);
    if (!fontFamilyName.equals(alternativeFontFamilyName)) {
      result.add(createFontDescriptor(alternativeFontFamilyName, url, baseFont, ttcIndex, false));
    }
  }

  /**
   * Marks the face as dynamic and gives it the collection index, glyph count and a single truetype
   * source URL. Weight and style are set only when includeWeightAndStyle is true.
   */
  private static final FontFace createFontDescriptor(String fontFamilyName, String url, BaseFont baseFont, int ttcIndex, boolean includeWeightAndStyle) {
    FontFace dynamicFontFace = new FontFace(fontFamilyName);
    dynamicFontFace.setDynamic(true);
    if (includeWeightAndStyle) {
      dynamicFontFace.setWeight((float)(int)baseFont.getFontDescriptor(23, 0));
      dynamicFontFace.setItalic(PdfUtil.getFontFamilyClass(baseFont));
    } else {
      dynamicFontFace.setBoldFromFlag(PdfUtil.isNonSymbolic(baseFont));
    }
    dynamicFontFace.setFixedPitch(PdfUtil.isFixedPitch(baseFont));
    dynamicFontFace.setTtcIndex(ttcIndex);
    dynamicFontFace.setGlyphCount(LibraryAccess.getNumGlyphs(baseFont));
    dynamicFontFace.addSource(url, "truetype", false);
    return dynamicFontFace;
  }

  public void refresh() {
    reload(true);
  }

  /**
   * With includeDynamic, all faces are cleared and the source directories are rescanned first.
   * Without it, existing faces stay, and custom and default faces are added on top.
   */
  private void reload(boolean includeDynamic) {
    if (includeDynamic) {
      clearFontFaces();
      for (FontFace dynamicFontFace : findFonts(sourceUrls)) {
        addFontFace(dynamicFontFace);
      }
    }
    if (customFonts != null) {
      for (FontFace fontFace : customFonts) {
        addFontFace(fontFace);
      }
    }
    for (FontFace fontFace : defaultFonts) {
      addFontFace(fontFace);
    }
  }

  @Override
  public void addFontFace(FontFace fontFace) {
    super.addFontFace(fontFace);
    fontNames.put(fontFace, fontFace.getFamilyName());
    sorted = false;
  }

  @Override
  public String[] getFontFamilyNames() {
    // Sorts only when faces were added since the last call. Each face keeps its own entry, so a
    // family name shared by several faces appears once per face.
    if (!sorted) {
      FontFace[] keys = fontNames.keySet().toArray(new FontFace[fontNames.size()]);
      Arrays.sort(keys, FONT_ORDER);
      fontNames.clear();
      for (FontFace key : keys) {
        fontNames.put(key, key.getFamilyName());
      }
      sorted = true;
    }
    return fontNames.values().toArray(new String[fontNames.size()]);
  }

  @Override
  public void setSourceUrls(List<String> sourceUrls) {
    super.setSourceUrls(sourceUrls);
    // Any change of the source directories triggers a full rescan.
    refresh();
  }

  public void setDirectory(Path directory) {
    this.directory = directory;
    // A new cache directory also triggers a full rescan, so the cache is read from the new
    // location.
    refresh();
  }

  public Path getDirectory() {
    return directory;
  }

  public void setCustomFonts(List<FontFace> customFonts) {
    // If both the old and the new list are null or empty, nothing changes. Replacing a non-empty
    // list triggers a full refresh, which clears the old custom faces. Going from empty to
    // non-empty only adds the new faces, with the defaults, without rescanning.
    boolean alreadyNull = isNullOrEmpty(this.customFonts);
    boolean toBeNull = isNullOrEmpty(customFonts);
    if (alreadyNull && toBeNull) {
      return;
    }
    this.customFonts = customFonts;
    if (!alreadyNull) {
      refresh();
    } else if (!toBeNull) {
      reload(false);
    }
  }

  private boolean isNullOrEmpty(List<?> list) {
    return list == null || list.isEmpty();
  }

  public List<FontFace> getCustomFonts() {
    return customFonts;
  }

}
