/*
 * Loads a default properties file and a user properties file, both resolved against the library
 * location, once at construction. A file that cannot be read leaves its Properties null, and the
 * has-methods then report every key as absent.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.util.Utils;

import java.net.URL;
import java.util.Properties;

public class ConfigurationFiles {

	private static final String USER_FILE_NAME = "pdfreactorwebservice.config";
	private static final String DEFAULT_FILE_NAME = "pdfreactorwebservice.default.config";

	private final Properties defaultProperties;
	private final Properties userProperties;

	public ConfigurationFiles() {
		defaultProperties = loadProperties(DEFAULT_FILE_NAME);
		userProperties = loadProperties(USER_FILE_NAME);
	}

	public Properties getDefaultProperties() {
		return defaultProperties;
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public boolean hasUserProperty(String valueName) {
		return getUserProperties() != null && getUserProperties().getProperty(valueName) != null;
	}

	public boolean hasDefaultProperty(String valueName) {
		return getDefaultProperties() != null && getDefaultProperties().getProperty(valueName) != null;
	}

	/**
	 * Any failure, such as a missing file or a malformed URL, is swallowed and yields null instead
	 * of an exception.
	 */
	private Properties loadProperties(String fileName) {
		try {
			URL location = new URL(Utils.getLibraryLocation(), fileName);
			Properties p = new Properties();
			p.load(location.openStream());
			return p;
		} catch (Exception ignored) {
			return null;
		}
	}
}
