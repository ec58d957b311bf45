/*
 * Builds and holds the web service's runtime configuration. The constructor creates the parameter,
 * plugin and task managers and a shared static logger, resolves parameters from the servlet
 * context, finds a license key, probes the temp folder, and then starts the runtime and conversion
 * services. init() runs once under a lock: it loads the JSON security rules and override
 * configuration, builds the security settings and a restricting URL stream handler, and tests
 * conversion. An ApplicationError there triggers destroy(), which also runs once. Admin and API
 * keys load lazily under the same lock, while runtime management updates are serialized by a
 * separate lock.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration.AddressType;
import com.dallator.pdfreactor.Configuration.ConnectionRule;
import com.dallator.pdfreactor.Configuration.SecurityDefaults;
import com.dallator.pdfreactor.Configuration.SecuritySettings;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.util.CleanupUtil;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.configuration.parameters.PluginPackagesParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseKeyPathParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.TimeLimitParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseUrlParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeysPathParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeysParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogModeParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.UntrustedApiParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.DebugParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.SecurityRulesParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyPathParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.ThreadPoolSizeParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.TempFolderParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowExternalXmlParserResourcesParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowRedirectsParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.OverrideConfigurationParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.FontCachePathParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogLevelParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontRegistrationParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowFileSystemAccessParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontCacheParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowAddressesParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowProtocolsParam;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowSameBasePathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableDocTempParameter;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.statistics.StatisticsReporter;
import com.dallator.pdfreactor.webservice.util.WebserviceHandlerFactory;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.AssetPackage;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.security.StrictSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.annotations.Obfuscation;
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
import com.dallator.util.webservice.parameters.defaults.ServerNameParam;
import com.dallator.util.webservice.plugins.PluginManager;
import com.dallator.util.webservice.task.TaskManager;
import com.dallator.util.webservice.utils.RollingLogHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * <p>Manages the configuration of the PDFreactor Web Service.</p>
 * <p>The following settings can be changed during runtime:</p>
 * <ul>
 * <li>Server log level and state.</li>
 * <li>License key.</li>
 * <li>API keys.</li>
 * </ul>
 */
@Obfuscation(exclude = true)
public class Configuration extends ApplicationManager {

  public static final int MAX_DEFAULT_NUMBER_OF_THREADS = 16;
  private static final String APP_NAME = "PDFreactor Web Service";
  private static final String APP_ID = "PRWS";
  private static final String ID_PREFIX = "pr-ws-";
  private static final String CONFIG_FILE_NAME = "pdfreactorwebservice.config";
  /**
   * Made of the upper-cased simple name of the converter class plus an underscore; handed out by
   * getParamEnvVarPrefix, just as SYS_PROP_PREFIX (the webservice package name plus a dot) is
   * handed out by getParamSysPropPrefix.
   */
  private static final String ENV_VAR_PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + '_';
  private static final String SYS_PROP_PREFIX = AbstractWebservice.class.getPackage().getName() + '.';

  /**
   * Takes three arguments in order: the possibly namespaced parameter name, the simple class name
   * of the IOException and its message.
   */
  private static final String URL_LOAD_ERROR = "Could not load JSON file from parameter '%s': %s | %s";
  private static final String URL_LOAD_SUCCESS = "JSON file from parameter '%s' successfully loaded";
  // Static objects.
  private static Logger logger;//NOPMD
  // Final objects.
  private final ConversionManager conversionManager;
  private final StatisticsReporter statisticsManager;
  private final ParameterManager parameterManager;
  private final PluginManager pluginManager;
  private final TaskManager taskManager;
  /**
   * Always "pr-ws-" followed by a random UUID, so each instance gets a distinct id; the same value
   * names the rolling log handler.
   */
  private final String id;
  private final HandlerFactory defaultHandlerFactory;
  private final RollingLogHandler rollingLogHandler;
  private final ManagementAdapter managementAdapter;
  // Locks.
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Separate from lock, so runtime updates of state, log level, license key and API keys are
   * serialized among themselves without contending with init, destroy or lazy key loading.
   */
  private final ReentrantLock managementLock = new ReentrantLock();
  /**
   * Both flags are checked once without the lock and again while holding it. This lets init and
   * destroy each run their body at most once.
   */
  private boolean initialized = false;
  private boolean destroyed = false;
  /**
   * Null when no source yields a non-empty key; setLicenseKey can replace it later.
   */
  private String licenseKey = null;
  // Configuration parameters.
  private String adminKey = null;
  /**
   * Stays null unless the keys file or the ApiKeysParam list supplies at least one key, or
   * setApiKeys is called with a non-empty array.
   */
  private NameValueList apiKeys = null;
  private boolean adminKeyLoaded = false;
  private boolean apiKeysLoaded = false;
  /**
   * Starts true so that, when no temp folder is configured, initTempFolder leaves it usable; it
   * turns false only when a configured folder fails the probe.
   */
  private boolean tempFolderUsable = true;
  /**
   * Null until initLogger finds a configured level or updateSettings applies one; getSettings
   * reports a log level only when this is set.
   */
  private java.util.logging.Level serverLogLevel = null;
  private Handler logHandler = null;
  /**
   * Null when SecurityRulesParam has no URL or its JSON failed to load; initSecurity then adds no
   * connection rules.
   */
  private ConnectionRule[] securityRules = null;
  private SecuritySettings securitySettings;
  /**
   * Assigned only in initSecurity, so it is null until init() has got that far.
   */
  private URLStreamHandler secureUrlHandler;
  private WebserviceConfiguration overrideConfiguration = null;

  /**
   * Creates and configures the web service.
   *
   * @param context Associated servlet context.
   */
  public Configuration(final ServletContext context) {
    // Main setup.
    this.id = ID_PREFIX + UUID.randomUUID();
    this.parameterManager = new ParameterManager(this);
    this.pluginManager = new PluginManager(this);
    this.taskManager = new TaskManager(this);
    // Order matters here: the handler factory wraps rollingLogHandler, and createLogger asks that
    // factory for the log handler, so both must exist before the logger is created.
    this.rollingLogHandler = new RollingLogHandler(id);
    this.defaultHandlerFactory = new WebserviceHandlerFactory(rollingLogHandler);
    this.managementAdapter = new ManagementAdapter(this);

    // Logging.
    createLogger();
    // Uses the static logger, which exists only after createLogger.
    logger.info("Configuring " + getApplicationName() + "...");

    // Init configuration.
    this.parameterManager.init(this, context);
    // Both steps read parameters through getParam, so they must follow parameterManager.init.
    initLicenseKey();
    initTempFolder();
    logger.info("...Done configuring " + getApplicationName() + ".");

    // Init runtime.
    WebserviceRuntime.initialize(this);

    // Init services.
    this.conversionManager = new ConversionManager(this);
    // These final services are built after WebserviceRuntime.initialize, so the runtime already
    // knows this configuration when they start.
    this.statisticsManager = new StatisticsReporter();

    // Published under the adapter's class name, so other components in the servlet context can
    // look up the management adapter.
    context.setAttribute(ManagementAdapter.class.getName(), managementAdapter);
  }


  /**
   * Loads JSON files (security rules and override configuration), initializes security and tests conversion
   * connection.
   */
  public void init() {
    // initialized is set to true before the work starts, so a failed init is not retried.
    if (!initialized) {
      try {
        lock.lock();
        if (!initialized) {
          initialized = true;
          // Initialize from configured URL or file.
          try {
            // Load JSON.
            initJsonParams();

            // Initialize security.
            initSecurity();

            // Test if conversion works.
            conversionManager.testConnection();

            // Reached only when the connection test passed.
            AssetPackage.deleteAllPackages();

          } catch (final ApplicationError ex) {
            logger.severe(ex.getMessage());
            // destroy() takes the same lock. Because ReentrantLock allows the owning thread to
            // lock again, this nested call does not deadlock. Returning skips the ready message.
            destroy();
            return;
          }
          logger.info(getApplicationName() + " is ready!");
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Destroy the configured manager.
   */
  public void destroy() {
    if (!destroyed) {
      try {
        lock.lock();
        if (!destroyed) {
          destroyed = true;
          logger.severe("Shutting down " + getApplicationName() + "...");
          // The state is set to SHUTDOWN before any service is torn down. The steps then run in
          // order: subclass preDestroy, tasks, conversion, plugins, and finally the asset and temp
          // cleanup.
          WebserviceRuntime.setState(State.SHUTDOWN);

          preDestroy();

          taskManager.destroy();

          // Destroy all services.
          conversionManager.shutdown();
          pluginManager.destroy();

          // Run cleanup.
          AssetPackage.deleteAllPackages();
          WebserviceRuntime.preload();
          CleanupUtil.cleanup();

          logger.severe("Shutdown complete.");
          // Detaches this instance's handler from the static logger, so later records from the
          // shared logger do not reach a shut-down handler.
          logger.removeHandler(logHandler);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  private void createLogger() {
    // The logger name is the package of AbstractWebservice, the same string used for
    // SYS_PROP_PREFIX without the dot.
    logger = Logger.getLogger(AbstractWebservice.class.getPackage().getName());
    logHandler = defaultHandlerFactory.createHandler(null);
    logger.addHandler(logHandler);
    // Records go only to the handler from the factory and are not also passed to the parent
    // loggers' handlers.
    logger.setUseParentHandlers(false);
    // Everything is logged until initLogger or updateSettings narrows the level.
    logger.setLevel(java.util.logging.Level.ALL);

    logger.info("Starting " + getApplicationName() + "...");
    logger.info("Version:              " + getVersion());

    logServerSpecs();

    logger.config(getApplicationName() + " logging initialized.");
    ConsoleInterceptor.init();
  }

  private void logServerSpecs() {
    // Log some basic server data.
    String dockerId = "standard";
    logger.info("Hostname:             " + Toolkit.getHostName());
    logger.info("Hostaddress:          " + Toolkit.getHostAddress());
    // Converts bytes to MB with integer division; for example, 2147483648 / 1024 / 1024 gives
    // 2048.
    logger.info("Memory:               " + Toolkit.getMaxMemory() / 1024 / 1024 + " MB");
    logger.info("Running on:           " + Toolkit.getOs());
    logger.info("Java Version:         " + Toolkit.getJavaVersion());
    logger.info("Number of processors: " + Toolkit.getEnvironmentCpuCores());
    logger.info("Time zone:            " + Toolkit.getTimeZone());
    logger.info("Headless:             " + (Toolkit.isHeadless() ? "yes" : "no"));

    // Try to extract Docker ID.
    try {
      // /proc/1/cgroup is the Linux cgroup listing of process 1. On systems without it the lookup
      // is skipped.
      final File cgroupFile = new File("/proc/1/cgroup");
      if (cgroupFile.exists()) {
        final InputStream cgroupIn = new FileInputStream(cgroupFile);
        try {
          final String cgroups = WebserviceToolkit.read(cgroupIn);
          if (cgroups != null) {
            // Captures the first path segment after "cpuset:/", up to the next slash or
            // whitespace. For "3:cpuset:/abc123/x" the captured value is "abc123"; a bare
            // "cpuset:/" does not match.
            final Matcher cgroupMatcher = Pattern.compile("cpuset\\:\\/([^\\/\\s]+)").matcher(cgroups);
            if (cgroupMatcher.find()) {
              dockerId = cgroupMatcher.group(1);
            }
          }
        } finally {
          cgroupIn.close();
        }
      }
    } catch (final Exception ex) {
      // Ignore.
    }

    logger.info("Environment:          " + dockerId);
  }

  /**
   * Sources are tried in a fixed order, and each later one only when every earlier one gave an
   * empty key: classpath, LicenseKeyPathParam path, LicenseUrlParam URL, then the base location.
   * source records where the key came from for the log line.
   */
  private void initLicenseKey() {
    this.licenseKey = WebserviceToolkit.fetchLicenseString(null);
    String source = " in classpath";

    if (WebserviceToolkit.isEmpty(this.licenseKey)) {
      final String licensePath = getParam(LicenseKeyPathParam.class).valueAsPath();
      if (licensePath != null) {
        this.licenseKey = WebserviceToolkit.fetchLicenseString(licensePath);
        source = " from path";
      }
    }

    if (WebserviceToolkit.isEmpty(this.licenseKey)) {
      final URL licenseUrl = (URL)getParam(LicenseUrlParam.class).value();
      if (licenseUrl != null) {
        this.licenseKey = WebserviceToolkit.fetchLicenseStringFromUrl(licenseUrl);
        source = " from URL";
      }
    }

    // Check license file location from the PDFreactor base location.
    if (WebserviceToolkit.isEmpty(this.licenseKey)) {
      final String basePath = WebserviceToolkit.getPDFreactorBaseLocation();
      if (basePath != null) {
        try {
          // Any failure to build the URL, fetch the key or turn it into a file path is ignored.
          // Since licenseKey is assigned before the path conversion, a key fetched here is kept
          // even if only that conversion fails.
          final URL licenseFileUrl = SecurityContext.trusted().newURL(basePath);
          this.licenseKey = WebserviceToolkit.fetchLicenseString(licenseFileUrl.toExternalForm());
          source = " as file in " + new File(licenseFileUrl.toURI()).getAbsolutePath();
        } catch (final Exception ignore) {
          // Ignore
        }
      }
    }

    if (WebserviceToolkit.isEmpty(this.licenseKey)) {
      // An empty result is normalized to null, so getLicenseKey returns either a real key or null.
      this.licenseKey = null;
      logger.config("No license key found.");
    } else {
      logger.config("License key found" + source + ".");
    }

  }

  /**
   * Probes the configured folder by creating, reading and deleting a file named "_test" in it. The
   * folder counts as usable only if the file is readable and the delete succeeds.
   */
  private void initTempFolder() {
    String tempFolder = getTempFolderParam();
    if (tempFolder != null) {
      // Assumed unusable until the probe passes, so any early exit or IOException (for example, a
      // missing folder) leaves it false.
      tempFolderUsable = false;
      File testFile = new File(tempFolder + File.separator + "_test");

      try {
        testFile.createNewFile();
        // Registered as a fallback, so the probe file still goes away at JVM exit if the later
        // delete fails.
        testFile.deleteOnExit();

        if (testFile.canRead()) {

          if (testFile.delete()) {
            tempFolderUsable = true;
          }
        } else {
          // An unreadable probe file is removed, and the flag stays false.
          testFile.delete();
        }
      } catch (final IOException e) {
        // Nothing to do here
      }
    }
  }

  /**
   * @return True, if this configuration has been destroyed.
   */
  public boolean isDestroyed() {
    return destroyed;
  }

  public ConversionManager getConversionManager() {
    return conversionManager;
  }

  public StatisticsReporter getStatisticsManager() {
    return statisticsManager;
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * Plain map lookup keyed by parameter class, so it returns null for an unregistered class. The
   * getters below call methods on the result directly.
   */
  public ConfigurationParameter<?> getParam(final Class<? extends ConfigurationParameter<?>> paramClass) {
    return getParameterManager().getParameters().get(paramClass);
  }


  /**
   * @return The temp folder location for PDFreactor.
   */
  public String getTempFolderParam() {
    return getParam(TempFolderParam.class).valueAsPath();
  }

  /**
   * @return The font cache path for PDFreactor.
   */
  public String getFontCachePathParam() {
    return getParam(FontCachePathParam.class).valueAsPath();
  }

  /**
   * These getters cast and auto-unbox the value, so a null value would throw NullPointerException
   * instead of returning false or 0.
   */
  public boolean getDisableTempFolderParam() {
    return (Boolean)getParam(DisableDocTempParameter.class).value();
  }

  public boolean getDisableFontCacheParam() {
    return (Boolean)getParam(DisableFontCacheParam.class).value();
  }

  public boolean getDisableFontRegistrationParam() {
    return (Boolean)getParam(DisableFontRegistrationParam.class).value();
  }

  public int getThreadPoolSizeParam() {
    return (Integer)getParam(ThreadPoolSizeParam.class).value();
  }

  public int getDocTempRetentionParam() {
    return (Integer)getParam(DocTempRetentionParam.class).value();
  }

  public ServerLogModeParam.LogMode getServerLogModeParam() {
    return (ServerLogModeParam.LogMode)getParam(ServerLogModeParam.class).value();
  }

  public int getTimeLimit() {
    return (Integer)getParam(TimeLimitParam.class).value();
  }

  public boolean getDebugParam() {
    return (Boolean)getParam(DebugParam.class).value();
  }

  public boolean isTempFolderUsable() {
    return tempFolderUsable;
  }

  /**
   * @return The admin key that needs to be sent with an API request to execute management operations.
   */
  public String getAdminKey() {
    // Lazy, double-checked load. A non-null AdminKeyParam value wins. Otherwise the trimmed
    // content of "adminkey.txt" in the AdminKeyPathParam directory is used, and any read failure
    // leaves null.
    if (!adminKeyLoaded) {
      try {
        lock.lock();
        if (!adminKeyLoaded) {

          this.adminKey = getParam(AdminKeyParam.class).valueAsString();
          if (this.adminKey == null) {
            final String configPath = getParam(AdminKeyPathParam.class).valueAsPath();
            if (configPath != null) {
              final File file = new File(new File(configPath), "adminkey.txt");
              try {
                adminKey = WebserviceToolkit.read(new FileInputStream(file)).trim();
              } catch (final Exception ex) {
                adminKey = null;
              }
            }
          }
          // Set even when no key was found, so the lookup is never repeated and null stays the
          // answer.
          adminKeyLoaded = true;
        }
      } finally {
        lock.unlock();
      }
    }
    return adminKey;
  }

  /**
   * @return The api keys that can be sent with an API request to execute operations.
   */
  public NameValueList getApiKeys() {
    // Loaded lazily under lock and at most once. Keys from the JSON file become name-value pairs,
    // and keys from the ApiKeysParam list are added with null values.
    if (!apiKeysLoaded) {
      try {
        lock.lock();
        if (!apiKeysLoaded) {

          final String configPath = getParam(ApiKeysPathParam.class).valueAsPath();
          if (configPath != null) {
            final File file = new File(new File(configPath), ApiKeysPathParam.FILENAME);
            try {
              // The file must be a flat JSON object of string to string; any parse or read failure
              // is ignored and leaves the file keys out.
              final Map<String, String> keyMap = new ObjectMapper().readValue(new FileInputStream(file),
                                                                              new TypeReference<Map<String, String>>() {
                                                                              });
              // An empty object adds nothing, so apiKeys stays null if the list adds nothing
              // either.
              if (keyMap.size() > 0) {
                apiKeys = new NameValueList();
                for (final Entry<String, String> entry : keyMap.entrySet()) {
                  apiKeys.add(entry.getKey(), entry.getValue());
                }
              }
            } catch (final Exception ex) {
              // Ignore.
            }
          }

          // List keys are appended after any file keys. For example, a file {"a":"x"} and a list
          // [b] give the entries (a,x) and (b,null).
          final List<String> list = getParam(ApiKeysParam.class).valueAsList();
          if (list != null) {
            if (apiKeys == null) {
              apiKeys = new NameValueList();
            }
            for (final String entry : list) {
              apiKeys.add(entry, null);
            }
          }
          // Set even when nothing was found; after this only setApiKeys changes the keys.
          apiKeysLoaded = true;
        }
      } finally {
        lock.unlock();
      }
    }
    return apiKeys;
  }

  /**
   * @return The preferences of this application that will be applied to each API request.
   */
  public Map<String, Object> getPreferences() {
    return getParameterManager().getPreferences();
  }

  /**
   * @return The configured license key.
   */
  public String getLicenseKey() {
    return licenseKey;
  }

  /**
   * @return The security rules.
   */
  public ConnectionRule[] getSecurityRules() {
    return securityRules;
  }

  /**
   * @return The current security settings.
   */
  public SecuritySettings getSecuritySettings() {
    return securitySettings;
  }

  /**
   * @return The URL stream handler that restricts connections according to the security settings.
   */
  public URLStreamHandler getSecureUrlHandler() {
    return secureUrlHandler;
  }

  private void initJsonParams() {
    // Guarded by this object's monitor rather than lock; both fields are assigned together inside
    // it.
    synchronized (this) {
      // Each value is null when its parameter has no URL or reading it threw IOException.
      securityRules = (ConnectionRule[])getJsonFromUrl(SecurityRulesParam.class, ConnectionRule[].class);
      overrideConfiguration = (WebserviceConfiguration)getJsonFromUrl(OverrideConfigurationParam.class,
                                                                       WebserviceConfiguration.class);
    }
  }

  /**
   * Builds two views of the same parameters: SecuritySettings with defaults and connection rules,
   * and a StrictSecurityManager from which the secure URL handler is made. It reads securityRules,
   * so initJsonParams must run first, as init() does.
   */
  private void initSecurity() {
    securitySettings = new SecuritySettings()
        .setAllowRedirects((Boolean)getParam(AllowRedirectsParam.class).value())
        .setAllowExternalXmlParserResources((Boolean)getParam(AllowExternalXmlParserResourcesParam.class).value())
        .setUntrustedApi(getParam(UntrustedApiParam.class).valueAsBoolean());

    final List<String> allowProtocols = getParam(AllowProtocolsParam.class).valueAsList();
    final List<AddressType> allowAddresses = (List<AddressType>)getParam(AllowAddressesParam.class).value();

    final ConnectionRule[] rules = getSecurityRules();
    if (rules != null) {
      securitySettings.setConnectionRules(rules);
    }

    final SecurityDefaults defaults = new SecurityDefaults();
    defaults.setAllowFileSystemAccess((Boolean)getParam(AllowFileSystemAccessParam.class).value());
    defaults.setAllowSameBasePath((Boolean)getParam(AllowSameBasePathParameter.class).value());

    if (allowProtocols != null) {
      // Protocols are added to the defaults' own list, and that same list is passed to the
      // StrictSecurityManager below.
      defaults.getAllowProtocols().addAll(allowProtocols);
    }
    if (allowAddresses != null) {
      defaults.getAllowAddresses().addAll(allowAddresses);
    }

    securitySettings.setDefaults(defaults);

    // Init file and connection access.
    List<StrictSecurityManager.AddressType> addressTypes = null;
    List<StrictSecurityManager.Rule> webserviceRules = null;
    final Log log = new Log();
    log.setLogger(this.getLogger());

    if (allowAddresses != null) {
      addressTypes = new ArrayList<>();
      for (final AddressType addressType : allowAddresses) {
        // Enum constants are mapped by name, so every configured AddressType name must also exist
        // in StrictSecurityManager.AddressType, or valueOf throws IllegalArgumentException.
        addressTypes.add(StrictSecurityManager.AddressType.valueOf(addressType.name()));
      }
    }

    if (rules != null) {
      webserviceRules = new ArrayList<>();
      for (final ConnectionRule rule : rules) {
        // A null action stays null, and the path is case-sensitive only when the flag is
        // explicitly TRUE; a null flag counts as false.
        webserviceRules.add(new StrictSecurityManager.Rule(
            rule.getAction() != null ? StrictSecurityManager.Action.valueOf(rule.getAction().name()) : null,
            rule.getName(), rule.getPriorityAsInt(), rule.getProtocol(), rule.getHost(), rule.getPort(), rule
            .getPath(), rule.getCaseSensitivePath() != null && rule.getCaseSensitivePath()));
      }
    }

    final StrictSecurityManager ssm = new StrictSecurityManager(getApplicationName(), null, null,
                                                                securitySettings.getDefaults().getAllowFileSystemAccess(),
                                                                false, securitySettings.isAllowRedirects(),
                                                                addressTypes, defaults.getAllowProtocols(), webserviceRules, log);
    // Kept for getSecureUrlHandler; each init replaces it.
    secureUrlHandler = SecureObjectFactory.createUrlHandler(ssm);
  }

  /**
   * Returns null when the parameter has no URL or when opening or reading throws IOException; only
   * IOException is caught here. The log name is prefixed with a non-empty namespace, so namespace
   * "a" and name "b" are logged as "a.b".
   */
  private Object getJsonFromUrl(final Class<? extends ConfigurationParameter<?>> paramClass,
                                final Class<?> valueType) {
    Object result = null;
    final ConfigurationParameter<?> parameter = getParam(paramClass);
    final URL url = parameter.valueAsUrl();

    if (url != null) {
      final String namespace = parameter.getNamespace();
      String paramName = parameter.getName();
      if (namespace != null && namespace.length() > 0) {
        paramName = namespace + "." + paramName;
      }
      // try-with-resources closes the stream on both success and failure.
      try (final InputStream in = url.openStream()) {
        result = WebserviceToolkit.unmarshalFromJson(in, valueType);
        getLogger().config(String.format(URL_LOAD_SUCCESS, paramName));
      } catch (final IOException ex) {
        getLogger().warning(String.format(URL_LOAD_ERROR, paramName, ex.getClass().getSimpleName(), ex.getMessage()));
        result = null;
      }
    }
    return result;
  }

  public WebserviceConfiguration getOverrideConfiguration() {
    return overrideConfiguration;
  }

  public ParameterManager getParameterManager() {
    return parameterManager;
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  public TaskManager getTaskManager() {
    return taskManager;
  }

  public boolean isDebug() {
    return getParam(DebugParam.class).valueAsBoolean();
  }

  /**
   * @return A list of packages used for plugin detection.
   */
  public List<String> getPluginPackages() {
    return getParam(PluginPackagesParam.class).valueAsList();
  }

  public String getApplicationName() {
    return APP_NAME;
  }

  public String getApplicationId() {
    return APP_ID;
  }

  public String getServerName() {
    return getParam(ServerNameParam.class).valueAsString();
  }

  /**
   * Plugin and parameter discovery default to the same package, the one AbstractWebservice lives
   * in.
   */
  public String getDefaultPluginPackage() {
    return AbstractWebservice.class.getPackage().getName();
  }

  public String getDefaultParameterPackage() {
    return getDefaultPluginPackage();
  }

  public HandlerFactory getHandlerFactory() {
    return defaultHandlerFactory;
  }

  public Version getVersion() {
    return WebserviceToolkit.VERSION;
  }

  public String getId() {
    return id;
  }

  public String getConfigFileName() {
    return CONFIG_FILE_NAME;
  }

  /**
   * Starts from the location of the code containing this class. If that location is a file rather
   * than a directory, its parent directory is used. Any failure yields null.
   */
  public Path getConfigDefaultPath() {
    try {
      Path result = Paths.get(WebserviceToolkit.getJarLocation(getClass()).toURI());
      if (!Files.isDirectory(result)) {
        result = result.getParent();
      }
      return result;
    } catch (final Exception e) {
      return null;
    }
  }

  public String getParamEnvVarPrefix() {
    return ENV_VAR_PREFIX;
  }

  public String getParamSysPropPrefix() {
    return SYS_PROP_PREFIX;
  }

  public void initLogger(final Logger logger) {
    // The level comes from ServerLogLevelParam and is applied to the shared static logger. When it
    // is null, the logger keeps its current level, which starts as ALL.
    serverLogLevel = (java.util.logging.Level)getParameterManager().getParameters().get(ServerLogLevelParam.class)
        .value();
    if (serverLogLevel != null) {
      getLogger().setLevel(serverLogLevel);
    }
  }

  public boolean supportsRestart() {
    return false;
  }

  public RollingLogHandler getRollingLogHandler() {
    return rollingLogHandler;
  }

  public ServerSettingsData getSettings() {
    final ServerSettingsData result = new ServerSettingsData();

    if (serverLogLevel != null) {
      // Maps by level name, so the stored java.util.logging level's name must match a LogLevel
      // constant.
      result.setLogLevel(LogLevel.valueOf(serverLogLevel.getName()));
    }
    result.setState(WebserviceRuntime.getState());
    return result;
  }

  private void updateLogLevel(final java.util.logging.Level level) {
    serverLogLevel = level;
    getLogger().setLevel(serverLogLevel);
  }

  private void messageUpdateLogLevel(final java.util.logging.Level level) {
    getLogger().config("Setting log level to " + level.getName());
  }

  /**
   * Changes the state and/or log level under managementLock; fields left null in the settings are
   * not changed.
   */
  public void updateSettings(final ServerSettingsData settings) {
    try {
      managementLock.lock();

      if (settings.getState() != null) {
        setState(settings.getState());
      }

      final java.util.logging.Level newLogLevel = settings.getParsedLogLevel();
      // Falls back to the logger's own level, which starts as ALL, when no server level has been
      // set yet.
      final java.util.logging.Level currentLevel = serverLogLevel != null ? serverLogLevel : getLogger().getLevel();
      if (newLogLevel != null && newLogLevel.intValue() != currentLevel.intValue()) {
        // The order keeps the "Setting log level" message visible. When lowering, for example from
        // INFO (800) to CONFIG (700), the level changes first so the CONFIG message passes. When
        // raising, for example from CONFIG to WARNING (900), the message is logged at the old
        // level first.
        if (newLogLevel.intValue() < currentLevel.intValue()) {
          updateLogLevel(newLogLevel);
          messageUpdateLogLevel(newLogLevel);
        } else {
          messageUpdateLogLevel(newLogLevel);
          updateLogLevel(newLogLevel);
        }
      }
    } finally {
      managementLock.unlock();
    }
  }

  /**
   * A null or empty key is ignored, so the current key is kept.
   */
  public void setLicenseKey(final String licenseKey) {
    try {
      managementLock.lock();
      if (!WebserviceToolkit.isEmpty(licenseKey)) {
        this.licenseKey = licenseKey;
        logger.config("License key updated");
      }
    } finally {
      managementLock.unlock();
    }
  }

  /**
   * Replaces the whole key list with names carrying null values. A null or empty array leaves the
   * current keys untouched.
   */
  public void setApiKeys(final String... apiKeys) {
    try {
      managementLock.lock();
      if (apiKeys != null && apiKeys.length > 0) {
        final NameValueList newKeys = new NameValueList();
        for (final String key : apiKeys) {
          newKeys.add(key, null);
        }
        this.apiKeys = newKeys;
        logger.config("API keys updated");
      }
    } finally {
      managementLock.unlock();
    }
  }

  public ManagementAdapter getManagementAdapter() {
    return managementAdapter;
  }

}
