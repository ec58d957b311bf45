/*
 * Defines the untrustedApi flag in securitySettings with a null default when unset; configured
 * text other than "true", in any case, parses as false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "untrustedApi", namespace = "securitySettings")
public class UntrustedApiParameter extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}
}
