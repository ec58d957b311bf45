/*
 * Defines the allowProtocols parameter in the securitySettings.defaults namespace, read as a list
 * of lowercased strings, with null as the default when unset.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.List;

@ServerParameter(name = "allowProtocols", namespace = "securitySettings.defaults")
public class AllowProtocolsParameter extends ConfigurationParameter<List<String>> {
	@Override
	protected List<String> getDefaultValue() {
		return null;
	}

	@Override
	protected List<String> getValue() throws Exception {
		return getStringValueAsListLowerCase();
	}
}
