/*
 * Reads connectionRules from securitySettings as a URL with no default, and tells URLs from file
 * paths by the same rule as overrideConfig.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.net.URL;

/**
 * <p>
 * A configuration parameter storing a URL to the connection rules.
 * </p>
 */
@ServerParameter(name = "connectionRules", namespace = "securitySettings")
public class SecurityRulesParam extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}

	@Override
	protected URL getValue() throws Exception {
		String path = getStringValue();
		// Strings accepted by WebserviceToolkit.isUrl go through the security context's newURL.
		// Any other string is a file path, made absolute by File.toURI and turned into a file:
		// URL.
		if (WebserviceToolkit.isUrl(path)) {
			return SecurityContext.trusted().newURL(path);
		} else {
			return new File(path).toURI().toURL();
		}
	}
}
