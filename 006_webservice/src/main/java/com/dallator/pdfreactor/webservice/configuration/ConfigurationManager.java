/*
 * Builds the web service's configuration at startup and hands it to the rest of the service. The
 * constructor runs a fixed sequence: it instantiates the classes found with the ConfigProperty
 * annotation as ConfigurationOptions, sets up the shared static logger with the configured level,
 * logs where settings came from and each option's status, looks up a license key, then creates the
 * ConversionManager and StatisticsRecorder. After construction, start tests the conversion setup
 * once and stop shuts it down once. Other code reads settings through getOption, the typed getters
 * and getOptionValues.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.settings.DebugSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.DisableDocTempSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.DisableFontCacheSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.DisableFontRegistrationSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.DocTempDirSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.DocTempRetentionPeriodSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.FontCacheDirSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.LicenseKeyPathSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.ConversionTimeoutSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.ServerLogLevelSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.ServerLogModeSetting;
import com.dallator.pdfreactor.webservice.configuration.settings.ThreadPoolSizeSetting;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecorder;
import com.dallator.pdfreactor.webservice.support.AnnotationScanner;
import com.dallator.pdfreactor.webservice.support.WebServiceLogHandler;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;
import com.dallator.util.logging.ConsoleInterceptor;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class ConfigurationManager {

	public final static int DEFAULT_CAPACITY = 16;
	/**
	 * Static, so it is shared by all instances and set up only by the first call to initLogging.
	 */
	private static Logger logger;

	private final ConversionManager conversionManager;

	private final StatisticsRecorder statistics;

	private boolean started = false;
	private boolean stopped = false;

	/**
	 * Maps each option's concrete class to its single initialized instance; getOption and the
	 * typed getters look options up by that class.
	 */
	private final Map<Class<?>, ConfigurationOption<?>> options;

	private String licenseKey = null;

	private PropertiesLoader properties = null;

	public ConfigurationManager(ServletContext context) {
		options = new HashMap<Class<?>, ConfigurationOption<?>>(DEFAULT_CAPACITY);
		// Options must be loaded first: initLogging reads the log level option, logSources needs
		// the PropertiesLoader created here, and resolveLicenseKey reads the license path option.
		loadOptions(context);
		initLogging();
		logger.info("Configuring PDFreactor Web Service...");
		logSources();
		resolveLicenseKey();
		logger.info("...Done configuring PDFreactor Web Service.");
		ServiceContext.initialize(this);
		conversionManager = new ConversionManager(this);
		statistics = new StatisticsRecorder();
	}

	/**
	 * Runs its body at most once. If the conversion test fails, the error is logged and stop is
	 * called; started stays true, so a later call does not retry.
	 */
	public synchronized void start() {
		if (!started) {
			started = true;
			try {
				conversionManager.test();
			} catch (ConfigurationException ex) {
				logger.severe(ex.getMessage());
				stop();
				return;
			}
			logger.info(AbstractWebservice.NAME_WITH_VERSION +
					" is ready!");
		}
	}

	/**
	 * Its own flag makes repeated calls, including the one from a failed start, shut the
	 * ConversionManager down only once.
	 */
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			logger.info("Shutting down PDFreactor Web Service...");
			conversionManager.shutdown();
			logger.info("Shutdown complete.");
		}
	}

	private void initLogging() {
		// Double-checked locking on the class attaches the handler only once, even when several
		// managers are built concurrently; parent handlers are disabled so records go only to
		// WebServiceLogHandler.
		if (logger == null) {
			synchronized (ConfigurationManager.class) {
				if (logger == null) {
					logger = Logger.getLogger(AbstractWebservice.class.getPackage().getName());
					logger.addHandler(new WebServiceLogHandler());
					logger.setUseParentHandlers(false);
					logger.setLevel(Level.ALL);
					logger.info("Starting PDFreactor Web Service...");
					logger.config("PDFreactor Web Service logging initialized.");
				}
			}
		}

		// Level.ALL stays in effect when no level is configured; otherwise the configured level
		// replaces it on every construction.
		Level logLevel = (Level) options.get(ServerLogLevelSetting.class).getValue();
		if (logLevel != null) {
			logger.setLevel(logLevel);
		}

		ConsoleInterceptor.init();
	}

	private void logSources() {
		if (properties.getDefaults() != null) {
			logger.config("Default properties loaded.");
		}

		if (properties.getUserProperties() != null) {
			logger.config("User properties loaded.");
		}

		// The local list hides the field and is sorted by option name, so status lines appear in
		// alphabetical order rather than HashMap order.
		List<ConfigurationOption<?>> options = new LinkedList<ConfigurationOption<?>>();
		options.addAll(this.options.values());
		Collections.sort(options, new Comparator<ConfigurationOption<?>>() {
			@Override
			public int compare(ConfigurationOption<?> o1, ConfigurationOption<?> o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		for (ConfigurationOption<?> option : options) {
			option.logStatus(logger);
		}
	}

	private void loadOptions(ServletContext context) {
		options.clear();
		properties = new PropertiesLoader();
		// A class is left out of the map if it is not a ConfigurationOption or if its
		// instantiation or init throws, so getOption returns null for it.
		for (Class<?> clazz : AnnotationScanner.findAnnotatedClasses(
				ConfigProperty.class)) {
			try {
				Object option = clazz.newInstance();
				if (option instanceof ConfigurationOption) {
					((ConfigurationOption<?>) option).init(context, logger, properties);
					options.put(clazz, (ConfigurationOption<?>) option);
				}
			} catch (Exception ex) {
				// do nothing
			}
		}
	}

	/**
	 * Sources are tried in order until a non-empty key is found: the classpath (readLicenseKey
	 * with null), then the path from LicenseKeyPathSetting, then licensekey.txt and licensekey.xml
	 * in the install directory. foundSource names the last source tried and is logged only when a
	 * key was found.
	 */
	private void resolveLicenseKey() {
		licenseKey = WebserviceUtils.readLicenseKey((String) null);
		String foundSource = " in classpath";
		if (WebserviceUtils.isNullOrEmpty(licenseKey)) {
			String licenseFile = getOption(LicenseKeyPathSetting.class).getValueString();
			if (licenseFile != null) {
				licenseKey = WebserviceUtils.readLicenseKey(licenseFile);
				foundSource = " from path";
			}
		}
		if (WebserviceUtils.isNullOrEmpty(licenseKey)) {
			String installDir = WebserviceUtils.getInstallDirectory();
			if (installDir != null) {
				try {
					// The .txt file is tried before the .xml file; an exception from building the
					// URL or converting it to a file ends the search, keeping whatever the last
					// attempt returned.
					for (String filename : new String[] {"licensekey.txt", "licensekey.xml"}) {
						URL path = new URL(installDir + "/" + filename);
						licenseKey = WebserviceUtils.readLicenseKey(path.toExternalForm());
						foundSource = " as file in " + new File(path.toURI()).getAbsolutePath();
						if (!WebserviceUtils.isNullOrEmpty(licenseKey)) {
							break;
						}
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		if (WebserviceUtils.isNullOrEmpty(licenseKey)) {
			logger.config("No license key found.");
		} else {
			logger.config("License key found" + foundSource + ".");
		}
	}

	public ConversionManager getServiceRunner() {
		return conversionManager;
	}

	public StatisticsRecorder getStatistics() {
		return statistics;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Keyed by the exact option class; returns null for a class that was not loaded.
	 */
	public ConfigurationOption<?> getOption(Class<? extends ConfigurationOption<?>> name) {
		return options.get(name);
	}

	public String getLicenseFile() {
		return (String) options.get(DocTempDirSetting.class).getValue();
	}

	public String getProductName() {
		return (String) options.get(FontCacheDirSetting.class).getValue();
	}

	public boolean isReadOnly() {
		return (Boolean) options.get(DisableDocTempSetting.class).getValue();
	}

	public boolean isVerbose() {
		return (Boolean) options.get(DisableFontCacheSetting.class).getValue();
	}

	public boolean isProductionMode() {
		return (Boolean) options.get(DisableFontRegistrationSetting.class).getValue();
	}

	public int getThreadCount() {
		return (Integer) options.get(ThreadPoolSizeSetting.class).getValue();
	}

	public int getTimeout() {
		return (Integer) options.get(DocTempRetentionPeriodSetting.class).getValue();
	}

	public ServerLogModeSetting.Mode getConversionMode() {
		return (ServerLogModeSetting.Mode) options.get(ServerLogModeSetting.class).getValue();
	}

	public int getWatchTimeout() {
		return (Integer) options.get(ConversionTimeoutSetting.class).getValue();
	}

	public boolean isDebug() {
		return (Boolean) options.get(DebugSetting.class).getValue();
	}

	/**
	 * Builds a new map from option name to effective value, so an option without a valid
	 * configured value contributes its default, which may be null.
	 */
	public Map<String, Object> getOptionValues() {
		Map<String, Object> configParams = new HashMap<String, Object>(options.size());
		for (ConfigurationOption<?> option : options.values()) {
			configParams.put(option.getName(), option.getValue());
		}
		return configParams;
	}

	public String getInstallPath() {
		return licenseKey;
	}

}
