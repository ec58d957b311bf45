/*
 * Loads the default and the user configuration resources once, at construction, and gives
 * ConfigurationOption null-safe lookups into them.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

import java.net.URL;
import java.util.Properties;

public class PropertiesLoader {

	private final static String USER_CONFIG_RESOURCE = "pdfreactorwebservice.config";
	private final static String DEFAULT_CONFIG_RESOURCE = "pdfreactorwebservice.default.config";

	private final Properties defaults;
	private final Properties userProperties;

	public PropertiesLoader() {
		defaults = loadProperties(DEFAULT_CONFIG_RESOURCE);
		userProperties = loadProperties(USER_CONFIG_RESOURCE);
	}

	public Properties getDefaults() {
		return defaults;
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public boolean hasUserProperty(String name) {
		return getUserProperties() != null && getUserProperties().getProperty(name) != null;
	}

	public boolean hasDefaultProperty(String name) {
		return getDefaults() != null && getDefaults().getProperty(name) != null;
	}

	/**
	 * Resolves the resource name relative to the code location URL; any failure, such as a missing
	 * resource, yields null, which the getters and has-methods treat as an absent source.
	 */
	private Properties loadProperties(String resource) {
		try {
			URL configUrl = new URL(WebserviceUtils.getCodeLocation(), resource);
			Properties config = new Properties();
			config.load(configUrl.openStream());
			return config;
		} catch (Exception e) {
			return null;
		}
	}

}
