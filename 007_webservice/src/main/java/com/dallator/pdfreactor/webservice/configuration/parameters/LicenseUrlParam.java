package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

/**
 * <p>
 * Configuration parameter storing the URL of the license key.
 * </p>
 */
@ServerParameter(name = "licenseKeyUrl", hidden = false)
public class LicenseUrlParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		// Null means no license URL is configured.
		return null;
	}

	/**
	 * <p>
	 * Obtains the value.
	 * </p>
	 *
	 * @return the configuration value.
	 */
	@Override
	protected URL getValue() throws Exception {
		// Only URL syntax is parsed here; a malformed value throws and is not read as a file path.
		return SecurityContext.trusted().newURL(getStringValue());
	}
}
