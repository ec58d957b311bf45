package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.util.ClassNames;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.SerializedObjectCache;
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
 * Supplies the font registry, either from a static cache keyed by the cache file's URL or by
 * scanning the font paths and storing the result there.
 */
public class FontCacheManager {
  public static final String FONT_FILE_NAME = "font.dat";
  /**
   * Mixes a hash of the version and class names with the digits of VERSION. The hash is masked to
   * 0..2^32-1, and 4294967295 * 2000000000 is about 8.59e18, which stays below Long.MAX_VALUE. The
   * leading "0" keeps parseLong from getting an empty string: "11.2.3" gives "011.2.3", then
   * "01123", then 1123.
   */
  public static final long CACHE_VERSION = ((((long) (PDFreactor.VERSION + ClassNames.getPrimaryName() + ClassNames.getSecondaryName()).hashCode()) & 0xffffffffl) * 2000000000l) ^ Long.parseLong(("0" + PDFreactor.VERSION).replaceAll("\\D", ""));
  private static final int CACHE_SIZE = 16;
  /**
   * Static, so every manager in the JVM shares these 16 entries.
   */
  private static final SerializedObjectCache SHARED_CACHE = new SerializedObjectCache(CACHE_SIZE, new NamedMutex.FontCacheHandlerMutex());
  private Log log = new Log();
  private FontRegistry fontCache = null;
  private boolean forceRebuild = false;
  private boolean logging = false;
  private String cacheDirectory = null;
  private String fontPath = null;
  private boolean registered;
  private boolean cacheUsable = true; // will be false if no valid/accessible location for
                                      // caching could be found on the file system
  private final boolean embedded;

  public FontCacheManager(boolean forceRebuild, boolean logging, String cacheDirectory, String fontPath, boolean embedded) {
    this.forceRebuild = forceRebuild;
    this.logging = logging;
    this.cacheDirectory = cacheDirectory;
    this.fontPath = fontPath;
    this.embedded = embedded;
  }

  public void setLogger(Logger logger) {
    log.setLogger(logger);
  }

  public Logger getLogger() {
    return log.getLogger();
  }

  /**
   * Attempts to load the serialized font cache, registering all fonts if no current cache could be
   * read. If forceRebuild or embedded is set, an empty registry is returned instead.
   */
  public FontRegistry loadFontCache(ProgressListener listener) throws FileNotFoundException, IOException {
    // Validate cache directory only in logging mode:
    if (logging) {
      // cacheUsable can only become false here. Without logging, registerFonts always attempts the
      // write.
      validateCacheDirectory();
    }

    FontRegistry loadedCache = null;
    if (forceRebuild || embedded) {
      loadedCache = new FontRegistry();
    } else {
      // May fall back to registerFonts, so this can trigger a full font scan.
      loadedCache = readCache(listener);
    }
    loadedCache.setLogger(log.getLogger());

    return loadedCache;
  }

  public FontRegistry registerFonts(ProgressListener listener) {
    // Flag reported and cleared by consumeRegistered.
    registered = true;

    fontCache = new FontRegistry(true, embedded);
    fontCache.setLogger(log.getLogger());

    log.info("Registering fonts.", true);
    // This local shadows the field and holds the number of fonts scanned.
    int registered = fontCache.scanFontPaths(fontPath, listener);
    fontCache.mergeAliases();
    log.info(registered + " fonts registered.", true);

    if (cacheUsable) {
      try {
        // If the write fails, the exception is logged and the freshly scanned registry is still
        // returned.
        fontCache = writeCache();
      } catch (FileNotFoundException fnfe) {
        log.throwable(fnfe, "Unable to find font cache file");
      } catch (IOException ioe) {
        log.throwable(ioe, "Unable to write to font cache file");
      }
    }

    return fontCache;
  }

  /**
   * Checks to see if the font cache directory already exists, creating it if necessary. It will
   * also determine if it has the appropriate permissions, and warn if it does not.
   * 
   * Font registration may proceed if the directory cannot be used, but the cache will then not be
   * written.
   */
  private void validateCacheDirectory() {
    // validate cache directory (permissions, null value due to missing home
    // directory path etc.)
    Path p = getCacheDirectory();
    String cacheDirFailReason = null;
    if (p == null) {
      cacheDirFailReason = "No valid location found.";
    } else {
      try {
        if (!Files.exists(p)) {
          log.trace("Creating font cache directory.");
          Files.createDirectories(p);
        }
        // Re-checked after the create attempt. Only the first failing check, in this order, is
        // reported.
        if (!Files.exists(p)) {
          cacheDirFailReason = "Font cache directory could not be created.";
        } else if (!Files.isReadable(p)) {
          cacheDirFailReason = "Font cache location is not readable.";
        } else if (!Files.isWritable(p)) {
          cacheDirFailReason = "Font cache location is not writable";
        } else if (!Files.isDirectory(p)) {
          cacheDirFailReason = "Font cache location is not a directory.";
        }
      } catch (IOException ioEx) {
        // The exception description, title-cased, becomes the reason.
        cacheDirFailReason = TextUtils.toTitleCase(TextUtils.describeExceptionWith(ioEx, false, ": "));
      }
    }
    if (cacheDirFailReason != null) {
      log.warn("Could not use font cache on file system: " + cacheDirFailReason, true);
      cacheUsable = false;
    }
  }

  private File getCacheFile() {
    File cacheFile = null;
    // Null, empty or "default" select font.dat in the user-home location. Any other value is a
    // directory that gets font.dat appended.
    if (cacheDirectory == null || cacheDirectory.equals("") || cacheDirectory.equals("default")) {
      Path defaultCache = getDefaultCacheFile();
      if (defaultCache != null) {
        cacheFile = defaultCache.toFile();
      }
    } else {
      cacheFile = Paths.get(cacheDirectory, FONT_FILE_NAME).toFile();
    }

    return cacheFile;
  }

  private Path getCacheDirectory() {
    if (getCacheFile() != null) {
      File parentDir = getCacheFile().getParentFile();
      // Null when no cache file location exists or the file has no parent.
      return parentDir == null ? null : parentDir.toPath();
    }
    return null;
  }

  /**
   * Stores the current font registry in the shared cache under the cache file's URL.
   */
  private FontRegistry writeCache() throws FileNotFoundException, IOException {
    File cacheFile = getCacheFile();
    SHARED_CACHE.write(cacheFile.toURI().toURL(), fontCache, !logging);
    log.trace("Writing font cache to " + getCacheDirectory());
    return fontCache;
  }

  /**
   * Reads the font cache from the cache file if one exists at the location specified. If no cache
   * file location can be determined, no cache is read. If no valid cache could be read, or its
   * version does not match, all fonts are registered again.
   */
  private FontRegistry readCache(ProgressListener listener) {
    File cacheFile = getCacheFile();
    FontRegistry loadedCache = null;

    if (cacheFile != null) {
      if (logging) {
        log.trace("Reading font cache from: " + getCacheDirectory(), true);
      }

      try {
        // Any exception while loading counts as no cache and leads to re-registration below.
        FontRegistry cached = (FontRegistry) SHARED_CACHE.read(cacheFile.toURI().toURL(), !logging);
        if (cached != null) {
          loadedCache = new FontRegistry(cached);
        }
        
      } catch (Exception fnfe) {
        loadedCache = null;
      }
    }

    if (loadedCache != null) {
      log.trace("Fontcache Version: " + loadedCache.getCacheStamp(), true);

      // Only a registry stamped with the current CACHE_VERSION is reused. A different stamp means
      // a full rescan.
      if (loadedCache.getCacheStamp() == CACHE_VERSION) {
        return loadedCache;
      }
    }

    // Default code - in case the cachefile does not exist, or has been invalidated:
    return registerFonts(listener);
  }

  /**
   * Always checks the default location, never a configured cacheDirectory. It deserializes the
   * file directly instead of going through the shared cache. It returns false when no location
   * exists, and true when the file is missing, unreadable or stamped with another version.
   */
  public static boolean isCacheStale() {
    Path cacheLocation = getDefaultCacheFile();
    if (cacheLocation == null) {
      return false;
    } else if (!Files.exists(cacheLocation)) {
      return true;
    }

    FontRegistry loadedCache = null;
    try {
      ObjectInputStream oos = new ObjectInputStream(new FileInputStream(cacheLocation.toFile()));

      loadedCache = (FontRegistry) oos.readObject();

      // Clean up cache file handles:
      oos.close();
    } catch (Exception e) {
      loadedCache = null;
    }

    if (loadedCache != null) {
      // Version stamp of the cache does not match the current version:
      if (loadedCache.getCacheStamp() != CACHE_VERSION) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  private static Path getDefaultCacheFile() {
    String userHome = System.getProperty("user.home");

    // Without a user.home property there is no default location, and callers get null.
    if (TextUtils.isNotEmpty(userHome)) {
      return Paths.get(userHome, ".PDFreactor", FONT_FILE_NAME);
    } else {
      return null;
    }
  }

  /**
   * Reports whether registerFonts ran since the last call, then resets the flag.
   */
  public boolean consumeRegistered() {
    boolean result = registered;
    registered = false;

    return result;
  }

  /**
   * @return The font cache directory, or null if the cache location was found not to be usable.
   */
  Path getUsableCacheDirectory() {
    if (cacheUsable) {
      return getCacheDirectory();
    } else {
      return null;
    }
  }
}
