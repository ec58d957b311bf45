/*
 * Finds every class annotated with ServerParameter in this package and in the application's
 * default parameter package, creates an instance of each, initializes it and keeps it keyed by its
 * class. init works in a fixed order. Pre-init parameters go first, without external properties.
 * The properties file is then loaded, which reads ConfigPathParam from the map. The remaining
 * parameters follow, with that file. Last, the logger is set up and every parameter is logged,
 * sorted by name. getPreferences and isSecure read the map, so they see nothing before init.
 */
package com.dallator.util.webservice.parameters;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.ClassScanner;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * Manages initialization and access for configuration parameters.
 * 
 */
public class ParameterManager {

	/**
	 * Keyed by concrete class, so each class holds one instance; init clears the map, so calling
	 * it again rebuilds everything.
	 */
	private final Map<Class<?>, ConfigurationParameter<?>> parameters = new HashMap<Class<?>, ConfigurationParameter<?>>();

	private final ApplicationManager applicationManager;
	
	private ExternalProperties externalProperties;

	/**
	 * Secure parameters are left out; every other parameter maps its name to value(), which is the
	 * default when unset.
	 */
	public Map<String, Object> getPreferences() {
		Map<String, Object> preferences = new HashMap<String, Object>();
		for (ConfigurationParameter<?> parameter: getParameters().values()) {
			if (!parameter.isSecure()) {
				preferences.put(parameter.getName(), parameter.value());
			}
		}
		return preferences;
	}

	/**
	 * Tells whether an environment variable or system property name is the one a secure parameter
	 * is read from.
	 */
	public boolean isSecure(String key) {
		for (ConfigurationParameter<?> parameter: getParameters().values()) {
			// These are the same prefixed names init reads from, so a caller can mask the matching
			// system properties or environment variables.
			if (parameter.isSecure()
				&& (key.equals(applicationManager.getParamSysPropPrefix() + parameter.getName())
					|| key.equals(applicationManager.getParamEnvVarPrefix() + parameter.getName().toUpperCase()))) {
				return true;
			}
		}
		return false;
	}

	private Logger getLogger() {
		return applicationManager.getLogger();
	}

	public ParameterManager(final ApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
	}

	/**
	 * Getter for property 'parameters'.
	 *
	 * @return Value for property 'parameters'.
	 */
	public Map<Class<?>, ConfigurationParameter<?>> getParameters() {
		return parameters;
	}

	public void init(final ApplicationManager applicationManager, final ServletContext servletContext) {

		parameters.clear();

		// Init parameters that must be initialized before the external properties are read
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Class<?>> filterTypes = ClassScanner.find(ServerParameter.class, getClass().getPackage().getName(), applicationManager.getDefaultParameterPackage());

		for (Class<?> parameterClass: filterTypes) {
			try {
				ServerParameter annotation = parameterClass.getAnnotation(ServerParameter.class);
				// Pre-init classes are given null external properties, so the user properties file
				// can never set them.
				if (annotation.preInit()) {
					// This needs a public no-argument constructor; any failure here is swallowed
					// and the class is skipped.
					Object parameter = parameterClass.newInstance();
					if (parameter instanceof ConfigurationParameter<?>) {
						((ConfigurationParameter<?>) parameter).init(applicationManager, servletContext, getLogger(), null);
						parameters.put(parameterClass, (ConfigurationParameter<?>) parameter);
					}
				}
			}
			catch (Exception e) {
				// Unexpected internal error
			}
		}

		// Init external properties
		externalProperties = new ExternalProperties(servletContext, applicationManager);

		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Class<?>> parameterTypes = ClassScanner.find(ServerParameter.class, getClass().getPackage().getName(), applicationManager.getDefaultParameterPackage());

		// Init remaining parameters
		for (Class<?> parameterClass: parameterTypes) {
			try {
				ServerParameter annotation = parameterClass.getAnnotation(ServerParameter.class);
				// The scan is repeated, and this loop takes only the non-pre-init classes, so each
				// class found is handled by only one of the two loops.
				if (!annotation.preInit()) {
					Object parameter = parameterClass.newInstance();
					if (parameter instanceof ConfigurationParameter<?>) {
						((ConfigurationParameter<?>) parameter).init(applicationManager, servletContext, getLogger(), externalProperties);
						parameters.put(parameterClass, (ConfigurationParameter<?>) parameter);
					}
				}
			}
			catch (Exception e) {
				// Unexpected internal error
			}
		}

		// Init logger now
		applicationManager.initLogger(applicationManager.getLogger());

		// log parameters
		logParameters();

	}

	private void logParameters() {
		// "User properties loaded." is logged only when a file was actually read.
		if (externalProperties != null &&
			externalProperties.getProperties() != null) {
			getLogger().config("User properties loaded.");
		}

		List<ConfigurationParameter<?>> list = new LinkedList<ConfigurationParameter<?>>();
		list.addAll(parameters.values());
		// Sorting by name gives a stable log order, whatever order the HashMap returns.
		Collections.sort(list, new Comparator<ConfigurationParameter<?>>() {
			public int compare(ConfigurationParameter<?> o1, ConfigurationParameter<?> o2) {
				return (o1.getName().compareTo(o2.getName()));
			}
		});
		for (ConfigurationParameter<?> parameter: list) {
			parameter.log(getLogger());
		}
	}

}
