/*
 * Maps font names to registered font files and turns AWT fonts into PDF BaseFont objects.
 * scanFontPaths expands a path list into directories that hold files, and each .ttf, .otf, .woff,
 * .woff2 file or .ttc face there is loaded and recorded in fontsByKey under its English full name,
 * while its family, full and PostScript names go into staging maps. mergeAliases then moves those
 * names into aliases, which findFontRecord uses to resolve a name to a record and, on request, to
 * file bytes kept in a static cache shared by all instances. toBaseFont tries the font mapper,
 * then a registered file, then a standard PDF font.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.ExceptionConverter;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.AbstractFontMapper;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.font.PdfFontFactory;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.ReferenceCache;
import com.dallator.util.ResourceIo;
import com.dallator.util.TextUtils;
import com.dallator.util.font.AwtFont;
import com.dallator.util.font.FontPaths;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.woff2decoder.Woff2Exception;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Logger;

public class FontRegistry extends AbstractFontMapper implements Serializable {

  /**
   * Path of a registered font file, with a ",index" suffix for a TTC face, plus its bytes once
   * loaded; records stored in fontsByKey keep data null and only the cached copies carry bytes.
   */
  static class FontRecord implements Serializable {
    private static final long recordStamp = 7612808394431151486L;
    public String path;
    public byte[] data;

    public FontRecord(String path) {

      this.path = path;
    }

    @Override
    public String toString() {
      return new StringBuffer("(").append(path).append(",").append(data).append(")").toString();
    }
  }


  private static final long defaultStamp = FontCacheManager.CACHE_VERSION;

  /**
   * Static, so loaded bytes are shared by every registry; keyed by the requested name rather than
   * the font key and created with a bound of 64. The clearCache constructor flag empties it for
   * all instances.
   */
  private static ReferenceCache<String, FontRecord> fontDataCache = ReferenceCache.createBounded(64);

  /**
   * Consulted first by toBaseFont, which dereferences it, so setFontMapper must be called before
   * conversion; it is transient and neither clone nor the copy constructor carries it over.
   */
  private transient FontMapper2 fontMapper;

  /**
   * The family, full and PostScript maps stage name-to-key pairs during registration and are
   * emptied by mergeAliases; aliases holds the merged name-to-key map used for lookup, and
   * fontsByKey maps each key to its record.
   */
  private HashMap<String, String> fullNames;
  private HashMap<String, String> familyNames;
  private HashMap<String, String> postscriptNames;
  private HashMap<String, String> aliases;
  private HashMap<String, FontRecord> fontsByKey;
  private transient Log logger = null;
  /**
   * Passed to BaseFont.createFont for mapped and registered fonts; standard fallback fonts are
   * created without embedding.
   */
  private transient boolean embedFonts = true;
  /**
   * When true, the "%system%" path entry is not expanded to the system font directories.
   */
  private final boolean skipSystemFonts;
  private long cacheStamp = FontCacheManager.CACHE_VERSION;

  public FontRegistry() {

    this(false, false);
  }

  public FontRegistry(boolean clearCache, boolean skipSystemFonts) {

    if (clearCache) {
      fontDataCache.clear();
    }

    this.skipSystemFonts = skipSystemFonts;
    aliases = new HashMap<String, String>();
    fullNames = new HashMap<String, String>();
    familyNames = new HashMap<String, String>();
    postscriptNames = new HashMap<String, String>();
    fontsByKey = new HashMap<String, FontRecord>();
  }

  /**
   * Shares the same map instances with the given registry, so registrations through either appear
   * in both; the logger and font mapper are not copied and embedFonts keeps its default of true,
   * so setLogger is needed before scanning.
   */
  public FontRegistry(FontRegistry copy) {

    skipSystemFonts = copy.skipSystemFonts;
    aliases = copy.aliases;
    familyNames = copy.familyNames;
    fullNames = copy.fullNames;
    postscriptNames = copy.postscriptNames;
    fontsByKey = copy.fontsByKey;
    cacheStamp = copy.cacheStamp;
  }

  public void setLogger(Logger logger) {

    // Creates the Log wrapper on first use; scanning and registration log through it, so it must
    // be set before they run.
    if (this.logger == null) {
      this.logger = new Log();
    }
    this.logger.setLogger(logger);
  }

  public Logger getLogger() {

    return logger.getLogger();
  }

  public boolean getEmbedFonts() {

    return embedFonts;
  }

  public void setEmbedFonts(boolean val) {

    embedFonts = val;
  }

  public byte[] getFontBytes(String name) {

    // Returns null when the name is unknown or the file cannot be read.
    FontRecord rec = findFontRecord(name, true);
    return rec != null ? rec.data : null;
  }

  /**
   * Converts a java.awt.Font instance to a BaseFont instance. Mapped font data and registered font files are used if
   * available, otherwise a matching standard font is chosen.
   *
   * @param font       the java.awt.Font to be converted
   * @param doEncoding not used, registered fonts always use Identity-H
   *
   * @return the BaseFont
   *
   */
  @Override
  public BaseFont toBaseFont(Font font, boolean doEncoding) {

    try {
      // The mapper's result holds the font bytes in data[0] and an index byte in data[1][0]; a
      // negative TTC index from findTtcIndex names the font as .ttf, otherwise as .ttc with that
      // index suffix.
      byte[][] data = fontMapper.findFontData(new AwtFont(font));
      if (data != null) {
        int index = PdfFontFactory.findTtcIndex(data[1][0], data[0]);
        return BaseFont.createFont(font.getFontName() + (index < 0 ? ".ttf" : (".ttc," + data[1][0])), "Identity-H", embedFonts, false, data[0], null, false, false);
      }
      // Second choice: a registered file under the font name, with its bytes loaded through the
      // cache; a failure to build it is only logged and falls through.
      FontRecord rec = findFontRecord(font.getFontName(), true);
      if (rec != null) {
        try {
          return BaseFont.createFont(rec.path, "Identity-H", embedFonts, false, rec.data, null);
        } catch (Exception e) {
          logger.debug("Cannot add font to PDF: " + rec.path);
        }
      }

      String fntnm = null;
      String name = font.getName();
      // Last choice: a standard PDF font picked from the logical name and the bold and italic
      // flags; e.g. a bold italic "Serif" gives Times-BoldItalic, and any unlisted name gives a
      // Helvetica variant.
      if (name.equalsIgnoreCase("DialogInput") || name.equalsIgnoreCase("Monospaced") || name.equalsIgnoreCase("Courier")) {
        if (font.isItalic()) {
          if (font.isBold()) {
            fntnm = "Courier-BoldOblique";
          } else {
            fntnm = "Courier-Oblique";
          }
        } else {
          if (font.isBold()) {
            fntnm = "Courier-Bold";
          } else {
            fntnm = "Courier";
          }
        }
      } else if (name.equalsIgnoreCase("Serif") || name.equalsIgnoreCase("Dialog") || name.equalsIgnoreCase("TimesRoman") || name.equalsIgnoreCase("Times-Roman")) {
        if (font.isItalic()) {
          if (font.isBold()) {
            fntnm = "Times-BoldItalic";
          } else {
            fntnm = "Times-Italic";
          }
        } else {
          if (font.isBold()) {
            fntnm = "Times-Bold";
          } else {
            fntnm = "Times-Roman";
          }
        }
      } else {
        if (font.isItalic()) {
          if (font.isBold()) {
            fntnm = "Helvetica-BoldOblique";
          } else {
            fntnm = "Helvetica-Oblique";
          }
        } else {
          if (font.isBold()) {
            fntnm = "Helvetica-Bold";
          } else {
            fntnm = "Helvetica";
          }
        }
      }
      // Standard fonts use Cp1252 and are not embedded, unlike registered ones.
      return BaseFont.createFont(fntnm, "Cp1252", false);
    } catch (Exception e) {
      // Any checked or runtime failure in the three steps leaves as an ExceptionConverter.
      throw new ExceptionConverter(e);
    }

  }

  /**
   * Converts a BaseFont to a java.awt.Font, preferring the English (1033) full font name.
   *
   * @param bf   the BaseFont to be converted
   * @param size the desired size of the new Font
   *
   * @return a java.awt.Font
   *
   */
  @Override
  public Font pdfToAwt(BaseFont bf, int size) {

    String[][] fontNames = bf.getFullFontName();
    // Each name row holds platform, encoding, language and name; a single row is used as it is.
    if (fontNames.length == 1) {
      return new Font(fontNames[0][3], Font.PLAIN, size);
    }

    String fontName = null;
    String arialName = null;

    for (int i = 0; i < fontNames.length; i++) {
      // Rows with platform 1 and encoding 0 are remembered but the search continues; the first row
      // with language 1033 wins and ends it.
      if (fontNames[i][0].equals("1") && fontNames[i][1].equals("0")) {
        fontName = fontNames[i][3];
      }
      else if (fontNames[i][2].equals("1033")) {
        arialName = fontNames[i][3];
        break;
      }
    }
    // prefer the English name over the Macintosh platform name
    if (arialName != null) {
      fontName = arialName;
    }
    // Without either match, the first row's name is used.
    if (fontName == null) {
      fontName = fontNames[0][3];
    }

    return new Font(fontName, Font.PLAIN, size);
  }

  public FontRecord findFont(String name) {

    return findFontRecord(name, false);
  }

  public FontRecord findFontRecord(String name, boolean returnData) {

    // Resolution goes name to aliases to key to fontsByKey; a name missing from aliases, or whose
    // key has no record, is looked up directly as a key in fontsByKey, and that path never loads
    // bytes. With returnData false the registered record comes back with null data.
    FontRecord rec = null;
    if (name != null) {
      String key = aliases.get(name);
      if (key != null) {
        rec = fontsByKey.get(key);
        if (rec != null) {
          if (returnData) {
            // the data is retrieved in a synchronized mode
            // to prevent two threads loading the same file
            synchronized (fontDataCache) {
              // A cache hit returns the cached record with its bytes; on a miss a new record is
              // filled from disk and cached under the requested name.
              FontRecord rec2 = fontDataCache.get(name);
              if (rec2 == null) {
                try {
                  rec2 = new FontRecord(rec.path);
                  rec2.data = readFontFile(rec.path);
                  // if no cached version exists, the font will be loaded and inserted into the cache
                  fontDataCache.put(name, rec2);
                } catch (Exception e) {
                  // A read failure returns an uncached record with null data, so the next call
                  // tries the file again.
                  e.printStackTrace();
                  rec2.data = null;
                }
                rec = rec2;
              } else {
                rec = rec2;
              }
            }
          }
          return rec;
        }
      }
      rec = fontsByKey.get(name);
    }
    return rec;
  }

  // registers the record under the key and maps the family, full and PostScript names to that key
  private void registerFont(BaseFont bf, String id, String key, String encoding) {

    String postName = bf.getPostscriptFontName();
    String[][] familyNameList = bf.getFamilyFontName();
    String[][] fullNameList = bf.getFullFontName();
    FontRecord rec = new FontRecord(id);
    // A later font with the same key replaces the earlier record.
    fontsByKey.put(key, rec);
    // <family font name, key>
    for (int i = 0; i < familyNameList.length; i++) {
      // The first font to claim a family name keeps it, unless the new font is neither
      // non-symbolic nor fixed pitch, in which case it takes the family name over.
      if (familyNames.get(familyNameList[i][3]) == null || (!PdfPaintUtils.isNonSymbolic(bf) && !PdfPaintUtils.isFixedPitch(bf))) {
        familyNames.put(familyNameList[i][3], key);
      }
    }

    // <full font name, key>
    for (int i = 0; i < fullNameList.length; i++) {
      // Full and PostScript names are simply overwritten by later fonts.
      fullNames.put(fullNameList[i][3], key);
    }

    // <postscript font name, key>
    postscriptNames.put(postName, key);
  }

  private static byte[] readFontFile(String path) throws IOException {
    // Strips a TTC face suffix before reading: for "f.ttc,2" indexOf gives 1 and adding 4 gives 5,
    // so "f.ttc" is read; without ".ttc," the sum is 3, below 4, and the whole path is used. The
    // match ignores case.
    int extIndex = path.toLowerCase().indexOf(".ttc,") + 4;
    if (extIndex < 4) {
      extIndex = path.length();
    }
    return ResourceIo.readFileBytes(new File(path.substring(0, extIndex)));
  }

  private void registerFontFile(String id) throws DocumentException, IOException, Woff2Exception {
    byte[] data = readFontFile(id);
    // Web font wrappers are removed first so BaseFont receives the unwrapped font data.
    data = CssFontUtil.unwrapWebFont(data);
    // web fonts are given a .ttf name for their unwrapped data
    BaseFont bf = BaseFont.createFont(!id.toLowerCase().endsWith(".woff") && !id.toLowerCase().endsWith(".woff2") ? id : id + ".ttf", "Identity-H", embedFonts, false, data, null, false, false);
    // Only font types 1 and 3 are registered; other types are parsed but skipped without a log
    // entry.
    if (bf.getFontType() == 1 || bf.getFontType() == 3) {
      // The English full name is the registry key, and the id, including any face suffix, is the
      // stored path.
      String key = LibraryAccess.getFullFontNameEngl(bf);
      if (TextUtils.isEmpty(key)) {
        logger.debug("No font name found in font file \"" + id + "\"");
      } else {
        registerFont(bf, id, key, "Identity-H");
      }
    }
  }

  public int scanFontPaths(String fontPaths, ProgressListener pl) {

    // The insertion-ordered set drops duplicates, so a directory reached twice is scanned once;
    // the result is the number of font faces registered.
    LinkedHashSet<String> fontDirs = new LinkedHashSet<String>();
    collectDirectories(fontPaths, fontDirs);
    int cnt = 0;
    for (String dir : fontDirs) {
      cnt += registerFontsInDirectory(dir, pl);
    }
    return cnt;
  }

  /**
   * Recursively collect any existing directory in the set fontPaths that contains at least one file.
   *
   * @param fontPaths the list of directories separated by File.pathSeparatorChar that could contain fonts alone or in
   *                  subfolders
   * @param fontDirs  the set of all directories that contain at least one file
   */
  private void collectDirectories(String fontPaths, Collection<String> fontDirs) {

    if (TextUtils.isEmpty(fontPaths) || null == fontDirs) {
      return;
    }

    // With skipSystemFonts set, "%system%" stays a literal path, which the existence check below
    // drops unless such a directory exists.
    if (fontPaths.equals("%system%") && !skipSystemFonts) {
      fontPaths = FontPaths.getFontDirectories();
      logger.trace("System font paths: " + fontPaths, true);
    }

    // A multi-entry list is split and each part handled recursively; e.g. "/a:/b" on Unix becomes
    // "/a", then "/b".
    if (fontPaths.contains(File.pathSeparator)) {
      StringTokenizer tok = new StringTokenizer(fontPaths, File.pathSeparator);
      while (tok.hasMoreTokens()) {
        collectDirectories(tok.nextToken(), fontDirs);
      }
      return;
    }

    // process a single path, analyze whether it contains files
    File directory = new File(fontPaths);
    if (!directory.exists() || !directory.isDirectory()) {
      return;
    }
    File[] files = directory.listFiles();
    if (CollectionUtils.isNullOrEmpty(files)) {
      return;
    }
    // A directory is kept only if it holds a file directly; its subdirectories are visited in
    // sorted path order either way.
    boolean dirWithFiles = false;
    TreeSet<String> collSubDirPaths = null;
    for (File file : files) {
      if (file.isDirectory()) {
        if (collSubDirPaths == null) {
          collSubDirPaths = new TreeSet<String>();
        }
        collSubDirPaths.add(file.getAbsolutePath());
      } else {
        dirWithFiles = true;
      }
    }
    if (dirWithFiles) {
      fontDirs.add(fontPaths);
    }
    if (!CollectionUtils.isNullOrEmpty(collSubDirPaths)) {
      for (String curSubPath : collSubDirPaths) {
        collectDirectories(curSubPath, fontDirs);
      }
    }
  }

  public void mergeAliases() {

    // Moves staged names into aliases in the order family, PostScript, full, so on a clash the
    // full-name mapping wins over PostScript, which wins over family. The staging maps are
    // emptied, so fonts registered later need another call before findFontRecord finds them
    // through aliases.
    aliases.putAll(familyNames);
    familyNames.clear();
    aliases.putAll(postscriptNames);
    postscriptNames.clear();
    aliases.putAll(fullNames);
    fullNames.clear();
  }

  private int registerFontsInDirectory(String directory, ProgressListener pl) {

    boolean firstFile = true;
    File dir = new File(directory);
    logger.trace(String.format("Scanning font directory %s", directory), true);
    if (!dir.exists() || !dir.isDirectory()) {
      logger.trace(String.format("Font directory %s does not exist.", directory), true);
      return 0;
    }
    File[] files = dir.listFiles();
    int count = 0;
    for (int k = 0; k < files.length; k++) {
      File file = files[k];
      String fileName = file.getAbsolutePath();

      // Lowercased only for the extension test; the original path is what gets registered.
      fileName = fileName.toLowerCase();
      try {
        if (fileName.endsWith(".ttf") || fileName.endsWith(".otf") || fileName.endsWith(".woff")|| fileName.endsWith(".woff2")) {
          registerFontFile(file.getAbsolutePath());
          count++;
        } else if (fileName.endsWith(".ttc")) {
          // Each face of a collection is registered as path,index; a failing face stops the
          // remaining faces of that file, while faces already counted stay counted.
          String[] names = BaseFont.enumerateTTCNames(file.getAbsolutePath());
          for (int j = 0; j < names.length; j++) {
            registerFontFile(file.getAbsolutePath() + "," + j);
            count++;
          }
        }
        // Progress is reported for every listed file, font or not, with k as its position out of
        // files.length; a file that threw gets no event and does not clear firstFile.
        if (pl != null) {
          pl.onEvent(new TokenSpan(k, files.length, directory, fileName, firstFile));
        }
        firstFile = false;
      } catch (Exception e) {
        // A bad file is logged at trace level and skipped, and the rest of the directory is still
        // scanned.
        logger.trace(String.format("Could not register font file \"%s\" (%s)", fileName, TextUtils.isEmpty(e.getMessage()) ? "Unable to process font file" : e.getMessage()), true);
      }
    }
    logger.trace(String.format("%s font(s) registered from directory %s", count, directory), true);
    return count;
  }

  /**
   * Returns current cache stamp
   *
   * @return the cache stamp
   */
  public long getCacheStamp() {

    return cacheStamp;
  }

  public void setFontMapper(FontMapper2 fontMapper) {

    this.fontMapper = fontMapper;
  }

  @Override
  public Object clone() {

    // The clone shares maps, logger, embedFonts and cacheStamp with this registry; skipSystemFonts
    // falls back to false and the font mapper is not copied.
    FontRegistry clone = new FontRegistry();
    clone.aliases = aliases;
    clone.embedFonts = embedFonts;
    clone.familyNames = familyNames;
    clone.cacheStamp = cacheStamp;
    clone.logger = logger;
    clone.fontsByKey = fontsByKey;
    clone.fullNames = fullNames;
    clone.postscriptNames = postscriptNames;
    return clone;
  }
}
