package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter controlling whether the server allows external XML parser resources.
 * </p>
 */
@ServerParameter(name = "allowExternalXmlParserResources", namespace = "securitySettings")
public class AllowExternalXmlParserResourcesParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		// Null keeps an unset value distinct from an explicit false.
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		// Any value other than "true", ignoring case, gives false.
		return Boolean.parseBoolean(getStringValue());
	}
}
