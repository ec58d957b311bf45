package com.dallator.pdfreactor.webservice.clients;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.LogLevel;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.callback.CallbackDispatcher;
import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
import com.dallator.pdfreactor.webservice.configuration.DisableSystemFontsParam;
import com.dallator.pdfreactor.webservice.configuration.FontDirectoriesParam;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Represents the global configuration for a conversion request.
 *
 * <p>This class contains the configuration and settings for a specific conversion. Global settings are applied here
 * as well as the settings of the conversion's own configuration.
 */
public class ConversionContext {

  private final UUID uuid;
  private final boolean debugMode;
  private final boolean multiImage;
  private final boolean keepDocument;
  private final Date creationDate;
  private final Set<Integer> pageSet;
  private final String conversionName;
  private final String contentType;
  private final WebserviceConfiguration webserviceConfiguration;
  private final ConversionMetadata metadata;
  private final WebServiceApplication globalConfig;
  private final CallbackDispatcher callbacks;
  private final AssetPackage assetPackage;
  private Configuration configuration = null;
  private LogLevel logLevel = Configuration.LogLevel.INFO;

  /**
   * Creates a new configuration object from the specified <tt>webserviceConfiguration</tt>. It also uses the global configuration.
   *
   * @param webserviceConfiguration the top-level config of a conversion
   */
  public ConversionContext(WebserviceConfiguration webserviceConfiguration) {
    uuid = UUID.randomUUID();
    creationDate = new Date();
    conversionName = webserviceConfiguration.getConversionName();
    contentType = WebserviceUtils.toContentType(webserviceConfiguration.getOutputFormat());
    // A null debug flag counts as off, so the unboxing below never sees null.
    debugMode = (webserviceConfiguration.getEnableDebugMode() != null) ? webserviceConfiguration.getEnableDebugMode() : false;
    // Multi-image output requires an output format whose multi-image flag is exactly Boolean.TRUE;
    // a missing format or flag means single output.
    multiImage = webserviceConfiguration.getOutputFormat() != null && webserviceConfiguration.getOutputFormat().getMultiImage() != null
            && webserviceConfiguration.getOutputFormat().getMultiImage().equals(Boolean.TRUE);
    keepDocument = webserviceConfiguration.getKeepDocument() != null && webserviceConfiguration.getKeepDocument().equals(Boolean.TRUE);
    this.webserviceConfiguration = webserviceConfiguration;
    pageSet = null;
    metadata = null;
    // The global settings are captured once at construction, so applyGlobalSettings later uses
    // this snapshot rather than rereading the context.
    globalConfig = WebserviceContext.getConfiguration();
    callbacks = new CallbackDispatcher(webserviceConfiguration.getCallbacks());
    // The null check on webserviceConfiguration comes too late to help, because the lines above
    // already dereference it; only the asset location check has an effect here.
    if (webserviceConfiguration != null && webserviceConfiguration.getAssetLocation() != null) {
      assetPackage = new AssetPackage(webserviceConfiguration.getAssetLocation());
    } else {
      assetPackage = null;
    }
    // The mapped configuration is built eagerly here, while the metadata constructor leaves it
    // null until prepareConfiguration creates an empty one.
    configuration = new ConfigurationMapper().map(webserviceConfiguration);
  }

  /**
   * Creates a new configuration object from the saved metadata.
   *
   * @param uuid     the UUID of the conversion this context belongs to
   * @param metadata the configuration object loaded from a metadata file
   */
  public ConversionContext(UUID uuid, Set<Integer> pageSet, ConversionMetadata metadata) {
    this.uuid = uuid;
    // The creation date is restored from the stored timestamp, not the time of loading, so
    // age-based logic sees when the conversion first started.
    this.creationDate = new Date(metadata.getTimestamp());
    this.pageSet = pageSet;
    this.conversionName = metadata.getConversionName();
    this.contentType = metadata.getContentType();
    this.multiImage = metadata.isMultiImage();
    this.keepDocument = metadata.isKeepDocument();
    this.metadata = metadata;
    // A context rebuilt from metadata has no web service configuration, so debug mode, global
    // settings and the asset package are all off and the dispatcher has no listeners.
    debugMode = false;
    webserviceConfiguration = null;
    globalConfig = null;
    callbacks = new CallbackDispatcher();
    assetPackage = null;
  }

  /**
   * @return the UUID identifying the conversion.
   */
  public UUID getUuid() {
    return uuid;
  }

  /**
   * @return <code>true</code> if the output consists of multiple images.
   */
  public boolean isMultiImage() {
    return multiImage;
  }

  /**
   * @return <code>true</code> if the output document is to be kept.
   */
  public boolean isKeepDocument() {
    return keepDocument;
  }

  /**
   * @return <code>true</code> if the debug mode is enabled.
   */
  public boolean isDebugMode() {
    return debugMode;
  }

  /**
   * @return the log level, defaulting to {@link LogLevel#INFO}
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * @return the final configuration for the conversion.
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * @return the source document to be used in this conversion
   */
  public String getDocument() {
    // Only a context built from a request knows its document; a context built from metadata always
    // yields null.
    if (webserviceConfiguration != null) {
      if (assetPackage != null) {
        // With an asset package, a relative path becomes an asset-base URL, while absolute URLs
        // pass through unchanged.
        return assetPackage.resolveUrl(webserviceConfiguration.getDocument());
      }
      return webserviceConfiguration.getDocument();
    }
    return null;
  }

  /**
   * @return the date on which the conversion was initiated.
   */
  public Date getCreationDate() {
    return creationDate;
  }

  /**
   * @return the optional name of the conversion.
   */
  public String getConversionName() {
    return conversionName;
  }

  /**
   * @return the content type of the generated document
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * @return the metadata for this conversion if this context was created from metadata.
   */
  public ConversionMetadata getMetadata() {
    return metadata;
  }

  /**
   * Null unless the context was restored from metadata with a page selection.
   */
  public Set<Integer> getPageSet() {
    return pageSet;
  }

  /**
   * @return a dispatcher that can be used for raising callback notifications to registered listeners
   */
  public CallbackDispatcher getCallbacks() {
    return callbacks;
  }

  /**
   * @return the asset package associated with this context, if any
   */
  public AssetPackage getAssetPackage() {
    return assetPackage;
  }

  /**
   * Prepares the actual configuration object for the conversion, i.e. applies the additional global settings
   * and modifies the configuration as required.
   */
  public void prepareConfiguration() {
    // A context built from metadata has no mapped configuration yet, so an empty one is created
    // before global settings are applied.
    if (configuration == null) {
      configuration = new Configuration();
    }
    applyGlobalSettings(configuration);

    // Logging stays NONE unless the request set a log level explicitly. A context built from
    // metadata has no request, so its logging stays NONE.
    logLevel = Configuration.LogLevel.NONE;
    if (webserviceConfiguration != null && webserviceConfiguration.getLogLevel() != null) {
      logLevel = configuration.getLogLevel();
    }
    if (debugMode) {
      // In debug mode a config attachment is added with null data, which leaves the actual content
      // to be filled in further along.
      configuration.getAttachments().add(
              new Configuration.Attachment()
              .setName("Config.xml")
              .setDescription("Config")
              .setData(null));
    }
  }

  /**
   * Applies the global settings given by the {@link WebServiceApplication} to the given configuration object.
   *
   * @param configuration the configuration object to whom the global settings are applied
   */
  public void applyGlobalSettings(Configuration configuration) {
    // Contexts restored from metadata carry no global configuration, so nothing is applied to
    // them.
    if (globalConfig == null) {
      return;
    }
    if (globalConfig.getLicenseKey() != null) {
      configuration.setLicenseKey(globalConfig.getLicenseKey());
    }
    if (globalConfig.getFontCachePathParam() != null) {
      // The cache file name is appended to the configured directory, e.g. "/var/cache" gives
      // "/var/cache/font.dat" on Unix.
      configuration.setFontCachePath(globalConfig.getFontCachePathParam() + File.separator + "font.dat");
    }
    // The value is only applied when the flag is true, so a false global flag never overrides a
    // request that disabled caching itself.
    if (globalConfig.getDisableFontCacheParam()) {
      configuration.setCacheFonts(!globalConfig.getDisableFontCacheParam());
    }
    if (globalConfig.getDisableFontRegistrationParam()) {
      configuration.setDisableFontRegistration(globalConfig.getDisableFontRegistrationParam());
    }
    // add registered font directories to the config document's font directories
    List<File> fontDirectories = (List<File>) globalConfig.getParam(FontDirectoriesParam.class).value();
    if (fontDirectories != null) {
      // Global directories are appended after any directories the request gave, never replacing
      // them.
      for (File dir : fontDirectories) {
        configuration.getFontDirectories().add(dir.getAbsolutePath());
      }
    }
    // if the global system fonts parameter is set, replace it in the config. The global value overrides any given value in the config document.
    Boolean disableSystemFonts = (Boolean) globalConfig.getParam(DisableSystemFontsParam.class).value();
    if (disableSystemFonts != null) {
      configuration.setDisableSystemFonts(disableSystemFonts);
    }
  }
}
