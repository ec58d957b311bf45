package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter that stores the admin key for the PDFreactor webservice.
 * </p>
 */
@ServerParameter(name = "adminKey", secure = true)
public class AdminKeyParam extends ConfigurationParameter<String> {

	@Override
	protected String getDefaultValue() {
		// No admin key by default.
		return null;
	}

	@Override
	protected String getValue() throws Exception {
		String value = getStringValue();
		// Null and empty values are rejected, so a configured key is never blank.
		if (value == null || value.length() == 0) {
			throw new Exception("Value must have length greater than 0.");
		}
		return value;
	}

}
