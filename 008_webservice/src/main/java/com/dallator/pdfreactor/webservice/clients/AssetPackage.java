package com.dallator.pdfreactor.webservice.clients;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.CustomUrlStreamHandler;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.configuration.ChunkSizeParam;
import com.dallator.pdfreactor.webservice.configuration.IntervalParam;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

/**
 * Implements support for asset packages.
 *
 * <p>This class is used to (a) extract an asset package to a temporary folder and (b) resolve relative URLs against
 * the asset package.</p>
 */
public class AssetPackage {

  /**
   * this is the fake URL prefix used in the PDFreactor configuration for interpreting
   * package-relative URLs
   */
  public static final String ASSET_BASE_URL = "https://~ASSET.PACKAGE/";
  /**
   * Every package directory lives under this subfolder of the temp folder, which purgeTempPackages
   * deletes as a whole.
   */
  private static final String ASSET_DIR_NAME = "asset packages";
  private static final String PACKAGE_DIR_PREFIX = "ap-";
  private static final String LOCAL_ACCESS_MESSAGE = "Access from asset package to local web addresses are not allowed.";
  private static final String INVALID_URL_MESSAGE = "Could not validate URL.";
  private static final String OUTSIDE_ACCESS_MESSAGE = "File system access outside of asset package is prohibited.";

  /**
   * The lock manager is shared by every package in the JVM, so purgeTempPackages can block all of
   * them at once.
   */
  private static final AssetPackageLocks locks = new AssetPackageLocks();

  private final File directory;
  private final URL baseUrl;

  private WebserviceConfiguration cachedConfiguration = null;

  /**
   * Creates an asset package instance for an existing, uncompressed package.
   *
   * @param directory the directory containing the uncompressed asset pack
   */
  public AssetPackage(File directory) {
    this.directory = directory;
    this.baseUrl = WebserviceUtils.fileToUrl(directory);
    // Each instance registers itself, so release(boolean) must be called afterwards to dispose of
    // the registration.
    locks.register(this); // registers this package with the lock manager
  }

  /**
   * Creates a new instance that uses a new uniquely named directory within the WebService temp directory.
   */
  public AssetPackage() {
    this(new File(getTempDirectory() + File.separator + PACKAGE_DIR_PREFIX + UUID.randomUUID()));
  }

  /**
   * Adds anything necessary to the given configuration object to support parsing/conversion of documents in the asset package.
   *
   * <p>This method registers a URL stream handler for the asset package and sets the base URL, masked by {@link #ASSET_BASE_URL}
   * if the document is not given as an absolute URL.</p>
   *
   * @param configuration the configuration to extend
   * @throws Exception if resolving the base URL of the asset package failed.
   */
  public void configure(Configuration configuration) throws Exception {
    URL assetBaseUrl = new URL(ASSET_BASE_URL);
    // The handler resolves asset URLs against the package directory and gets the configuration's
    // logger for its messages.
    configuration.getCustomUrlStreamHandlers().add(new CustomUrlStreamHandler().setProtocol("").setHandler(new AssetUrlStreamHandler(baseUrl, configuration.getLogger())));
    try {
      // If the package configuration names an absolute document URL, it becomes the base URL; any
      // failure, including a relative path or a missing configuration, falls back to the package
      // directory.
      String externalBaseUrl = new URL(getConfiguration().getDocument().toString()).toExternalForm();
      configuration.setBaseURL(externalBaseUrl);
    } catch (Exception ex) {
      configuration.setBaseURL(baseUrl.toExternalForm());
      // The mask makes the package's file URL show up as ASSET_BASE_URL, so the local directory
      // path is kept out of the document.
      configuration.setUrlMask(assetBaseUrl.toExternalForm());
    }
  }

  /**
   * Extracts the contents of the given archive into the package directory.
   *
   * @param stream the archive to unpack
   * @throws IOException if the extraction and storage process fails.
   */
  public void extract(InputStream stream) throws IOException {
    // If the lock cannot be acquired, extraction is skipped silently and no exception is thrown.
    if (locks.acquire(this)) {
      try {
        // The chunk size (in KB) and the pause between chunks come from the global web service
        // parameters.
        int maxChunkSizeKb = WebserviceContext.getConfiguration().getParam(ChunkSizeParam.class).valueAsInteger();

        long pauseInMillis = WebserviceContext.getConfiguration().getParam(IntervalParam.class).valueAsLong();
        PackageExtractor extractor = new PackageExtractor(maxChunkSizeKb, pauseInMillis);
        extractor.extractTo(stream, directory.getAbsolutePath());
      } finally {
        locks.release(this);
      }
    }
  }

  /**
   * Releases all locks on this asset package and optionally deletes it.
   *
   * @param delete determines whether the asset package directory should be deleted.
   */
  public void release(boolean delete) {
    // Deletion errors are ignored, but the lock registration is disposed in every case.
    if (delete && this.directory.exists()) {
      try {
        WebserviceUtils.deleteRecursively(this.directory);
      } catch (IOException ex) {
        // ignore
      }
    }
    locks.dispose(this);
  }

  /**
   * @return the directory of this package.
   */
  public File getDirectory() {
    return directory;
  }

  /**
   * @return the conversion configuration in this package or <tt>null</tt> if there is no config file in this package.
   * @throws Exception if the reading of the conversion information has failed
   */
  public WebserviceConfiguration getConfiguration() throws Exception {
    // The first check avoids taking the lock once a configuration is cached. A package without a
    // configuration file caches null, so it is read again on every call.
    if (cachedConfiguration == null && locks.acquire(this)) {
      try {
        if (cachedConfiguration == null) { // assignment may have happened from another thread while waiting for the lock
          WebserviceConfiguration config = null;
          File jsonFile = configurationFile("json");
          // JSON takes precedence; the XML file is only read when there is no usable JSON
          // configuration.
          if (jsonFile.exists()) {
            config = WebserviceUtils.readJson(new FileInputStream(jsonFile));
          }
          if (config == null) {
            File xmlFile = configurationFile("xml");
            if (xmlFile.exists()) {
              config = WebserviceUtils.readXml(new FileInputStream(xmlFile));
            }
          }
          this.cachedConfiguration = config;
        }
      } finally {
        locks.release(this);
      }
    }
    return cachedConfiguration;
  }

  /**
   * Checks whether the given root-relative URL refers to a file in this package or not.
   *
   * @param packageRootRelative the root-relative URL of the desired file
   * @return <code>true</code> if the reference is a path to an existing file in this package or if it is no path at all,
   * <code>false</code> if it is a path to a nonexistent file.
   * @throws MalformedURLException if the file could not be converted to a URL.
   * @throws UrlAccessException if access to the file is prohibited
   */
  public boolean existsInPackage(String packageRootRelative) throws MalformedURLException, UrlAccessException {
    WebserviceUtils.ReferenceKind referenceKind = WebserviceUtils.referenceKind(packageRootRelative);
    // Only plain paths are checked against the file system; URLs with a scheme are reported as
    // present without any access check.
    if (referenceKind == WebserviceUtils.ReferenceKind.PATH) {
      File file = resolveFile(packageRootRelative);
      // The path check runs before the existence test, so a path escaping the package, e.g.
      // "../x", throws even when the target exists.
      checkAccess(file.toURI().toURL(), baseUrl);
      return file.exists();
    } else {
      return true;
    }
  }

  /**
   * Resolves a file name to a scheme-full '{@value #ASSET_BASE_URL}' URL.
   *
   * <p>If the given URL is a path, it is resolved into a {@link #ASSET_BASE_URL}
   * prefixed version of the same URL. If it cannot be resolved properly, or in all other cases (e.g. for http(s) URLs),
   * the original URL is returned unchanged.</p>
   *
   * @param packageRootRelative the a relative or absolute URL to resolve
   * @return the URL to use in the PDFreactor configuration instead of the given path
   */
  public String resolveUrl(String packageRootRelative) {
    WebserviceUtils.ReferenceKind referenceKind = WebserviceUtils.referenceKind(packageRootRelative);
    if (referenceKind == WebserviceUtils.ReferenceKind.PATH) {
      String packagePath = toPackagePath(packageRootRelative);
      if (packagePath != null) {
        try {
          return Toolkit.getCleanUrl(new URL(ASSET_BASE_URL + packagePath)).toExternalForm();
        } catch (Exception ex) {
          // ignore and return the original URL
        }
      } else {
        // An unparsable path is returned as given instead of being masked.
        return packageRootRelative;
      }
    }
    return packageRootRelative;
  }

  private File resolveFile(String packageRootRelative) {
    return new File(directory + File.separator + packageRootRelative);
  }

  private File configurationFile(String extension) {
    return new File(directory + File.separator + "configuration." + extension);
  }

  private String toPackagePath(String externalUrl) {
    try {
      URI uri = new URI(externalUrl);
      // Normalizing removes "." and ".." segments, and the leading slash is stripped so that the
      // path appends to the asset base URL after its own slash.
      String path = uri.normalize().getPath();
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      return path;
    } catch (URISyntaxException ex) {
      return null;
    }
  }

  /**
   * Removes all package directories from the temp folder, regardless of their age or validity.
   *
   * <p>All package locks are held during the process.</p>
   */
  public static void purgeTempPackages() {
    // Every package lock is held during the deletion, so no extraction or configuration read can
    // run in parallel.
    locks.lockAll();
    try {
      WebserviceUtils.deleteRecursively(new File(getTempDirectory()));
    } catch (IOException ex) {
      // ignore
    } finally {
      locks.unlockAll();
    }
  }

  public static boolean isTempFolderUsable2() {
    return WebserviceContext.getConfiguration().isTempFolderUsable();
  }

  private static String getTempDirectory() {
    return WebserviceContext.getConfiguration().getTempFolderParam() + File.separator + ASSET_DIR_NAME;
  }

  /**
   * Checks whether the given URL may be accessed from the asset package.
   *
   * @param url the URL to check for correctness
   * @param baseUrl the base URL of the asset package user
   * @throws UrlAccessException if access to the URL is prohibited or the URL could not be validated
   */
  public static void checkAccess(URL url, URL baseUrl) throws UrlAccessException {
    if (url.getProtocol().equalsIgnoreCase("file")) {
      try {
        // The normalized file path must begin with the package's base path; a URI or URL that
        // cannot be parsed counts as a violation, not as allowed.
        if (!Toolkit.getCleanUri(url).normalize().toURL().getFile().startsWith(baseUrl.getPath())) {
          throw new UrlAccessException(WebserviceUtils.offendingUrl(url, baseUrl), OUTSIDE_ACCESS_MESSAGE);
        }
      } catch (URISyntaxException ex) {
        throw new UrlAccessException(url, INVALID_URL_MESSAGE);
      } catch (MalformedURLException ex) {
        throw new UrlAccessException(url, INVALID_URL_MESSAGE);
      }
    } else if (url.getProtocol().equalsIgnoreCase("jar")) {
      if (!WebserviceUtils.isJarUrlAllowed(url)) {
        throw new UrlAccessException(url, OUTSIDE_ACCESS_MESSAGE);
      }
    } else if (WebserviceUtils.isLocalAddress(url)) {
      throw new UrlAccessException(url, LOCAL_ACCESS_MESSAGE);
    }
  }

  /**
   * Indicates that access to a given URL or local file system path is prohibited.
   */
  public static class UrlAccessException extends Exception {

    private String url;

    public UrlAccessException(URL url, String reason) {
      this(url.toExternalForm(), reason);
    }

    public UrlAccessException(String url, String reason) {
      super(reason + " Offending URL: \"" + url + "\"");
      this.url = url;
    }

    public String getUrl() {
      return url;
    }
  }

}
