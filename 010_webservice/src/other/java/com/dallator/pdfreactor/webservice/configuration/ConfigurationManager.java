/*
 * Builds the web service's configuration at construction. It instantiates every class annotated
 * with ConfigParameter, resolves each one from files, system properties, environment and servlet
 * init parameters, sets up the shared static logger, logs the results and looks for a license key.
 * It then registers itself as a plugin and finally creates the ConversionManager, passing it this
 * instance. Parameters are stored by class, and the typed getters look them up and cast their
 * value or default. start and stop run the service's self-test and shutdown at most once each.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.AbstractWebservice;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.configuration.parameters.ConsoleParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.DebugParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.EmailParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.EnabledParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.IntParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LevelParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseKeyFileParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LicenseKeyParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.LogLevelParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.PortParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.SecureParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.TimeoutParameter;
import com.dallator.pdfreactor.webservice.util.ClassScanner;
import com.dallator.pdfreactor.webservice.util.Utils;
import com.dallator.pdfreactor.webservice.util.WebServiceLogHandler;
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

	/**
	 * Shared by all instances and created only once, in initLogger; the level from the log-level
	 * parameter is applied again on each construction.
	 */
	private static Logger logger;

	public static final int MAX_PARAMETERS = 16;

	private final ConversionManager service;
	private final Map<Class<?>, Parameter<?>> parameters;

	private boolean started = false;
	private boolean stopped = false;
	private String licenseKey = null;
	private ConfigurationFiles fileProperties = null;

	public ConfigurationManager(final ServletContext context) {
		parameters = new HashMap<Class<?>, Parameter<?>>();

		// Must run first, because initLogger reads the log level from the parameter map and
		// logConfiguration reads fileProperties. On the first construction the static logger is
		// still null at this point.
		loadParameters(context);
		initLogger();
		logger.info("Configuring PDFreactor Web Service...");
		logConfiguration();
		resolveLicenseKey();
		logger.info("...Done configuring PDFreactor Web Service.");
		PluginRegistry.registerPlugin(this);

		// Created last, after parameters and the license key are resolved, and given this
		// instance.
		service = new ConversionManager(this);
	}

	/**
	 * The flag turns repeated calls into no-ops, and synchronized ensures that concurrent callers
	 * run the self-test only once.
	 */
	public synchronized void start() {
		if (!started) {
			started = true;
			service.selfTest();
			logger.info(AbstractWebservice.NAME_WITH_VERSION + " is ready!");
		}
	}

	/**
	 * Independent of start's flag, so the service is shut down even if start was never called.
	 */
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			logger.info("Shutting down PDFreactor Web Service...");
			service.shutdown();
			logger.info("Shutdown complete.");
		}
	}

	/**
	 * Double-checked locking creates the package logger once, sends its output only to
	 * WebServiceLogHandler and logs startup; later instances skip that block.
	 */
	private void initLogger() {
		if (logger == null) {
			synchronized(ConfigurationManager.class) {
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
		// The configured level replaces the initial Level.ALL; ALL is kept when the parameter
		// yields null.
		Level level = (Level)parameters.get(LogLevelParameter.class).getValueOrDefault();
		if (level != null) {
			logger.setLevel(level);
		}
		ConsoleInterceptor.init();
	}

	private void logConfiguration() {
		if (this.fileProperties.getDefaultProperties() != null) {
			logger.config("Default properties loaded.");
		}
		if (this.fileProperties.getUserProperties() != null) {
			logger.config("User properties loaded.");
		}
		List<Parameter<?>> parameterList = new LinkedList<Parameter<?>>();
		parameterList.addAll(parameters.values());
		// HashMap values come in no fixed order, so they are sorted by name to give a stable,
		// alphabetical log.
		Collections.sort(parameterList, new Comparator<Parameter<?>>() {
			@Override
			public int compare(Parameter<?> p0, Parameter<?> p1) {
				return p0.getName().compareTo(p1.getName());
			}
		});
		for (Parameter<?> parameter : parameterList) {
			parameter.logResult(logger);
		}
	}

	private void loadParameters(final ServletContext context) {
		parameters.clear();
		fileProperties = new ConfigurationFiles();
		// Each class needs an accessible no-argument constructor. Classes that fail to instantiate
		// or initialize, or that do not extend Parameter, are skipped without a message.
		for (Class<?> parameterClass : ClassScanner.findAnnotated(ConfigParameter.class)) {
			try {
				Object parameter = parameterClass.newInstance();
				if (parameter instanceof Parameter<?>) {
					((Parameter<?>)parameter).initialize(context, logger, fileProperties);
					// Keyed by concrete class, which is the key that getParameter and the typed
					// getters look up.
					parameters.put(parameterClass, (Parameter<?>)parameter);
				}
			} catch (Exception ignored) { }
		}
	}

	/**
	 * Tries, in order, Utils.readLicenseKey with no path (logged as the classpath), the file named
	 * by LicenseKeyFileParameter, then licensekey.txt and licensekey.xml in the install directory.
	 * It stops at the first non-empty key, and licenseKeyPosition records where that key was found
	 * for the log line.
	 */
	private void resolveLicenseKey() {
		licenseKey = Utils.readLicenseKey((String)null);
		String licenseKeyPosition = " in classpath";
		if (Utils.isEmpty(licenseKey)) {
			String licenseKeyFile = getParameter(LicenseKeyFileParameter.class).getValueString();
			if (licenseKeyFile != null) {
				licenseKey = Utils.readLicenseKey(licenseKeyFile);
				licenseKeyPosition = " from path";
			}
		}
		if (Utils.isEmpty(licenseKey)) {
			String libraryLocation = Utils.getInstallDirectory();
			if (libraryLocation != null) {
				try {
					for (String filename : new String[] { "licensekey.txt", "licensekey.xml" }) {
						URL licenseKeyFile = new URL(libraryLocation + "/" + filename);
						licenseKey = Utils.readLicenseKey(licenseKeyFile.toExternalForm());
						// The position is overwritten on every attempt, so it names the last file
						// tried. An exception such as a malformed URL ends the whole search.
						licenseKeyPosition = " as file in " + new File(licenseKeyFile.toURI()).getAbsolutePath();
						if (!Utils.isEmpty(licenseKey)) {
							break;
						}
					}
				} catch (Exception ignored) {}
			}
		}
		if (Utils.isEmpty(licenseKey)) {
			logger.config("No license key found.");
		} else {
			logger.config("License key found" + licenseKeyPosition + ".");
		}
	}

	public ConversionManager getService() {
		return service;
	}

	public Logger getLogger() {
		return logger;
	}

	public Parameter<?> getParameter(Class<? extends Parameter<?>> clazz) {
		return parameters.get(clazz);
	}

	/**
	 * Each typed getter casts the parameter's value or default to the type its class produces and
	 * unboxes it for primitive return types.
	 */
	public String getLicenseKeyParameter() {
		return (String)parameters.get(LicenseKeyParameter.class).getValueOrDefault();
	}

	public String getEmailParameter() {
		return (String)parameters.get(EmailParameter.class).getValueOrDefault();
	}

	public boolean isParameterEnabled() {
		return (Boolean)parameters.get(EnabledParameter.class).getValueOrDefault();
	}

	public boolean isSecureParameter() {
		return (Boolean)parameters.get(SecureParameter.class).getValueOrDefault();
	}

	public boolean isDebugParameter() {
		return (Boolean)parameters.get(DebugParameter.class).getValueOrDefault();
	}

	public int getIntParameter() {
		return (Integer)parameters.get(IntParameter.class).getValueOrDefault();
	}

	public int getPortParameter() {
		return (Integer)parameters.get(PortParameter.class).getValueOrDefault();
	}

	public LevelParameter.Value getLevelParameter() {
		return (LevelParameter.Value)parameters.get(LevelParameter.class).getValueOrDefault();
	}

	public int getTimeoutParameter() {
		return (Integer)parameters.get(TimeoutParameter.class).getValueOrDefault();
	}

	public boolean isConsoleParameter() {
		return (Boolean)parameters.get(ConsoleParameter.class).getValueOrDefault();
	}

	/**
	 * Maps each parameter's name to its value or default; parameters that share a name leave a
	 * single entry.
	 */
	public Map<String, Object> getAllParameters() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Parameter<?> param : parameters.values()) {
			map.put(param.getName(), param.getValueOrDefault());
		}
		return map;
	}

	public String getLicenseKey () {
		return licenseKey;
	}
}
