package com.dallator.pdfreactor.webservice.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ProductInfo;
import com.dallator.pdfreactor.webservice.Services;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyDirParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeyFileParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeyListParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DebugParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontCacheParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontRegistrationParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableTempFolderParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.FontCachePathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicensePathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LogLevelParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.PluginPackagesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogModeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.TempFolderParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ThreadPoolSizeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.TimeLimitParameter;
import com.dallator.pdfreactor.webservice.util.LibraryLifecycle;
import com.dallator.pdfreactor.webservice.util.LicenseUtils;
import com.dallator.pdfreactor.webservice.util.RollingHandlerFactory;
import com.dallator.pdfreactor.webservice.statistics.StatisticsManager;
import com.dallator.util.logging.ConsoleInterceptor;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.HandlerFactory;
import com.dallator.util.webservice.LogLevel;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.Version;
import com.dallator.util.webservice.management.ServerSettingsData;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ParameterManager;
import com.dallator.util.webservice.plugins.PluginManager;
import com.dallator.util.webservice.task.TaskManager;
import com.dallator.util.webservice.utils.RollingLogHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * The Web Service core operator.
 *
 */
public class WebServiceApplication extends ApplicationManager {

  public static final int MAX_DEFAULT_NUMBER_OF_THREADS = 16;

  /** Name of application. */
  private static final String APPLICATION_NAME = "PDFreactor Web Service";
  /** Id of application. */
  private static final String APPLICATION_ID = "PRWS";

  private static final String ID_PREFIX = "pr-ws-";

  /** Filename of the configuration file. */
  private static final String CONFIG_FILE_NAME = "pdfreactorwebservice.config";

  /**
   * The prefix is built from the library class's simple name in upper case, plus an underscore.
   */
  private static final String ENV_VAR_PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + "_";

  private static final String SYS_PROP_PREFIX = ProductInfo.class.getPackage().getName() + ".";

  private static Logger logger;

  private final ConversionManager conversionManager;
  private final StatisticsManager statisticsManager;
  private final ParameterManager parameterManager;
  private final PluginManager pluginManager;
  private final TaskManager taskManager;

  private final String instanceId;

  private final HandlerFactory handlerFactory;

  private final RollingLogHandler rollingLogHandler;

  private boolean initialized = false;
  private boolean destroyed = false;

  private String licenseKey = null;

  private String adminKey = null;
  private ApiKeyStore apiKeyStore = null;
  private boolean adminKeyLoaded = false;
  private boolean apiKeysLoaded = false;

  private boolean tempFolderUsable = true;

  private Level logLevel = null;

  /**
   * Creates a Web Service instance.
   *
   * @param context
   *          the servlet context
   */
  public WebServiceApplication(ServletContext context) {
    // Random per instance, so every start gets a new id.
    instanceId = ID_PREFIX + UUID.randomUUID();

    parameterManager = new ParameterManager(this);
    pluginManager = new PluginManager(this);
    taskManager = new TaskManager(this);

    // The rolling handler is always null here, so the factory gets no existing handler.
    rollingLogHandler = null;
    handlerFactory = new RollingHandlerFactory(rollingLogHandler);

    // Logging must be ready before anything below logs. The parameters are loaded after it, so the
    // configured log level is applied later through initLogger.
    initLogging();

    logger.info("Configuring " + getApplicationName() + "...");

    parameterManager.init(this, context);
    checkLicenseKey();
    checkTempFolder();

    logger.info("...Done configuring " + getApplicationName() + ".");

    // Services are required for the core initialization
    Services.setApplication(this);

    conversionManager = new ConversionManager(this);
    statisticsManager = new StatisticsManager();
  }

  /**
   * Initializes the Web Service to runtime. Does nothing if it was already initialized.
   */
  public synchronized void init() {
    if (!initialized) {
      // Set before the work starts, so a failed init is not retried. On failure the whole
      // application is destroyed.
      initialized = true;

      try {
        // Prepare library
        conversionManager.init();
        LibraryLifecycle.reset();
      } catch (ApplicationError apperror) {
        logger.severe(apperror.getMessage());
        destroy();
        return;
      }

      postInit();
      logger.info(ProductInfo.NAME_WITH_VERSION + " is ready!");
    }
  }

  /**
   * Shuts down the Web Service completely. Does nothing if it is already destroyed.
   */
  public synchronized void destroy() {
    if (!destroyed) {
      // Runs at most once. The state is switched to shutdown first so other parts can see it while
      // the workers and managers stop.
      destroyed = true;

      logger.info("Shutting down " + getApplicationName() + "...");

      Services.setState(State.SHUTDOWN);
      preDestroy();
      // Stops workers before the conversion manager and plugins they call into. The library is
      // reset after the conversion manager is gone.
      taskManager.destroy();
      conversionManager.destroy();
      pluginManager.destroy();
      LibraryLifecycle.reset();
      Services.shutdown();

      logger.info("Shutdown complete.");
    }
  }

  private void initLogging() {
    // Double-checked on the static logger, so several instances in one JVM share a single logger
    // and handler. Console interception is set up on every construction.
    if (logger == null) {
      synchronized (WebServiceApplication.class) {
        if (logger == null) {
          logger = Logger.getLogger(ProductInfo.class.getPackage().getName());
          logger.addHandler(handlerFactory.createHandler(null));
          logger.setUseParentHandlers(false);
          logger.setLevel(Level.ALL);

          logger.info("Starting " + getApplicationName() + "...");
          logger.config(getApplicationName() + " logging initialized.");
        }
      }
    }
    ConsoleInterceptor.init();
  }

  /**
   * Checks for a license key in the classpath, in a configured path and in a file location.
   */
  private void checkLicenseKey() {
    // Lookup order is classpath, then the configured path, then the license URL. The first
    // non-empty key wins, and source names where it came from.
    licenseKey = LicenseUtils.readLicenseKey(null);
    String source = " in classpath";

    if (LicenseUtils.isEmpty((Object) licenseKey)) {
      String licensePath = getParam(LicensePathParameter.class).valueAsPath();
      if (licensePath != null) {
        licenseKey = LicenseUtils.readLicenseKey(licensePath);
        source = " from path";
      }
    }
    if (LicenseUtils.isEmpty((Object) licenseKey)) {
      String licenseUrl = LicenseUtils.getLicenseUrl();
      if (licenseUrl != null) {
        try {
          URL url = new URL(licenseUrl);
          licenseKey = LicenseUtils.readLicenseKey(url.toExternalForm());
          // Errors from reading the URL or turning it into a file path are ignored, leaving
          // whatever key was read so far.
          source = " as file in " + new File(url.toURI()).getAbsolutePath();
        } catch (Exception ex) {
          // ignore
        }
      }
    }
    if (LicenseUtils.isEmpty((Object) licenseKey)) {
      logger.config("No license key found.");
    } else {
      logger.config("License key found" + source + ".");
    }
  }

  private void checkTempFolder() {
    // Check for access on the temp folder by creating and deleting a dummy file
    String tempFolderParam = getTempFolderParam();
    if (tempFolderParam != null) {
      File file = new File(tempFolderParam + File.separator + "_test");
      tempFolderUsable = false;
      try {
        file.createNewFile();
        file.deleteOnExit();
        if (file.canRead()) {
          if (file.delete()) {
            // The temp folder counts as usable only when the test file could be read and deleted.
            tempFolderUsable  = true;
          }
        } else {
          file.delete();
        }
      } catch (IOException ioex) {
        // not important here
      }
    }
  }

  /**
   * Gets the conversion manager.
   *
   * @return the manager
   */
  public ConversionManager getConversionManager() {
    return conversionManager;
  }

  /**
   * Gets the statistics manager.
   *
   * @return the manager
   */
  public StatisticsManager getStatisticsManager() {
    return statisticsManager;
  }

  /**
   * Gets the application logger.
   *
   * @return the logger
   */
  public Logger getLogger() {
    return logger;
  }

  /**
   * Gets a configuration parameter by its class.
   *
   * @param parameterClass
   *          the configuration parameter class
   * @return the parameter or null, if not found
   */
  @SuppressWarnings("unchecked")
  public ConfigurationParameter<?> getParam(Class<? extends ConfigurationParameter<?>> parameterClass) {
    // Returns null for an unregistered class. Callers that chain a value call on the result assume
    // the parameter exists.
    return (ConfigurationParameter<?>) getParameterManager().getParameters()
                                                            .get(parameterClass);
  }

  /**
   * Gets the configured temp folder path.
   *
   * @return the path or null, if not set
   */
  public String getTempFolderParam() {
    return getParam(TempFolderParameter.class).valueAsPath();
  }

  /**
   * Gets the configured (default) font cache folder path.
   *
   * @return the path or null, if not set
   */
  public String getFontCachePathParam() {
    return getParam(FontCachePathParameter.class).valueAsPath();
  }

  /**
   * Gets the configured disable-temp-folder setting.
   *
   * @return the setting value
   */
  @SuppressWarnings("unchecked")
  public boolean getDisableTempFolderParam() {
    return ((ConfigurationParameter<Boolean>) getParam(DisableTempFolderParameter.class)).value();
  }

  /**
   * Gets the configured disable-font-cache setting.
   *
   * @return the setting value
   **/
  @SuppressWarnings("unchecked")
  public boolean getDisableFontCacheParam() {
    return ((ConfigurationParameter<Boolean>) getParam(DisableFontCacheParameter.class)).value();
  }

  /**
   * Gets the configured disable-font-registration setting.
   *
   * @return the setting value
   **/
  @SuppressWarnings("unchecked")
  public boolean getDisableFontRegistrationParam() {
    return ((ConfigurationParameter<Boolean>) getParam(DisableFontRegistrationParameter.class)).value();
  }

  /**
   * Gets the configured thread pool size.
   *
   * @return the size
   */
  @SuppressWarnings("unchecked")
  public int getThreadPoolSizeParam() {
    return ((ConfigurationParameter<Integer>) getParam(ThreadPoolSizeParameter.class)).value();
  }

  /**
   * Gets the configured doc temp retention.
   *
   * @return the retention value
   */
  @SuppressWarnings("unchecked")
  public int getDocTempRetentionParam() {
    return ((ConfigurationParameter<Integer>) getParam(DocTempRetentionParameter.class)).value();
  }

  /**
   * Gets the configured server log mode.
   *
   * @return the mode
   */
  @SuppressWarnings("unchecked")
  public ServerLogModeParameter.ServerLogMode getServerLogModeParam() {
    return ((ConfigurationParameter<ServerLogModeParameter.ServerLogMode>) getParam(ServerLogModeParameter.class)).value();
  }

  /**
   * Gets the conversion time limit configuration parameter.
   *
   * @return the limit, measured in seconds
   */
  @SuppressWarnings("unchecked")
  public int getTimeLimit() {
    return ((ConfigurationParameter<Integer>) getParam(TimeLimitParameter.class)).value();
  }

  /**
   * Checks whether debug mode is configured.
   *
   * @return true, if a debug level is configured
   */
  public boolean getDebugParam() {
    return ((ConfigurationParameter<Boolean>) getParam(DebugParameter.class)).value();
  }

  /**
   * Checks whether the temp folder could be used by the webservice at startup. Note that it could
   * have become unusable while the webservice is running.
   *
   * @return true, if the temp folder could be used at startup
   */
  public boolean isTempFolderUsable() {
    return tempFolderUsable;
  }

  /**
   * Gets the admin key, either configured directly or read from a file in the admin key directory,
   * or null if no admin key is available.
   *
   * @return the admin key
   */
  public String getAdminKey() {
    // Loaded once under this instance's lock. A missing or unreadable key file is cached as null
    // and not read again.
    if (!adminKeyLoaded) {
      synchronized (this) {
        if (!adminKeyLoaded) {
          adminKey = getParam(AdminKeyParameter.class).valueAsString();

          if (adminKey == null) {
            String keyDir = getParam(AdminKeyDirParameter.class).valueAsPath();
            if (keyDir != null) {
              // The key file is adminkey.txt inside the configured directory. Surrounding
              // whitespace is trimmed.
              File file = new File(new File(keyDir), "adminkey.txt");

              try {
                adminKey = LicenseUtils.readText(new FileInputStream(file)).trim();
              } catch (Exception e) {
                adminKey = null;
              }
            }
          }
          adminKeyLoaded = true;
        }
      }
    }
    return adminKey;
  }

  /**
   * Gets the API keys used to allow access to certain functions of the webservice. Every API key
   * may have an associated referrer.
   *
   * @return the API keys and referrers or null, if not set
   */
  public ApiKeyStore getApiKeys() {
    // Loaded once. File keys, with their referrers, come first, then listed keys are added with no
    // referrer. The store stays null only when neither source gives any keys.
    if (!apiKeysLoaded) {
      synchronized (this) {
        if (!apiKeysLoaded) {
          // load optional API keys and referrer restrictions from a file...
          String dir = getParam(ApiKeyFileParameter.class).valueAsPath();

          if (dir != null) {
            File file = new File(new File(dir), ApiKeyFileParameter.FILENAME);

            try {
              ObjectMapper mapper = new ObjectMapper();
              @SuppressWarnings("unchecked")
              Map<String, String> keyMap = mapper.readValue(new FileInputStream(file), new TypeReference<Map<String, String>>(){});

              if (keyMap.size() > 0) {
                apiKeyStore = new ApiKeyStore();

                for (Map.Entry<String, String> entry : keyMap.entrySet()) {
                  apiKeyStore.addKey(entry.getKey(), entry.getValue());
                }
              }
            } catch (Exception e) { /* ignore */ }
          }
          // ...then combine with a list of API keys (which can exist despite the file)

          @SuppressWarnings("unchecked")
          List<String> keys = (List<String>) getParam(ApiKeyListParameter.class).valueAsList();

          if (keys != null) {
            if (apiKeyStore == null) {
              apiKeyStore = new ApiKeyStore();
            }
            for (String key : keys) {
              apiKeyStore.addKey(key, null);
            }
          }
          apiKeysLoaded = true;
        }
      }
    }
    return apiKeyStore;
  }

  /**
   * Gets manually set preferences.
   *
   * @return the map of values
   */
  public Map<String, Object> getPreferences() {
    return getParameterManager().getPreferences();
  }

  /**
   * Gets the configured license key.
   *
   * @return the key
   */
  public String getLicenseKey() {
    return licenseKey;
  }

  /**
   * Gets the parameter manager.
   *
   * @return the manager
   */
  public ParameterManager getParameterManager() {
    return parameterManager;
  }

  /**
   * Gets the plugin manager.
   *
   * @return the manager
   */
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  /**
   * Gets the task manager.
   *
   * @return the manager
   */
  public TaskManager getTaskManager() {
    return taskManager;
  }

  /**
   * Checks whether debug mode is configured.
   *
   * @return true, if debug mode is configured
   */
  public boolean isDebug() {
    return getParam(DebugParameter.class).valueAsBoolean();
  }

  /**
   * Gets names of packages which are configured to create plugin instances from.
   *
   * @return the package names
   */
  public List<String> getPluginPackages() {
    return getParam(PluginPackagesParameter.class).valueAsList();
  }

  /**
   * Gets the application's full name.
   *
   * @return the name
   */
  @Override
  public String getApplicationName() {
    return APPLICATION_NAME;
  }

  /**
   * Gets the id of the application.
   *
   * @return the id
   */
  public String getApplicationId() {
    return APPLICATION_ID;
  }

  /**
   * Gets the default package containing plugins.
   *
   * @return the package
   */
  public String getDefaultPluginPackage() {
    return ProductInfo.class.getPackage()
                            .getName();
  }

  /**
   * Gets the default package containing configuration parameters.
   *
   * @return the package
   */
  public String getDefaultParameterPackage() {
    return getDefaultPluginPackage();
  }

  /**
   *
   * Gets the log rotation factory.
   *
   * @return the log rotation factory
   */
  public HandlerFactory getHandlerFactory() {
    return handlerFactory;
  }

  /**
   * Gets the version information of the application.
   *
   * @return the version
   */
  public Version getVersion() {
    return LicenseUtils.VERSION;
  }

  /**
   * Gets the instance id.
   *
   * @return the id
   */
  public String getId() {
    return instanceId;
  }

  /**
   * Gets the name of the application's configuration file.
   *
   * @return the name
   */
  @Override
  public String getConfigFileName() {
    return CONFIG_FILE_NAME;
  }

  /**
   * Gets the default location of the application's configuration file.
   *
   * @return the path
   */
  @Override
  public String getConfigDefaultPath() {
    return null;
  }

  /**
   * Gets the prefix to identify configuration parameters set through environment variables.
   *
   * @return the prefix
   */
  @Override
  public String getParamEnvVarPrefix() {
    return ENV_VAR_PREFIX;
  }

  /**
   * Gets the prefix to identify configuration parameters set through system properties.
   *
   * @return the prefix
   */
  @Override
  public String getParamSysPropPrefix() {
    return SYS_PROP_PREFIX;
  }

  /**
   * Applies the configured log level to the application logger.
   *
   * @param logger
   *          the logger (the level is applied to the application logger)
   */
  @Override
  public void initLogger(Logger logger) {
    // Remembers the configured level. updateSettings and getSettings use it and assume it is not
    // null.
    logLevel =
             (Level) ((ConfigurationParameter<?>) getParameterManager().getParameters()
                                                                       .get(LogLevelParameter.class)).value();
    if (logLevel != null) {
      getLogger().setLevel(logLevel);
    }
  }

  @Override
  public boolean supportsRestart() {
    return false;
  }

  /**
   * Gets the rolling log handler.
   *
   * @return the handler
   */
  public RollingLogHandler getRollingLogHandler() {
    return rollingLogHandler;
  }

  /**
   * Updates the server with new settings.
   *
   * @param data
   *          the data with new values
   */
  @Override
  public synchronized void updateSettings(ServerSettingsData data) {
    if (data.getState() != null) {
      setState(data.getState());
    }

    Level parsedLogLevel = data.getParsedLogLevel();
    // Levels are compared by numeric value, so a change is logged and applied only when the
    // severity really differs.
    if (parsedLogLevel != null && parsedLogLevel.intValue() != logLevel.intValue()) {
      getLogger().config("Setting log level to " + parsedLogLevel.getName());
      logLevel = parsedLogLevel;
      getLogger().setLevel(logLevel);
    }
  }

  @Override
  public synchronized ServerSettingsData getSettings() {
    ServerSettingsData data = new ServerSettingsData();

    data.setLogLevel(LogLevel.valueOf(logLevel.getName()));
    data.setState(Services.getState());
    return data;
  }
}
