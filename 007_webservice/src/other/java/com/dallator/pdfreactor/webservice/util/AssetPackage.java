/*
 * Manages one unpacked asset archive kept in its own folder under the configured temp folder and
 * tracked in a shared static registry. extract passes an input stream to ZipExtractor with
 * entry-count and size limits from the runtime configuration. getConfiguration lazily reads
 * configuration.json, or configuration.xml as a fallback. configure adds a URL handler and an
 * allow rule for the asset package URL to a conversion Configuration, and sets its base URL from
 * the package configuration's document. toAssetUrl maps relative paths onto the asset package URL,
 * and validateAccess limits file and jar URLs to the package and refuses local addresses.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.configuration.parameters.AssetPackageMaxSizeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.IntegerSetting;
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
import java.util.UUID;

public class AssetPackage {

	// =========================================================================
	// CONSTANTS
	// =========================================================================

	public static final String assetPackageUrl = "https://~ASSET.PACKAGE/";
	/**
	 * Subfolder of the temp folder that holds every package folder.
	 */
	private static final String folderName = "asset packages";
	private static final String prefix = "ap-";
	private static final String localAccessMessage = "Access from asset package to local web addresses are not allowed.";
	private static final String invalidUrlMessage = "Could not validate URL.";
	private static final String outsideAccessMessage = "File system access outside of asset package is prohibited.";

	// =========================================================================
	// CLASS FIELDS
	// =========================================================================

	private static final AssetPackageRegistry registry = new AssetPackageRegistry();

	// =========================================================================
	// INSTANCE FIELDS
	// =========================================================================

	private final File directory;
	/**
	 * Root URL of the package folder, built by WebserviceToolkit.toBaseUrl; it serves both for URL
	 * resolution and as the prefix that file access must stay under.
	 */
	private final URL baseUrl;
	/**
	 * Loaded lazily; it stays null when neither configuration file exists, so a later call tries
	 * again.
	 */
	private WebserviceData.WebserviceConfiguration configuration = null;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public AssetPackage(final File file) {
		this.directory = file;
		this.baseUrl = WebserviceToolkit.toBaseUrl(directory);
		// Each package registers itself on construction; dispose is what removes it again.
		registry.register(this);
	}

	public AssetPackage() {
		// A random "ap-<uuid>" folder name keeps concurrently created packages from sharing a
		// directory.
		this(new File(getRootFolder() + File.separator + prefix + UUID.randomUUID()));
	}

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	public void configure(final Configuration configuration) throws Exception {
		// add asset package URL handler
		configuration.getCustomUrlStreamHandlers().add(
				new Configuration.CustomUrlStreamHandler().setProtocol("").setHandler(
						new AssetUrlStreamHandler(baseUrl, configuration.getLogger())));
		// add connection rule
		if (configuration.getSecuritySettings() == null) {
			// Missing security settings are created so the connection rule below can be added.
			configuration.setSecuritySettings(new Configuration.SecuritySettings());
		}
		URL assetUrl = SecurityContext.trusted().newURL(assetPackageUrl);
		// The rule is built from the parts of the parsed asset package URL. The path gets "**"
		// appended so everything below it matches, and the priority is Integer.MAX_VALUE.
		configuration.getSecuritySettings().getConnectionRules().add(
				new Configuration.ConnectionRule().setAction(Configuration.ConnectionRuleAction.ALLOW).setName("Allow Asset Package Access")
						.setProtocol(assetUrl.getProtocol()).setHost(assetUrl.getHost())
						.setPort(Integer.valueOf(assetUrl.getPort())).setPath(assetUrl.getPath() + "**").setPriority(Integer.valueOf(Integer.MAX_VALUE)));
		// Any failure here, including a package without a configuration (getConfiguration returns
		// null), leaves the base URL null.
		try {
			URL resolvedUrl = SecurityContext.trusted().newURL(getConfiguration().getDocument().toString());
			configuration.setBaseURL(resolvedUrl.toExternalForm());
		} catch (Exception e) {
			configuration.setBaseURL(null);
		}
	}

	public void extract(final InputStream inputStream) throws IOException {
		// If tryAcquire fails, nothing is extracted and no error is raised.
		if (registry.tryAcquire(this)) {
			try {
				final int maxEntries = WebserviceRuntime.getConfiguration().getParam(IntegerSetting.class).valueAsInteger();
				final long maxSize = WebserviceRuntime.getConfiguration().getParam(AssetPackageMaxSizeParameter.class).valueAsLong();
				final ZipExtractor extractor = new ZipExtractor(maxEntries, maxSize);
				extractor.extract(inputStream, directory.getAbsolutePath());
			} finally {
				// Released in finally, so a failed extraction does not leave the package held.
				registry.release(this);
			}
		}
	}

	public void dispose(final boolean deleteFiles) {
		// Deleting the files is optional and its errors are ignored; the registry entry is removed
		// in both cases.
		if (deleteFiles && directory.exists()) {
			try {
				WebserviceToolkit.deleteRecursive(directory);
			} catch (IOException e) {
				// do nothing
			}
		}
		registry.remove(this);

	}

	public File getDirectory() {
		return this.directory;
	}

	public WebserviceData.WebserviceConfiguration getConfiguration() throws Exception {
		if (this.configuration == null) {
			if (registry.tryAcquire(this)) {
				// Checked again after acquiring, because another caller may have loaded the
				// configuration in the meantime. JSON takes precedence, and XML is read only when
				// the JSON file is missing or unmarshals to null. If tryAcquire fails, the current
				// value, possibly null, is returned.
				if (this.configuration == null) {
					try {
						WebserviceData.WebserviceConfiguration configuration = null;
						final File jsonFile = getConfigurationFile("json");
						if (jsonFile.exists()) {
							configuration = WebserviceToolkit.unmarshalConfigurationFromJson(new FileInputStream(jsonFile));
						}
						if (configuration == null) {
							final File xmlFile = getConfigurationFile("xml");
							if (xmlFile.exists()) {
								configuration = WebserviceToolkit.unmarshalConfigurationFromXml(new FileInputStream(xmlFile));
							}
						}
						this.configuration = configuration;
					} finally {
						registry.release(this);
					}
				}
			}
		}
		return this.configuration;
	}

	public boolean hasFile(final String p) throws MalformedURLException, AssetPackageException {
		// Only PATH sources are resolved and checked; any other source counts as present. Example:
		// "../other/a.png" resolves outside the package folder, so validateAccess throws before
		// exists is asked.
		if (WebserviceToolkit.getConversionSource(p) == WebserviceToolkit.ConversionSource.PATH) {
			File f = resolveFile(p);
			validateAccess(f.toURI().toURL(), baseUrl);
			return f.exists();
		} else {
			return true;
		}
	}

	public String toAssetUrl(String p) {
		if (WebserviceToolkit.getConversionSource(p) == WebserviceToolkit.ConversionSource.PATH) {
			String path = normalizePath(p);
			if (path != null) {
				try {
					// Example: "img/../css/a.css" normalizes to "css/a.css" and is appended to the
					// asset package URL. Input that cannot be normalized or turned into a URL is
					// returned unchanged.
					return Toolkit.getCleanUrl(SecurityContext.trusted().newURL(assetPackageUrl + path)).toExternalForm();
				} catch (Exception e) {
					return p;
				}
			}
			return p;
		} else {
			return p;
		}
	}

	/**
	 * Deletes all Asset Packages and all their files.
	 */
	public static void deleteAllPackages() {
		// Registry entries are dropped before the root folder is deleted; releaseAll runs in
		// finally, so it happens even when deletion fails.
		registry.removeAll();
		try {
			WebserviceToolkit.deleteRecursive(new File(getRootFolder()));
		} catch (IOException e) {
			// do nothing
		} finally {
			registry.releaseAll();
		}
	}

	/**
	 * Determines if the configured temp folder is usable.
	 */
	public static boolean isTempFolderUsable2() {
		return WebserviceRuntime.getConfiguration().isTempFolderUsable();
	}

	// =========================================================================
	// STATIC METHODS
	// =========================================================================

	private static String getRootFolder() {
		// Gives <temp folder>/asset packages.
		return WebserviceRuntime.getConfiguration().getTempFolderParam() + File.separator + folderName;
	}

	public static void validateAccess(final URL url, final URL baseUrl) throws AssetPackageException {
		if (url.getProtocol().equalsIgnoreCase("file")) {
			try {
				// The check is a string prefix test on the normalized path. Example:
				// ".../ap-1/../ap-2/x" normalizes to ".../ap-2/x", which does not start with the
				// ap-1 base path and is rejected.
				if (!Toolkit.getCleanUri(url).normalize().toURL().getFile().startsWith(baseUrl.getPath())) {
					throw new AssetPackageException(WebserviceToolkit.absoluteToRelativeUrl(url, baseUrl), outsideAccessMessage);
				}
			} catch (final URISyntaxException e) {
				throw new AssetPackageException(url, invalidUrlMessage);
			} catch (final MalformedURLException e) {
				throw new AssetPackageException(url, invalidUrlMessage);
			}
		} else if (url.getProtocol().equalsIgnoreCase("jar")) {
			// jar URLs are accepted only for jars on the classpath; for any other protocol, local
			// addresses are refused and the rest pass.
			if (!WebserviceToolkit.isJarInClassPath(url)) {
				throw new AssetPackageException(url, outsideAccessMessage);
			}
		} else if (WebserviceToolkit.isLocal(url)) {
			throw new AssetPackageException(url, localAccessMessage);
		}
	}

	// =========================================================================
	// INNER CLASS
	// =========================================================================

	public static class AssetPackageException extends Exception {

		/**
		 * Keeps the URL text apart from the message, so callers can report it without parsing the
		 * message.
		 */
		private String offendingUrl;

		public AssetPackageException(final URL offendingUrl, final String message) {
			this(offendingUrl.toExternalForm(), message);
		}

		public AssetPackageException(final String offendingUrl, final String message) {
			// e.g. "Could not validate URL. Offending URL: \"x\"".
			super(message + " Offending URL: \"" + offendingUrl + "\"");
			this.offendingUrl = offendingUrl;
		}

		public String getOffendingUrl() {
			return offendingUrl;
		}
	}

	// =========================================================================
	// PRIVATE INSTANCE METHODS
	// =========================================================================

	private File resolveFile(final String p) {
		// p is appended without any check; hasFile runs validateAccess on the result.
		return new File(directory + File.separator + p);
	}

	private File getConfigurationFile(final String suffix) {
		return new File(directory + File.separator + "configuration" + "." + suffix);
	}

	private String normalizePath(final String path) {
		try {
			// URI normalization removes "." and ".." segments, and the leading slash is then
			// dropped, so "/a/./b.png" becomes "a/b.png"; a syntax error gives null.
			String result = new URI(path).normalize().getPath();
			if (result.startsWith("/")) {
				result = result.substring(1);
			}
			return result;
		} catch (URISyntaxException e) {
			return null;
		}
	}

}
