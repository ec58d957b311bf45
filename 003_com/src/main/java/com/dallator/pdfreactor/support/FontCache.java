package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.util.Log;
import com.dallator.util.SerializedObjectCache;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.util.NamedMutex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

/**
 * Resolves a font cache file (explicit path or ~/.PDFreactor/font.dat), loads a FontRegistry from
 * it and falls back to scanning font paths when the file is missing, unreadable or carries a
 * different CACHE_VERSION.
 */
public class FontCache {

  /**
   * File name of the default font cache.
   */
  public static final String FONT_CACHE_FILE = "font.dat";

  /**
   * Version long to mark fonts as outdated on version change.
   */
  public static final long CACHE_VERSION = ((PDFreactor.VERSION + SystemUtils.getSystemInfo() + SystemUtils.getOsName()).hashCode() & 0xFFFFFFFFL) * 2000000000L
      ^ (Long.parseLong(("0" + PDFreactor.VERSION).replaceAll("\\D", "")));

  /**
   * Capacity passed to the shared cache.
   */
  private static final int DEFAULT_CAPACITY = 16;

  /**
   * Hold the cache. Use one per JVM.
   */
  private static final SerializedObjectCache FONT_CACHE = new SerializedObjectCache(DEFAULT_CAPACITY, new NamedMutex.FontCacheHandlerMutex());

  private Log log = new Log();

  /**
   * Font registry itself.
   */
  private FontRegistry fonts = null;

  /**
   * Flag whether the cache file is to be bypassed.
   */
  private boolean bypassCache = false;

  /**
   * Determines whether the cache has to be enabled
   */
  private boolean cacheEnabled = false;

  /**
   * Explicit path for font cache.
   */
  private String cachePath = null;

  /**
   * Path to font files
   */
  private String fontPaths = null;

  /**
   * Flag whether fonts were registered since the last query.
   */
  private boolean fontsChanged;

  /**
   * Stores whether fontcache operations seem ok.
   */
  private boolean cacheUsable = true;

  /**
   * Defines if the fontcache functionality is disabled.
   */
  private final boolean cacheDisabled;

  public FontCache(boolean bypassCache, boolean cacheEnabled, String cachePath, String fontPaths, boolean cacheDisabled) {
    this.bypassCache = bypassCache;
    this.cacheEnabled = cacheEnabled;
    this.cachePath = cachePath;
    this.fontPaths = fontPaths;
    this.cacheDisabled = cacheDisabled;
  }

  public void setLogger(Logger logger) {
    log.setLogger(logger);
  }

  public Logger getLogger() {
    return log.getLogger();
  }

  /**
   * With bypassCache or cacheDisabled set, returns an empty registry and never touches the cache
   * file; otherwise reads the cache or, if no file exists, registers fonts and may write a new
   * cache.
   */
  public FontRegistry loadFonts(ReportListener progressBean) throws FileNotFoundException, IOException {
    if (cacheEnabled) {
      // Runs before any read or write so that cacheUsable is already false when the directory
      // cannot be used, which keeps registerFonts from writing.
      prepareCacheDirectory();
    }

    FontRegistry fonts = null;
    //check if we need to register fonts
    if (!bypassCache && !cacheDisabled) {
      if (cacheFileExists()) {
        fonts = readCache(progressBean);
      } else {
        fonts = registerFonts(progressBean);
      }
    } else {
      fonts = new FontRegistry();
    }

    //Important: Set the log instance in font cache.
    fonts.setLog(log.getLogger());

    return fonts;
  }

  /**
   * Always rescans fontPaths and marks fontsChanged; the result is written to the cache only while
   * caching is enabled and the directory checks passed. A failed write is logged and the freshly
   * registered fonts are still returned.
   */
  public FontRegistry registerFonts(ReportListener progressBean) {
    fontsChanged = true;

    fonts = new FontRegistry(true, cacheDisabled);
    fonts.setLog(log.getLogger());

    log.info("Registering fonts.", true);
    int registered = fonts.registerFonts(fontPaths, progressBean);
    // Runs after registration so that aliases cover every font just found.
    fonts.mergeAliases();
    log.info("" + registered + " fonts registered.", true);

    if (cacheEnabled && cacheUsable) {
      try {
        return writeCache();
      } catch (FileNotFoundException e) {
        log.throwable(e, "Unable to find font cache file");
      } catch (IOException e) {
        log.throwable(e, "Unable to write to font cache file");
      }
    }

    return fonts;
  }

  /**
   * Any failure only logs a warning and clears cacheUsable; font loading goes on without the
   * cache.
   */
  private void prepareCacheDirectory() {
    String problem = null;

    //Create the cache directory if necessary and check for writability
    Path cacheDirectory = getCacheDirectory();
    if (cacheDirectory == null) {
      problem = "No valid location found.";
    } else {
      try {
        if (!Files.exists(cacheDirectory)) {
          log.finer("Creating font cache directory.");
          Files.createDirectories(cacheDirectory);
        }
        // Checked again after createDirectories so a silent failure is still reported as a
        // problem.
        if (!Files.exists(cacheDirectory)) {
          problem = "Font cache directory could not be created.";
        } else if (!Files.isReadable(cacheDirectory)) {
          problem = "Font cache location is not readable.";
        } else if (!Files.isWritable(cacheDirectory)) {
          problem = "Font cache location is not writable";
        } else if (!Files.isDirectory(cacheDirectory)) {
          problem = "Font cache path is not located in a directory.";
        }
      } catch (IOException e) {
        problem = StringUtils.toTitleCase(StringUtils.describeException(e, false, ": "));
      }
    }
    if (problem != null) {
      log.warning("Could not use font cache on file system: " + problem, true);
      cacheUsable = false;
    }
  }

  /**
   * An empty cachePath or the literal "default" selects the default location; returns null only
   * when no user home is known.
   */
  private File getCacheFile() {
    File result = null;
    if (cachePath != null && !cachePath.equals("") && !cachePath.equals("default")) {
      //User specifies a cache path
      result = Paths.get(cachePath).toFile();
    } else {
      //Use default location for cache
      Path defaultCache = getDefaultCachePath();
      if (defaultCache != null) {
        result = defaultCache.toFile();
      }
    }
    return result;
  }

  /**
   * Calls getCacheFile twice; both calls resolve the same path since cachePath is fixed after
   * construction.
   */
  private Path getCacheDirectory() {
    if (getCacheFile() != null) {
      File parent = getCacheFile().getParentFile();
      if (parent != null) {
        return parent.toPath();
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  private FontRegistry writeCache() throws FileNotFoundException, IOException {
    File cacheFile = getCacheFile();
    FONT_CACHE.write(cacheFile.toURI().toURL(), fonts);
    log.info("Fontcache written to " + cacheFile);
    return fonts;
  }

  /**
   * Any read failure, including a missing file, a bad cast or deserialization errors, is treated
   * as no cache and leads to a full registration.
   */
  private FontRegistry readCache(ReportListener progressBean) {
    File cacheFile = getCacheFile();
    FontRegistry cachedFonts = null;
    if (cacheFile != null) {
      log.finer("Reading font cache from: " + getCacheDirectory(), true);
      try {
        cachedFonts = new FontRegistry((FontRegistry) FONT_CACHE.read(cacheFile.toURI().toURL()));
      } catch (Exception e) {
        cachedFonts = null;
      }
    }
    if (cachedFonts != null) {
      log.finer("Fontcache Version: " + cachedFonts.getTimestamp(), true);
      // A version mismatch means the file was written by another product version or system, so
      // fonts are registered again and the file rewritten.
      if (cachedFonts.getTimestamp() != CACHE_VERSION) {
        return registerFonts(progressBean);
      } else {
        return cachedFonts;
      }
    } else {
      return registerFonts(progressBean);
    }
  }

  /**
   * Looks only at the default location, not at any explicit cachePath. A missing or unreadable
   * file counts as outdated; no known user home counts as not outdated.
   */
  public static boolean isCacheOutdated() {
    Path defaultCache = getDefaultCachePath();

    if (defaultCache == null) {
      return false;
    }

    if (!Files.exists(defaultCache)) {
      return true;
    }

    FontRegistry cachedFonts = null;
    try {
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(defaultCache.toFile()));
      cachedFonts = (FontRegistry) ois.readObject();
      ois.close();
    } catch (Exception e) {
      cachedFonts = null;
    }
    if (cachedFonts != null) {
      if (cachedFonts.getTimestamp() != CACHE_VERSION) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  private static Path getDefaultCachePath() {
    String userHome = System.getProperty("user.home");
    if (StringUtils.isNotEmpty(userHome)) {
      return Paths.get(userHome, ".PDFreactor", FONT_CACHE_FILE);
    } else {
      return null;
    }
  }

  /**
   * Returns whether the external fonts cache file exists.
   *
   * @return Whether the external fonts cache file exists.
   */
  private boolean cacheFileExists() {
    File cacheFile = getCacheFile();
    return cacheFile != null && cacheFile.exists();
  }

  /**
   * Returns whether fonts have been re-registered.
   *
   * @return Whether fonts have been re-registered.
   */
  public boolean consumeRegistrationChange() {
    boolean result = fontsChanged;
    fontsChanged = false;
    return result;
  }

  /**
   * Returns the cache directory if it is currently flagged as usable.
   *
   * @return the cache directory or null
   */
  Path getUsableCacheDirectory() {
    return cacheUsable ? getCacheDirectory() : null;
  }
}
