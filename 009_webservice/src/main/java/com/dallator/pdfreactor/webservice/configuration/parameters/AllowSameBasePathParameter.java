/*
 * Defines the allowSameBasePath flag in the securitySettings.defaults namespace with a null
 * default; configured text parses through Boolean.parseBoolean, so anything but "true" in any case
 * gives false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "allowSameBasePath", namespace = "securitySettings.defaults")
public class AllowSameBasePathParameter extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}


}
