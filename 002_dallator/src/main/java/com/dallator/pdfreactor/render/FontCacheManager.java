package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Log;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

/**
 * FontCacheManager is responsible for creating and accessing a proper font registry. On request it either reads a
 * fontcache file or scans a directory and creates the appropriate font registry. If the option forceRebuild is set,
 * also writes the fontcache file to disk.
 */

public class FontCacheManager
{
    public static final int cacheVersion = PDFreactor.BUILD_VERSION.getBuild() + GeneralUtils.getJavaDescription().hashCode();

    private Log log = new Log();

    private RenderState fontRegistry = null;

    private String cacheFilePath = "";

    private boolean useCache = false;
    private boolean forceRebuild = false;
    private String cacheFileName = null;
    private String fontDirectory = null;
    private boolean registryChanged;
    private final boolean readOnly;

    private static byte[] cachedBytes = null;
    private static String cachedPath = "null";
    private static Object cacheLock = new Object();

    public FontCacheManager(boolean useCache, boolean forceRebuild, String cacheFileName, String fontDirectory, boolean readOnly)
    {
        this.useCache = useCache;
        this.forceRebuild = forceRebuild;
        this.cacheFileName = cacheFileName;
        this.fontDirectory = fontDirectory;
        this.readOnly = readOnly;
    }

    /**
     * Sets the Logger.
     *
     * @param logger the Logger which should be used for logging.
     */
    public void setLogger(Logger logger)
    {
        log.setLogger(logger);
    }

    /**
     * Returns the Logger.
     *
     * @return the Logger used for logging.
     */
    public Logger getLogger()
    {
        return log.getLogger();
    }

    /**
     * This method is a convenience method to load the font information from either the default fontcache location, or
     * scan the font directory using the properties set with the constructor.
     *
     * @return the fontregistry.
     */
    public RenderState loadFontRegistry(Listener listener) throws FileNotFoundException, IOException
    {
        RenderState retval = null;

        if (useCache || readOnly)
        {
            retval = new RenderState();
        }
        else if (prepareCacheFile())
        {
            // Fontcache found, read its contents;
            retval = readCache(listener);
        }
        else
        {
            // Register the fonts - writing cache is optional (see method)
            retval = registerFonts(listener);
        }

        retval.setLogger(log.getLogger());

        return retval;

    }

    /**
     * Registers the Fonts in the given fontDirectory.
     *
     * @return the fontRegistry
     */
    public RenderState registerFonts(Listener listener)
    {
        int numberOfFonts;
        synchronized (cacheLock)
        {
            // fontcache file invalid or not found, create a new one
            registryChanged = true;
            fontRegistry = new RenderState(true, readOnly);
            fontRegistry.setLogger(log.getLogger());
            log.info("Registering fonts.");
            numberOfFonts = fontRegistry.registerFonts(fontDirectory, listener);
            fontRegistry.commitAliases();
            log.info("" + numberOfFonts + " fonts registered.");
            if (forceRebuild)
            {
                try
                {
                    return writeCache();
                }
                catch (FileNotFoundException exp)
                {
                	log.throwable(exp);
                }
                catch (IOException exp)
                {
                	log.throwable(exp);
                }
            }
            return fontRegistry;
        }
    }

    private File resolveCacheFile()
    {
        File fontCacheFile = null;

        if (cacheFileName == null
            || cacheFileName.equals("")
            || cacheFileName.equals("default"))
        {
            // No custom fontcache filename given, but forceRebuild
            // set, so write cache file to default location
            fontCacheFile = new File(PDFreactor.FONTCACHE_FILE_PATH);
        }
        else
        {
            // Cache filename to write cache file to given.
            // Do so
            fontCacheFile = new File(cacheFileName);
        }
        return fontCacheFile;
    }

    private RenderState writeCache() throws FileNotFoundException, IOException
    {
        File fontCacheFile = resolveCacheFile();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(fontRegistry);
        out.close();

        cachedBytes = bos.toByteArray();
        cachedPath = fontCacheFile.getAbsolutePath();
        FileOutputStream fos = StreamUtils.openOutput(fontCacheFile);
        fos.write(cachedBytes);
        fos.close();
        log.info("Fontcache written to " + fontCacheFile);

        return fontRegistry;
    }

    private RenderState readCache(Listener listener)
    {
        synchronized (cacheLock)
        {
            log.finer("Reading font cache from: " + cacheFilePath);
            RenderState cacheFile = null;
            try
            {
                if (cachedBytes == null || !StringUtils.stringsEqual(cacheFilePath, cachedPath, GeneralUtils.isWindows()))
                {
                    cachedBytes = StreamUtils.readFileBytes(new File(cacheFilePath));
                    cachedPath = cacheFilePath;
                }
                ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(cachedBytes));
                cacheFile = (RenderState) inputStream.readObject();
                inputStream.close();
            }
            catch (Exception exp)
            {
                cacheFile = null;
            }

            if (cacheFile != null)
            {
                log.finer("Fontcache Version: " + cacheFile.getMode());
                if (cacheFile.getMode() != cacheVersion)
                {
                    return registerFonts(listener);
                }
                return cacheFile;
            }
            return registerFonts(listener);
        }
    }

    /**
     * Checks if the default font cache file needs to be rebuilt. A rebuild is necessary if the file does not exist, if
     * it cannot be read, or if the version (build version and Java version) stored inside the file does not match
     * the expected version.
     *
     * @return true if it needs to be rebuilt, false otherwise
     */
    public static boolean cacheNeedsRebuild()
    {
        if (!new File(PDFreactor.FONTCACHE_FILE_PATH).exists())
        {
            return true;
        }

        RenderState cacheFile = null;
        try
        {
            ObjectInputStream ois = new ObjectInputStream(
               new FileInputStream(PDFreactor.FONTCACHE_FILE_PATH));
            cacheFile = (RenderState) ois.readObject();
            ois.close();
        }
        catch (Exception exp)
        {
            cacheFile = null;
        }

        if (cacheFile != null)
        {
            if (cacheFile.getMode() != cacheVersion)
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Determines if a cache file exists and remembers its path for the subsequent cache access.
     *
     * @return true if the cache file exists, false otherwise.
     */
    private boolean prepareCacheFile()
    {
        File fontCacheFile;
        // Check fontcache existence

        if (cacheFileName == null
            || cacheFileName.equals("")
            || cacheFileName.equals("default"))
        {
            // No custom fontcache filename given, use the default location
            fontCacheFile = new File(PDFreactor.FONTCACHE_FILE_PATH);
            cacheFilePath = PDFreactor.FONTCACHE_FILE_PATH;
        }
        else
        {
            // Custom fontcache filename given
            fontCacheFile = new File(cacheFileName);
            cacheFilePath = cacheFileName;
        }

        return fontCacheFile.exists();
    }

    public boolean consumeRegistryChanged()
    {
        boolean changed = registryChanged;
        registryChanged = false;
        return changed;
    }

    String getCacheFilePath()
    {
        return cacheFilePath;
    }
}
