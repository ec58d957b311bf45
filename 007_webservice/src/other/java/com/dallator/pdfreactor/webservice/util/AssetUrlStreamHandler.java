/*
 * Opens connections for URLs and rewrites any URL under the asset package prefix onto a base URL
 * first. Each target URL is checked by AssetPackage.validateAccess against the base and refused
 * with an IOException when blocked. The returned connection reports the URL as first requested,
 * not the rewritten one.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.url.WrappedUrlConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class AssetUrlStreamHandler extends URLStreamHandler {

	private final URL baseUrl;

	private final Logger logger;

	public AssetUrlStreamHandler(URL baseUrl, Logger logger) {
		this.baseUrl = baseUrl;
		this.logger = logger;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		URL originalUrl = u;
		// resolve asset package URLs against the base URL
		if (u.toExternalForm().startsWith("https://~ASSET.PACKAGE/") && baseUrl != null) {
			try {
				String file = u.getFile();
				if (file.startsWith("/")) {
					file = file.substring(1);
				}
				u = Toolkit.getCleanUrl(SecurityContext.trusted().newURL(baseUrl.toExternalForm() + u.toExternalForm().replace("https://~ASSET.PACKAGE/", "")));
			} catch (Exception e) {
				// ignore
			}
		}
		try {
			AssetPackage.validateAccess(u, baseUrl);
		} catch (AssetPackage.AssetPackageException ape) {
			if (logger != null) {
				logger.fine("Blocked URL: " + ape.getOffendingUrl());
			}
			// The blocked URL is logged at fine level, and the caller gets only this IOException.
			throw new IOException("Security violation: " + ape.getMessage());
		}
		return new AssetUrlConnection(SecurityContext.trusted().newURL(u.toExternalForm()).openConnection(), originalUrl);
	}

	public static class AssetUrlConnection extends WrappedUrlConnection {

		private final URL originalUrl;

		protected AssetUrlConnection(URLConnection connection, URL originalUrl) {
			super(connection);
			this.originalUrl = originalUrl;
		}

		@Override
		public void connect() throws IOException {
			getConnection().connect();
		}

		@Override
		public URL getURL() {
			// Callers see the requested URL even though the data comes from the rewritten one.
			return originalUrl;
		}
	}

}
