/*
 * Defines the connectionRules parameter in securitySettings as a URL to a rules source, with no
 * default.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.net.URL;

@ServerParameter(name = "connectionRules", namespace = "securitySettings")
public class ConnectionRulesParameter extends ConfigurationParameter<URL> {

	@Override
	protected URL getDefaultValue() {
		return null;
	}

	@Override
	protected URL getValue() throws Exception {
		String rulePath = getStringValue();
		// Text the toolkit recognises as a URL is built through the trusted security context;
		// anything else is a local path, e.g. rules.json becomes a file: URL resolved against the
		// working directory.
		if (WebserviceToolkit.isUrl(rulePath)) {
			return SecurityContext.trusted()
				.newURL(rulePath);
		} else {
			return new File(rulePath).toURI()
				.toURL();
		}
	}
}
