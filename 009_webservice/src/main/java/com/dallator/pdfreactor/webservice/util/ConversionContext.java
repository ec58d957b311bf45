/*
 * Holds the per-conversion state of the web service. It is built either from a client's
 * configuration for a new conversion or from stored metadata for an existing one. The first
 * constructor converts the client configuration into an engine Configuration and sets up the asset
 * package. ensureConfiguration must run before the engine configuration is used, because it
 * supplies a blank Configuration if none exists and then overlays the service-wide settings
 * through applySettings. Contexts built from metadata carry no service settings and no client
 * configuration.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.callback.CallbackManager;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.parameters.DebugLocalDirParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableSystemFontsParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.FontDirsParameter;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Encapsulates a PDFreactor configuration. 
 *
 *
 */
public class ConversionContext {

	private final UUID uuid;
	private final boolean debugMode;
	private final boolean multiImage;
	private final boolean keepDocument;
	private final Date timestamp;
	private final Set<Integer> pages;
	private final String conversionName;
	private final String contentType;
	private final WebserviceData.WebserviceConfiguration webserviceConfig;
	private final ConversionMetadata metadata;
	private final Configuration serviceSettings;
	private final CallbackManager callbackMgr;
	private final AssetPackage assetPackage;
	/**
	 * Not final, because ensureConfiguration replaces a null value with an empty Configuration.
	 */
	private com.dallator.pdfreactor.Configuration configuration = null;

	public ConversionContext(WebserviceData.WebserviceConfiguration configuration) {
		// A new conversion gets a fresh id and the current time; the metadata constructor restores
		// both instead.
		this.uuid = UUID.randomUUID();
		this.timestamp = new Date();
		this.conversionName = configuration.getConversionName();
		this.contentType = WebserviceToolkit.getMediaTypeString(configuration.getOutputFormat());
		// Debug mode is on when enableDebugMode is true or when any debug settings object is sent,
		// even an empty one.
		this.debugMode = (configuration.getEnableDebugMode() != null && configuration.getEnableDebugMode()) || (configuration.getDebugSettings() != null);
		// equals(true) treats null and false alike, so a missing flag means false; keepDocument
		// follows the same rule.
		this.multiImage = configuration.getOutputFormat() != null && configuration.getOutputFormat().getMultiImage() != null
				&& configuration.getOutputFormat().getMultiImage().equals(true);
		this.keepDocument = configuration.getKeepDocument() != null && configuration.getKeepDocument().equals(true);
		this.webserviceConfig = configuration;
		this.pages = null;
		this.metadata = null;
		this.serviceSettings = ServiceContext.getConfiguration();
		this.callbackMgr = new CallbackManager(configuration.getCallbacks());

		if (configuration != null && configuration.getAssetLocation() != null) {
			this.assetPackage = new AssetPackage(configuration.getAssetLocation());
		}
		else {
			this.assetPackage = null;
		}
		
		// The result may be null if conversion fails, and ensureConfiguration covers that case.
		this.configuration = new JsonConfigConverter().convert(configuration);
	}

	public ConversionContext(UUID uuid, Set<Integer> pages, ConversionMetadata metadata) {
		this.uuid = uuid;
		this.timestamp = new Date(metadata.getTimestamp());
		this.pages = pages;
		this.conversionName = metadata.getConversionName();
		this.contentType = metadata.getContentType();
		this.multiImage = metadata.isMultiImage();
		this.keepDocument = metadata.isKeepDocument();
		this.metadata = metadata;
		// Restored contexts never run in debug mode and have neither client configuration nor
		// service settings, so applySettings changes nothing for them.
		this.debugMode = false;
		this.webserviceConfig = null;
		this.serviceSettings = null;
		this.callbackMgr = new CallbackManager();
		this.assetPackage = null;
	}

	public UUID getUuid() {
		return this.uuid;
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

	public com.dallator.pdfreactor.Configuration.LogLevel getLogLevel() {
		// Falls back to INFO while no engine configuration exists, for example before
		// ensureConfiguration on a restored context.
		return getConfiguration() != null ? getConfiguration().getLogLevel() : com.dallator.pdfreactor.Configuration.LogLevel.INFO;
	}

	public com.dallator.pdfreactor.Configuration getConfiguration() {
		return configuration;
	}

	public String getDocument() {
		// Returns null for restored contexts; with an asset package, the client's document string
		// is mapped through toAssetUrl.
		return (webserviceConfig != null)
				? ((assetPackage != null) ? assetPackage.toAssetUrl(webserviceConfig.getDocument())
						: webserviceConfig.getDocument())
				: null;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public String getConversionName() {
		return this.conversionName;
	}

	public String getContentType() {
		return this.contentType;
	}

	public ConversionMetadata getMetadata() {
		return this.metadata;
	}

	public Set<Integer> getPages() {
		return this.pages;
	}

	public CallbackManager getCallbacks() {
		return callbackMgr;
	}

	public void ensureConfiguration() {
		if (this.configuration == null) {
			this.configuration = new com.dallator.pdfreactor.Configuration();
		}

		// applySettings writes into its argument, so it needs the non-null Configuration ensured
		// above.
		applySettings(configuration);
		
		if (debugMode) {
			configuration.getAttachments().add(new com.dallator.pdfreactor.Configuration.Attachment().setName("Config.xml").setDescription("Config").setData(null));
		}
	}

	public AssetPackage getAssetPackage() {
		return this.assetPackage;
	}

	public void applySettings(com.dallator.pdfreactor.Configuration configuration) {
		// Returns without change when no service settings exist.
		if(serviceSettings == null) return;
		if (serviceSettings.getLicenseKey() != null) {
			configuration.setLicenseKey(serviceSettings.getLicenseKey());
		}
		if (serviceSettings.getFontCachePathParam() != null) {
			// A font cache path of /var/cache becomes /var/cache/font.dat on a system that uses /
			// as separator.
			configuration.setFontCachePath(serviceSettings.getFontCachePathParam() + File.separator + "font.dat");
		}
		// Only a true flag is applied, as cacheFonts false; a false flag leaves the
		// configuration's own value.
		if (serviceSettings.getDisableFontCacheParam()) {
			configuration.setCacheFonts(!serviceSettings.getDisableFontCacheParam());
		}
		// Likewise, only true is passed on, and false keeps the configuration's value.
		if (serviceSettings.getDisableFontRegistrationParam()) {
			configuration.setDisableFontRegistration(serviceSettings.getDisableFontRegistrationParam());
		}
		
		// Directories are appended as absolute paths after any already listed in the
		// configuration.
		List<File> fontDirs = serviceSettings.getParam(FontDirsParameter.class).value();
		if (fontDirs != null) {
			for (File fontDir : fontDirs) {
				configuration.getFontDirectories().add(fontDir.getAbsolutePath());
			}
		}
		Boolean disableSystemFonts = serviceSettings.getParam(DisableSystemFontsParameter.class).value();
		if (disableSystemFonts != null) {
			configuration.setDisableSystemFonts(disableSystemFonts);
		}

		//Apply restrictions (we ignore settings from config)
		configuration.setSecuritySettings(serviceSettings.getSecuritySettings() == null ? null : new com.dallator.pdfreactor.Configuration.SecuritySettings(serviceSettings.getSecuritySettings()));

		Path localDebugDir = serviceSettings.getParam(DebugLocalDirParameter.class).valueAsPath();

		// The client configuration is attached as JSON only when the debug settings ask for it and
		// the context came from a client configuration rather than from metadata.
		if ((configuration.getDebugSettings() != null && configuration.getDebugSettings().isAttachConfiguration()) && (webserviceConfig != null)) {
			byte[] content = WebserviceToolkit.marshalConfigurationToJson(webserviceConfig);
			if (content != null) {
				configuration.getAttachments().add(new com.dallator.pdfreactor.Configuration.Attachment().setName("ClientConfiguration.txt").setData(content));
			}
		}
		
		// The service's local debug directory replaces the client's, but only when the client sent
		// debug settings.
		if (localDebugDir != null && configuration.getDebugSettings() != null) {
			configuration.getDebugSettings().setLocalDirectory(localDebugDir);
		}
		
		
	}

}
