package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter that stores whether the webservice is in debug mode.
 * </p>
 */
@ServerParameter(name = "debug", hidden = true)
public class DebugParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		// Debug mode is off unless configured.
		return false;
	}

	@Override
	protected Boolean getValue() throws Exception {
		// Only "true", ignoring case, enables debug mode.
		return Boolean.parseBoolean(getStringValue());
	}

}
