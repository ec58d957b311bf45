/*
 * Keeps a registry of font files and converts AWT fonts to PDF BaseFonts. registerFonts scans
 * directories, expanding %system% to the platform font folders, and records each face under its
 * English full name in two encodings. It also stages the face's family, full and PostScript names;
 * commitAliases must be called afterwards to move those names into the alias map that lookupFont
 * reads. toPdfFont first asks the linked FontMatcher for font bytes, then the registry, and last
 * falls back to a built-in Courier, Times or Helvetica variant. File bytes read for embedding go
 * into a static cache shared by every instance.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.ExceptionConverter;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.graphics.AbstractFontMapper;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.SoftValueCache;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Registers font files and maps AWT fonts to PDF base fonts.
 */
public class RenderState extends AbstractFontMapper implements Serializable {

  private static final long serialVersionUID = 582649537183870152L;
  /**
   * Keyed like fonts, its values are FontRecord copies whose fileBytes lookupFont has filled.
   * lookupFont synchronizes on the cache itself while reading and writing it.
   */
  private static SoftValueCache<FontKey, FontRecord> fontCache = new SoftValueCache<FontKey, FontRecord>(64);

  /**
   * Copied from FontCacheManager.cacheVersion at construction and only read back by getMode and
   * clone.
   */
  private int mode;
  /**
   * aliases maps any committed family, full or PostScript name to the functional name used in
   * FontKey. The three maps below stage names from registerFont until commitAliases merges them.
   */
  private HashMap<String, String> aliases;
  private HashMap<String, String> familyNames;
  private HashMap<String, String> fullNames;
  private HashMap<String, String> postscriptNames;
  /**
   * Each registered face has two entries here, one for Cp1252 and one for Identity-H, both with
   * the same path.
   */
  private HashMap<FontKey, FontRecord> fonts;
  private boolean forceIdentity = false;
  /**
   * log starts null, so setLogger has to be called before any method that logs, such as
   * registerDirectory, defaultFontPath or a failing toPdfFont.
   */
  private transient Log log = null;
  /**
   * Because the field is transient, a deserialized instance holds false here until setEmbedFonts
   * is called; field initializers do not run on deserialization.
   */
  private transient boolean embedFonts = true;
  /**
   * Set by FontMatcher's constructor; toPdfFont asks it for font bytes before it uses the
   * registry.
   */
  private FontMatcher fontMatcher;
  private final boolean ignoreSystemFonts;

  /**
   * Initializes a new <code>RenderState</code> instance without clearing the font cache.
   * The new instance considers the <code>%system%</code> font directories.
   * 
   * @see #RenderState(boolean, boolean)
   */
  public RenderState() {
    this(false, false);
  }

  /**
   * Initializes a new <code>RenderState</code> instance specifying
   * whether the shared font cache is to be cleared and whether to ignore system fonts.
   * 
   * @param clearCache <code>true</code> if the shared font cache is to be cleared,
   *                   otherwise <code>false</code>
   * @param ignoreSystemFonts <code>true</code> if the font directories specified with
   *                          <code>%system%</code> are to be ignored,
   *                          otherwise <code>false</code>
   */
  public RenderState(boolean clearCache, boolean ignoreSystemFonts) {
    mode = FontCacheManager.cacheVersion;
    familyNames = new HashMap<String, String>();
    aliases = new HashMap<String, String>();
    fonts = new HashMap<FontKey, FontRecord>();
    fullNames = new HashMap<String, String>();
    postscriptNames = new HashMap<String, String>();
    forceIdentity = false;
    // The cache is static, so clearing it affects every other instance too.
    if (clearCache) {
      fontCache.clear();
    }
    this.ignoreSystemFonts = ignoreSystemFonts;
  }

  public void setLogger(Logger logger) {
    // The Log wrapper is created lazily here. getLogger has no such guard and needs this to have
    // run once.
    if (log == null) {
      this.log = new Log();
    }
    this.log.setLogger(logger);
  }

  public Logger getLogger() {
    return log.getLogger();
  }

  public boolean getEmbedFonts() {
    return embedFonts;
  }

  public void setEmbedFonts(boolean embed) {
    embedFonts = embed;
  }

  @Override
  public BaseFont toPdfFont(Font source, boolean overrun) {
    try {
      // Step one: bytes from the FontMatcher are used directly. The ".ttf" suffix on the name
      // makes BaseFont read them as TrueType, and embedding follows embedFonts.
      byte[] fontBytes = fontMatcher != null ? fontMatcher.getFontBytes(source) : null;
      if(fontBytes != null) {
        String name = source.getFontName();
        String ext = ".ttf";
        return BaseFont.createFont(name + ext, encodingFor(overrun), embedFonts, true, fontBytes, null);
        }
      String encoding = encodingFor(overrun);
      // Step two: the registry, with addBytes true so that file bytes come through the shared
      // cache. The font is embedded only if both the record and this instance allow it; a failure
      // is logged and falls through to step three.
      FontRecord fontRecord = lookupFont(source.getFontName(), encoding, true);
      if (fontRecord != null) {
        try {
          return BaseFont.createFont(fontRecord.path, fontRecord.encoding, (fontRecord.embedded && embedFonts), fontRecord.cached, fontRecord.fileBytes, fontRecord.alternateBytes);
        }
        catch (Exception e) {
          log.warning("Cannot add font to PDF: " + fontRecord.path);
        }
      }
      Object substitute = null;
      String fontName = source.getName();
      String resName;
      // Step three: the AWT logical name (getName, not the face name) chooses a standard PDF font.
      // For example, a bold italic "Serif" becomes Times-BoldItalic, and any unrecognized name
      // ends as a Helvetica variant. These fonts are created in Cp1252 and never embedded.
      if (fontName.equalsIgnoreCase("DialogInput") || fontName.equalsIgnoreCase("Monospaced") || fontName.equalsIgnoreCase("Courier")) {
        if (source.isItalic()) {
          if (source.isBold())
            resName = "Courier-BoldOblique";
          else
            resName = "Courier-Oblique";
        }
        else if (source.isBold())
          resName = "Courier-Bold";
        else
          resName = "Courier";
      }
      else if (fontName.equalsIgnoreCase("Serif") || fontName.equalsIgnoreCase("Dialog") || fontName.equalsIgnoreCase("TimesRoman") || fontName.equalsIgnoreCase("Times-Roman")) {
        if (source.isItalic()) {
          if (source.isBold())
            resName = "Times-BoldItalic";
          else
            resName = "Times-Italic";
        }
        else if (source.isBold())
          resName = "Times-Bold";
        else
          resName = "Times-Roman";
      }
      else {
        if (source.isItalic()) {
          if (source.isBold())
            resName = "Helvetica-BoldOblique";
          else
            resName = "Helvetica-Oblique";
        }
        else if (source.isBold())
          resName = "Helvetica-Bold";
        else
          resName = "Helvetica";
      }
      return BaseFont.createFont(resName, "Cp1252", false);
    }
    catch (Exception e) {
      // Checked exceptions from BaseFont are wrapped because the override declares none.
      throw new ExceptionConverter(e);
    }
  }

  @Override
  public Font pdfToAwt(BaseFont pdfFont, int pointSize) {
    // Each row holds platform id, encoding id, language id and the name, in that order.
    String[][] fullName = pdfFont.getFullFontName();
    String fontName = null;

    if (fullName.length == 1) {
      return new Font(fullName[0][3], Font.PLAIN, pointSize);
    }
    else {
      String platformName = null;
      String comparableName = null;
      // The first row with language 1033 (US English) wins and stops the loop. Otherwise the last
      // row with platform 1 and encoding 0 is used, and otherwise the first row. A row with
      // platform 1 and encoding 0 is never tested for 1033, because the first branch takes it.
      for (int i = 0; i < fullName.length; i++) {
        String[] res = fullName[i];
        if (res[0].equals("1") && res[1].equals("0")) {
          platformName = res[3];
        }
        else if (res[2].equals("1033")) {
          comparableName = res[3];
          break;
        }
      }
      fontName = comparableName;
      if (fontName == null) {
        fontName = platformName;
      }
      if (fontName == null) {
        fontName = fullName[0][3];
      }
    }
    // The style is always PLAIN, whatever the weight or slant of the PDF font.
    return new Font(fontName, Font.PLAIN, pointSize);
  }

  /**
   * Returns the registry record without reading file bytes; FontMatcher uses this to test
   * availability.
   */
  public FontRecord findFont(String fontName, String encoding) {
    return lookupFont(fontName, encoding, false);
  }

  /**
   * Resolves fontName through aliases to a functional name, then looks up that name and the
   * encoding in fonts. With addBytes false, the registry record itself is returned. With addBytes
   * true, a copy with the file bytes loaded is returned, taken from the shared cache or added to
   * it. If the alias is unknown or has no record in that encoding, fontName is tried directly as a
   * functional name; such direct hits come back without bytes, even when addBytes is true.
   */
  public FontRecord lookupFont(String fontName, String encoding, boolean addBytes) {
    FontRecord baseFontRecord = null;
    FontRecord fontRecord = null;
    String functionalName = null;

    functionalName = fontName;
    if (functionalName != null) {
      String familyName = (String) aliases.get(functionalName);
      if (familyName != null) {
        FontKey lookUp = new FontKey(familyName, encoding);
        baseFontRecord = (FontRecord) fonts.get(lookUp);

        if (baseFontRecord != null) {
          if (addBytes) {
            synchronized (fontCache) {
              fontRecord = (FontRecord) fontCache.get(lookUp);
              if (fontRecord == null) {
                try {
                  // Make a complete copy so that future changes to
                  // fonts.get(lookUp) aren't reflected in
                  // fontRecord.
                  fontRecord = new FontRecord(baseFontRecord.path, baseFontRecord.encoding);
                  fontRecord.embedded = baseFontRecord.embedded;
                  fontRecord.cached = baseFontRecord.cached;
                  // For a collection face such as "x.ttc,2", indexOf finds ".ttc," and adding 4
                  // cuts just before the comma, so the whole .ttc file is read. Without ".ttc,"
                  // indexOf gives -1, index 3 is below 4, and the full path is used.
                  int index = fontRecord.path.toLowerCase().indexOf(".ttc,") + 4;
                  if (index < 4) {
                    index = fontRecord.path.length();
                  }
                  fontRecord.fileBytes = StreamUtils.readFileBytes(new File(fontRecord.path.substring(0, index)));
                  fontCache.put(lookUp, fontRecord);
                }
                catch (Exception e) {
                  // On a read failure the copy is returned with fileBytes null and is not cached,
                  // so the next call reads the file again.
                  e.printStackTrace();
                  fontRecord.fileBytes = null;
                }
                return fontRecord;
              }
              // A cached copy is returned as it is, without reading the file again.
              return fontRecord;
            }
          }
          else {
            return baseFontRecord;
          }
        }
      }
      fontRecord = (FontRecord) fonts.get(new FontKey(fontName, encoding));
    }
    return fontRecord;
  }

  /**
   * Stores a record marked embedded for functionalName and the encoding, and stages every family,
   * full and PostScript name of the face to point at functionalName. A family name already staged
   * is overwritten only when isNonSymbolic and isFixedPitch are both false for this face. Full and
   * PostScript names are always overwritten, so the last face registered wins.
   */
  private void registerFont(BaseFont font, String path, String functionalName, String encoding) {
    String postscriptFontName = font.getPostscriptFontName();
    String[][] familyFontName = font.getFamilyFontName();
    String[][] fullFontName = font.getFullFontName();
    FontKey lookUp = new FontKey(functionalName, encoding);

    FontRecord fontRecord = new FontRecord(path, encoding);
    fontRecord.embedded = true;
    fonts.put(lookUp, fontRecord);
    for (int k = 0; k < familyFontName.length; ++k) {
      if (familyNames.get(familyFontName[k][3]) == null || (!PdfPaintUtil.isNonSymbolic(font) && !PdfPaintUtil.isFixedPitch(font))) {
        familyNames.put(familyFontName[k][3], lookUp.name);
      }
    }
    for (int k = 0; k < fullFontName.length; ++k) {
      fullNames.put(fullFontName[k][3], lookUp.name);
    }
    postscriptNames.put(postscriptFontName, lookUp.name);
  }

  private void registerFontFile(String path) throws DocumentException, IOException {
    String functionalName = null;

    // The face is opened in Cp1252 only to read its type and names. Only types 1 and 3 are
    // registered, in both Cp1252 and Identity-H, so either encoding that encodingFor picks will
    // find the face.
    BaseFont font = BaseFont.createFont(path, "Cp1252", true, false, null, null, false, false);
    if (font.getFontType() == 1 || font.getFontType() == 3) {
      functionalName = PdfPaintUtil.findEnglishName(font.getFullFontName());
      if (StringUtils.isEmpty(functionalName)) {
        log.warning("No font name found in font file \"" + path + "\"");
      }
      else {
        registerFont(font, path, functionalName, "Cp1252");
        registerFont(font, path, functionalName, "Identity-H");
      }
    }
  }

  /**
   * The list is split on the platform path separator. Each %system% entry is replaced by
   * defaultFontPath() and handled recursively, unless ignoreSystemFonts is set, in which case it
   * is treated as a directory path. The returned count covers the faces registered; their names
   * become visible to lookups only after commitAliases.
   */
  public int registerFonts(String pathList, Listener mapToListener) {
    String pathSep = File.pathSeparator;
    int ret = 0;
    StringTokenizer st = new StringTokenizer(pathList, pathSep);
    while (st.hasMoreTokens()) {
      String currentPath = st.nextToken();
      if (currentPath.equals("%system%") && !ignoreSystemFonts) {
        ret += registerFonts(defaultFontPath(), mapToListener);
      }
      else {
        ret += registerDirectory(currentPath, mapToListener);
      }
    }
    return ret;
  }

  public void commitAliases() {
    // The order sets precedence: full names overwrite PostScript names, which overwrite family
    // names, when the same string appears in more than one map. The staging maps are emptied, so a
    // later commit adds only names registered since.
    aliases.putAll(familyNames);
    familyNames.clear();
    aliases.putAll(postscriptNames);
    postscriptNames.clear();
    aliases.putAll(fullNames);
    fullNames.clear();
  }

  /**
   * Only the directory's immediate files are scanned, not subdirectories. Each .ttf or .otf file
   * counts one, and each face of a .ttc counts one and is registered as path,index. A throw for
   * one face stops the rest of that .ttc. It also skips the listener call, so that file is not
   * reported. The listener is told about every other file, font or not, and firstFont is true only
   * for the first one reported.
   */
  private int registerDirectory(String dirPath, Listener listener) {
    File dir = null;
    File[] files = null;
    int ret = 0;
    boolean firstFont = true;

    dir = new File(dirPath);
    log.finer("Processing: " + dirPath);
    if (dir.exists() && dir.isDirectory()) {
      files = dir.listFiles();
      for (int k = 0; k < files.length; ++k) {
        File file = files[k];
        String name = file.getAbsolutePath().toLowerCase();
        try {
          if (name.endsWith(".ttf") || name.endsWith(".otf")) {
            registerFontFile(file.getAbsolutePath());
            ret++;
          }
          else if (name.endsWith(".ttc")) {
            String[] names = BaseFont.enumerateTTCNames(file.getAbsolutePath());
            for (int p = 0; p < names.length; ++p) {
              registerFontFile(file.getAbsolutePath() + "," + p);
              ret++;
            }
          }
          if (listener != null) {
            listener.handleEvent(new FontInfo(k, files.length, dirPath, name, firstFont));
          }
          firstFont = false;
        }
        catch (Exception ex) {
          log.finer("Could not register " + name + " (" + ex.getMessage() + ")");
        }
      }
      log.finer(ret + " fonts registered from directory.");
    }
    else {
      log.finer("Directory not found: " + dirPath);
    }
    return ret;
  }

  /**
   * Returns a path-string containing the system font directories and the fonts directory of the JVM
   * 
   * @return a platform specific path-string containing system font directories
   */
  private String defaultFontPath() {
    // Builds a separator-joined list of folders. On Windows this is the fonts folder under
    // SystemRoot or windir; on Mac it is four standard folders. Elsewhere, or when no Windows root
    // is found, it takes whatever JRE font managers report through reflection. The JRE's lib/fonts
    // folder always ends the list, and registerFonts splits the list again, so a manager's answer
    // may itself hold several folders.
    boolean checkFontManager = false;
    StringBuffer fontPath = new StringBuffer();
    if (GeneralUtils.isWindows()) {
      String systemRoot = null;
      try {
        systemRoot = System.getenv("SystemRoot");
        if (StringUtils.isEmpty(systemRoot)) {
          systemRoot = System.getenv("windir");
        }
      }
      catch (Throwable ex) {
        //ignore, the environment may not be accessible
      }
      if (!StringUtils.isEmpty(systemRoot)) {
        fontPath.append(new File(systemRoot, "fonts").getAbsolutePath());
        fontPath.append(File.pathSeparator);
      }
      else {
        // Try via JRE fontManager, see below
        checkFontManager = true;
      }
    }
    else if (GeneralUtils.isMac()) {
      fontPath.append("/Library/Fonts");
      fontPath.append(File.pathSeparator);
      fontPath.append("/System/Library/Fonts");
      fontPath.append(File.pathSeparator);
      fontPath.append(new File(System.getProperty("user.home"), "Library/Fonts").getAbsolutePath());
      fontPath.append(File.pathSeparator);
      fontPath.append("/Network/Library/Fonts/");
      fontPath.append(File.pathSeparator);
    }
    else {
      // Try via JRE fontManager, see below
      checkFontManager = true;
    }

    if (checkFontManager) {
      final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      if (env.getAllFonts() != null) {
        try {
          // SunAWT Fonts
          Class<?> wrapperClass = Class.forName("sun.awt.font.NativeFontWrapper");
          Method wrapperMethod = wrapperClass.getMethod("getFontPath", new Class[] {
              Boolean.TYPE});
          fontPath.append(wrapperMethod.invoke(null, new Object[] {
              Boolean.valueOf(false)}));
          fontPath.append(File.pathSeparator);
        }
        catch (Throwable ex) {
          // ignore
        }
        try {
          // sun.font.FontManager
          Class<?> fontManagerClass = Class.forName("sun.font.FontManager");
          Method fontManagerMethod = fontManagerClass.getMethod("getFontPath", new Class[] {
              Boolean.TYPE});
          fontPath.append((String) fontManagerMethod.invoke(null, Boolean.valueOf(true)));
          fontPath.append(File.pathSeparator);
        }
        catch (Throwable e) {
          // ignore
        }
        try {
          // sun.font.SunFontManager
          Class<?> sunFontManagerClass = Class.forName("sun.font.SunFontManager");
          Method getInstanceMethod = sunFontManagerClass.getMethod("getInstance", new Class[] {});
          Object sunFontManager = getInstanceMethod.invoke(null);
          fontPath.append(sunFontManager.getClass().getMethod("getPlatformFontPath", new Class[] {
              Boolean.TYPE}).invoke(sunFontManager, true));
          fontPath.append(File.pathSeparator);
        }
        catch (Throwable e) {
          // ignore
        }
      }
    }
    fontPath.append(new File(GeneralUtils.getJavaHome(), "lib" + File.separator + "fonts").getAbsolutePath());
    String ret = fontPath.toString();
    log.finer("DefaultPath: " + ret);
    return ret;
  }

  public int getMode() {
    return mode;
  }

  public void setForceIdentity(boolean identity) {
    forceIdentity = identity;
  }

  private String encodingFor(boolean overrun) {
    // Gives Identity-H unless overrun is true and forceIdentity is off; for example, overrun true
    // with forceIdentity false gives Cp1252.
    return overrun && !forceIdentity ? "Cp1252" : "Identity-H";
  }

  public void setFontMatcher(FontMatcher matcher) {
    this.fontMatcher = matcher;
  }

  @Override
  public Object clone() {
    // The clone shares the name maps and the fonts map with this instance rather than copying
    // them, so registrations or commits on either are seen by both. fontMatcher and
    // ignoreSystemFonts take the no-argument defaults; FontMatcher.clone links a new matcher
    // through its constructor.
    RenderState newCtx = new RenderState();

    newCtx.aliases = aliases;
    newCtx.embedFonts = embedFonts;
    newCtx.familyNames = familyNames;
    newCtx.mode = mode;
    newCtx.log = log;
    newCtx.fonts = fonts;
    newCtx.fullNames = fullNames;
    newCtx.postscriptNames = postscriptNames;
    newCtx.forceIdentity = forceIdentity;

    return newCtx;
  }

  /**
   * Key of the fonts map and the shared cache; two keys are equal when both name and encoding
   * match, with null equal to null.
   */
  public static class FontKey implements Serializable {

    private static final long serialVersionUID = 8031570915588925697L;
    String name;
    private String encoding;

    public FontKey(String name, String encoding) {
      this.encoding = encoding;
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      FontKey key = null;

      if (!(o instanceof FontKey)) {
        return false;
      }
      else {
        key = (FontKey)o;
      }
      return ((name == key.name || (name != null && name.equals(key.name))) && (encoding == key.encoding || (encoding != null && encoding.equals(key.encoding))));
    }

    @Override
    public int hashCode() {
      // The hash uses only the name, or the encoding when the name is null, so keys that differ
      // only in encoding share a bucket and equals tells them apart. With both fields null,
      // encoding.hashCode() throws.
      int code = 0;
      if (name != null) {
        code = name.hashCode();
      }
      else {
        code = encoding.hashCode();
      }
      return code;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer(40);
      sb.append(name);
      sb.append(',');
      sb.append(encoding);
      sb.append(')');
      return sb.toString();
    }
  }

  /**
   * One registered face. path may end in ",index" for a .ttc face and is passed to BaseFont as it
   * is. embedded defaults to false and cached to true, and registerFont sets embedded. fileBytes
   * is filled only in the copies lookupFont caches, and alternateBytes is passed as BaseFont's
   * last argument but is not set here.
   */
  public static class FontRecord implements Serializable {

    private static final long serialVersionUID = 7612808394431151486L;
    public String path;
    public String encoding;
    public boolean embedded;
    public boolean cached;
    public byte[] fileBytes;
    public byte[] alternateBytes;

    public FontRecord(String path, String encoding) {
      super();
      this.path = path;
      this.encoding = encoding;
      embedded = false;
      cached = true;
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("(");
      sb.append(path);
      sb.append(",");
      sb.append(encoding);
      sb.append(")");
      return sb.toString();
    }
  }

}
