/*
 * Reads allowRedirects from securitySettings as a Boolean with no default. Boolean.parseBoolean
 * gives true only for "true" in any letter case; null, "yes" or "1" all give false, never an
 * error.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter controlling whether the server allows redirects.
 * </p>
 */
@ServerParameter(name = "allowRedirects", namespace = "securitySettings")
public class AllowRedirectsParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}
}
