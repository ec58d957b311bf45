package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.url.WrappedUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class AssetUrlStreamHandler extends URLStreamHandler {

    private static final String INVALID_URL_MESSAGE = "Could not validate URL.";
    private static final String OUTSIDE_PACKAGE_MESSAGE= "Access outside asset package is prohibited.";

    /**
     * Base that asset-prefixed URLs resolve against; when null, asset URLs are opened like any
     * other URL.
     */
    private final URL assetBaseUrl;
    private final Logger logger;

    public AssetUrlStreamHandler(URL assetBaseUrl, Logger logger) {
        this.assetBaseUrl = assetBaseUrl;
        this.logger = logger;
    }

    @Override
    protected URLConnection openConnection(URL originalUrl) throws IOException {
        URL url = originalUrl;
		if(url.toExternalForm().startsWith("https://~ASSET.PACKAGE/") && assetBaseUrl != null) {
            try {
				String urlFile = url.getFile();
				if(urlFile.startsWith("/")) {
					urlFile.substring(1);
				}
                url = Toolkit.getCleanUrl(SecurityContext.trusted().newURL(assetBaseUrl.toExternalForm() + url.toExternalForm().replace("https://~ASSET.PACKAGE/", "")));
            }
            catch (Exception e) {
            }

            try {
                // The check runs on the resolved URL, so a path like img/../../secret.txt is
                // caught once it is normalized.
                checkWithinPackage(url);
            }
            catch (AssetPackage.UrlException e) {
                if(logger != null) {
                    logger.fine("Blocked URL: " + e.getUrl());
                }
                // The violation is wrapped as IOException, the checked exception openConnection
                // may throw.
                throw new IOException("Asset Package security violation: " + e.getMessage());
            }

            URL resolvedUrl = SecurityContext.trusted().newURL(url.toExternalForm());
            return new AssetUrlConnection(resolvedUrl.openConnection(), resolvedUrl, originalUrl);
        } else {
            URL newUrl = SecurityContext.trusted().newURL(url.toExternalForm());
            return newUrl.openConnection();
        }
    }

    public static void checkWithinPackage(URL url, URL baseUrl) throws AssetPackage.UrlException {
        try {
            // normalize() drops . and .. segments before the prefix test. With base path
            // /data/assets/, the path /data/assets/../secret.txt becomes /data/secret.txt and is
            // rejected, and the message carries the path relative to the base.
            String cleanPath = Toolkit.getCleanUri(url).normalize().toURL().getFile();
            if(!cleanPath.startsWith(baseUrl.getPath())) {
            	String relativePath = WebserviceToolkit.absoluteToRelativeUrl(url, baseUrl);
            	throw new AssetPackage.UrlException(relativePath, OUTSIDE_PACKAGE_MESSAGE);
            }
        } catch (URISyntaxException | MalformedURLException e) {
            // A URL that cannot be parsed is rejected as well, so it does not pass unchecked.
            throw new AssetPackage.UrlException(url, INVALID_URL_MESSAGE);
        }
    }

    public void checkWithinPackage(URL url) throws AssetPackage.UrlException {
    	checkWithinPackage(url, this.assetBaseUrl);
    }


    //---------------------------------------------------------------------------------------------------------------
    // A wrapper that hides the resolved file path in missing-file errors.


    public static class AssetUrlConnection extends WrappedUrlConnection {

        private final URL originalUrl;
        private final URL resolvedUrl;

        protected AssetUrlConnection(URLConnection connection, URL resolvedUrl, URL originalUrl) {
            super(connection);
            this.originalUrl = originalUrl;
            this.resolvedUrl = resolvedUrl;
        }

        @Override
        public void connect() throws IOException {
            try {
                getConnection().connect();
            }
            catch (IOException e) {
                rethrowMissingFile(e);
            }
        }

        @Override
        public URL getURL() {
            // Callers see the asset URL, not the resolved one.
            return originalUrl;
        }

        private void rethrowMissingFile(IOException e) throws IOException {
            File file = resolvedFile();
            if(file != null) {
                if (e instanceof FileNotFoundException) {
                    FileNotFoundException fnf = (FileNotFoundException) e;
                    String path = e.getMessage();
                    fnf = new FileNotFoundException(path.replace(file.toString(), displayPath()));
                    throw fnf;
                }
            }
        }

        private File resolvedFile() {
            return SecurityContext.trusted().newFile(resolvedUrl);
        }

        private String displayPath() {
            return originalUrl.getHost() + originalUrl.getPath();
        }

    }

}
