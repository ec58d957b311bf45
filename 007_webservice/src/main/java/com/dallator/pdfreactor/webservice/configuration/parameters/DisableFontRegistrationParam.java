/*
 * Reads disableFontRegistration as a Boolean that defaults to false. Only "true", in any letter
 * case, turns it on; any other text, including null, gives false without an error.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * The parameter controlling whether font registration should be disabled.
 * </p>
 */
@ServerParameter(name = "disableFontRegistration")
public class DisableFontRegistrationParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return false;
	}

	@Override
	public Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}
}
