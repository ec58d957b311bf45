/*
 * Defines licenseKeyUrl with no default; the configured string is turned into a URL through the
 * trusted security context, and unlike connectionRules no local file path fallback is applied.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.net.URL;

@ServerParameter(name = "licenseKeyUrl", hidden = false)
public class LicenseKeyUrlParameter extends ConfigurationParameter<URL> {
	@Override
	protected URL getDefaultValue() {
		return null;
	}

	@Override
	protected URL getValue() throws Exception {
		return SecurityContext.trusted()
			.newURL(getStringValue());
	}
}
