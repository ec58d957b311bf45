/*
 * Defines the adminKey server parameter, marked secure, with no default; a null or empty
 * configured string is rejected with an exception instead of being returned as a key.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "adminKey", secure = true)
public class AdminKeyParameter extends ConfigurationParameter<String> {

	@Override
	protected String getDefaultValue() {
		return null;
	}

	@Override
	protected String getValue() throws Exception {
		String value = getStringValue();
		if (value == null || value.length() == 0) {
			throw new Exception("Value must not be empty");
		}
		return value;
	}

}
