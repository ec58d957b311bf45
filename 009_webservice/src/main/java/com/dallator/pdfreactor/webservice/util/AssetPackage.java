/*
 * Gives each conversion request its own writable directory, under the configured temp folder or
 * the system temp directory, then unpacks an uploaded ZIP into it and reads an optional
 * configuration.json or configuration.xml from its root. configure() wires a Configuration so that
 * URLs under ASSET_PACKAGE_URL are served from that directory by AssetUrlStreamHandler, while
 * file: access is denied. All instances share one static LockRegistry: the constructor registers
 * an instance, getConfiguration() and extract() lock it, and cleanup() unregisters it. After
 * cleanup, lock() returns false, so extract() does nothing and getConfiguration() returns only
 * what it had already cached. The usual order is create, extract, getConfiguration or configure,
 * then cleanup.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.configuration.parameters.AssetPackageFilesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AssetPackageMaxSizeParameter;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.security.SecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

/**
 * An asset package represents files stored on disk that can be referenced with a URL.
 */
public class AssetPackage {
    /**
     * Virtual root for package assets. toAssetUrl prepends it to normalized relative paths, and
     * configure derives the ALLOW rule's protocol, host, port and path from it, so both depend on
     * this one value.
     */
    public static final String ASSET_PACKAGE_URL    = "https://~ASSET.PACKAGE/";
    
    /**
     * Prefix used only when no temp folder is configured; Files.createTempDirectory adds its own
     * random characters after this prefix plus a UUID.
     */
    private static final String assetPackageDirName = AbstractWebservice.class.getPackage().getName().toString() + ".assetPackages";
    /**
     * Subfolder of the configured temp folder that holds every package directory, each named
     * assetPackagePrefix followed by a UUID.
     */
    private static final String assetPackagesFolder = "asset packages";
    private static final String assetPackagePrefix  = "ap-";
    /**
     * Combined with the two extensions below this gives configuration.json and configuration.xml:
     * getConfiguration reads them from the package root, and extract warns about copies found in
     * subdirectories.
     */
    private static final String configurationFilePrefix  = "configuration.";
    private static final String xmlExtension  = "xml";
    private static final String jsonExtension = "json";
    
    /**
     * Static, so one registry holds a separate lock for every live package; a package counts as
     * live from construction until cleanup.
     */
    private static final LockRegistry lockRegistry = new LockRegistry();


    public static boolean isTempFolderUsable() {
        return ServiceContext.getConfiguration().isTempFolderUsable();
    }

    /**
     * Throws RuntimeException when no usable directory results. An IOException from
     * createTempDirectory is swallowed and ends in that same exception; a missing or unwritable
     * directory does too.
     */
    public static AssetPackage create() {
        String tmpDir = getTempFolder();
        
        File packageDir = null;
        if (tmpDir == null) {
            try {
                packageDir = Files.createTempDirectory(assetPackageDirName + UUID.randomUUID()).toFile();
            } catch (IOException e) {
                packageDir = null;
            }
        } else
            packageDir = new File(tmpDir + File.separator + assetPackagePrefix + UUID.randomUUID());
        
        // mkdirs also creates the shared assetPackagesFolder parent the first time; the directory
        // and write checks catch a failed creation.
        if (packageDir != null) {
            packageDir.mkdirs();
            if (Files.isDirectory(packageDir.toPath()) && packageDir.canWrite())
                return new AssetPackage(packageDir);
        }
        
        throw new RuntimeException("Cound not deflate asset package");
    }
    
    /**
     * Configures a {@link Configuration} object to support asset packages
     * (by adding the correct stream handler and connection rules).
     * 
     * @param c the configuration to modify
     * @throws Exception
     */
    public void configure(Configuration c) throws Exception {
        // The handler is built from baseUrl, the package directory as a URL, so asset URLs are
        // resolved against this package's files only.
        c.getCustomUrlStreamHandlers().add(
            new Configuration.CustomUrlStreamHandler()
                .setProtocol("")
                .setHandler(new AssetUrlStreamHandler(baseUrl, c.getLogger()))
        );
        
        // Created when missing so that the two connection rules below always have a list to go
        // into.
        if (c.getSecuritySettings() == null) c.setSecuritySettings(new Configuration.SecuritySettings());
        // Parsing the constant supplies the exact protocol, host, port and path for the ALLOW
        // rule, which then covers every path below the root through "**".
        URL baseSecurityUrl = SecurityContext.inert().newURL(ASSET_PACKAGE_URL);
        
        // Adds a rule with high priority that allows access to the asset package.
        c.getSecuritySettings().getConnectionRules().add(
            new Configuration.ConnectionRule()
                .setAction(Configuration.ConnectionRuleAction.ALLOW)
                .setName("[Asset Package Security] Allow Asset Package access")
                .setProtocol(baseSecurityUrl.getProtocol())
                .setHost(baseSecurityUrl.getHost())
                .setPort(baseSecurityUrl.getPort())
                .setPath(baseSecurityUrl.getPath() + "**")
                .setPriority(Integer.MAX_VALUE)
        );
        
        // Adds a rule with lowest priority that denies file system access.
        c.getSecuritySettings().getConnectionRules().add(
            new Configuration.ConnectionRule()
                .setAction(Configuration.ConnectionRuleAction.DENY)
                .setName("[Asset Package Security] Deny file system access")
                .setProtocol("file")
                .setPath("/**")
                .setPriority(Integer.MIN_VALUE)
        );
        
        c.getSecuritySettings().setUntrustedApi(true);
        // getConfiguration() may return null, or the document may not parse as a URL; either case
        // throws here and leaves the base URL null instead of failing configure.
        try {
            // Sets the base URL to the document URL, if possible
            c.setBaseUrl(
                SecurityContext.inert().newURL(
                    getConfiguration().getDocument().toString()
                ).toExternalForm()
            );
        } catch (Exception e) {
            // If there is no document or it is not a URL, the base URL is unset
            c.setBaseUrl(null);
        }
    }
    
    private final File directory;
    /**
     * Used both by the stream handler and by importFile's containment check, so both refer to the
     * same root.
     */
    private final URL baseUrl;
    
    /**
     * Space-joined extraction warnings, null when there are none; each extract call replaces the
     * previous value.
     */
    private String warnings = null;
    /**
     * Lazily filled by getConfiguration. It stays null when neither file exists, so each later
     * call reads the disk again.
     */
    private WebserviceData.WebserviceConfiguration configuration = null;

    /**
     * Creates an instance of the asset package.
     * 
     * @param dir the root directory of the asset package
     */
    public AssetPackage(File dir) {
        this.directory = dir;
        this.baseUrl = WebserviceToolkit.toBaseUrl(dir);
        
        // Registration is what lets lock() succeed. A package built directly with this constructor
        // takes part in locking just like one made by create().
        lockRegistry.register(this);
    }
    
    public WebserviceData.WebserviceConfiguration getConfiguration() throws Exception {
        // Checks the cache before locking, then again under the lock, so concurrent callers parse
        // the file at most once. JSON wins; XML is read only when the JSON file is missing or
        // unmarshals to null.
        if (configuration == null && lockRegistry.lock(this)) {
            try {
                if (configuration == null) {
                    WebserviceData.WebserviceConfiguration result = null;
                    File f = configurationFile(jsonExtension);
                    if (f.exists()) result = WebserviceToolkit.unmarshalConfigurationFromJson(new FileInputStream(f));
                    if (result == null) {
                        f = configurationFile(xmlExtension);
                        if (f.exists()) result = WebserviceToolkit.unmarshalConfigurationFromXml(new FileInputStream(f));
                    }
                    configuration = result;
                }
            } finally {
                lockRegistry.unlock(this);
            }
        }

        return configuration;
    }
    
    public void extract(InputStream is) throws IOException {
        // When the package is no longer registered the stream is left unread and nothing is
        // written. Limit violations raise IOException, which propagates after the finally block
        // has unlocked.
        if (lockRegistry.lock(this)) {
            try {
                int maxFileCount = ServiceContext.getConfiguration().getParam(AssetPackageFilesParameter.class).valueAsInteger();
                long maxCompressedSize = ServiceContext.getConfiguration().getParam(AssetPackageMaxSizeParameter.class).valueAsLong();
                
                ZipExtractor extractor = new ZipExtractor(maxFileCount, maxCompressedSize);
                // Root configuration files are matched by these names; copies in subfolders end up
                // in warnings rather than failing the extraction.
                extractor.setIgnoredNames(configurationFilePrefix + jsonExtension, configurationFilePrefix + xmlExtension);
                extractor.extract(is, directory.getAbsolutePath());
                
                if (extractor.getErrors() != null) warnings = String.join(" ", extractor.getErrors());
            } finally {
                lockRegistry.unlock(this);
            }
        }
    }
    
    /**
     * Removes all resources related to this asset package.
     * 
     * @param deleteFiles set to {@code true} to delete files, otherwise only internal resources are removed
     */
    public void cleanup(boolean deleteFiles) {
        // Delete failures are swallowed so that unregistering still happens and the lock entry is
        // not kept.
        if (deleteFiles && directory.exists()) {
            try {
                WebserviceToolkit.deleteRecursive(directory);
            } catch (IOException e) {
            }
        }
        
        lockRegistry.unregister(this);
    }
    
    /**
     * Returns the root directory of the asset package.
     * 
     * @return a {@link File} object representing the asset package
     */
    public File getDirectory() {
        return directory;
    }
    
    /**
     * PATH sources are resolved against the package directory and must stay inside it; otherwise
     * checkWithinPackage throws UrlException. The result then tells whether the file exists. Any
     * other kind of source returns true without a check.
     */
    public boolean importFile(String url) throws MalformedURLException, UrlException {
        WebserviceToolkit.ConversionSource cs = WebserviceToolkit.getConversionSource(url);
        if (cs == WebserviceToolkit.ConversionSource.PATH) {
            File f = resolveFile(url);
            
            // This will throw an exception if the URL is not part of the package.
            AssetUrlStreamHandler.checkWithinPackage(f.toURI().toURL(), baseUrl);
            
            return f.exists();
        } else {
            return true;
        }
    }
    
    public String toAssetUrl(String source) {
        WebserviceToolkit.ConversionSource cs = WebserviceToolkit.getConversionSource(source);
        if (cs == WebserviceToolkit.ConversionSource.PATH) {
            String path = normalizePath(source);
            if (path != null)
                try {
                    return Toolkit.getCleanUrl(SecurityContext.trusted().newURL(ASSET_PACKAGE_URL + path)).toExternalForm();
                } catch (Exception e) {
                    // On failure, the original URL is kept.
                }
        }
        
        return source;
    }
    
    public String getWarnings() {
        return warnings;
    }
    
    private File resolveFile(String asset) {
        // Plain concatenation that does not resolve ".." segments, which is why importFile checks
        // containment afterwards.
        return new File(directory + File.separator + asset);
    }
    
    private File configurationFile(String extension) {
        return new File(directory + File.separator + configurationFilePrefix + extension);
    }

    /**
     * Example: "/a/./b.png" gives "a/b.png". The leading slash is stripped so that appending to
     * ASSET_PACKAGE_URL does not produce a double slash. Returns null on URISyntaxException.
     */
    private String normalizePath(String path) {
        try {
            URI uri = new URI(path);
            String result = uri.normalize().getPath();
            if (result.startsWith("/")) result = result.substring(1);
            return result;
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    private static String getTempFolder() {
        // A null parameter makes create() fall back to the system temp directory.
        String tmpDir = ServiceContext.getConfiguration().getTempFolderParam();
        if (tmpDir == null) return null;
        return tmpDir + File.separator + assetPackagesFolder;
    }
    
    /**
     * A {@link Exception} version specialized on URL related specific errors.
     */
    public static class UrlException extends Exception {
        private String url;

        public UrlException(URL url, String message) {
            this(url.toExternalForm(), message);
        }
        
        public UrlException(String url, String message) {
            // Example: message "Access denied." with url "x.png" gives "Access denied. Offending
            // URL: 'x.png'", while getUrl still returns just the URL.
            super(message + " Offending URL: '" + url + "'");
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
