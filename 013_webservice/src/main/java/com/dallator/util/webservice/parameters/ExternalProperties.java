/*
 * Loads the user properties file that ConfigurationParameter consults before any other source. The
 * directory comes from the ConfigPathParam entry already in the ParameterManager map, so this must
 * be built after that parameter is initialized. If that parameter gives no path, the application's
 * default config path is tried. Any load failure leaves the properties null, and hasProperty then
 * answers false for every name.
 */
package com.dallator.util.webservice.parameters;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.WebserviceToolkit;
import com.dallator.util.webservice.parameters.defaults.ConfigPathParam;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Properties from external location
 * 
 *
 */
public class ExternalProperties {

	/**
	 * Null when no file could be read.
	 */
	private final Properties properties;

	public ExternalProperties(final ServletContext servletContext, final ApplicationManager applicationManager) {
		// Init external properties
		Properties externalProperties = null;
		if (applicationManager.getParameterManager() != null) {
			ConfigurationParameter<?> configPathParam = applicationManager.getParameterManager().getParameters().get(ConfigPathParam.class);
			Path configPath = null;
			if (configPathParam != null) {
				try {
					configPath = configPathParam.valueAsPath();
					if (configPath != null) {
						externalProperties = fetchConfigData(applicationManager.getConfigFileName(), configPath.toString());
					}
				}
				catch (Exception e) {
				}
			}
			// The default path is tried only when ConfigPathParam gave no path; a path that was
			// given but failed to load is not retried elsewhere.
			if (configPath == null && externalProperties == null) {
				configPath = applicationManager.getConfigDefaultPath();
				if (configPath != null) {
					externalProperties = fetchConfigData(applicationManager.getConfigFileName(), configPath.toString());
				}
			}
		}
		properties = externalProperties;
	}

	/**
	 * Getter for properties.
	 * @return
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 *	Checks if Properties has property
	 * @param name
	 * @return
	 */
	public boolean hasProperty(String name) {
		return (getProperties() != null) && (getProperties().getProperty(name) != null);
	}

	private Properties fetchConfigData(String fileName, String path) {

		// The joined path is resolved as a URL relative to the jar location, so a relative
		// directory is taken next to the jar.
		String fullPath = path + File.separator + fileName;

		try {
			URL externalPath = new URL(WebserviceToolkit.getJarLocation(), fullPath);

			Properties props = new Properties();
			props.load(externalPath.openStream());
			return props;
		}
		catch (Exception e) {
			// Properties not found, no handling only return null
			return null;
		}
	}

}
