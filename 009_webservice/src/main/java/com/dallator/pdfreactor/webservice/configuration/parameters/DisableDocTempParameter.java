/*
 * Defines the disableDocTemp flag, false by default; configured text counts as true only when it
 * equals "true", ignoring case.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "disableDocTemp")
public class DisableDocTempParameter extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		return false;
	}

	@Override
	public Boolean getValue() throws Exception {
		return Boolean.parseBoolean(getStringValue());
	}
}
