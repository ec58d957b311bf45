/*
 * Keeps a registry of font names and font files used to turn AWT fonts into PDF BaseFonts and
 * back. registerFonts expands a path list, or "%system%", into the directories that hold files,
 * parses each .ttf, .otf and each face of a .ttc, and maps its family, full and PostScript names
 * to its English full name, whose FontFile holds the path. mergeAliases must run afterwards:
 * lookupFont resolves names only through aliases or the exact full name. Font bytes are read on
 * demand into a static bounded cache shared by all instances. createBaseFont tries the font data
 * source, then the registry, then a standard Courier, Times or Helvetica font.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.ExceptionConverter;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.BaseFontMapper;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.font.FontFactory2;
import com.dallator.util.CollectionUtils;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.font.AwtTextFont;
import com.dallator.util.font.FontPaths;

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

/**
 * <p>
 * Stores information about all registered fonts.
 * </p>
 */
public class FontRegistry extends BaseFontMapper implements Serializable {

  /**
   * Tied to the font cache version, so changing that version makes older serialized registries
   * incompatible.
   */
  private static final long serialVersionUID = FontCache.CACHE_VERSION;

  // ATTRIBUTES

  private static com.dallator.util.BoundedCache<String, FontFile> fileCache = new com.dallator.util.BoundedCache<String, FontFile>(64);

  /**
   * Starts at the cache version and is copied by the copy constructor and clone.
   */
  private long timestamp = FontCache.CACHE_VERSION;

  /**
   * Maps any registered name to a fontFiles key; filled only by mergeAliases.
   */
  private HashMap<String, String> aliases;

  /**
   * Staging map from full names to fontFiles keys, emptied by mergeAliases.
   */
  private HashMap<String, String> fullNames;

  private HashMap<String, String> familyNames;

  private HashMap<String, String> postscriptNames;

  /**
   * Keyed by English full name; these FontFile entries hold only a path, and their data is not
   * loaded here.
   */
  private HashMap<String, FontFile> fontFiles;

  /**
   * Created by setLog; registration and getLog use it without a null check, so setLog must be
   * called first.
   */
  private transient Log log = null;

  /**
   * Decides whether BaseFonts created here embed the font, both when parsing files during
   * registration and when creating fonts for output.
   */
  private transient boolean embedding = true;

  /**
   * Optional source consulted before the registry in createBaseFont.
   */
  private transient PdfFontMapper fontDataSource;

  /**
   * When true, "%system%" is not expanded to the system font paths.
   */
  private final boolean skipSystemFonts;


  // STATIC INNER CLASSES

  private static class FontFile implements Serializable {
    private static final long serialVersionUID = 7612808394431151486L;

    public String path;
    public byte[] data;

    public FontFile(String path) {
      this.path = path;
    }

    @Override
    public String toString() {
      return new StringBuffer("(").append(path).append(",").append(data).append(")").toString();
    }
  }


  // CONSTRUCTORS

  public FontRegistry() {
    // Keeps the shared file cache and includes system fonts.
    this(false, false);
  }

  public FontRegistry(boolean clearCache, boolean skipSystemFonts) {
    if (clearCache) {
      // The cache is static, so clearing it affects every registry.
      fileCache.clear();
    }
    this.skipSystemFonts = skipSystemFonts;
    aliases = new HashMap<String, String>();
    fullNames = new HashMap<String, String>();
    familyNames = new HashMap<String, String>();
    postscriptNames = new HashMap<String, String>();
    fontFiles = new HashMap<String, FontFile>();
  }

  /**
   * Shares the other registry's maps rather than copying them, so later registrations or merges on
   * either are seen by both; log, embedding and the font data source are not taken over.
   */
  public FontRegistry(FontRegistry fontRegistry) {
    this.skipSystemFonts = fontRegistry.skipSystemFonts;
    this.aliases = fontRegistry.aliases;
    this.fullNames = fontRegistry.fullNames;
    this.familyNames = fontRegistry.familyNames;
    this.postscriptNames = fontRegistry.postscriptNames;
    this.fontFiles = fontRegistry.fontFiles;
    this.timestamp = fontRegistry.timestamp;
  }


  // ACCESSOR METHODS

  public void setLog(Logger log) {
    // The Log wrapper is created once; later calls only swap its logger.
    if (this.log == null) {
      this.log = new Log();
    }
    this.log.setLogger(log);
  }

  public Logger getLog() {
    return log.getLogger();
  }

  public boolean isEmbedding() {
    return embedding;
  }

  public void setEmbedding(boolean embed) {
    this.embedding = embed;
  }

  public byte[] getFontData(String fontName) {
    FontFile fontFile = lookupFont(fontName, true);
    if (fontFile != null) {
      return fontFile.data;
    } else {
      return null;
    }
  }

  @Override
  public BaseFont createBaseFont(Font font, boolean fallback) {
    try {
      // The code uses fontData[0] as the font bytes and fontData[1][0] as the collection index.
      byte[][] fontData = fontDataSource == null ? null : fontDataSource.findFontData(AwtTextFont.wrap(font));
      if (fontData != null) {
        // A negative resolved index names the font "<name>.ttf"; otherwise the name gets ".ttc,"
        // plus fontData[1][0], for example "Arial.ttc,0".
        int ttcIndex = FontFactory2.resolveTtcIndex(fontData[1][0], fontData[0]);
        return BaseFont.createFont(font.getFontName() + (ttcIndex < 0 ? ".ttf" : ".ttc," + fontData[1][0]), "Identity-H", embedding, false, fontData[0], null, false, false);
      }

      // If the registered file cannot be turned into a BaseFont, a warning is logged and the
      // standard-font fallback below is used.
      FontFile fontFile = lookupFont(font.getFontName(), true);
      if (fontFile != null) {
        try {
          return BaseFont.createFont(fontFile.path, "Identity-H", embedding, false, fontFile.data, null);
        } catch (Exception e) {
          log.warning("Cannot add font to PDF: " + fontFile.path);
        }
      }

      // The logical name picks the family and the style picks the variant, e.g. "Monospaced" bold
      // italic gives Courier-BoldOblique; any unmatched name gives a Helvetica variant, not
      // embedded, in CP1252.
      String result = null;
      String postscriptFontName = null;
      String cfgName = font.getName();
      if (cfgName.equalsIgnoreCase("DialogInput") || cfgName.equalsIgnoreCase("Monospaced") || cfgName.equalsIgnoreCase("Courier")) {
        if (font.isItalic()) {
          if (font.isBold()) {
            postscriptFontName = "Courier-BoldOblique";
          } else {
            postscriptFontName = "Courier-Oblique";
          }
        } else {
          if (font.isBold()) {
            postscriptFontName = "Courier-Bold";
          } else {
            postscriptFontName = "Courier";
          }
        }
      } else if (cfgName.equalsIgnoreCase("Serif") || cfgName.equalsIgnoreCase("Dialog") || cfgName.equalsIgnoreCase("TimesRoman") || cfgName.equalsIgnoreCase("Times-Roman")) {
        if (font.isItalic()) {
          if (font.isBold()) {
            postscriptFontName = "Times-BoldItalic";
          } else {
            postscriptFontName = "Times-Italic";
          }
        } else {
          if (font.isBold()) {
            postscriptFontName = "Times-Bold";
          } else {
            postscriptFontName = "Times-Roman";
          }
        }
      } else {
        if (font.isItalic()) {
          if (font.isBold()) {
            postscriptFontName = "Helvetica-BoldOblique";
          } else {
            postscriptFontName = "Helvetica-Oblique";
          }
        } else {
          if (font.isBold()) {
            postscriptFontName = "Helvetica-Bold";
          } else {
            postscriptFontName = "Helvetica";
          }
        }
      }
      return BaseFont.createFont(postscriptFontName, BaseFont.CP1252, false);
    } catch (Exception e) {
      throw new ExceptionConverter(e);
    }
  }

  @Override
  public Font pdfToAwt(BaseFont font, int size) {
    // Element 3 of each row is taken as the name, elements 0 and 1 as platform and encoding, and
    // element 2 as the language.
    String[][] names = font.getFullFontName();
    if (names.length == 1) {
      return new Font(names[0][3], java.awt.Font.PLAIN, size);
    } else {
      String name = null;
      String mac = null;
      // The first row with language 1033 wins at once; otherwise the last platform 1, encoding 0
      // row is used, and failing both the first row.
      for (int i = 0; i < names.length; i++) {
        String[] name2 = names[i];
        if (name2[0].equals("1") && name2[1].equals("0")) {
          mac = name2[3];
        } else if (name2[2].equals("1033")) {
          name = name2[3];
          break;
        }
      }
      String fontName = name;
      if (fontName == null) {
        fontName = mac;
      }
      if (fontName == null) {
        fontName = names[0][3];
      }
      return new Font(fontName, Font.PLAIN, size);
    }
  }

  public FontFile findFont(String fontDef) {
    return lookupFont(fontDef, false);
  }

  /**
   * A name found in aliases returns the registry entry, or with loadData a FontFile whose bytes
   * are cached under the requested name; other names fall back to an exact fontFiles key, which
   * never has data loaded.
   */
  public FontFile lookupFont(String fontDef, boolean loadData) {
    if (fontDef != null) {
      String origFontDef = fontDef;
      String alias = aliases.get(fontDef);
      if (alias != null) {
        FontFile fontFile = fontFiles.get(alias);
        if (fontFile != null) {
          if (loadData) {
            // The cache is static and shared, so reads and fills are serialized on it.
            synchronized (fileCache) {
              FontFile resultFontFile = fileCache.get(origFontDef);
              if (resultFontFile == null) {
                try {
                  resultFontFile = new FontFile(fontFile.path);
                  // Example: for "/f/a.ttc,2" pos is the index of ".ttc," plus 4, so "/f/a.ttc" is
                  // read; without a match pos is -1 + 4 = 3, below 4, so the whole path is read.
                  int pos = fontFile.path.toLowerCase().indexOf(".ttc,");
                  pos += 4;
                  if (pos < 4) {
                    pos = fontFile.path.length();
                  }
                  resultFontFile.data = IoUtils.readBytes(new File(fontFile.path.substring(0, pos)));
                  fileCache.put(origFontDef, resultFontFile);
                } catch (Exception e) {
                  e.printStackTrace();
                  resultFontFile.data = null;
                }
              }
              // The returned FontFile is a separate object, so the registry's own entry keeps null
              // data.
              return resultFontFile;
            }
          } else {
            return fontFile;
          }
        }
      }
      return fontFiles.get(fontDef);
    } else {
      return null;
    }
  }

  private void registerFont(BaseFont font, String fullPath, String fontName, String encoding) {
    String postscriptFontName = font.getPostscriptFontName();
    String[][] familyFontName = font.getFamilyFontName();
    String[][] fullFontName = font.getFullFontName();

    FontFile fontFile = new FontFile(fullPath);
    fontFiles.put(fontName, fontFile);

    for (int i = 0; i < familyFontName.length; i++) {
      // A family name keeps its first font, unless the new font is neither non-symbolic nor
      // fixed-pitch, in which case it takes over the name.
      if (familyNames.get(familyFontName[i][3]) == null || (!PdfUtil.isNonSymbolic(font) && !PdfUtil.isFixedPitch(font))) {
        familyNames.put(familyFontName[i][3], fontName);
      }
    }
    // Full and PostScript names are overwritten by later fonts with the same name.
    for (int i = 0; i < fullFontName.length; i++) {
      fullNames.put(fullFontName[i][3], fontName);
    }
    postscriptNames.put(postscriptFontName, fontName);
  }

  private void registerFontFile(String filename) throws DocumentException, IOException {
    int ttcPos = filename.toLowerCase().indexOf(".ttc,");
    // Only the file part of a "path,N" name is read; BaseFont still gets the full name to pick the
    // face.
    String filePath = ttcPos < 0 ? filename : filename.substring(0, ttcPos + 4);
    BaseFont font = BaseFont.createFont(filename, BaseFont.IDENTITY_H, this.embedding, false, IoUtils.readBytes(new File(filePath)), null, false, false);
    // Fonts that are not TrueType are parsed but not registered, and scanDirectory still counts
    // them.
    if (font.getFontType() == BaseFont.FONT_TYPE_TT || font.getFontType() == BaseFont.FONT_TYPE_TTUNI) {
      String fullFontName = LibraryAccess.getFullFontNameEngl(font);
      if (StringUtils.isEmpty(fullFontName)) {
        log.warning("No font name found in font file \"" + filename + "\"");
      } else {
        registerFont(font, filename, fullFontName, BaseFont.IDENTITY_H);
      }
    }
  }

  public int registerFonts(String dirs, ReportListener listener) {
    LinkedHashSet<String> directoryList = new LinkedHashSet<String>();
    // The linked set drops duplicate directories and keeps the order they were found in.
    collectDirectories(dirs, directoryList);
    int retVal = 0;
    for (String nextDir : directoryList) {
      retVal += scanDirectory(nextDir, listener);
    }
    return retVal;
  }

  private void collectDirectories(String dirs, Collection<String> directoryList) {
    if (StringUtils.isEmpty(dirs) || directoryList == null) {
      return;
    }

    // With skipSystemFonts set, "%system%" is not expanded and is then tried as a literal path.
    if (dirs.equals("%system%") && !skipSystemFonts) {
      dirs = FontPaths.getSystemFontPaths();
      log.finer("System font paths: " + dirs, true);
    }

    // if this is a colon/semicolon separated list, we need to rerun the method on each individual parsed path
    boolean isMultiPath = dirs.contains(File.pathSeparator);
    // Each separated entry is expanded on its own, so lists may mix "%system%" with plain paths.
    if (isMultiPath) {
      StringTokenizer st = new StringTokenizer(dirs, File.pathSeparator);
      while (st.hasMoreTokens()) {
        String dir = st.nextToken();
        collectDirectories(dir, directoryList);
      }
    } else {
      File f = new File(dirs);
      if (f.exists() && f.isDirectory()) {
        // note whether this level holds any files and collect its subdirectories
        File[] list = f.listFiles();
        // An empty directory is neither added nor searched further.
        if (CollectionUtils.isNullOrEmpty((Object[]) list)) {
          return;
        }
        boolean foundFont = false;
        TreeSet<String> ts = null;
        for (File listFile : list) {
          if (listFile.isDirectory()) {
            if (ts == null) {
              ts = new TreeSet<String>();
            }
            ts.add(listFile.getAbsolutePath());
          } else {
            foundFont = true;
          }
        }

        // A directory is added if it directly holds any regular file, font or not; its
        // subdirectories follow in sorted path order, depth first.
        if (foundFont) {
          directoryList.add(dirs);
        }
        // now iterate over directories
        if (!CollectionUtils.isEmpty(ts)) {
          for (String tsFile : ts) {
            collectDirectories(tsFile, directoryList);
          }
        }
      }
    }
  }

  /**
   * Later putAll calls overwrite earlier ones, so on a clash the full name beats the PostScript
   * name, which beats the family name; fonts registered afterwards need another call to become
   * reachable by alias.
   */
  public void mergeAliases() {
    aliases.putAll(familyNames);
    familyNames.clear();
    aliases.putAll(postscriptNames);
    postscriptNames.clear();
    aliases.putAll(fullNames);
    fullNames.clear();
  }

  /**
   * Lists every font, checks it can be parsed via BaseFont, and registers the font's name, family, and postscript name
   * @param dir the directory to search for fonts
   * @return the number of fonts successfully parsed and registered
   */
  private int scanDirectory(String dir, ReportListener listener) {
    // Only the first reported event is marked as the start.
    boolean start = true;
    int res = 0;
    File fontDir = new File(dir);
    log.finer(String.format("Scanning font directory %s", dir), true);
    if (!fontDir.exists() || !fontDir.isDirectory()) {
      log.finer(String.format("%s does not exist.", dir), true);
      return 0;
    }
    File[] files = fontDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      String filename = file.getAbsolutePath().toLowerCase();
      try {
        // Extensions are checked on the lowercased path; a .ttc registers each face as "path,j".
        if (filename.endsWith(".ttf") || filename.endsWith(".otf")) {
          registerFontFile(file.getAbsolutePath());
          res++;
        } else if (filename.endsWith(".ttc")) {
          String[] names = BaseFont.enumerateTTCNames(file.getAbsolutePath());
          for (int j = 0; j < names.length; j++) {
            registerFontFile(file.getAbsolutePath() + "," + j);
            res++;
          }
        }
        // An event is reported for every file that does not throw, font or not; a failing file
        // reports nothing, although earlier faces of a failing .ttc stay registered and counted.
        if (listener != null) {
          listener.onEvent(new ReportEvent(i, files.length, dir, filename, start));
        }
        start = false;
      } catch (Exception e) {
        // A failing file is only logged at finer level and the scan moves on.
        log.finer(String.format("Could not register font file \"%s\" (%s)", filename, StringUtils.isEmpty(e.getMessage()) ? "Unable to process font file" : e.getMessage()), true);
      }
    }
    log.finer(String.format("%s font(s) registered from directory %s", res, dir), true);
    return res;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setFontDataSource(PdfFontMapper fontDataSource) {
    this.fontDataSource = fontDataSource;
  }

  @Override
  public Object clone() {
    // The clone shares all maps and the log and copies embedding; skipSystemFonts is false and no
    // font data source is set.
    FontRegistry fontRegistry = new FontRegistry();
    fontRegistry.aliases = this.aliases;
    fontRegistry.embedding = this.embedding;
    fontRegistry.familyNames = this.familyNames;
    fontRegistry.timestamp = this.timestamp;
    fontRegistry.log = this.log;
    fontRegistry.fontFiles = this.fontFiles;
    fontRegistry.fullNames = this.fullNames;
    fontRegistry.postscriptNames = this.postscriptNames;
    return fontRegistry;
  }

}
