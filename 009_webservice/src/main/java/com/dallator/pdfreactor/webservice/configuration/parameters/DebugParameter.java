/*
 * Defines the hidden debug flag, false by default; configured text counts as true only when it
 * equals "true", ignoring case.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "debug", hidden = true)
public class DebugParameter extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return false;
	}

	@Override
	protected Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}

}
