/*
 * Reads allowProtocols from securitySettings.defaults as a list of strings lower-cased by the
 * inherited helper, so "HTTPS" and "https" give the same entry. There is no default, so an unset
 * value stays null.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.List;

/**
 * <p>
 * A list of allowed protocols.
 * </p>
 */
@ServerParameter(name = "allowProtocols", namespace = "securitySettings.defaults")
public class AllowProtocolsParam extends ConfigurationParameter<List<String>> {

	@Override
	protected List<String> getDefaultValue() {
		return null;
	}

	@Override
	protected List<String> getValue() throws Exception {
		return getStringValueAsListLowerCase();
	}
}
