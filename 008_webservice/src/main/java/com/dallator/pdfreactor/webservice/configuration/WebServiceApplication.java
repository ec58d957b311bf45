/*
 * Runs the web service's application lifecycle on top of ApplicationManager and is built once per
 * servlet context. The constructor sets up logging and reads configuration parameters, the license
 * key and the temp folder state. It then registers the instance with WebserviceContext and creates
 * the conversion and statistics objects. init later runs a self test and applies any registration
 * data, and destroy shuts the parts down in a fixed order. Admin and API keys load lazily under
 * the same lock used by init and destroy. Runtime changes to the license, API keys, state and log
 * level go through a separate settings lock.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.util.CleanupUtil;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.AssetPackage;
import com.dallator.pdfreactor.webservice.clients.LogHandlerFactory;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.DisableTempFolderParam;
import com.dallator.pdfreactor.webservice.configuration.AdminKeyPathParam;
import com.dallator.pdfreactor.webservice.configuration.ThreadPoolSizeParam;
import com.dallator.pdfreactor.webservice.configuration.PluginPackagesParam;
import com.dallator.pdfreactor.webservice.configuration.ApiKeysParam;
import com.dallator.pdfreactor.webservice.configuration.DisableFontCacheParam;
import com.dallator.pdfreactor.webservice.configuration.FontCachePathParam;
import com.dallator.pdfreactor.webservice.configuration.AdminKeyParam;
import com.dallator.pdfreactor.webservice.configuration.LogLevelParam;
import com.dallator.pdfreactor.webservice.configuration.ApiKeysFileParam;
import com.dallator.pdfreactor.webservice.configuration.TimeLimitParam;
import com.dallator.pdfreactor.webservice.configuration.DisableFontRegistrationParam;
import com.dallator.pdfreactor.webservice.configuration.TempFolderParam;
import com.dallator.pdfreactor.webservice.configuration.ServerLogModeParam;
import com.dallator.pdfreactor.webservice.configuration.LicensePathParam;
import com.dallator.pdfreactor.webservice.configuration.DocTempRetentionParam;
import com.dallator.pdfreactor.webservice.configuration.DebugParam;
import com.dallator.pdfreactor.webservice.management.control.RestartManager;
import com.dallator.pdfreactor.webservice.statistics.ConversionTracker;
import com.dallator.util.logging.ConsoleInterceptor;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.HandlerFactory;
import com.dallator.util.webservice.LogLevel;
import com.dallator.util.webservice.RegistrationData;
import com.dallator.util.webservice.State;
import com.dallator.pdfreactor.webservice.client.Version;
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
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Owns the managers for parameters, plugins, tasks, conversions and statistics, and supplies the
 * application identity and parameter naming prefixes the ApplicationManager base class asks for.
 */
public class WebServiceApplication extends ApplicationManager {

    public static final int MAX_DEFAULT_NUMBER_OF_THREADS = 16;

    private static final String APPLICATION_NAME = "PDFreactor Web Service";

    private static final String APPLICATION_ID = "PRWS";

    private static final String ID_PREFIX = "pr-ws-";

    private static final String CONFIG_FILE_NAME = "pdfreactorwebservice.config";

    /**
     * Evaluates to "PDFREACTOR_", the upper-cased simple class name plus an underscore, used to
     * find parameter values in environment variables.
     */
    private static final String ENV_VAR_PREFIX = PDFreactor.class.getSimpleName().toUpperCase() + "_";

    /**
     * The package name of AbstractWebservice followed by a dot, prefixed to parameter names when
     * they are looked up as system properties.
     */
    private static final String SYS_PROP_PREFIX = AbstractWebservice.class.getPackage().getName() + ".";

    /**
     * Static, but assigned in initLogging by every constructed instance, so the instance built
     * most recently decides which logger getLogger returns.
     */
    private static Logger logger;

    private final ConversionManager conversionManager;

    private final ConversionTracker statisticsManager;

    private final ParameterManager parameterManager;

    private final PluginManager pluginManager;

    private final TaskManager taskManager;

    private final RestartManager managementHelper;

    /**
     * Built as "pr-ws-" plus a random UUID, and also passed to the rolling log handler.
     */
    private final String id;

    private final HandlerFactory handlerFactory;

    private final RollingLogHandler rollingLogHandler;

    /**
     * Guards the one-time work in init, destroy and the lazy admin and API key loading; being
     * reentrant lets init call destroy while already holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Guards runtime changes made through updateSettings, setLicenseKey and setApiKeys, separately
     * from the lifecycle lock.
     */
    private final ReentrantLock settingsLock = new ReentrantLock();

    private boolean initialized = false;

    private boolean destroyed = false;

    private String licenseKey = null;

    private String adminKey = null;

    private ApiKeys apiKeys = null;

    private boolean adminKeyLoaded = false;

    private boolean apiKeysLoaded = false;

    private boolean tempFolderUsable = true;

    /**
     * Stays null until initLogger finds a configured level or updateSettings applies one.
     */
    private Level logLevel = null;

    public WebServiceApplication(final ServletContext context) {
        this.id = ID_PREFIX + UUID.randomUUID();
        this.parameterManager = new ParameterManager(this);
        this.pluginManager = new PluginManager(this);
        this.taskManager = new TaskManager(this);
        // The handler factory is built from the rolling handler and must exist before initLogging,
        // which attaches a handler created by it.
        this.rollingLogHandler = new RollingLogHandler(this.id);
        this.handlerFactory = new LogHandlerFactory(this.rollingLogHandler);
        this.managementHelper = new RestartManager();

        // Logging starts before parameter initialization so configuration steps can already log;
        // loadLicenseKey and checkTempFolder read parameters, so they must follow
        // parameterManager.init.
        this.initLogging();
        this.logger.info("Configuring " + this.getApplicationName() + "...");
        this.parameterManager.init(this, context);
        this.loadLicenseKey();
        this.checkTempFolder();
        this.logger.info("...Done configuring " + this.getApplicationName() + ".");

        WebserviceContext.register(this);

        this.conversionManager = new ConversionManager(this);
        this.statisticsManager = new ConversionTracker();
    }

    /**
     * The flag is checked once without the lock and again with it held, so concurrent callers run
     * the body at most once.
     */
    public void init() {
        if (!this.initialized) {
            try {
                this.lock.lock();
                if (!this.initialized) {
                    // Set before the self test, so a failed test is not retried by a later init
                    // call.
                    this.initialized = true;
                    try {
                        this.conversionManager.selfTest();
                        AssetPackage.purgeTempPackages();
                    } catch (final ApplicationError e) {
                        this.logger.severe(e.getMessage());
                        // destroy takes the same lock again, which ReentrantLock allows for the
                        // thread that already holds it; returning skips the registration and ready
                        // steps.
                        this.destroy();
                        return;
                    }

                    // Overwrite settings if loaded from registration data
                    final RegistrationData regData = this.postInit();
                    // Registration data replaces the license key, the API keys and the settings
                    // loaded at construction, each through the setter that takes the settings
                    // lock.
                    if (regData != null) {
                        this.setLicenseKey(regData.getLicenseKey());
                        this.setApiKeys(regData.getApiKeys());
                        this.updateSettings(regData.getSettings());
                    }

                    this.logger.info(this.getApplicationName() + " is ready!");
                }
            }
            finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Uses the same check, lock, recheck pattern as init, so teardown runs at most once.
     */
    public void destroy() {
        if (!this.destroyed) {
            try {
                this.lock.lock();
                if (!this.destroyed) {
                    this.destroyed = true;
                    this.logger.severe("Shutting down " + this.getApplicationName() + "...");
                    // The SHUTDOWN state is published before any part is stopped; teardown then
                    // runs preDestroy, tasks, conversions, plugins, temp packages, preload and
                    // cleanup in that order.
                    WebserviceContext.setState(State.SHUTDOWN);
                    this.preDestroy();
                    this.taskManager.destroy();
                    this.conversionManager.shutdown();
                    this.pluginManager.destroy();
                    AssetPackage.purgeTempPackages();
                    WebserviceContext.preload();
                    CleanupUtil.cleanup();
                    this.logger.severe("Shutdown complete.");
                }
            }
            finally {
                this.lock.unlock();
            }
        }
    }

    private void initLogging() {
        logger = Logger.getLogger(AbstractWebservice.class.getPackage().getName());
        logger.addHandler(this.handlerFactory.createHandler(null));
        // Records reach only the factory's handler and are not passed on to the parent loggers'
        // handlers.
        logger.setUseParentHandlers(false);
        // ALL lets every startup record through until initLogger narrows the level from
        // LogLevelParam.
        logger.setLevel(Level.ALL);
        logger.info("Starting " + this.getApplicationName() + "...");
        logger.info("Version:              " + this.getVersion());
        this.logSystemInfo();
        logger.config(this.getApplicationName() + " logging initialized.");
        ConsoleInterceptor.init();
    }

    private void logSystemInfo() {
        logger.info("Hostname:             " + Toolkit.getHostName());
        logger.info("Hostaddress:          " + Toolkit.getHostAddress());
        // Converts bytes to whole megabytes with integer division, so 2147483648 bytes is logged
        // as 2048 MB and fractions are dropped.
        logger.info("Memory:               " + Toolkit.getMaxMemory() / 1024 / 1024 + " MB");
        logger.info("Running on:           " + Toolkit.getOs());
        logger.info("Java Version:         " + Toolkit.getJavaVersion());
        logger.info("Number of processors: " + Toolkit.getEnvironmentCpuCores());
        logger.info("Time zone:            " + Toolkit.getTimeZone());
        logger.info("Headless:             " + (Toolkit.isHeadless() ? "yes" : "no"));
    }

    /**
     * Tries three sources in order and stops at the first non-blank key: the default lookup with a
     * null argument, the LicensePathParam path, and finally the resource URL from
     * findLicenseResource.
     */
    private void loadLicenseKey() {
        String location = " in classpath";
        this.licenseKey = WebserviceUtils.licenseKey(null);
        if (WebserviceUtils.isBlank(this.licenseKey)) {
            final String lp = this.getParam(LicensePathParam.class).valueAsPath();
            if (lp != null) {
                this.licenseKey = WebserviceUtils.licenseKey(lp);
                location = " from path";
            }
        }
        if (WebserviceUtils.isBlank(this.licenseKey)) {
            final String url = WebserviceUtils.findLicenseResource();
            if (url != null) {
                try {
                    // The key is assigned before the URL is turned into a File path, so if that
                    // conversion throws, the key is kept and the logged location keeps its earlier
                    // text.
                    final URL u = new URL(url);
                    this.licenseKey = WebserviceUtils.licenseKey(u.toExternalForm());
                    location = " as file in " + new File(u.toURI()).getAbsolutePath();
                } catch (final Exception e) {
                    // ignore
                }
            }
        }
        if (WebserviceUtils.isBlank(this.licenseKey)) {
            // A blank result is stored as null, so getLicenseKey returns either a non-blank key or
            // null.
            this.licenseKey = null;
            logger.config("No license key found.");
        }
        else {
            logger.config("License key found" + location + ".");
        }
    }

    private void checkTempFolder() {
        // With no temp folder configured, tempFolderUsable keeps its default of true.
        final String tf = this.getTempFolderParam();
        if (tf != null) {
            // Writability is probed by creating, reading and deleting a "_test" file. Any
            // IOException is ignored, and tempFolderUsable is only set true when the probe
            // succeeds.
            this.tempFolderUsable = false;
            final File tempFile = new File(tf + File.separator + "_test");
            try {
                tempFile.createNewFile();
                // If a delete below fails, the probe file is still queued for deletion when the
                // JVM exits.
                tempFile.deleteOnExit();
                if (tempFile.canRead()) {
                    if (tempFile.delete()) {
                        this.tempFolderUsable = true;
                    }
                } else {
                    tempFile.delete();
                }
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public ConversionManager getConversionManager() {
        return this.conversionManager;
    }

    public ConversionTracker getStatisticsManager() {
        return this.statisticsManager;
    }

    public RestartManager getManagementHelper() {
        return this.managementHelper;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns null when no parameter of that class is registered; the typed getters below
     * dereference the result, so each parameter they use must be registered.
     */
    public ConfigurationParameter<?> getParam(final Class<? extends ConfigurationParameter<?>> clz) {
        return this.getParameterManager().getParameters().get(clz);
    }

    public String getTempFolderParam() {
        return this.getParam(TempFolderParam.class).valueAsPath();
    }

    public String getFontCachePathParam() {
        return this.getParam(FontCachePathParam.class).valueAsPath();
    }

    public boolean getDisableTempFolderParam() {
        // Unboxing throws NullPointerException if the parameter's value is null, and the same
        // holds for every casting getter that returns a primitive.
        return (Boolean) this.getParam(DisableTempFolderParam.class).value();
    }

    public boolean getDisableFontCacheParam() {
        return (Boolean) this.getParam(DisableFontCacheParam.class).value();
    }

    public boolean getDisableFontRegistrationParam() {
        return (Boolean) this.getParam(DisableFontRegistrationParam.class).value();
    }

    public int getThreadPoolSizeParam() {
        return (Integer) this.getParam(ThreadPoolSizeParam.class).value();
    }

    public int getDocTempRetentionParam() {
        return (Integer) this.getParam(DocTempRetentionParam.class).value();
    }

    public ServerLogModeParam.Mode getServerLogModeParam() {
        return (ServerLogModeParam.Mode) this.getParam(ServerLogModeParam.class).value();
    }

    public int getTimeLimit() {
        return (Integer) this.getParam(TimeLimitParam.class).value();
    }

    public boolean getDebugParam() {
        return (Boolean) this.getParam(DebugParam.class).value();
    }

    public boolean isTempFolderUsable() {
        return this.tempFolderUsable;
    }

    /**
     * Resolved once: AdminKeyParam takes precedence, otherwise the trimmed contents of
     * adminkey.txt in the AdminKeyPathParam directory; a read failure leaves null and is not
     * retried.
     */
    public String getAdminKey() {
        if (!this.adminKeyLoaded) {
            try {
                this.lock.lock();
                if (!this.adminKeyLoaded) {
                    this.adminKey = this.getParam(AdminKeyParam.class).valueAsString();
                    if (this.adminKey == null) {
                        final String path = this.getParam(AdminKeyPathParam.class).valueAsPath();
                        if (path != null) {
                            final File file = new File(new File(path), "adminkey.txt");
                            try {
                                this.adminKey = WebserviceUtils.readText(new FileInputStream(file)).trim();
                            } catch (final Exception e) {
                                this.adminKey = null;
                            }
                        }
                    }
                    // Set even when no key was found, so later calls return the cached null
                    // without touching the file again.
                    this.adminKeyLoaded = true;
                }
            }
            finally {
                this.lock.unlock();
            }
        }
        return this.adminKey;
    }

    /**
     * Merges two sources once: the JSON object in the API keys file adds key-to-value pairs, then
     * each ApiKeysParam entry adds a key with a null value; the result is null when neither source
     * yields any key.
     */
    public ApiKeys getApiKeys() {
        if (!this.apiKeysLoaded) {
            try {
                this.lock.lock();
                if (!this.apiKeysLoaded) {
                    final String path = this.getParam(ApiKeysFileParam.class).valueAsPath();
                    if (path != null) {
                        final File file = new File(new File(path), ApiKeysFileParam.FILENAME);
                        try {
                            final Map<String, String> map = new ObjectMapper().readValue(new FileInputStream(file), new TypeReference<Map<String, String>>() {
                            });
                            // An empty JSON object creates no ApiKeys instance, leaving the field
                            // null unless the list parameter supplies keys.
                            if (map.size() > 0) {
                                this.apiKeys = new ApiKeys();
                                for (final Map.Entry<String, String> entry : map.entrySet()) {
                                    this.apiKeys.add(entry.getKey(), entry.getValue());
                                }
                            }
                        } catch (final Exception e) {
                            // ignore
                        }
                    }
                    final List<String> list = this.getParam(ApiKeysParam.class).valueAsList();
                    if (list != null) {
                        if (this.apiKeys == null) {
                            this.apiKeys = new ApiKeys();
                        }
                        for (final String key : list) {
                            this.apiKeys.add(key, null);
                        }
                    }

                    // Any failure to read or parse the file is ignored and still marks the keys as
                    // loaded.
                    this.apiKeysLoaded = true;
                }
            }
            finally {
                this.lock.unlock();
            }
        }
        return this.apiKeys;
    }

    public Map<String, Object> getPreferences() {
        return this.getParameterManager().getPreferences();
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    public ParameterManager getParameterManager() {
        return this.parameterManager;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public TaskManager getTaskManager() {
        return this.taskManager;
    }

    @Override
    public boolean isDebug() {
        return this.getParam(DebugParam.class).valueAsBoolean();
    }

    @Override
    public List<String> getPluginPackages() {
        return this.getParam(PluginPackagesParam.class).valueAsList();
    }

    public String getApplicationName() {
        return APPLICATION_NAME;
    }

    @Override
    public String getApplicationId() {
        return APPLICATION_ID;
    }

    @Override
    public String getServerName() {
        return this.getParam(ServerNameParam.class).valueAsString();
    }

    @Override
    public String getDefaultPluginPackage() {
        return AbstractWebservice.class.getPackage().getName();
    }

    public String getDefaultParameterPackage() {
        return this.getDefaultPluginPackage();
    }

    @Override
    public HandlerFactory getHandlerFactory() {
        return this.handlerFactory;
    }

    @Override
    public Version getVersion() {
        return WebserviceUtils.VERSION;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    @Override
    public String getConfigDefaultPath() {
        try {
            // For a class loaded from a jar file the location is the jar itself, so the parent
            // directory is used instead; any failure yields null.
            File location = new File(WebserviceUtils.getClassLocation(this.getClass()).toURI());
            if (!location.isDirectory()) {
                location = location.getParentFile();
            }
            return location.getAbsolutePath();
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public String getParamEnvVarPrefix() {
        return ENV_VAR_PREFIX;
    }

    @Override
    public String getParamSysPropPrefix() {
        return SYS_PROP_PREFIX;
    }

    /**
     * Reads LogLevelParam and, if it is set, applies it to the application logger returned by
     * getLogger and records it in logLevel; the logger argument is not used.
     */
    @Override
    public void initLogger(final Logger logger) {
        this.logLevel = (Level) this.getParameterManager().getParameters().get(LogLevelParam.class).value();
        if (this.logLevel != null) {
            this.getLogger().setLevel(this.logLevel);
        }
    }

    @Override
    public boolean supportsRestart() {
        return this.getManagementHelper().isRestartable();
    }

    public RollingLogHandler getRollingLogHandler() {
        return this.rollingLogHandler;
    }

    /**
     * logLevel must already be set, and LogLevel.valueOf needs a constant with the same name as
     * the Level, for example INFO.
     */
    public ServerSettingsData getSettings() {
        final ServerSettingsData data = new ServerSettingsData();
        data.setLogLevel(LogLevel.valueOf(this.logLevel.getName()));
        data.setState(WebserviceContext.getState());
        return data;
    }

    private void applyLogLevel(final Level level) {
        this.logLevel = level;
        this.getLogger().setLevel(this.logLevel);
    }

    private void announceLogLevel(final Level level) {
        this.getLogger().config("Setting log level to " + level.getName());
    }

    /**
     * A null state or log level in the data leaves the current value unchanged, and a level equal
     * to the current one by intValue is skipped.
     */
    public void updateSettings(final ServerSettingsData data) {
        try {
            this.settingsLock.lock();

            if (data.getState() != null) {
                this.setState(data.getState());
            }
            final Level level = data.getParsedLogLevel();
            if (level != null && (this.logLevel == null || level.intValue() != this.logLevel.intValue())) {
                // The order makes sure the CONFIG announcement is logged: going from INFO (800) to
                // CONFIG (700) applies first so CONFIG passes, while going from CONFIG (700) to
                // WARNING (900) announces before the stricter level takes effect.
                if (this.logLevel == null || level.intValue() < this.logLevel.intValue()) {
                    this.applyLogLevel(level);
                    this.announceLogLevel(level);
                } else {
                    this.announceLogLevel(level);
                    this.applyLogLevel(level);
                }
            }
        }
        finally {
            this.settingsLock.unlock();
        }
    }

    public void setLicenseKey(final String key) {
        try {
            this.settingsLock.lock();

            // A blank or null key is ignored and the current license key stays in place.
            if (!WebserviceUtils.isBlank(key)) {
                this.licenseKey = key;
                logger.config("License key updated");
            }
        }
        finally {
            this.settingsLock.unlock();
        }
    }

    public void setApiKeys(final String... keys) {
        try {
            this.settingsLock.lock();

            // A null or empty array leaves the keys unchanged; otherwise the new set fully
            // replaces the old one.
            if (keys != null && keys.length > 0) {
                final ApiKeys newKeys = new ApiKeys();
                for (final String key : keys) {
                    newKeys.add(key, null);
                }
                this.apiKeys = newKeys;
                // Marking the keys as loaded stops getApiKeys from later reloading them from the
                // configured file and list and overwriting this set.
                this.apiKeysLoaded = true;
                logger.config("API keys updated");
            }
        }
        finally {
            this.settingsLock.unlock();
        }
    }
}
