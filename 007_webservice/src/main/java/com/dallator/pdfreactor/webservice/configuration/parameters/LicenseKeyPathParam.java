package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;

/**
 * <p>
 * Configuration parameter storing the path to the license key.
 * </p>
 */
@ServerParameter(name = "licenseKeyPath", hidden = false)
public class LicenseKeyPathParam extends ConfigurationParameter<File> {

	@Override
	protected File getDefaultValue() {
		// Without a configured value no license key path is used.
		return null;
	}

	@Override
	protected File getValue() throws Exception {
		return getPathValue();
	}
}
