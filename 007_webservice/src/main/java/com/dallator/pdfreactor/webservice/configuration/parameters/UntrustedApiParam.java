package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A security setting controlling whether the API is treated as untrusted.
 * </p>
 */
@ServerParameter(name = "untrustedApi", namespace = "securitySettings")
public class UntrustedApiParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		// Null rather than false, so an unset value can be told apart from an explicit false.
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		// Any text other than "true", ignoring case, becomes false, including typos.
		return Boolean.parseBoolean(getStringValue());
	}
}
