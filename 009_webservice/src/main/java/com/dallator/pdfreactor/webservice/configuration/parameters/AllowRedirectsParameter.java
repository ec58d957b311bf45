/*
 * Defines the allowRedirects flag in the securitySettings namespace with a null default; any
 * configured text other than "true", ignoring case, parses as false through Boolean.parseBoolean.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "allowRedirects", namespace = "securitySettings")
public class AllowRedirectsParameter extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}
}
