/*
 * Supplies the "serverName" configuration parameter as a string, read through the inherited string
 * accessor and with no default value.
 */
package com.dallator.util.webservice.parameters.defaults;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * Get the name the server runs under
 * 
 */
@ServerParameter(name = "serverName")
public class ServerNameParam extends ConfigurationParameter<String> {

	@Override
	protected String getDefaultValue() {
		// No default exists for the server name, so null is returned.
		return null;
	}

	@Override
	protected String getValue() throws Exception {
		return getStringValue();
	}

}
