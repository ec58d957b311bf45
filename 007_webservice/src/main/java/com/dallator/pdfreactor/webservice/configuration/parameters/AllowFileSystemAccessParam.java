package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * <p>
 * A configuration parameter controlling whether the server allows file system access.
 * </p>
 */
@ServerParameter(name = "allowFileSystemAccess", namespace = "securitySettings.defaults")
public class AllowFileSystemAccessParam extends ConfigurationParameter<Boolean> {

	@Override
	protected Boolean getDefaultValue() {
		// Null keeps an unset value distinct from false.
		return null;
	}

	@Override
	protected Boolean getValue() throws Exception {
		// Only "true", ignoring case, grants access; everything else gives false.
		return Boolean.parseBoolean(getStringValue());
	}
}
