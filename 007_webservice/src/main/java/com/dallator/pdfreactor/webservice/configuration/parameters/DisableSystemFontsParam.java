package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * The parameter controlling whether system fonts should be disabled.
 * </p>
 */
@ServerParameter(name = "disableSystemFonts")
public class DisableSystemFontsParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		// System fonts stay enabled unless configured.
		return false;
	}

	@Override
	protected Boolean getValue() throws Exception {
		// Any value other than "true" keeps system fonts enabled.
		return Boolean.parseBoolean(getStringValue());
	}

}
