/*
 * Holds the Configuration and per-conversion details for a single conversion. It is built either
 * from an incoming request, which is mapped into a Configuration and tied to the global service
 * configuration and an optional asset package, or from stored metadata when a finished conversion
 * is restored. prepareConfiguration is meant for request-built holders before conversion: it reads
 * the request, applies the global settings and fixes the effective log level. A restored holder
 * has no request, no global configuration and no Configuration.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.callback.CallbackManager;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableSystemFontsParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.FontDirsParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LocalDirectoryParameter;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holder class that contains details about the PDFreactor <tt>Configuration</tt>
 * used for a conversion.
 */
public class ConfigurationHolder {

	private final UUID id;

	private final boolean debugMode;

	private final boolean multiImage;

	private final boolean keepDocument;

	private final Date timestamp;

	private final Set<Integer> sourceIds;

	private final String conversionName;

	private final String mediaType;

	private final WebserviceData.WebserviceConfiguration request;

	private final ConversionMetadata metadata;

	private final com.dallator.pdfreactor.webservice.configuration.Configuration globalConfiguration;

	private final CallbackManager callbacks;

	private final AssetPackage assetLocator;

	private Configuration configuration = null;

	private Configuration.LogLevel logLevel = Configuration.LogLevel.INFO;

	/**
	 * Constructor used for the first time a configuration is used.
	 * 
	 * @param request request
	 */
	public ConfigurationHolder(WebserviceData.WebserviceConfiguration request) {
		this.id = UUID.randomUUID();
		this.timestamp = new Date();
		this.conversionName = request.getConversionName();
		this.mediaType = WebserviceToolkit.getMediaTypeString(request.getOutputFormat());
        // The Boolean flag may be null, and null counts as false.
        this.debugMode = request.getEnableDebugMode() != null && request.getEnableDebugMode();

        // Multi-image is on only when an output format exists and its flag is Boolean.TRUE.
        this.multiImage = request.getOutputFormat() != null && request.getOutputFormat().getMultiImage() != null && request.getOutputFormat().getMultiImage().equals(Boolean.TRUE);
		this.keepDocument = request.getKeepDocument() != null && request.getKeepDocument().equals(Boolean.TRUE);
		this.request = request;
		this.sourceIds = null;
		this.metadata = null;
		// Captured now and read later in applyGlobalSettings.
		this.globalConfiguration = ServiceContext.getConfiguration();
		this.callbacks = new CallbackManager(request.getCallbacks());
		if (request != null && request.getAssetLocation() != null) {
			this.assetLocator = new AssetPackage(request.getAssetLocation());
		} else {
			this.assetLocator = null;
		}
		// A mapping failure is thrown as an IllegalArgumentException.
		this.configuration = new ConfigurationMapper().toConfiguration(request);
	}

	/**
	 * Constructor used to restore a conversion from its stored metadata.
	 */
	public ConfigurationHolder(UUID id, Set<Integer> sourceIds, ConversionMetadata metadata) {
		this.id = id;
		// Date(long) reads the stored value as epoch milliseconds.
		this.timestamp = new Date(metadata.getTimestamp());
		this.sourceIds = sourceIds;
		this.conversionName = metadata.getConversionName();
		this.mediaType = metadata.getContentType();
		this.multiImage = metadata.isMultiImage();
		this.keepDocument = metadata.isKeepDocument();
		this.metadata = metadata;
		this.debugMode = false;
		// Without a request, getDocument returns null, and with globalConfiguration null,
		// applyGlobalSettings returns at once.
		this.request = null;
		this.globalConfiguration = null;
		this.callbacks = new CallbackManager();
		this.assetLocator = null;
	}

	public UUID getId() {
		return id;
	}

	public boolean isMultiImage() {
		return multiImage;
	}

	public boolean isKeepDocument() {
		return keepDocument;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public Configuration.LogLevel getLogLevel() {
		return logLevel;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getDocument() {
		if (request != null) {
			if (assetLocator != null) {
				// With an asset package, the request's document string is converted by the package
				// into an asset URL.
				return assetLocator.toAssetUrl(request.getDocument());
			}
			return request.getDocument();
		}
		return null;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getConversionName() {
		return conversionName;
	}

	public String getMediaType() {
		return mediaType;
	}

	public ConversionMetadata getMetadata() {
		return metadata;
	}

	public Set<Integer> getSourceIds() {
		return sourceIds;
	}

	public CallbackManager getCallbacks() {
		return callbacks;
	}

	public AssetPackage getAssetLocator() {
		return assetLocator;
	}

	/**
	 * Prepares the <tt>Configuration</tt> instance for later conversion.
	 */
	public void prepareConfiguration() {
		// Only a holder whose constructor did not map a configuration reaches this fallback.
		if (configuration == null) {
			configuration = new Configuration();
		}

		applyGlobalSettings(configuration);
		// The effective log level starts as NONE.
		logLevel = Configuration.LogLevel.NONE;

		// only use the configured log level if the request set one
		if (request.getLogLevel() != null) {
			logLevel = configuration.getLogLevel();
		}
		if (debugMode) {
			// Debug mode adds an attachment named Config.xml whose data is set to null here.
			configuration.getAttachments().add(new Configuration.Attachment().setName("Config.xml").setDescription("Config").setData(null));
		}
	}

	/**
	 * Applies global settings to the <tt>Configuration</tt> via the internal
	 * {@link com.dallator.pdfreactor.webservice.configuration.Configuration}.
	 */
	@SuppressWarnings("unchecked")
	public void applyGlobalSettings(final Configuration configuration) {
		// if globals configuration is not set we can't apply any settings and
		// will keep the defaults
		if (this.globalConfiguration == null) {
			return;
		}
		// Each global setting below overrides the request-mapped value only when it is set, so
		// unset globals leave the request's values in place.
		if (globalConfiguration.getLicenseKey() != null) {
			configuration.setLicenseKey(this.globalConfiguration.getLicenseKey());
		}
		if (globalConfiguration.getFontCachePathParam() != null) {
			// Example: a font cache path of /var/cache becomes /var/cache/font.dat with the Unix
			// separator.
			configuration.setFontCachePath(this.globalConfiguration.getFontCachePathParam() + File.separator + "font.dat");
		}
		if (globalConfiguration.getDisableFontCacheParam()) {
			// Because of the guard, this only ever turns font caching off, never on; the
			// registration flag below likewise only turns registration off.
			configuration.setCacheFonts(!globalConfiguration.getDisableFontCacheParam());
		}
		if (globalConfiguration.getDisableFontRegistrationParam()) {
			configuration.setDisableFontRegistration(globalConfiguration.getDisableFontRegistrationParam());
		}

		List<File> fontDirs = (List<File>) this.globalConfiguration.getParam(FontDirsParameter.class).value();
		if (fontDirs != null) {
			for (File file : fontDirs) {
				// Directories are appended to any already in the list, each as an absolute path.
				configuration.getFontDirectories().add(file.getAbsolutePath());
			}
		}

		Boolean disableSystemFonts = (Boolean) this.globalConfiguration.getParam(DisableSystemFontsParameter.class).value();
		if (disableSystemFonts != null) {
			configuration.setDisableSystemFonts(disableSystemFonts.booleanValue());
		}

		// Unlike the settings above, this is always assigned, so request-mapped security settings
		// are replaced by a new instance built from the global ones, or by null when none are
		// configured.
		configuration.setSecuritySettings(globalConfiguration.getSecuritySettings() == null ? null : new Configuration.SecuritySettings(globalConfiguration.getSecuritySettings()));

		// set local directory for debug settings
		String dir = this.globalConfiguration.getParam(LocalDirectoryParameter.class).valueAsPath();
		// The local directory applies only when the configuration already has debug settings; none
		// are created here.
		if (dir != null && configuration.getDebugSettings() != null) {
			configuration.getDebugSettings().setLocalDirectory(Paths.get(dir));
		}
	}

}
