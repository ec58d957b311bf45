/*
 * Reads overrideConfig as a URL with no default, and accepts either a URL string or a plain file
 * path.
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
 * A configuration parameter storing a URL to an override configuration.
 * </p>
 */
@ServerParameter(name = "overrideConfig")
public class OverrideConfigurationParam extends ConfigurationParameter<URL> {


	@Override
	protected URL getDefaultValue() {
		return null;
	}

	@Override
	protected URL getValue() throws Exception {
		String path = getStringValue();
		// A string that WebserviceToolkit.isUrl accepts is built through the security context. Any
		// other string is taken as a file path, which File.toURI makes absolute against the
		// working directory, so "conf/override.xml" becomes a file: URL.
		if (WebserviceToolkit.isUrl(path)) {
			return SecurityContext.trusted().newURL(path);
		} else {
			return new File(path).toURI().toURL();
		}
	}
}
