/*
 * Holds the web service's startup, shutdown and configuration state. The constructor builds the
 * managers, logger, parameters, license key, temp folder check and conversion manager in a fixed
 * order. init() later loads the JSON-based connection rules and override configuration, builds the
 * security settings and URL handler, starts conversions and marks the service OK. destroy() sets
 * SHUTDOWN and stops timeouts, health runner, tasks, conversions and plugins before detaching the
 * log handler. Values come from the ParameterManager, looked up by parameter class through
 * getParam. Admin and API keys load lazily under the lifecycle lock, while management calls change
 * state, log level, license key and API keys under a separate managementLock.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.Configuration.AddressType;
import com.dallator.pdfreactor.Configuration.ConnectionRule;
import com.dallator.pdfreactor.Configuration.SecurityDefaults;
import com.dallator.pdfreactor.Configuration.SecuritySettings;
import com.dallator.pdfreactor.util.CleanupUtil;
import com.dallator.pdfreactor.util.LicenseInfo;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.SystemdLogLevelParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowSameBasePathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableDocTempParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowProtocolsParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseKeyUrlParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.PluginBasePackagesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ConversionTimeoutParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DebugParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeysPathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogModeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.UntrustedApiParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempDirParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowRedirectsParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ConnectionRulesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AdminKeyPathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ThreadPoolSizeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogLevelParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowExternalXmlParserResourcesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontRegistrationParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.OverrideConfigParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowFileSystemAccessParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.FontCacheDirParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionPeriodParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DisableFontCacheParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.HideVersionInfoParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.AllowAddressesParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseKeyPathParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.ApiKeysParameter;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.logging.SystemdLogHandler;
import com.dallator.pdfreactor.webservice.logging.WebserviceHandlerFactory;
import com.dallator.pdfreactor.webservice.statistics.StatisticsReporter;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.ConfigLogger;
import com.dallator.pdfreactor.webservice.util.ConversionRunner;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.security.StrictSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.TimeoutManager;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.logging.ConsoleInterceptor;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.HandlerFactory;
import com.dallator.util.webservice.LogLevel;
import com.dallator.util.webservice.State;
import com.dallator.pdfreactor.webservice.client.Version;
import com.dallator.util.webservice.management.ServerSettingsData;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ParameterManager;
import com.dallator.util.webservice.parameters.ServerParameterInfo;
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
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Main class that initializes the application/service context.
 */
@Obfuscation(exclude = true)
public class Configuration extends ApplicationManager {

  public static final int MAX_DEFAULT_NUMBER_OF_THREADS = 16;
  private static final String APP_NAME = "PDFreactor Web Service";
  private static final String APP_ID = "PRWS";
  private static final String ID_PREFIX = "pr-ws-";
  private static final String CONFIG_FILE_NAME = "pdfreactorwebservice.config";
  /**
   * Prefix for environment-variable parameter names: the uppercased simple name of the engine
   * class followed by an underscore.
   */
  private static final String ENV_VAR_PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + "_";
  /**
   * Prefix for system-property parameter names: the web service package name followed by a dot.
   */
  private static final String SYS_PROP_PREFIX = AbstractWebservice.class.getPackage().getName() + ".";

  /**
   * Placeholders are, in order: the parameter key (namespace-prefixed if it has one), the
   * exception's simple class name and its message.
   */
  private static final String URL_LOAD_ERROR = "Could not load JSON file from parameter '%s': %s | %s";
  private static final String URL_LOAD_SUCCESS = "JSON file from parameter '%s' successfully loaded";

  /**
   * Static, so each construction reassigns it in createLogger and every instance shares the latest
   * one; it must be set before anything logs.
   */
  private static Logger logger;
  private final ConversionManager conversionManager;
  private final StatisticsReporter statisticsManager;

  private final ParameterManager parameterManager;
  private final PluginManager pluginManager;
  private final TaskManager taskManager;

  /**
   * Unique per instance: the fixed prefix plus a random UUID, reported as the service ID in the
   * startup log.
   */
  private final String id;
  private final HandlerFactory defaultHandlerFactory;
  private final RollingLogHandler rollingLogHandler;
  private final ManagementAdapter managementAdapter;
  private final ConversionRunner healthManager;

  /**
   * Guards init, destroy and the lazy admin and API key loading; because it is reentrant, init can
   * call destroy while still holding it.
   */
  private final ReentrantLock lock = new ReentrantLock();
  /**
   * Separate lock for management updates, so they don't contend with lifecycle steps or key
   * loading.
   */
  private final ReentrantLock managementLock = new ReentrantLock();

  /**
   * Each flag is set at the start of its guarded block, so init and destroy each run at most once,
   * even after a failure.
   */
  private boolean initialized = false;
  private boolean destroyed = false;

  private String licenseKey = null;

  private String adminKey = null;
  private ApiKeySet apiKeys = null;
  /**
   * Set once the lazy load has run, even if it found nothing, so a missing key is not looked up
   * again.
   */
  private boolean adminKeyLoaded = false;
  private boolean apiKeysLoaded = false;

  /**
   * Stays true when no temp folder is configured; only initTempFolder clears it, for a configured
   * folder that fails the write and delete probe.
   */
  private boolean tempFolderUsable = true;
  /**
   * Starts from the thread pool parameter and may be lowered by the license key's concurrent
   * conversion limit.
   */
  private int threadPoolSize;
  /**
   * Set by initLogger from the parameter and later by management updates; getSettings and
   * updateSettings read it.
   */
  private Level serverLogLevel = null;
  private Handler logHandler = null;
  private boolean subscription = false;
  /**
   * Filled by initJsonParams from a JSON URL; null when no URL is set or loading fails, in which
   * case initSecurity builds no rules.
   */
  private ConnectionRule[] securityRules = null;
  private SecuritySettings securitySettings;
  private URLStreamHandler secureUrlHandler;

  private WebserviceData.WebserviceConfiguration overrideConfiguration = null;

  /**
   * Filled during construction by getServerSpecs, then written out and released by logServerSpecs
   * once logging is set up.
   */
  private List<String> serverSpecLogMessages = null;

  /**
   * Created only by initSystemdLogger; the handler factory reaches it through a method reference,
   * so it sees the value at call time.
   */
  private SystemdLogHandler systemdLogHandler = null;

  private com.dallator.pdfreactor.webservice.management.control.RestartManager managementHelper = null;

  /**
   * Order matters here. The logger must exist before parameters are initialized and before
   * anything logs. The thread pool size must be read before initLicenseKey can cap it.
   * ServiceContext is given this instance before the ConversionManager is created.
   */
  public Configuration(ServletContext servletContext) {
    this.id = ID_PREFIX + UUID.randomUUID();
    this.parameterManager = new ParameterManager(this);
    this.pluginManager = new PluginManager(this);
    this.taskManager = new TaskManager(this);
    this.rollingLogHandler = new RollingLogHandler(id);
    // getSystemdLogHandler is passed as a method reference rather than as its current value, which
    // is still null at this point.
    this.defaultHandlerFactory = new WebserviceHandlerFactory(rollingLogHandler, this::getSystemdLogHandler);
    this.managementAdapter = new ManagementAdapter(this);
    this.healthManager = new ConversionRunner();

    createLogger(servletContext);
    parameterManager.init(this, servletContext);

    threadPoolSize = getParam(ThreadPoolSizeParameter.class).value();
    initLicenseKey();
    initTempFolder();
    logger.info("...Done configuring " + getApplicationName() + ".");
    ServiceContext.initialize(this);

    conversionManager = new ConversionManager(this);
    statisticsManager = new StatisticsReporter();

    // Publishes the management adapter as a servlet context attribute, keyed by its class name.
    servletContext.setAttribute(ManagementAdapter.class.getName(), managementAdapter);
    ConfigLogger.logConfiguredProperties(logger);

  }

  /**
   * Second startup phase, run once. JSON parameters come first because initSecurity reads the
   * connection rules they load; then security, the conversion service and the API keys. An
   * ApplicationError from any step logs its message and shuts the service down without setting
   * state OK.
   */
  public void init() {
    if (!initialized) {
      try {
        lock.lock();
        // Checked again under the lock, so callers that passed the first check concurrently don't
        // initialize twice.
        if (!initialized) {
          // Marked before the steps run, so a failed initialization is not retried by a later
          // call.
          initialized = true;
          try {
            initJsonParams();
            initSecurity();
            conversionManager.startService();
            getApiKeys();
          } catch (ApplicationError e) {
            logger.severe(e.getMessage());
            destroy();
            return;
          }

          logger.info(getApplicationName() + " is ready!");
          ServiceContext.setState(State.OK);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Runs once. It sets SHUTDOWN state and runs the inherited preDestroy first, then clears
   * timeouts and stops the health runner, tasks, conversions and plugins in that order before the
   * final cleanup.
   */
  public void destroy() {
    if (!destroyed) {
      try {
        lock.lock();
        if (!destroyed) {
          destroyed = true;
          logger.severe("Shutting down " + getApplicationName() + "...");
          ServiceContext.setState(State.SHUTDOWN);
          preDestroy();
          TimeoutManager.clear();
          healthManager.shutdown();
          taskManager.destroy();
          conversionManager.shutdown();
          pluginManager.destroy();
          ServiceContext.noop();
          CleanupUtil.cleanup();
          logger.severe("Shutdown complete.");

          // The handler is removed last, so the shutdown messages above still reach it.
          logger.removeHandler(logHandler);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  // ===== INIT METHODS =====

  /**
   * creates the logger and attaches the default log handler.
   *
   * @param servletContext servlet context
   */
  private void createLogger(ServletContext servletContext) {
    logger = Logger.getLogger(AbstractWebservice.class.getPackage().getName());
    logHandler = defaultHandlerFactory.createHandler(null);
    logger.addHandler(logHandler);
    // Parent handlers are off, so records go only to the handler attached here and not also to the
    // root logger's handlers.
    logger.setUseParentHandlers(false);
    // Level ALL until initLogger applies the configured server log level.
    logger.setLevel(Level.ALL);
    // Only collects the server specs here; they are logged later by logServerSpecs.
    getServerSpecs(servletContext);
    ConsoleInterceptor.init();
  }

  /**
   * get the server specifications and store them in a list of
   * strings.
   *
   * @param servletContext servlet context
   */
  private void getServerSpecs(ServletContext servletContext) {
    this.serverSpecLogMessages = new ArrayList<>();
    String environmentName = "standard";

    serverSpecLogMessages.add("Hostname:             " + Toolkit.getHostName());
    serverSpecLogMessages.add("Hostaddress:          " + Toolkit.getHostAddress());
    // Integer division turns bytes into whole megabytes, e.g. 2147483648 bytes gives 2048 MB.
    serverSpecLogMessages.add("Memory:               " + Toolkit.getMaxMemory() / 1024 / 1024 + " MB");
    serverSpecLogMessages.add("Running on:           " + Toolkit.getOs());
    serverSpecLogMessages.add("Java Version:         " + Toolkit.getJavaVersion());
    serverSpecLogMessages.add("Number of processors: " + Toolkit.getEnvironmentCpuCores());
    serverSpecLogMessages.add("Time zone:            " + Toolkit.getTimeZone());
    serverSpecLogMessages.add("Headless:             " + (Toolkit.isHeadless() ? "yes" : "no"));
    serverSpecLogMessages.add("Application server:   " + servletContext.getServerInfo());
    serverSpecLogMessages.add("Context path:         " + servletContext.getContextPath());
    serverSpecLogMessages.add("Servlet version:      " + servletContext.getMajorVersion() + "." + servletContext.getMinorVersion());
    serverSpecLogMessages.add("Virtual server name:  " + servletContext.getVirtualServerName());

    try {
      // The cgroup file of process 1 is read to name the environment; if it is absent, the name
      // stays standard.
      File cpuSetFile = new File("/proc/1/cgroup");
      if (cpuSetFile.exists()) {
        InputStream in = new FileInputStream(cpuSetFile);
        try {
          String cpuSetString = WebserviceToolkit.read(in);

          if (cpuSetString != null) {
            Matcher m = Pattern.compile("cpuset\\:\\/([^\\/\\s]+)").matcher(cpuSetString);
            if (m.find()) {
              environmentName = m.group(1);
            }
          }
        } finally {
          in.close();
        }
      }
    } catch (Exception e) {
      // ignore
    }
    // Read and parse failures are swallowed above, so this line is added either way, falling back
    // to the default name.
    serverSpecLogMessages.add("Environment:          " + environmentName);
  }

  /**
   * logs the server spec strings that were stored in a list by
   * a previous call (see: {@link #getServerSpecs(javax.servlet.ServletContext)}).
   */
  private void logServerSpecs() {
    // Relies on the list from getServerSpecs; the list is dropped afterwards, so the specs are
    // logged only once.
    serverSpecLogMessages.forEach(s -> logger.info(s));
    serverSpecLogMessages = null;
  }

  /**
   * initializes the license key.
   */
  private void initLicenseKey() {
    // try: simple classpath license
    licenseKey = WebserviceToolkit.fetchLicenseString(null);
    // Sources are tried in order, each only while the key is still empty: classpath, configured
    // path, configured URL, then a file in the local base location. The label records which source
    // supplied the key.
    String license_source = " in classpath";

    // try: file license via properties
    if (WebserviceToolkit.isEmpty(licenseKey)) {
      Path path = getParam(LicenseKeyPathParameter.class).valueAsPath();
      if (path != null) {
        licenseKey = WebserviceToolkit.fetchLicenseString(path.toString());
        license_source = " from path";
      }
    }

    // try: file license via remote properties
    if (WebserviceToolkit.isEmpty(licenseKey)) {
      URL licenseUrl = (URL) getParam(LicenseKeyUrlParameter.class).value();
      if (licenseUrl != null) {
        licenseKey = WebserviceToolkit.fetchLicenseStringFromUrl(licenseUrl);
        license_source = " from URL";
      }
    }

    //try: file license in local path of PRWS base location
    if (WebserviceToolkit.isEmpty(licenseKey)) {
      String baseLocation = WebserviceToolkit.getPDFreactorBaseLocation();
      if (baseLocation != null) {
        try {
          URL url = SecurityContext.trusted().newURL(baseLocation);
          // Only a file URL is used, and its path is taken from the URI, so escaped characters
          // such as %20 come back decoded.
          if (url.getProtocol().equalsIgnoreCase("file")) {
            String path = url.toURI().getPath();
            licenseKey = WebserviceToolkit.fetchLicenseString(path);
            license_source = " as file in " + path;
          }
        } catch (Exception ignore) {
        }
      }
    }

    // Whatever isEmpty rejects is stored as null, so getLicenseKey returns null when no source
    // produced a key.
    if (WebserviceToolkit.isEmpty(licenseKey)) {
      licenseKey = null;
      logger.config("No license key found.");
    } else {
      logger.config("License key found" + license_source + ".");
      LicenseInfo info = Toolkit.parseLicenseKey(licenseKey);
      if (info.isValid() && info.hasConcurrentConversionLimit()) {
        // An amount below 1 still allows one conversion. For example, a pool of 16 with an amount
        // of 4 is cut to 4, and an amount of 0 gives 1; the license never raises the pool.
        int allowedThreads = Math.max(1, info.getAmount());
        logger.config("License key allows " + allowedThreads + " concurrent conversions.");
        if (threadPoolSize > allowedThreads) {
          threadPoolSize = allowedThreads;
        }
      }
    }
  }

  /**
   * Checks if we can temporarily write to and delete a file
   * at the temp location specified in the configuration.
   */
  private void initTempFolder() {
    // Probes only a configured folder: it creates a _test file, checks that it can be read and
    // deletes it. Usability is restored only if that delete succeeds.
    String tempFolderPath = getTempFolderParam();
    if (tempFolderPath != null) {
      tempFolderUsable = false;

      File tempFile = new File(tempFolderPath + File.separator + "_test");
      try {
        tempFile.createNewFile();
        // deleteOnExit leaves a fallback for when the immediate delete below fails; the result of
        // createNewFile is not checked, so the read and delete checks decide.
        tempFile.deleteOnExit();
        if (tempFile.canRead()) {
          if (tempFile.delete()) {
            tempFolderUsable = true;
          }
        } else {
          tempFile.delete();
        }
      } catch (IOException ignore) {
      }
    }
  }

  // ===== ACCESSOR METHODS =====

  public boolean isDestroyed() {
    return destroyed;
  }

  public ConversionManager getConversionManager() {
    return conversionManager;
  }

  public StatisticsReporter getStatisticsManager() {
    return statisticsManager;
  }

  public ConversionRunner getHealthManager() {
    return healthManager;
  }

  public int getThreadPoolSize() {
    return threadPoolSize;
  }

  public Logger getLogger() {
    return logger;
  }

  @SuppressWarnings("unchecked")
  public <T extends ConfigurationParameter<?>> T getParam(Class<T> param) {
    // Looks up the parameter instance in the manager's map, keyed by its class; the unchecked cast
    // assumes each class maps to an instance of itself.
    return (T) getParameterManager().getParameters().get(param);
  }

  public String getTempFolderParam() {
    // Gives the configured path as a string, or null when unset; initTempFolder uses null to skip
    // its probe.
    Path tempFolder = this.<DocTempDirParameter>getParam(DocTempDirParameter.class).valueAsPath();

    return  tempFolder != null ? tempFolder.toString() : null;
  }

  public String getFontCachePathParam() {
    Path fontCachePath = (this.<FontCacheDirParameter>getParam(FontCacheDirParameter.class)).valueAsPath();

    return fontCachePath != null ? fontCachePath.toString() : null;
  }

  public boolean getDisableTempFolderParam() {
    return this.<DisableDocTempParameter>getParam(DisableDocTempParameter.class).value();
  }

  public boolean getDisableFontCacheParam() {
    return this.<DisableFontCacheParameter>getParam(DisableFontCacheParameter.class).value();
  }

  public boolean getDisableFontRegistrationParam() {
    return this.<DisableFontRegistrationParameter>getParam(DisableFontRegistrationParameter.class).value();
  }

  public int getDocTempRetentionParam() {
    return this.<DocTempRetentionPeriodParameter>getParam(DocTempRetentionPeriodParameter.class).value();
  }

  public ServerLogModeParameter.ServerLogMode getServerLogModeParam() {
    return this.<ServerLogModeParameter>getParam(ServerLogModeParameter.class).value();
  }

  public Level getServerLogLevel() {
    return this.<ServerLogLevelParameter>getParam(ServerLogLevelParameter.class).value();
  }

  public int getTimeLimit() {
    ConfigurationParameter<?> param = this.getParam(ConversionTimeoutParameter.class);
    // The parameter value is cast to Integer and unboxed.
    return (Integer) param.value();
  }

  public boolean getDebugParam() {
    return (boolean) getParam(DebugParameter.class).value();
  }

  public boolean isTempFolderUsable() {
    return tempFolderUsable;
  }

  /**
   * Resolves the admin key once. A direct value takes precedence; only if it is null is the key
   * read from the configured file and trimmed. A read failure leaves it null, and the result is
   * cached even when null.
   */
  public String getAdminKey() {
    if (!adminKeyLoaded) {
      try {
        lock.lock();
        if (!adminKeyLoaded) {
          // try simple key
          this.adminKey = getParam(AdminKeyParameter.class).valueAsString();

          if (this.adminKey == null) {
            // try path key
            Path adminKeyPath = getParam(AdminKeyPathParameter.class).valueAsPath();
            if (adminKeyPath != null) {
              File adminKeyPathFile = adminKeyPath.toFile();
              try {
                this.adminKey = WebserviceToolkit.read(new FileInputStream(adminKeyPathFile)).trim();
              } catch (Exception e) {
                this.adminKey = null;
              }
            }
          }
          adminKeyLoaded = true;
        }
      } finally {
        lock.unlock();
      }
    }
    return adminKey;
  }

  /**
   * Builds the API key set once. When the path parameter supplies a set, the direct parameter's
   * keys are merged into it; otherwise the direct parameter's set, possibly null, is used. init
   * calls this, so any warning appears at startup.
   */
  public ApiKeySet getApiKeys() {
    if (!apiKeysLoaded) {
      try {
        lock.lock();
        if (!apiKeysLoaded) {
          final ApiKeysPathParameter param = getParam(ApiKeysPathParameter.class);
          final ApiKeySet keysFromPath = param.getApiKeys();
          final ApiKeySet keysFromParameter = getParam(ApiKeysParameter.class).getApiKeys();

          if (keysFromPath != null) {
            keysFromPath.merge(keysFromParameter);
            apiKeys = keysFromPath;
          } else {
            apiKeys = keysFromParameter;
          }

          // Null means no keys were configured; a non-null empty set means keys were given but
          // none were valid, which is warned about.
          if (apiKeys != null && apiKeys.isEmpty()) {
            getLogger().warning("API keys were configured but none of the values are valid. API is not secured!");
          }

          apiKeysLoaded = true;
        }
      } finally {
        lock.unlock();
      }
    }
    return apiKeys;
  }

  public Map<String, Object> getPreferences() {
    return getParameterManager().getPreferences();
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public ConnectionRule[] getSecurityRules() {
    return securityRules;
  }

  public SecuritySettings getSecuritySettings() {
    return securitySettings;
  }

  public URLStreamHandler getSecureUrlHandler() {
    return secureUrlHandler;
  }

  /**
   * Both JSON parameters are assigned under the instance monitor; each is null when its URL is
   * unset or cannot be read.
   */
  private void initJsonParams() {
    synchronized (this) {
      this.securityRules = (ConnectionRule[]) getJsonFromUrl(ConnectionRulesParameter.class, ConnectionRule[].class);
      this.overrideConfiguration = (WebserviceData.WebserviceConfiguration) getJsonFromUrl(OverrideConfigParameter.class, WebserviceData.WebserviceConfiguration.class);
    }
  }

  /**
   * Builds two views of the same parameters: SecuritySettings, and a StrictSecurityManager whose
   * URL handler is stored in secureUrlHandler. It reads securityRules, so initJsonParams must run
   * first.
   */
  private void initSecurity() {

    securitySettings = new SecuritySettings()
        .setAllowRedirects(this.<AllowRedirectsParameter>getParam(AllowRedirectsParameter.class).value())
        .setAllowExternalXmlParserResources(this.<AllowExternalXmlParserResourcesParameter>getParam(AllowExternalXmlParserResourcesParameter.class).value())
        .setUntrustedApi(getParam(UntrustedApiParameter.class).valueAsBoolean())
        .setHideVersionInfo(isHideVersionInfo());

    final List<String> props_AllowProtocolList = this.<AllowProtocolsParameter>getParam(AllowProtocolsParameter.class).valueAsList();
    final List<AddressType> props_AllowAddressTypeList = this.<AllowAddressesParameter>getParam(AllowAddressesParameter.class).value();
    final ConnectionRule[] props_ConnectionRuleArray = getSecurityRules();

    // setConnectionRules is called only when rules were loaded.
    if (props_ConnectionRuleArray != null) {
      securitySettings.setConnectionRules(props_ConnectionRuleArray);
    }

    SecurityDefaults securityDefaults = new SecurityDefaults()
        .setAllowFileSystemAccess(this.<AllowFileSystemAccessParameter>getParam(AllowFileSystemAccessParameter.class).value())
        .setAllowSameBasePath(this.<AllowSameBasePathParameter>getParam(AllowSameBasePathParameter.class).value());

    // Configured protocols and address types are appended to the defaults' lists with addAll
    // rather than replacing them.
    if (props_AllowProtocolList != null) {
      securityDefaults.getAllowProtocols().addAll(props_AllowProtocolList);
    }
    if (props_AllowAddressTypeList != null) {
      securityDefaults.getAllowAddresses().addAll(props_AllowAddressTypeList);
    }
    securitySettings.setDefaults(securityDefaults);

    List<StrictSecurityManager.AddressType> addressList = null;
    List<StrictSecurityManager.Rule> ruleList = null;

    Log log = new Log();
    log.setLogger(getLogger());


    // Address types are mapped by enum name; Enum.valueOf throws IllegalArgumentException if a
    // name has no counterpart in StrictSecurityManager.AddressType.
    if (props_AllowAddressTypeList != null) {
      addressList = new ArrayList<>();
      for (AddressType addressType : props_AllowAddressTypeList) {
        addressList.add(StrictSecurityManager.AddressType.valueOf(addressType.name()));
      }
    }

    // Each connection rule becomes a StrictSecurityManager.Rule, and a null case-sensitivity flag
    // counts as false.
    if (props_ConnectionRuleArray != null) {
      ruleList = new ArrayList<>();
      for (ConnectionRule r : props_ConnectionRuleArray) {
        ruleList.add(new StrictSecurityManager.Rule(StrictSecurityManager.Action.convert(r.getAction()),
            r.getName(), r.getPriorityAsInt(),
            r.getProtocol(), r.getHost(), r.getPort(),
            r.getPath(), r.getEntry(), r.getCaseSensitivePath() != null ? r.getCaseSensitivePath() : false, ResourceType.convert(r.getResourceType())
        ));
      }
    }

    // addressList and ruleList stay null when their parameter or rule array is unset; the
    // protocols come from securityDefaults, including any configured ones added above.
    StrictSecurityManager securityManager = new StrictSecurityManager(
        getApplicationName(),
        null,
        null,
        securitySettings.getDefaults().getAllowFileSystemAccess(),
        false,
        securitySettings.isAllowRedirects(),
        addressList,
        securityDefaults.getAllowProtocols(),
        ruleList,
        log);

    secureUrlHandler = SecureObjectFactory.createUrlHandler(securityManager);

  }

  /**
   * Opens the parameter's URL and unmarshals the JSON into resultClass. It returns null when no
   * URL is set or an IOException occurs. Messages use the key namespace.name, e.g. namespace
   * security and name rules give security.rules.
   */
  private Object getJsonFromUrl(Class<? extends ConfigurationParameter<?>> paramClass, Class<?> resultClass) {
    ConfigurationParameter<?> configParameter = getParam(paramClass);
    final URL jsonUrl = configParameter.valueAsUrl();
    if (jsonUrl != null) {
      String paramKey = configParameter.getName();
      if (configParameter.getNamespace() != null && configParameter.getNamespace().length() > 0) {
        paramKey = configParameter.getNamespace() + "." + paramKey;
      }
      try {
        // try-with-resources closes the stream even when unmarshalling throws.
        try (InputStream in = jsonUrl.openStream()) {
          Object result = WebserviceToolkit.unmarshalFromJson(in, resultClass);
          getLogger().config(String.format(URL_LOAD_SUCCESS, paramKey));
          return result;
        }
      } catch (IOException e) {
        getLogger().warning(String.format(URL_LOAD_ERROR, paramKey, e.getClass().getSimpleName(), e.getMessage()));
        return null;
      }
    } else {
      return null;
    }
  }

  private SystemdLogHandler getSystemdLogHandler() {
    return systemdLogHandler;
  }

  public WebserviceData.WebserviceConfiguration getOverrideConfiguration() {
    return overrideConfiguration;
  }

  @Override
  public void setState(State state) {
    super.setState(state);
  }

  @Override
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
    return getParam(DebugParameter.class).valueAsBoolean();
  }

  public List<String> getPluginPackages() {
    return getParam(PluginBasePackagesParameter.class).valueAsList();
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
    return new Version(WebserviceToolkit.VERSION);
  }

  public String getId() {
    return id;
  }

  public String getConfigFileName() {
    return CONFIG_FILE_NAME;
  }

  /**
   * Returns the directory holding this class's code location. A file such as a jar is replaced by
   * its parent directory, a directory is returned as is, and any failure gives null.
   */
  public Path getConfigDefaultPath() {
    try {
      Path jarLocation = Paths.get(WebserviceToolkit.getJarLocation(this.getClass()).toURI());
      if (!Files.isDirectory(jarLocation)) {
        jarLocation = jarLocation.getParent();
      }
      return jarLocation;
    } catch (Exception e) {
      return null;
    }
  }

  public String getParamEnvVarPrefix() {
    return ENV_VAR_PREFIX;
  }

  public String getParamSysPropPrefix() {
    return SYS_PROP_PREFIX;
  }

  /**
   * Applies the configured server log level to the shared logger, logs version, service ID and the
   * collected server specs, then sets up the optional systemd handler. It calls logServerSpecs, so
   * it depends on the specs gathered in createLogger.
   */
  public void initLogger(Logger logger) {
    // Read straight from the parameter map; a null level leaves the logger at ALL.
    serverLogLevel = (Level) ((ConfigurationParameter<?>) getParameterManager().getParameters().get(ServerLogLevelParameter.class)).value();
    if (serverLogLevel != null) {
      getLogger().setLevel(serverLogLevel);
    }
    logger.info("Starting " + getApplicationName() + "...");
    logger.info("Version:              " + WebserviceToolkit.VERSION.getText());
    logger.info("Service ID:           " + getId());
    logServerSpecs();
    logger.config(getApplicationName() + " logging initialized.");

    initSystemdLogger(logger);

    logger.info("Configuring " + getApplicationName() + "...");
  }

  private void initSystemdLogger(Logger logger) {
    // The systemd handler is added only on Linux, when systemd-cat is on the PATH and a systemd
    // log level is configured.
    if (Toolkit.isLinux() && (Toolkit.isCommandInPath("systemd-cat"))) {
      final SystemdLogLevelParameter.SystemdLogLevel systemdLogLevelParam = getParam(SystemdLogLevelParameter.class).value();
      if (systemdLogLevelParam != null) {
        systemdLogHandler = new SystemdLogHandler();
        systemdLogHandler.addTo(logger);
        // The level comes from the enum constant's name; Level.parse throws
        // IllegalArgumentException for a name it doesn't recognize.
        systemdLogHandler.setLevel(Level.parse(systemdLogLevelParam.name()));

      }
    }
  }

  public boolean supportsRestart() {
    return false;
  }

  public RollingLogHandler getRollingLogHandler() {
    return rollingLogHandler;
  }

  /**
   * Reports the current server log level, mapped to LogLevel by name, and the service state.
   */
  public ServerSettingsData getSettings() {
    ServerSettingsData settings = new ServerSettingsData();
    settings.setLogLevel(LogLevel.valueOf(serverLogLevel.getName()));
    settings.setState(ServiceContext.getState());
    return settings;
  }

  private void updateLogLevel(Level logLevel) {
    serverLogLevel = logLevel;
    getLogger().setLevel(serverLogLevel);

  }

  private void messageUpdateLogLevel(Level logLevel) {
    getLogger().config("Setting log level to " + logLevel.getName());
  }

  /**
   * Changes state and log level under managementLock. A null state or level leaves that setting
   * unchanged, and an equal level does nothing.
   */
  public void updateSettings(ServerSettingsData settings) {
    try {
      managementLock.lock();

      if (settings.getState() != null) {
        setState(settings.getState());
      }

      Level newLogLevel = settings.getParsedLogLevel();
      if (newLogLevel != null) {
        if (newLogLevel.intValue() != serverLogLevel.intValue()) {
          // The order keeps the CONFIG message visible. When lowering, e.g. WARNING (900) to FINE
          // (500), the level changes first so the message passes. When raising, e.g. FINE (500) to
          // WARNING (900), the message is logged before the level goes up.
          if (newLogLevel.intValue() < serverLogLevel.intValue()) {
            updateLogLevel(newLogLevel);
            messageUpdateLogLevel(newLogLevel);
          } else {
            messageUpdateLogLevel(newLogLevel);
            updateLogLevel(newLogLevel);
          }
        }
      }
    } finally {
      managementLock.unlock();
    }
  }

  /**
   * Replaces the license key only for a non-empty value; the thread pool limit derived from the
   * license at construction is not recomputed.
   */
  public void setLicenseKey(String licenseKeyValue) {
    try {
      managementLock.lock();

      if (!WebserviceToolkit.isEmpty(licenseKeyValue)) {
        this.licenseKey = licenseKeyValue;
        logger.config("License key updated");
      }
    } finally {
      managementLock.unlock();
    }
  }

  /**
   * Replaces the whole API key set with the given keys, each added with a null second argument; a
   * null or empty array leaves the current keys in place.
   */
  public void setApiKeys(String... apiKeys) {
    try {
      managementLock.lock();

      if (apiKeys != null && apiKeys.length > 0) {
        ApiKeySet newKeys = new ApiKeySet();
        for (String key : apiKeys) {
          newKeys.addKey(key, null);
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

  /**
   * The restart helper of the management commands, created on first use, so that its script
   * directory checks run only when a management command asks for it.
   */
  public synchronized com.dallator.pdfreactor.webservice.management.control.RestartManager getManagementHelper() {
    if (managementHelper == null) {
      managementHelper = new com.dallator.pdfreactor.webservice.management.control.RestartManager();
    }
    return managementHelper;
  }

  public boolean isSubscription() {
    return subscription;
  }

  /**
   * Read from the parameter map by class; initSecurity uses it when building the security
   * settings.
   */
  public boolean isHideVersionInfo() {
    return ((ConfigurationParameter<?>) getParameterManager().getParameters().get(HideVersionInfoParameter.class)).valueAsBoolean();
  }
}
